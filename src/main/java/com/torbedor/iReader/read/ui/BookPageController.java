package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.AbstractBook;

/**
 * Moves the page view back into place after it was shifted (e.g. to make room for a panel or a
 * dialog), with a short animation.
 */
public class BookPageController {

    private static final int DURATION = 200;

    private final View mBookView;

    public BookPageController(Activity activity, View bookView, HighLighter highLighter, LayoutCore core, AbstractBook book) {
        mBookView = bookView;
    }

    /** Animation 1 slides the page back to the top. */
    public void onBookViewAnimation(int type) {
        if (type == 1 && mBookView != null) {
            mBookView.animate().translationY(0).setDuration(DURATION).start();
        }
    }

    /** The page returns to its place and size. */
    public void onBookViewGoBack() {
        if (mBookView != null) {
            mBookView.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f).setDuration(DURATION).start();
        }
    }
}
