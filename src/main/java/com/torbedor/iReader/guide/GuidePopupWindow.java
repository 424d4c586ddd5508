package com.torbedor.iReader.guide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A guide shown over the screen: its view at its own size, and the serial number of the guide it
 * shows (0 when none is set).
 */
public class GuidePopupWindow extends PopupWindow {

    /** The guide's serial number, reported while it is shown */
    public int mSN;

    public GuidePopupWindow(View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
