/*
 * Holds one entry of the app store digest list, a file name with its digest text, as a plain
 * serializable bean with getters and setters.
 */
package kd.bos.ops.pojo.digest;

import java.io.Serializable;

/**
 * @Description appstore中一个文件的摘要信息
 */
public class AppstoreFile implements Serializable {

    private static final long serialVersionUID = 6512279846410297135L;

    /**
     * 文件名，如 bos-a.zip
     */
    private String name;

    /**
     * 文件的 SHA-256 摘要（十六进制）
     */
    private String digest;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
