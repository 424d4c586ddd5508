package com.torbedor.iReader.core.download.logic;

/**
 * 下载逻辑与业务逻辑之间的接口
 */
public interface DownloadListener {

    /**
     * 下载位置更新
     */
    void onDownloadPositionChanged(DownloadTask bean);

    /**
     * 最终文件大小
     */
    void onFileTotalSize(DownloadTask bean);


    /**
     * 下载最终结束
     */
    void onDownloadFinish(DownloadTask bean);


    /**
     * 下载出错
     *
     * @param code   错误码
     * @param refId  请求的bookId
     * @param refId2 请求的chapterId
     * @param e      异常
     */
    void onError(int code, int refId, int refId2, Exception e);
}
