package com.torbedor.iReader.ui.window;

import android.content.Context;

public class WindowIdea extends WindowSite {

    public WindowIdea(Context context, int left, int top, int width, int height) {
        super(context, left, top, width, height);
    }

    public WindowIdea(Context context, int left, int top, int width, int height, boolean x) {
        super(context, left, top, width, height);
    }
}
