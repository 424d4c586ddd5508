package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadBright extends WindowBase {

    public WindowReadBright(Context context) {
        super(context);
    }
}
