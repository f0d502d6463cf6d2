/*
 * Fetches a FileInfo's file from an http(s) address or a local path into its save path. Also
 * renders an exception's stack trace as text.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import kd.bos.ops.pojo.FileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileInfoUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileInfoUtils.class);

    public static void download(FileInfo fileInfo) throws Exception {
        File des = new File(fileInfo.getSavePath());
        // 1. 创建目标目录
        if (!des.getParentFile().exists() && !des.getParentFile().mkdirs()) {
            LOGGER.info("Creating directory error: " + des.getParentFile().getAbsolutePath());
        }
        // The old file is removed first because Files.copy without options fails when the target
        // already exists.
        if (des.exists() && !des.delete()) {
            LOGGER.info("Delete file return false.");
        }
        // 2. 判断下载路径是URL 还是 File 两种类型
        String downloadUrl = fileInfo.getDownloadUrl();
        LOGGER.info("Trying to download from url: " + downloadUrl);

        if (downloadUrl.startsWith("http")) {
            HttpsHelper httpsHelper = new HttpsHelper(downloadUrl);
            httpsHelper.download(fileInfo.getSavePath());
        } else {
            // 3. 将本地文件拷贝到目标路径
            File src = new File(downloadUrl);
            // A missing source is only logged. Files.copy then throws NoSuchFileException to the
            // caller.
            if (!src.exists()) {
                LOGGER.info("File not exists: " + src.getAbsolutePath());
            }
            Files.copy(src.toPath(), des.toPath());
        }
        // After a successful fetch, the FileInfo's save path is replaced with its absolute form.
        fileInfo.setSavePath(des.getAbsolutePath());
    }

    public static String getException(Exception ex) {
        try {
            try (StringWriter sw = new StringWriter();
                 PrintWriter writer = new PrintWriter(sw)) {
                ex.printStackTrace(writer);
                writer.flush();
                return sw.toString();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        // Reached only when writing the trace failed. Falls back to the message, which may be
        // null.
        return ex.getMessage();
    }
}
