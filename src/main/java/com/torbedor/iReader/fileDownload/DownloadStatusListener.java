package com.torbedor.iReader.fileDownload;

import org.json.JSONObject;

/**
 * 书籍下载状态的监听：DownloadReceiver 把下载广播转成 {"bookId", "status", "data"} 交给它。
 */
public interface DownloadStatusListener {

    void onBookDownloadStatus(JSONObject data);
}
