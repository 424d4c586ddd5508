package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The store's channel pager. It sits below the store header, moved down by the offset while the
 * header is open; whether the header may open again is kept here for the store page.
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
}
