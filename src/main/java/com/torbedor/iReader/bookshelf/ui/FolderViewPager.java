/*
 * ViewPager that stops paging while the shelf fragment reports a book drag inside a folder. During
 * the drag, both intercept and touch handling return false, so the drag's events go to the grid.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 文件夹翻页容器：拖动文件夹里的书时不翻页
 */
public class FolderViewPager extends ViewPager {

    private BookShelfFragment bookShelfFragment;

    public FolderViewPager(Context context) {
        super(context);
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookShelfFragment(BookShelfFragment fragment) {
        bookShelfFragment = fragment;
    }

    /**
     * With no fragment set, there is never a drag, so paging works as usual.
     */
    private boolean isBookDragging() {
        return bookShelfFragment != null && bookShelfFragment.isFoldDraging();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isBookDragging() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isBookDragging() && super.onTouchEvent(ev);
    }
}
