package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadType extends WindowBase {

    public WindowReadType(Context context) {
        super(context);
    }
}
