/*
 * Listener that gets one of four animation state ids, 1 to 4, for show start and end and dismiss
 * start and end.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * 弹窗显示、销毁的动画状态监听<br/>
 */
public interface WindowAnimStateListener {

    static final int SHOW_START = 1;
    static final int SHOW_END = 2;
    static final int DISMISS_START = 3;
    static final int DISMISS_END = 4;

    void onAnimation(int animStateID);
}
