package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import com.torbedor.iReader.read.Book.AbstractBook;

public class PageSwitcher {

    public PageSwitcher(Activity activity, AbstractBook book, ViewGroup container, Rect rect) {
    }
}
