package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

/**
 * 跟随 ViewPager 的标签条，即 SlidingCenterTabStrip（同一套 SlidingTabStrip 样式属性）
 */
public class SlidingTabStrip extends SlidingCenterTabStrip {

    /** 点击标签 */
    public interface OnTabClickListener extends TabClickListener {
    }

    public SlidingTabStrip(Context context) {
        super(context);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
