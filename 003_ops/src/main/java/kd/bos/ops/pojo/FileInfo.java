/*
 * Describes one package file: its name, source URL, local save path and directory group, plus
 * attributes read from disk. The File, SHA-256 digest, modification time and size are derived from
 * savePath on first get and then cached. So savePath or setFile must be set before those getters
 * are called, and cached values do not follow later changes to the file.
 */
package kd.bos.ops.pojo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.utils.FileUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class FileInfo {
    /**
     * zip包名
     */
    private String name;

    /**
     * 下载链接
     */
    private String downloadUrl;

    /**
     * 保存地址
     */
    private String savePath;

    /**
     * 文件信息
     */
    private File file;

    /**
     * 摘要，SHA-256
     */
    private String digest;

    /**
     * 最后修改时间
     */
    private Long lastModified;

    /**
     * 文件大小
     */
    private Long size;

    /**
     * 文件目录
     */
    private DirectoryEnum directoryEnum;

    public FileInfo(String name, DirectoryEnum directoryEnum) {
        this.name = name;
        this.directoryEnum = directoryEnum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        // Values starting with "http" are normalized as URLs by FileUtils.getUrlPath and anything
        // else as a file path; a null argument throws NullPointerException.
        this.downloadUrl = downloadUrl.startsWith("http") ? FileUtils.getUrlPath(downloadUrl) : FileUtils.getFilePath(downloadUrl);
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public File getFile() {
        // Returns null while neither file nor savePath is set.
        if (Objects.isNull(file) && StringUtils.isNotEmpty(savePath)) {
            file = new File(savePath);
        }
        return file;
    }

    public void setFile(File file) {
        this.file = file;
        // Keeps savePath consistent with the file, so the lazy getters and the save path agree.
        this.savePath = file.getAbsolutePath();
    }

    public String getDigest() {
        // Hashed only once; a value given through setDigest is returned unchanged and the file is
        // never read.
        if (StringUtils.isEmpty(digest)) {
            try (InputStream is = Files.newInputStream(getFile().toPath())) {
                digest = DigestUtils.sha256Hex(is);
            } catch (IOException e) {
                // A missing or unreadable file, including NoSuchFileException, ends here as a
                // LoadingException naming the package.
                throw new LoadingException(String.format("%s io exception, please check.", name));
            }
        }
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public Long getLastModified() {
        if (Objects.isNull(lastModified) && Objects.nonNull(getFile())) {
            // File.lastModified returns 0 for a missing file, and that 0 is then cached like any
            // other value.
            lastModified = getFile().lastModified();
        }
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public Long getSize() {
        if (Objects.isNull(size) && Objects.nonNull(getFile())) {
            size = getFile().length();
        }
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public DirectoryEnum getDirectoryEnum() {
        return directoryEnum;
    }

    public void setDirectoryEnum(DirectoryEnum directoryEnum) {
        this.directoryEnum = directoryEnum;
    }
}
