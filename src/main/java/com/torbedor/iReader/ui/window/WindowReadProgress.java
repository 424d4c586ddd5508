package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadProgress extends WindowBase {

    public WindowReadProgress(Context context) {
        super(context);
    }
}
