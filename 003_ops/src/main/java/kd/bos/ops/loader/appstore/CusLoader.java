/*
 * Collects cus targets from the CUSLIBS parameter or the "cus" cloud entry, using the same XML and
 * zip split as the other loaders. It does not override checkAppstoreDigest, so that hook is the
 * IAppStore no-op here. XMLs are still checked, because fromXmlZips calls AppstoreDigest directly.
 */
package kd.bos.ops.loader.appstore;

import java.util.Map;
import java.util.Objects;

import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.pojo.Libs;
import kd.bos.ops.pojo.Xml;
import kd.bos.ops.pojo.Zip;
import kd.bos.ops.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 加载cus目录的二开包
 */
public class CusLoader extends AbstractAppStoreLoader {

    private static final String DIR_CUS = "cus";

    public CusLoader() {
        super(DirectoryEnum.CUS);
    }

    @Override
    public void fromSingleLibs() {
        // 获取本地配置文件中的参数内容
        String cusLibs = SystemUtils.getValue("CUSLIBS");
        // An empty or absent CUSLIBS adds nothing.
        if (StringUtils.isEmpty(cusLibs)) {
            return;
        }
        // 按逗号拆分，区分xml和zip
        for (String s : cusLibs.split(",")) {
            if (s.endsWith(SUFFIX_XML)) {
                setXmls(new Xml(s).setSourceParam("CUSLIBS"));
            } else {
                setZips(new Zip(s).setSourceParam("CUSLIBS"));
            }
        }
    }

    @Override
    public void fromCloudLibs() {
        // 根据云平台上的参数，获取需要处理的内容
        Map<String, Libs> cloudLibs = SystemUtils.getLibsMap().get(DIR_CUS);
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
}
