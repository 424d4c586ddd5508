package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadTTSTimeOut extends WindowBase {

    public WindowReadTTSTimeOut(Context context) {
        super(context);
    }
}
