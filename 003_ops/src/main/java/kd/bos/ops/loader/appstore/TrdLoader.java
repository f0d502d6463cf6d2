/*
 * Gathers the third-party packages to pull from two sources: the comma-separated TRDLIBS setting,
 * which falls back to trd.xml when it is null or empty, and the trd group of the cloud libs map.
 * Names ending in .xml become Xml entries and all others become Zip entries, handed to the base
 * class through setXmls and setZips. Both gathering methods return at once when
 * SystemUtils.isPull() is false.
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
 * @Description 第三方依赖
 */
public class TrdLoader extends AbstractAppStoreLoader {

    private static final String DIR_TRD = "trd";
    private static final String TRD_XML_DEFAULT = "trd.xml";

    public TrdLoader() {
        super(DirectoryEnum.TRD);
    }

    @Override
    public void fromSingleLibs() {
        if (!SystemUtils.isPull()) {
            return;
        }
        String trdLibs = SystemUtils.getValue("TRDLIBS");
        if (StringUtils.isEmpty(trdLibs)) {
            trdLibs = TRD_XML_DEFAULT;
        }
        // The suffix test runs on the untrimmed item, so "trd.xml, a.zip" yields Xml "trd.xml"
        // and, after Zip trims it, Zip "a.zip".
        for (String s : trdLibs.split(",")) {
            if (s.endsWith(".xml")) {
                setXmls(new Xml(s).setSourceParam("TRDLIBS"));
            } else {
                setZips(new Zip(s).setSourceParam("TRDLIBS"));
            }
        }
    }

    @Override
    public void fromCloudLibs() {
        if (!SystemUtils.isPull()) {
            return;
        }
        // A null map means the cloud libs have no trd group; each entry passes its Libs on as
        // provenance for error messages.
        Map<String, Libs> cloudLibs = SystemUtils.getLibsMap().get(DIR_TRD);
        if (Objects.isNull(cloudLibs)) {
            return;
        }
        for (Map.Entry<String, Libs> entry : cloudLibs.entrySet()) {
            String name = entry.getKey();
            Libs libs = entry.getValue();
            if (name.endsWith(".xml")) {
                setXmls(new Xml(name).setLibs(libs));
            } else {
                setZips(new Zip(name).setLibs(libs));
            }
        }
    }

    /**
     * A digest mismatch surfaces as a LoadingException thrown from checkDigest.
     */
    @Override
    public void checkAppstoreDigest(FileInfo fileInfo) {
        //检查开箱定义的摘要信息
        AppstoreDigest.checkDigest(fileInfo);
    }
}
