package com.torbedor.iReader.module.idriver.net;

/**
 * 网络事件回调: events 4, 7 and 11 carry DATA_ON_RECV, DATA_ON_FILE and DATA_ON_ERR_STATUS.
 */
public interface IHttpListener {
    void onHttpEvent(int event, Object msg);
}
