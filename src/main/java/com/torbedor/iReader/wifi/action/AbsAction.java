/*
 * Base for the WiFi server's request handlers. Each subclass answers one action through doAction,
 * using the shared success code and message as defaults and mainHandler to run work on the main
 * thread.
 */
package com.torbedor.iReader.wifi.action;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.RequestContext;

/**
 * Action基类
 * 
 */

public abstract class AbsAction {

    // 返回的错误码
    protected int code = 0;

    // 返回的状态信息
    protected String statusMsg = "success";

    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public AbsAction() {
    }

    /**
     * 处理请求
     * 
     * @param pAction
     * @param pContext
     * @return
     * @throws Exception
     */
    abstract public ActionResponse doAction(String pAction, RequestContext pContext) throws Exception;
}
