/*
 * Collects bos platform targets, but only when SystemUtils.isPull is true; otherwise both hooks
 * add nothing, and run goes straight to an empty download list. The sources are the BOSLIBS
 * parameter or the "bos" cloud entry. Unlike the other loaders, an empty BOSLIBS falls back to
 * bos.xml.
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
 * 加载bos目录的平台包，默认读取bos.xml
 */
public class BosLoader extends AbstractAppStoreLoader {

    private static final String DIR_BOS = "bos";

    private static final String BOS_XML_DEFAULT = "bos.xml";

    private static final String MC_XML_DEFAULT = "mc.xml";

    public BosLoader() {
        super(DirectoryEnum.BOS);
    }

    @Override
    public void fromSingleLibs() {
        if (!SystemUtils.isPull()) {
            return;
        }
        // 获取本地配置文件中的参数内容，为空时使用bos.xml
        String bosLibs = SystemUtils.getValue("BOSLIBS");
        if (StringUtils.isEmpty(bosLibs)) {
            // For example, an empty BOSLIBS makes the loader read bos.xml and download every zip
            // it lists.
            bosLibs = BOS_XML_DEFAULT;
        }
        for (String s : bosLibs.split(",")) {
            if (s.endsWith(SUFFIX_XML)) {
                setXmls(new Xml(s).setSourceParam("BOSLIBS"));
            } else {
                setZips(new Zip(s).setSourceParam("BOSLIBS"));
            }
        }
        // 微控环境额外加载mc.xml
        if (SystemUtils.isMC()) {
            // In MC mode mc.xml is added on top of BOSLIBS, with no source parameter set.
            // Duplicates are removed later by name.
            Xml xml = new Xml(MC_XML_DEFAULT);
            setXmls(xml);
        }
    }

    @Override
    public void fromCloudLibs() {
        if (!SystemUtils.isPull()) {
            return;
        }
        // 根据云平台上的参数，获取需要处理的内容
        Map<String, Libs> cloudLibs = SystemUtils.getLibsMap().get(DIR_BOS);
        // Like the local path, the cloud path is gated by isPull above. Here no default XML is
        // added.
        if (Objects.isNull(cloudLibs)) {
            return;
        }
        for (Map.Entry<String, Libs> entry : cloudLibs.entrySet()) {
            String name = entry.getKey();
            Libs libs = entry.getValue();
            if (name.endsWith(SUFFIX_XML)) {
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
