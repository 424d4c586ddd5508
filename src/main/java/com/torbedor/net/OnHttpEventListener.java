package com.torbedor.net;

/**
 * {@link HttpChannelListener}的别名
 */
public interface OnHttpEventListener extends HttpChannelListener {
}
