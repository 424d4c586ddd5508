/*
 * Declares a hook that sees a request's exception first and returns whether it handled it.
 */
package com.torbedor.net;

/**
 * 请求异常时先交给业务处理, 返回true表示已处理, 不再回调出错事件
 */
public interface HttpExceptionListener {
    boolean onHttpException(BaseHttpRequest httpClient, Throwable e);
}
