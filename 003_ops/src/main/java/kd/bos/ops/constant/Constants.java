package kd.bos.ops.constant;

import kd.bos.ops.utils.SystemUtils;

/**
 * @Description: 定义全局常量
 */
public class Constants {

    /**
     * appstoreDigest.json文件
     */
    public static final String APPSTORE_DIGEST = "appstoreDigest.json";

    /**
     * biz库domain_biz.xml文件名称
     */
    public static final String DOMAIN_BIZ_FILE = "domain_biz.xml";

    /**
     * bos库domain_bos.xml文件名称
     */
    public static final String DOMAIN_BOS_FILE = "domain_bos.xml";

    /**
     * 字段domains
     */
    public static final String DOMAINS_UUPER_CASE = "DOMAINS";

    /**
     * 字段domain
     */
    public static final String DOMAIN_UUPER_CASE = "DOMAIN";

    /**
     * 字段domain
     */
    public static final String DOMAIN_LOWER_CASE = "domain";

    /**
     * 字段libs
     */
    public static final String LIBS = "libs";

    /**
     * 字段KEY
     */
    public static final String KEY = "KEY";

    /**
     * 字段VALUE
     */
    public static final String VALUE = "VALUE";

    /**
     * 协议SCHEMA_HTTPS
     */
    public static final String SCHEMA_HTTPS = "https";

    /**
     * 协议SCHEMA_HTTP
     */
    public static final String SCHEMA_HTTP = "http";

    /**
     * 协议SSL_TLS
     */
    public static final String SSL_TLS = "TLS";

    /**
     * 默认merge包jar名称
     */
    public static final String TARGET_JAR = "bos-mservice-web";

    /**
     * 默认merge包zip名称
     */
    public static final String TARGET_ZIP = "bos-corelib";

    /**
     * 当前系统lib目录
     */
    public static final String LIB_PATH = SystemUtils.getLibPath();

    /**
     * db目录
     */
    public static final String DIR_DB = "db";

    /**
     * 云表sql文件
     */
    public static final String FILE_COSMIC_SQL = "ierp";

    /**
     * 微控sql文件
     */
    public static final String FILE_MC_SQL = "mc";

    /**
     * 微控tools
     */
    public static final String FILE_TOOLS = "tools";

}
