package kd.bos.ops.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    public static final String PREV = "..";

    private static final int BUFFER_SIZE = 10 * 1024;

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * aa/a.jar -> a.jar
     *
     * @param path file path
     * @return file name, or empty if it has no extension
     */
    public static String getFilename(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        // A path of only separators splits to an empty array and throws ArrayIndexOutOfBounds.
        String[] paths = path.split("[\\\\/]+");
        String filename = paths[paths.length - 1];
        return filename.contains(".") ? filename : "";
    }

    /**
     * a.jar -> a
     *
     * @param filename file path
     * @return file name
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // The second test always holds, since lastIndexOf is below length; a leading dot
            // ".jar" yields "".
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * 去除协议并统一分隔符，file:/aa//bb/a.txt -> /aa/bb/a.txt
     *
     * @param path file path
     * @return path
     */
    public static String getFilePath(String path) {
        return getPath(path, true, false);
    }

    /**
     * file -> file/
     *
     * @param path file path
     * @return path
     */
    public static String getDirPath(String path) {
        return getPath(path, false, false);
    }

    public static String getUrlPathWithSeparator(String path) {
        return path.endsWith("/") ? getUrlPath(path) : getUrlPath(path, "/");
    }

    public static String getUrlPath(String path) {
        return getUrlPath(path, "");
    }

    /**
     * 保留协议，将路径中的分隔符统一为 /
     *
     * @param path   被替换的路径
     * @param suffix 给路径添加后缀
     * @return 替换后的路径
     */
    public static String getUrlPath(String path, String suffix) {

        if (StringUtils.isEmpty(path)) {
            return path;
        }
        Pattern pattern = Pattern.compile("(file|http|https):[\\\\/]+");
        Matcher matcher = pattern.matcher(path);
        if (!matcher.find()) {
            return path + suffix;
        }
        String protocol = matcher.group();
        return protocol + getCorrectPath(matcher.replaceFirst(""), "/") + suffix;
    }

    /**
     * aa/bb -> aa/bb/
     *
     * @param path         file path
     * @param isFile       whether the path is a file
     * @param withProtocol whether to keep the protocol
     * @return path
     */
    public static String getPath(String path, boolean isFile, boolean withProtocol) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // 判断 file: \ / 三种类型的路径
        if (!withProtocol) {
            // Removes every protocol occurrence, not just a leading one.
            path = path.replaceAll("(file|http|https):[\\\\/]+", "");
        }
        // 最后添加 文件分割符
        if (!isFile) {
            if (!path.endsWith("/") && !path.endsWith("\\")) {
                path += File.separator;
            }
        }
        // Null separator means File.separator, so output uses the platform separator.
        return getCorrectPath(path, null);
    }

    /**
     * 替换路径中的\ 和 /
     *
     * @param path 需要替换的路径
     * @param sep  替换为的分隔符
     * @return 替换后的路径
     */
    public static String getCorrectPath(String path, String sep) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        if (StringUtils.isEmpty(sep)) {
            sep = File.separator;
        }
        // quoteReplacement is needed because a "\\" separator would otherwise be read as an escape
        // in the replacement.
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(sep));
    }

    /**
     * Returns the index of the last directory separator character.
     *
     * @param filename the file name to search
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfLastSeparator(String filename) {
        if(filename == null) {
            return -1;
        } else {
            int lastUnixPos = filename.lastIndexOf(IOUtils.DIR_SEPARATOR_UNIX);
            int lastWindowsPos = filename.lastIndexOf(IOUtils.DIR_SEPARATOR_WINDOWS);
            return Math.max(lastUnixPos, lastWindowsPos);
        }
    }

    /**
     * Depth first: children go before the directory, since File.delete fails on a non-empty
     * directory.
     */
    public static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles 可能返回 null
            if (null == files) {
                return;
            }
            for (File f : files) {
                delete(f);
            }
        }
        if (!file.delete()) {
            LOGGER.info("Delete file error: " + file.getAbsolutePath());
        }
    }

    /**
     * Flattens: every file in the source tree lands directly in targetDir, later same-named files
     * replacing earlier ones.
     */
    public static void move(File source, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            if (!targetDir.mkdir()) {
                LOGGER.error("Create dir error: " + targetDir);
            }
        }
        if (source.isFile()) {
            File targetFile = new File(targetDir.getAbsolutePath() + File.separator + source.getName());
            if (targetFile.exists()) {
                if (!targetFile.delete()) {
                    LOGGER.error("Target file delete error: " + targetFile);
                }
            }
            Files.move(source.toPath(), targetFile.toPath());
        } else {
            File[] children = source.listFiles();
            if (children != null) {
                for (File file : children) {
                    move(file, targetDir);
                }
            }
            // Emptied source directories are removed only at JVM exit, and only if still empty
            // then.
            source.deleteOnExit();
        }
    }

    /**
     * Leaves an empty directory at path; mkdirs failure is only logged.
     */
    public static void clear(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            delete(dir);
            LOGGER.info("Deleted directory: " + dir);
        }
        if (!dir.mkdirs()) {
            LOGGER.info("Can not make directory: " + dir);
        }
    }

    /**
     * 拷贝文件
     *
     * @param is 输入流
     * @param os 输出流
     * @throws Exception IO异常
     */
    public static void copy(InputStream is, OutputStream os) throws Exception {
        // A null input copies nothing; the output stream is neither flushed nor closed here.
        if (Objects.isNull(is)) {
            return;
        }
        int count;
        byte[] dataByte = new byte[BUFFER_SIZE];
        while ((count = is.read(dataByte, 0, BUFFER_SIZE)) != -1) {
            os.write(dataByte, 0, count);
        }
    }

}
