/*
 * A ZYToolbar with helpers for the title view, right-hand menu items and the back button. addMenu
 * links it to Menu: it gives the menu this bar's context and then asks for its view. A menu's view
 * can therefore only be built after the menu is added to a bar.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.toolbar.ZYToolbar;

/**
 * 标题栏：ZYToolbar 加上右侧菜单项（Menu）和返回按钮
 */
public class TitleBar extends ZYToolbar {

    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitlePadding(int padding) {
        getTitleView().setPadding(padding, getTitleView().getPaddingTop(), padding, getTitleView().getPaddingBottom());
    }

    public void setTitleSize(float sizeDip) {
        getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
    }

    public void setTitleColor(ColorStateList colors) {
        getTitleView().setTextColor(colors);
    }

    public void setContentInsetLeft(int inset) {
        // Changes only the left inset and keeps the current right one.
        setContentInsetsAbsolute(inset, getContentInsetRight());
    }

    /** A tap on the title; the title has no ripple of its own. */
    public void setTitleOnClickListenerWithoutWaterWave(View.OnClickListener listener) {
        getTitleView().setBackgroundDrawable(null);
        getTitleView().setOnClickListener(listener);
    }

    /** Adds the menu's view at the end of the bar. */
    public void addMenu(Menu menu) {
        // attach has to run before getMenuView, because the menu builds its view from this
        // context.
        menu.attach(getContext());
        View view = menu.getMenuView();
        // Without a view the menu is not added, and nothing reports it.
        if (view == null) {
            return;
        }
        // Menus are centred vertically, pushed to the end of the bar, and spaced by each menu's
        // own right margin.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.END);
        params.rightMargin = menu.mMarginRight;
        addCustomView(view, params);
    }

    public void setNavigationIconDefault() {
        setNavigationIcon(R.drawable.titlebar_navi_back_icon);
    }

    /** The navigation (back) button, or null when the bar has none. */
    public View getNavigationView() {
        // Finds the back button as the child ImageButton whose drawable is the navigation icon
        // object itself; returns null when no icon is set or no child matches.
        if (getNavigationIcon() == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }
}
