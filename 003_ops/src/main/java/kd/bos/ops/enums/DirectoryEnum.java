/*
 * Maps each download target to a directory relative to the lib path. DB, IERP, MC and TOOLS climb
 * one level with "..". TRANS shares "bos" with BOS, so its packages land in the same directory,
 * and CONFIG is empty.
 */
package kd.bos.ops.enums;

import java.io.File;

/**
 * 定义下载文件存放目录
 */
public enum DirectoryEnum {

    /**
     * bos目录
     */
    BOS("bos"),

    /**
     * trd目录
     */
    TRD("trd"),

    /**
     * biz目录
     */
    BIZ("biz"),

    /**
     * cus目录
     */
    CUS("cus"),

    /**
     * ../db目录
     */
    DB(".." + File.separator + "db"),

    /**
     * ../db/ierp目录
     */
    IERP(".." + File.separator + "db" + File.separator + "ierp"),

    /**
     * ../db/mc目录
     */
    MC(".." + File.separator + "db" + File.separator + "mc"),

    /**
     * ../tools目录
     */
    TOOLS(".." + File.separator + "tools"),

    /**
     * bos目录
     */
    TRANS("bos"),

    /**
     * 配置文件目录
     */
    CONFIG("");

    private final String srcRelatePath;

    public String getSrcRelatePath() {
        return srcRelatePath;
    }

    DirectoryEnum(String srcRelatePath) {
        this.srcRelatePath = srcRelatePath;
    }
}
