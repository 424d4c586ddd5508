package com.torbedor.iReader.read.ui;

import android.app.Activity;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.AbstractBook;

public class BookUpdater {

    public BookUpdater(Activity activity, LayoutCore core, AbstractBook book) {
    }
}
