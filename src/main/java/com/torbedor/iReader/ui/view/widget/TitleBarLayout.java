/*
 * Stacks a toolbar, as high as the general title bar dimension, above a thin strip with a shadow
 * background, and hands both out so callers can fill the bar or hide the strip.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;

/**
 * 标题栏加上它下边缘的一条阴影
 */
public class TitleBarLayout extends LinearLayout {

    private ZYToolbar titleBar;
    private View shadeView;

    public TitleBarLayout(Context context) {
        super(context);
        init(context);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The vertical order is fixed here: toolbar first, shadow strip under it, both as wide as the
     * layout.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP);
        titleBar = new ZYToolbar(context);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.general_titlebar_height)));
        shadeView = new View(context);
        shadeView.setBackgroundResource(R.drawable.base_shadow_bg);
        addView(shadeView, new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 1)));
    }

    public ZYToolbar getTitleBar() {
        return titleBar;
    }

    public View getShadeView() {
        return shadeView;
    }

    public void setShadeVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hiding the strip also frees its row in the layout.
        shadeView.setVisibility(visible ? VISIBLE : GONE);
    }
}
