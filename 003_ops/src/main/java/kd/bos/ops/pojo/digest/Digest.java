/*
 * Holds the decrypted digest lists, one per directory group: bos, biz and trd. fastjson fills them
 * by property name from the decrypted JSON, and AppstoreDigest picks a list by the file's
 * DirectoryEnum.
 */
package kd.bos.ops.pojo.digest;

import java.io.Serializable;
import java.util.List;

/**
 * @Description appstore的摘要信息
 */
public class Digest implements Serializable {

    private static final long serialVersionUID = -2253964796751847743L;

    /**
     * bos摘要信息
     */
    private List<AppstoreFile> bos;

    /**
     * biz摘要信息
     */
    private List<AppstoreFile> biz;

    /**
     * trd摘要信息
     */
    private List<AppstoreFile> trd;

    public List<AppstoreFile> getBos() {
        return bos;
    }

    public void setBos(List<AppstoreFile> bos) {
        this.bos = bos;
    }

    public List<AppstoreFile> getBiz() {
        return biz;
    }

    public void setBiz(List<AppstoreFile> biz) {
        this.biz = biz;
    }

    public List<AppstoreFile> getTrd() {
        return trd;
    }

    public void setTrd(List<AppstoreFile> trd) {
        this.trd = trd;
    }
}
