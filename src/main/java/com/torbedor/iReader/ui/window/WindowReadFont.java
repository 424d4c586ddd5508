package com.torbedor.iReader.ui.window;

import android.content.Context;
import com.torbedor.iReader.read.Book.AbstractBook;

public class WindowReadFont extends WindowBase {

    public WindowReadFont(Context context, AbstractBook book, int languageMode, int layoutType) {
        super(context);
    }
}
