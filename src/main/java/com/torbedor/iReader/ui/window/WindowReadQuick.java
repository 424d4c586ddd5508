package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadQuick extends WindowBase {

    public WindowReadQuick(Context context) {
        super(context);
    }
}
