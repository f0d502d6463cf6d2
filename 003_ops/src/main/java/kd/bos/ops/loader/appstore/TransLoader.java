/*
 * Loads the TRANSLIBS packages into the shared bos directory. Since clearDir is false, BosLoader's
 * files stay in place. Zips are tried under "/bos/", then "/", then "/biz/". Only the local
 * parameter is read: when cloud libs are set, the inherited no-op fromCloudLibs runs, and nothing
 * is added.
 */
package kd.bos.ops.loader.appstore;

import java.io.File;

import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.pojo.Xml;
import kd.bos.ops.pojo.Zip;
import kd.bos.ops.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 加载TRANSLIBS配置的包到lib/bos目录，下载时额外尝试biz目录。
 */
public class TransLoader extends AbstractAppStoreLoader {

    private static final String DIR_BOS = "bos";
    private static final String DIR_BIZ = "biz";

    public TransLoader() {
        super(DirectoryEnum.TRANS, false);
        setTryDirs(File.separator + DIR_BIZ + File.separator);
    }

    @Override
    public void fromSingleLibs() {
        // 获取本地配置文件中的参数内容
        String transLibs = SystemUtils.getValue("TRANSLIBS");
        if (StringUtils.isEmpty(transLibs)) {
            return;
        }
        // 按逗号拆分，区分xml和zip
        for (String s : transLibs.split(",")) {
            if (s.endsWith(SUFFIX_XML)) {
                setXmls(new Xml(s).setSourceParam("TRANSLIBS"));
            } else {
                setZips(new Zip(s).setSourceParam("TRANSLIBS"));
            }
        }
    }
}
