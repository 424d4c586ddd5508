package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowGravity extends WindowBase {

    public WindowGravity(Context context) {
        super(context);
    }
}
