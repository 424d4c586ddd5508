package com.torbedor.iReader.ui.window;

import android.content.Context;
import com.torbedor.iReader.read.Book.AbstractBook;

public class WindowUIChapList extends WindowBase {

    public WindowUIChapList(Context context, AbstractBook book, int width, int height) {
        super(context);
    }
}
