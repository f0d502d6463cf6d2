package kd.bos.ops.loader.appstore;

import kd.bos.ops.pojo.FileInfo;

/**
 * bos、biz、cus加载流程均包含的公共逻辑接口
 */
public interface IAppStore {

    /**
     * 获取本地参数中的下载目标
     */
    default void fromSingleLibs() {
    }

    /**
     * 获取云平台参数中的下载目标
     */
    default void fromCloudLibs() {
    }

    /**
     * 校验文件摘要
     *
     * @param fileInfo 文件描述信息
     */
    default void checkAppstoreDigest(FileInfo fileInfo) {
    }
}
