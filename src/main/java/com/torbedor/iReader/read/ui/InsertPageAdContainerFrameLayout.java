package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the advert shown on an inserted page, over the book view. Only touches on the advert's
 * picture (the reader's ad rect) stay here; the others go on to the page.
 */
public class InsertPageAdContainerFrameLayout extends FrameLayout {

    private BookBrowserFragment mFragment;
    private boolean mOwnGesture;

    public InsertPageAdContainerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(BookBrowserFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            RectF ad = mFragment == null ? null : mFragment.getAdRF();
            mOwnGesture = ad != null && ad.contains(ev.getX(), ev.getY());
        }
        return mOwnGesture && super.dispatchTouchEvent(ev);
    }
}
