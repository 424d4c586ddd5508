package com.torbedor.iReader.ui.window;

import android.content.Context;

/**
 * The brightness window opened from the reader's menu, which may leave out the night switch.
 */
public class WindowReadBrightNew extends WindowReadBright {

    public WindowReadBrightNew(Context context) {
        super(context);
    }

    /** As {@link #init(int, int, int, int, boolean)}; showNight tells whether the night switch shows. */
    public void init(int max, int min, int cur, int step, boolean sys, boolean showNight) {
        init(max, min, cur, step, sys);
        mNight.setVisibility(showNight ? VISIBLE : GONE);
    }
}
