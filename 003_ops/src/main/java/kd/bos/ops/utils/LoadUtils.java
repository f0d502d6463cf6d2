/*
 * Downloads library archives and configuration files from the app store into local directories.
 * getJar runs getJar0 for up to the configured number of rounds. getJar0 tries each
 * comma-separated candidate URL, backing off after each failure, then checks the store digest and
 * unpacks zip downloads. getConfigs fetches each configured lib file and the XML files LibsUtils
 * reports for them, logging and skipping each failure. The download URL and save path are written
 * into the caller's FileInfo.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.ops.constant.Constants;
import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.loader.appstore.IAppStore;
import kd.bos.ops.pojo.FileInfo;
import kd.bos.ops.pojo.Libs;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadUtils {

    /**
     * Resolved when the class loads; getAppStoreUrl throws if the store URL is unset, so the class
     * then fails to initialise.
     */
    private static final String APP_STORE_URL = SystemUtils.getAppStoreUrl();
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadUtils.class);

    public static void getJar(FileInfo fileInfo, IAppStore iAppStore) throws Exception{

        long start = System.currentTimeMillis();
        String desDir = FileUtils.getDirPath(Constants.LIB_PATH + fileInfo.getDirectoryEnum().getSrcRelatePath());
        // Split once here, before getJar0 overwrites the FileInfo's download URL, so every round
        // works from the same original list.
        String[] urls = fileInfo.getDownloadUrl().split(",");

        int retryTimes = SystemUtils.getRetryTimes();

        // Rounds follow each other with no pause beyond getJar0's own sleeps; getRetryTimes is
        // always positive, so at least one round runs.
        for (int i = 0; i < retryTimes; i++) {
            try {
                getJar0(fileInfo, iAppStore, desDir, urls);
                break;
            } catch (Exception e) {
                // throw the exception on the last retry
                if (i == retryTimes - 1) {
                    throw e;
                }
            }
        }

        LOGGER.info("Used time for download: " + (System.currentTimeMillis() - start) + " millis");
    }

    /**
     * Stops at the first URL that downloads. The back-off counter restarts at 1 on each call, so
     * two failing URLs sleep 2 s then 4 s before throwing; the sleep happens before the rethrow on
     * the last URL too. An exception from the digest check or unpacking also propagates, sending
     * getJar into another full round.
     */
    private static void getJar0(FileInfo fileInfo, IAppStore iAppStore, String desDir, String[] urls) throws Exception {
        int len = urls.length;
        int retryCurrentCount = 1;
        for (int i = 0; i < len; i++) {
            String url = urls[i];
            try {
                fileInfo.setDownloadUrl(APP_STORE_URL + url);
                fileInfo.setSavePath(desDir + File.separator + fileInfo.getName());
                FileInfoUtils.download(fileInfo);
                LOGGER.info("Download file success: " + fileInfo.getSavePath());
                break;
            } catch (Exception e) {
                long retryInterval = getRetryInterval(retryCurrentCount++);
                Thread.sleep(retryInterval * 1000L);
                // throw the exception when the last url fails
                if (i == len - 1) {
                    throw e;
                }
            }
        }

        if (Objects.nonNull(iAppStore)) {
            iAppStore.checkAppstoreDigest(fileInfo);
        }

        // For a save path like dir/a.zip, the archive is unpacked into its own directory and
        // FileUtils.move is called with dir/a and desDir; the finally deletes the FileInfo's file
        // even when unpacking or moving fails.
        if (fileInfo.getSavePath().endsWith(ZipUtils.SUFFIX)) {
            try {
                ZipUtils.unZip(fileInfo.getSavePath());
                FileUtils.move(new File(fileInfo.getSavePath().replace(ZipUtils.SUFFIX, "")), new File(desDir));
            } finally {
                FileUtils.delete(fileInfo.getFile());
            }
        }
    }

    public static void getConfigs() {
        LOGGER.info("Begin to download config files...");
        // Falls back to user.dir when libsconfigpath is unset or empty.
        String desDir = SystemUtils.getValue(SystemUtils.LIBS_CONFIG_PATH);
        if (StringUtils.isEmpty(desDir)) {
            desDir = SystemUtils.getValue(SystemUtils.USER_DIR);
        }

        LOGGER.info("Begin to download lib...");
        String baseUrl = SystemUtils.getAppStoreUrl();
        List<Libs> libNames = SystemUtils.getLibs().stream().map(lib -> new Libs(lib).setSourceParam("libs")).collect(Collectors.toList());
        for (Libs libs : libNames) {
            try {
                loadConfig(baseUrl + File.separator + libs.getName(), desDir + File.separator + libs.getName());
            } catch (Exception e) {
                // ignore if can not find the lib
                LOGGER.error(String.format("Got file %s error: %s", libs.getName(), e.getMessage()));
            }
        }

        LOGGER.info("Begin to download xml...");
        Map<String, Libs> xmlList = LibsUtils.getLibsElementTexts(baseUrl, libNames);
        for (String xmlPath : xmlList.keySet()) {
            String sepDir = "";
            // A directory prefix found on any name is kept for the rest of that key: for
            // cfg/a.xml,b.xml both files are fetched from and saved under cfg. Names not ending in
            // .xml are skipped.
            for (String xmlName : xmlPath.split(",")) {
                String[] children = xmlName.split("[/\\\\]");
                if (children.length > 1) {
                    if (sepDir.equals("")) {
                        sepDir = children[0];
                    }
                    xmlName = children[1];
                }
                try {
                    if (xmlName.endsWith(XmlUtils.SUFFIX)) {
                        loadConfig(baseUrl + File.separator + sepDir + File.separator + xmlName, desDir + File.separator + sepDir + File.separator + xmlName);
                    }
                } catch (Exception e) {
                    // ignore if can not find the xml
                    LOGGER.error(String.format("Got file %s error: %s", xmlPath, e.getMessage()));
                }

            }
        }
    }

    /**
     * The name comes from the URL and the type is CONFIG, but the explicit save path decides where
     * the file lands.
     */
    private static void loadConfig(String infoUrl, String savePath) throws Exception {
        FileInfo fileInfo = new FileInfo(FileUtils.getFilename(infoUrl), DirectoryEnum.CONFIG);
        fileInfo.setDownloadUrl(infoUrl);
        fileInfo.setSavePath(savePath);
        FileInfoUtils.download(fileInfo);
    }

    /**
     * Seconds to wait, doubling per failure: 1 gives 2, 2 gives 4, 3 gives 8.
     */
    private static long getRetryInterval(int currentRetryCount) {
        return (long) Math.pow(2, currentRetryCount);
    }


}
