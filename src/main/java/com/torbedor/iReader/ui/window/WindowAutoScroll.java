package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowAutoScroll extends WindowBase {

    public WindowAutoScroll(Context context) {
        super(context);
    }
}
