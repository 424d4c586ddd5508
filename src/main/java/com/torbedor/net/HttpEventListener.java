package com.torbedor.net;

/**
 * 单次请求的事件回调, eventType见{@link HttpConstants}中EVENT_ON_*:
 * ERROR 出错(String), RECV 收到数据(ProgressInfo), FINISH_STRING 字符串完成(String),
 * FINISH_BYTE_ARRAY 字节完成(byte[]), FINISH_FILE 文件完成(FileDownloadInfo),
 * FILE_WRITE 文件写入(FileDownloadInfo), FINISH_304 304, RESP_HEAD 响应头(Map),
 * CACHE_STRING 缓存字符串(String).
 * 异步请求时在网络线程回调.
 */
public interface HttpEventListener {
    void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data);
}
