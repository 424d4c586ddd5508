package com.torbedor.net;

/**
 * 单次请求的事件回调, eventType见{@link HttpConstants}中EVENT_ON_*:
 * 0 出错(String), 4 收到数据(ProgressInfo), 5 字符串完成(String), 6 字节完成(byte[]),
 * 7 文件完成(FileDownloadInfo), 8 文件写入(FileDownloadInfo), 9 304, 10 响应头(Map), 12 缓存字符串(String).
 * 异步请求时在网络线程回调.
 */
public interface HttpEventListener {
    void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data);
}
