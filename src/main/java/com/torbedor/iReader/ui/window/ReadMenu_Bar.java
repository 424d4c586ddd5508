package com.torbedor.iReader.ui.window;

import android.content.Context;

public class ReadMenu_Bar extends WindowMenu_Bar {

    public ReadMenu_Bar(Context context, int bookId, boolean canWriteIdea, boolean giftOn) {
        super(context);
    }

    public interface MenuOpenCloseListener {
        void menuOpen(int height);

        void menuClose(int height);
    }
}
