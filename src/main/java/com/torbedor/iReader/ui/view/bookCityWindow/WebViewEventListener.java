/*
 * Listener that gets a WindowWebView, one of four event flags for progress, title, page finish or
 * page error, and extra data.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface WebViewEventListener {

    public static final int EVENT_ON_PROGRESS_CHANGED = 1;
    public static final int EVENT_ON_RECEIVED_TITLE = 2;
    public static final int EVENT_ON_PAGE_FINISH = 3;
    public static final int EVENT_ON_PAGE_ERROR = 4;

    public void onProgChange(WindowWebView view, int flag, Object extrData);
}
