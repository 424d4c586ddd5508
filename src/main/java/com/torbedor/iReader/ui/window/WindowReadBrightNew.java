package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadBrightNew extends WindowReadBright {

    public WindowReadBrightNew(Context context) {
        super(context);
    }
}
