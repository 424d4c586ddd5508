package com.torbedor.iReader.online.ui;

/**
 * Events of a store page: 0 the page started loading, 1 the progress changed (an Integer 0-100),
 * 2 loading failed, 3 the page finished, 4 the page's title arrived (a String).
 */
public interface OnWebViewEventListener {
    void onWebViewEvent(CustomWebView webView, int event, Object data);
}
