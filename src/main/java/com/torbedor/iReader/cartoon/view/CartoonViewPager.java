/*
 * Moves one page at a time without animation when a button or tap command calls it, and reports
 * edges to a PageEdgeListener in two ways. It reports when a command would leave the page range,
 * and when a finger drag released on the first or last page is longer than one eighth of the
 * width. Touch handling only observes: every event still goes on to ViewPager's own handling.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The comic reader's pager in page mode: turns a page left or right on command, and tells its
 * PageEdgeListener when the reader drags past the first or the last page.
 */
public class CartoonViewPager extends ViewPager {

    /** The reader's page listener. */
    public interface PageSelectCallback extends ViewPager.OnPageChangeListener {
    }

    private PageEdgeListener mOverScrollListener;
    private float mDownX;

    public CartoonViewPager(Context context) {
        super(context);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverScrollListener(PageEdgeListener listener) {
        mOverScrollListener = listener;
    }

    /**
     * Clears every listener added before, including ones added through addOnPageChangeListener, so
     * the given callback is the only one left; null leaves none.
     */
    public void setOnPageChangeListener(PageSelectCallback callback) {
        clearOnPageChangeListeners();
        if (callback != null) {
            addOnPageChangeListener(callback);
        }
    }

    public void pageLeft() {
        if (getCurrentItem() > 0) {
            setCurrentItem(getCurrentItem() - 1, false);
        } else if (mOverScrollListener != null) {
            mOverScrollListener.overScrollFirstPage();
        }
    }

    public void pageRight() {
        // With no adapter the condition fails, so the call falls through to the last-page
        // callback.
        if (getAdapter() != null && getCurrentItem() < getAdapter().getCount() - 1) {
            setCurrentItem(getCurrentItem() + 1, false);
        } else if (mOverScrollListener != null) {
            mOverScrollListener.overScrollLastPage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                // The threshold is one eighth of the width. On a 1080 px wide pager a drag must
                // move more than 135 px. A positive dx means the finger moved right, which pulls
                // toward the page before the first.
                int slop = getWidth() / 8;
                if (mOverScrollListener != null && getAdapter() != null) {
                    if (dx > slop && getCurrentItem() == 0) {
                        mOverScrollListener.overScrollFirstPage();
                    } else if (dx < -slop && getCurrentItem() == getAdapter().getCount() - 1) {
                        mOverScrollListener.overScrollLastPage();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
