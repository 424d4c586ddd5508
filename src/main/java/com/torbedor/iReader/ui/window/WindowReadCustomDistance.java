package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadCustomDistance extends WindowBase {

    public WindowReadCustomDistance(Context context) {
        super(context);
    }
}
