/*
 * Replaces the inherited run entirely, so no XMLs, zip lists or retries across directories are
 * used. It acts only in MC mode and when db reloading is not turned off. It clears the db and
 * tools directories, then downloads db/ierp.zip, db/mc.zip and db/tools.zip into ../db/ierp,
 * ../db/mc and ../tools, and marks the tools executable. In Main it runs last, after TransLoader.
 */
package kd.bos.ops.loader.appstore;

import java.io.File;

import kd.bos.ops.constant.Constants;
import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.pojo.FileInfo;
import kd.bos.ops.utils.FileUtils;
import kd.bos.ops.utils.LoadUtils;
import kd.bos.ops.utils.SystemUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载tools目录下的组件以及db目录下的sql文件
 */
public class DbLoader extends AbstractAppStoreLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbLoader.class);

    public DbLoader() {
        super(DirectoryEnum.DB);
    }

    @Override
    public void run() {
        if (!SystemUtils.isMC()) {
            return;
        }

        // 忽略处理db文件
        if (SystemUtils.unReloadDbFiles()) {
            return;
        }

        // Both directories are cleared before any download, so a failed download leaves them
        // empty.
        String dbPath = FileUtils.getDirPath(LIB_PATH) + directoryEnum.getSrcRelatePath();
        FileUtils.clear(dbPath);

        String toolsPath = FileUtils.getDirPath(LIB_PATH) + ".." + File.separator + Constants.FILE_TOOLS;
        FileUtils.clear(toolsPath);

        try {
            LOGGER.info("Begin to download zips...");
            // 加载云表sql文件
            loadDb(Constants.DIR_DB + File.separator + Constants.FILE_COSMIC_SQL + SUFFIX_ZIP, ".." + File.separator + Constants.DIR_DB + File.separator + Constants.FILE_COSMIC_SQL, DirectoryEnum.IERP);
            // 加载微控sql文件
            loadDb(Constants.DIR_DB + File.separator + Constants.FILE_MC_SQL + SUFFIX_ZIP, ".." + File.separator + Constants.DIR_DB + File.separator + Constants.FILE_MC_SQL, DirectoryEnum.MC);
            // 加载微控tools
            loadDb(Constants.DIR_DB + File.separator + Constants.FILE_TOOLS + SUFFIX_ZIP, ".." + File.separator + Constants.FILE_TOOLS, DirectoryEnum.TOOLS);
            // chmod runs only after all three downloads succeed.
            setAuth4Tools();
        } catch (Exception e) {
            // All three loads share one try, so a failure skips the loads after it. Debug mode
            // rethrows as LoadingException, which stops the run; otherwise the error is only
            // logged.
            if (SystemUtils.isDebug()) {
                throw new LoadingException(e);
            }
            LOGGER.error("Got db error: " + e.getMessage());
        }
    }

    private static void setAuth4Tools() {
        try {
            String toolsPath = SystemUtils.getLibPath() + File.separator + ".." + File.separator + Constants.FILE_TOOLS + File.separator;
            // The process is started but not waited on. A failure to start it, such as on a system
            // without chmod, is logged at info level only.
            Runtime.getRuntime().exec(String.format("chmod -R u+x %s", toolsPath));
        } catch (Exception e) {
            LOGGER.info("Exec chmod failed, current system is not suitable.");
        }
    }

    private static void loadDb(String infoUrl, String savePath, DirectoryEnum directoryEnum) throws Exception {
        FileInfo fileInfo = new FileInfo(FileUtils.getFilename(infoUrl), directoryEnum);
        fileInfo.setDownloadUrl(infoUrl);
        fileInfo.setSavePath(savePath);
        // Passes a null loader to getJar.
        LoadUtils.getJar(fileInfo, null);
    }
}
