/*
 * Declares an event callback that gets the event type and data but not the request object.
 */
package com.torbedor.net;

/**
 * 不关心请求对象的事件回调, eventType同{@link HttpEventListener}
 */
public interface HttpChannelListener {
    void onHttpEvent(int eventType, Object data);
}
