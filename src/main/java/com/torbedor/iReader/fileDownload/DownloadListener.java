package com.torbedor.iReader.fileDownload;

/**
 * FileDownloadManager 的界面事件：1 开始，3 进度，4 状态变化，5 取消。
 */
public interface DownloadListener {

    void onUIEvent(FileDownloadInfor info, int event);
}
