package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 标题栏右侧的一个菜单项：由 getMenuView 建出视图（按 TitleBar 给的 Context），点击交给 OnMenuItemClickListener
 */
public abstract class Menu<T extends View> {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View v);
    }

    /** The context of the title bar the menu was added to. */
    protected WeakReference<Context> mContextRef;
    protected T mView;
    protected OnMenuItemClickListener mMenuItemClickListener;
    protected int mMarginRight;

    public abstract T getMenuView();

    void attach(Context context) {
        mContextRef = new WeakReference<>(context);
    }
}
