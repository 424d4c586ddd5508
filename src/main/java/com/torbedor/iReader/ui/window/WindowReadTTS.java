package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowReadTTS extends WindowBase {

    public WindowReadTTS(Context context) {
        super(context);
    }
}
