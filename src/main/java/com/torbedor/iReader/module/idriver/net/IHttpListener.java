package com.torbedor.iReader.module.idriver.net;

/**
 * 网络事件回调: EVENT_ON_RECV, EVENT_ON_FINISH_FILE and EVENT_ON_HTTPS_ERR_STATUS carry
 * DATA_ON_RECV, DATA_ON_FILE and DATA_ON_ERR_STATUS.
 */
public interface IHttpListener {
    void onHttpEvent(int event, Object msg);
}
