/*
 * Each of these methods only calls the next in its chain, which ends in a method returning null,
 * so overriding any link sets what the methods before it return.
 */
package com.torbedor.net;

/**
 * 请求的公共部分: 日志与网络状态. 子类可覆写其中任一方法名提供自己的实现
 * (createLog/getLogger/createLogger, getDefaultNetWork/getNetwork/createNetworkInfo 依次委托).
 */
public abstract class BaseRequestCore {

    protected HttpLogger mLog;
    protected HttpLogger logger;
    protected NetWork mNetWork;

    protected HttpLogger createLog() {
        return getLogger();
    }

    protected HttpLogger getLogger() {
        return createLogger();
    }

    /**
     * Null unless a subclass overrides one of the three.
     */
    protected HttpLogger createLogger() {
        return null;
    }

    /**
     * 网络的默认实现, 无实现时不检查网络状态
     */
    protected NetWork getDefaultNetWork() {
        return getNetwork();
    }

    protected NetWork getNetwork() {
        return createNetworkInfo();
    }

    protected NetWork createNetworkInfo() {
        return null;
    }
}
