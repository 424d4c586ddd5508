/*
 * An image menu item whose ImageView is created on the first getMenuView call from the title bar's
 * context, with taps passed to the menu's click listener.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * 图标菜单项
 */
public class ImageMenu extends Menu<ImageView> {

    @Override
    public ImageView getMenuView() {
        Context context = mContextRef == null ? null : mContextRef.get();
        // Returns null when attach never ran or the context is gone. Once built, the same view is
        // returned on every later call.
        if (mView == null && context != null) {
            mView = new ImageView(context);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuItemClickListener != null) {
                        mMenuItemClickListener.onMenuItemClick(v);
                    }
                }
            });
        }
        return mView;
    }
}
