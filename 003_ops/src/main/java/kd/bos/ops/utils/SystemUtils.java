/*
 * Resolves settings by key, checking JVM system properties, then environment variables, then a
 * classpath conf.properties, with empty values treated as absent. The static initializer loads
 * that file first and then builds the shared libs map from the app store URL, so the class can
 * only be used once that URL is configured. The flag helpers parse these values, and setLibs
 * writes the chosen lib list both to a shell script and to the libs system property.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.ops.pojo.Libs;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

    public static final String BASE_URL = "APPSTORE_URL";
    // Base64 X.509 public key of the store, to check appstoreDigest.json with
    public static final String APPSTORE_PUK = "APPSTORE_PUK";
    // bos 库
    public static final String BOSLIBS = "BOSLIBS";
    // 第三方库
    public static final String TRDLIBS = "TRDLIBS";
    // 业务库
    public static final String BIZLIBS = "BIZLIBS";
    // 自定义库
    public static final String CUSLIBS = "CUSLIBS";

    // 翻译库
    public static final String TRANSLIBS = "TRANSLIBS";
    // 所有翻译语言
    public static final String TRANS_DIR_XML = "lang.xml";

    // skip reloading db files if true
    public static final String UN_RELOAD_DB_FILES = "unReloadDBFiles";

    // just reload bos files if true
    public static final String ONLY_RELOAD_BOS_FILES = "onlyReloadBosFiles";

    public static final String APP_DOWNLOAD_DEBUG = "appDownloadDebug";

    public static final String LIBS_CONFIG_PATH = "libsconfigpath";

    public static final String EXCLUDE_LIBS = "excludeLibs";

    public static final String USER_DIR = "user.dir";

    /**
     * Built once during class initialisation; getLibsMap hands out this same instance.
     */
    private static final Map<String, Map<String, Libs>> LIBS_MAP;
    private static final Properties PROP = new Properties();
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUtils.class);

    static {
        try {
            // A missing conf.properties yields a null stream, on which load throws
            // NullPointerException; that is ignored like a failed read.
            PROP.load(SystemUtils.class.getResourceAsStream("/conf.properties"));
            LOGGER.info("Load properties from conf.properties success: " + PROP);
        } catch (IOException | NullPointerException e) {
            // ignore if do not load conf.properties success
            LOGGER.error("Load properties error, maybe not configured: ", e);
        }
        // Runs when the class is first loaded, after conf.properties so its keys are seen, and
        // throws if the app store URL is unset, which makes the class unusable.
        LIBS_MAP = LibsUtils.getLibsMap(getAppStoreUrl());
    }

    /**
     * Throws rather than returning null or empty, so callers can build URLs from the result
     * directly.
     */
    public static String getAppStoreUrl() {
        String url = getValue(BASE_URL);
        if (StringUtils.isEmpty(url)) {
            throw new RuntimeException("Please set the environment " + BASE_URL);
        }

        return FileUtils.getUrlPathWithSeparator(url);
    }

    /**
     * The lib directory is a sibling of the working directory: /app/bin gives /app/bin/../lib
     * before FileUtils.getDirPath.
     */
    public static String getLibPath() {
        String userDir = getUserDir();
        return FileUtils.getDirPath(userDir + File.separator + ".." + File.separator + "lib");
    }

    public static String getUserDir() {
        return System.getProperty(USER_DIR);
    }

    /**
     * Exact-case match, unlike isDownLoad and isRunningInsideContainer: TRUE counts as false here
     * but as true there.
     */
    public static boolean isMC() {
        String isMc = getValue("isMC");
        return StringUtils.isNotEmpty(isMc) && isMc.equals(Boolean.TRUE.toString());
    }

    public static boolean isDownLoad() {
        String isDownload = getValue("isDownload");
        return StringUtils.isNotEmpty(isDownload) && isDownload.equalsIgnoreCase(Boolean.TRUE.toString());
    }

    public static boolean isRunningInsideContainer() {
        String isRunningInsideContainer = getValue("isRunningInsideContainer");
        return StringUtils.isNotEmpty(isRunningInsideContainer) && isRunningInsideContainer.equalsIgnoreCase(Boolean.TRUE.toString());
    }

    public static Set<String> getLibs() {
        String libStr = getValue("libs");
        return StreamUtils.splitByStr(libStr);
    }

    public static Map<String, Map<String, Libs>> getLibsMap() {
        return LIBS_MAP;
    }

    public static boolean onlyReloadBosFiles() {
        return Boolean.parseBoolean(getValue(ONLY_RELOAD_BOS_FILES));
    }

    public static boolean unReloadDbFiles() {
        return Boolean.parseBoolean(getValue(UN_RELOAD_DB_FILES));
    }

    /**
     * Returns null when no source holds the key; a value from conf.properties is returned even if
     * it is empty.
     */
    public static String getValue(String key) {
        String val = System.getProperty(key);
        if (StringUtils.isEmpty(val)) {
            val = System.getenv(key);
        }

        if (StringUtils.isEmpty(val)) {
            val = PROP.getProperty(key);
        }

        return val;
    }

    /**
     * Reads only the system property, not the environment or conf.properties, and is true when
     * unset, which makes XmlUtils read failures throw.
     */
    public static boolean isDebug() {
        return Boolean.parseBoolean(System.getProperty(APP_DOWNLOAD_DEBUG, "true"));
    }

    /**
     * Inside MC, a container run pulls only with isDownload set, while a run outside a container
     * always pulls.
     */
    public static boolean isPull() {
        if (!SystemUtils.isMC()) {
            return true;
        }

        // ensure only download from mc when in MC container
        return !SystemUtils.isRunningInsideContainer() || SystemUtils.isDownLoad();
    }

    /**
     * Missing, non-numeric, zero or negative values all give 3, so the result is always at least
     * 1: "5" gives 5, "0" gives 3.
     */
    public static int getRetryTimes() {
        int retryTimes = 3;
        String retryTimesStr = getValue("mcDownloadRetryTimes");
        if (StringUtils.isEmpty(retryTimesStr)) {
            return retryTimes;
        }

        try {
            int rt = Integer.parseInt(retryTimesStr);
            return rt > 0 ? rt : retryTimes;
        } catch (Exception e) {
            return retryTimes;
        }
    }

    // 获取 domain，用于自动匹配对应的 lib
    public static Set<String> getDomain() {
        // The lowercase key is looked up in all three sources before the uppercase one is tried.
        String domain = getValue("domain");
        if (StringUtils.isEmpty(domain)) {
            domain = getValue("DOMAIN");
        }

        return StreamUtils.splitByStr(domain);
    }

    public static boolean hasDomain() {
        return !getDomain().isEmpty();
    }

    // 配置 libs
    public static void setLibsByDomain(Set<String> libNames) {
        String libs = String.join(",", libNames);
        setLibs(libs);
    }

    /**
     * Overwrites setlibs.sh in the working directory. The system property is set in finally, so
     * getLibs sees the new list even when the write fails, and it takes precedence over any
     * environment or file value.
     */
    private static void setLibs(String libs) {
        String filePath = "." + File.separator + "setlibs.sh";
        try (FileWriter writer = new FileWriter(filePath)) {
            writer.write("#!/bin/bash\n");
            writer.write(String.format("export libs=%s\n", libs));
        } catch (Exception e) {
            LOGGER.warn("Failed to set libs [{}] on Windows, please check.", libs);
        } finally {
            System.setProperty("libs", libs);
        }
    }

    private static boolean isLinux() {
        return "/".equals(File.separator);
    }
}
