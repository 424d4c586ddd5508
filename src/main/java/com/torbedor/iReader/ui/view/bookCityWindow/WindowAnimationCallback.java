/*
 * Callback that gets one of four animation event codes, 1 to 4, for show start and end and dismiss
 * start and end.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface WindowAnimationCallback {

    public static final int SHOW_START = 1;
    public static final int SHOW_END = 2;
    public static final int DISMISS_START = 3;
    public static final int DISMISS_END = 4;

    public void onAnimation(int event);
}
