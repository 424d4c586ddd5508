package com.torbedor.iReader.read.ui;

import android.app.Activity;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.AbstractBook;

public class BookPageController {

    public BookPageController(Activity activity, BookView bookView, HighLighter highLighter, LayoutCore core, AbstractBook book) {
    }
}
