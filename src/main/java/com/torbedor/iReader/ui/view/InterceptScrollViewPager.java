package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The store's channel pager. It sits below the store header, moved down by the offset while the
 * header is open; whether the header may open again is kept here for the store page. Its adapter
 * keeps built pages and moves them in and out of the pager itself, so attaching and detaching a
 * child are open to it.
 */
public class InterceptScrollViewPager extends ViewPager {

    private boolean mCanSpread = true;

    public InterceptScrollViewPager(Context context) {
        super(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOffset(int offset) {
        setTranslationY(offset);
    }

    public boolean isCanSpread() {
        return mCanSpread;
    }

    public void setIsCanSpread(boolean canSpread) {
        mCanSpread = canSpread;
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    @Override
    public void detachViewFromParent(View child) {
        super.detachViewFromParent(child);
    }
}
