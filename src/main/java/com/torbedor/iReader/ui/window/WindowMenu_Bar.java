package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;

public class WindowMenu_Bar extends WindowBase {

    public WindowMenu_Bar(Context context) {
        super(context);
    }

    /** Told when an item with a red point is shown. */
    public interface IRedPointListener {
        void onViewShow(int menuItemId, View redPoint);
    }
}
