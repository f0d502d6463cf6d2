/*
 * Collects biz targets, either from the comma-separated BIZLIBS local parameter or from the "biz"
 * entry of the cloud libs map. Names ending in .xml become XMLs; all others become zips. Its
 * digest hook delegates to AppstoreDigest.
 */
package kd.bos.ops.loader.appstore;

import java.util.Map;
import java.util.Objects;

import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.pojo.FileInfo;
import kd.bos.ops.pojo.Libs;
import kd.bos.ops.pojo.Xml;
import kd.bos.ops.pojo.Zip;
import kd.bos.ops.pojo.digest.AppstoreDigest;
import kd.bos.ops.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 加载biz目录的业务包
 */
public class BizLoader extends AbstractAppStoreLoader {

    private static final String DIR_BIZ = "biz";

    public BizLoader() {
        super(DirectoryEnum.BIZ);
    }

    @Override
    public void fromSingleLibs() {
        // 获取本地配置文件中的参数内容
        String bizLibs = SystemUtils.getValue("BIZLIBS");
        if (StringUtils.isEmpty(bizLibs)) {
            return;
        }
        // 按逗号拆分，区分xml和zip
        for (String s : bizLibs.split(",")) {
            // Zip names are given without a suffix, since downloadZips appends it. For example,
            // BIZLIBS=foo,bar.xml yields zip foo, fetched as foo.zip, and XML bar.xml.
            if (s.endsWith(SUFFIX_XML)) {
                setXmls(new Xml(s).setSourceParam("BIZLIBS"));
            } else {
                setZips(new Zip(s).setSourceParam("BIZLIBS"));
            }
        }
    }

    @Override
    public void fromCloudLibs() {
        // 根据云平台上的参数，获取需要处理的内容
        Map<String, Libs> cloudLibs = SystemUtils.getLibsMap().get(DIR_BIZ);
        // With no biz entry in the cloud map, nothing is added.
        if (Objects.isNull(cloudLibs)) {
            return;
        }
        for (Map.Entry<String, Libs> entry : cloudLibs.entrySet()) {
            String name = entry.getKey();
            Libs libs = entry.getValue();
            if (name.endsWith(SUFFIX_XML)) {
                // The cloud Libs value travels with each entry instead of a source parameter name.
                setXmls(new Xml(name).setLibs(libs));
                continue;
            }
            setZips(new Zip(name).setLibs(libs));
        }
    }

    @Override
    public void checkAppstoreDigest(FileInfo fileInfo) {
        AppstoreDigest.checkDigest(fileInfo);
    }
}
