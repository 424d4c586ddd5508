/*
 * A text menu item set up through Builder and turned into a centred TextView the first time
 * getMenuView runs with a live context. Builder writes straight into one TextMenu, so build()
 * returns that same object every time, and later builder calls still change it. Text, size and
 * colour are read only when the view is created, so they must be set before a title bar asks for
 * the view.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 文字菜单项
 */
public class TextMenu extends Menu<TextView> {

    private CharSequence text;
    private float textSize;
    private ColorStateList textColor;

    @Override
    public TextView getMenuView() {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (mView == null && context != null) {
            mView = new TextView(context);
            mView.setGravity(Gravity.CENTER);
            mView.setText(text);
            // A size of 0 or less keeps TextView's default size; the value is taken in dip.
            if (textSize > 0) {
                mView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            }
            // Without a colour the TextView keeps its default text colour.
            if (textColor != null) {
                mView.setTextColor(textColor);
            }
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

    public static class Builder {
        /**
         * Every setter on one builder writes into this single instance.
         */
        private TextMenu menu = new TextMenu();

        public Builder text(CharSequence text) {
            menu.text = text;
            return this;
        }

        public Builder textSize(float textSize) {
            menu.textSize = textSize;
            return this;
        }

        public Builder textColor(ColorStateList textColor) {
            menu.textColor = textColor;
            return this;
        }

        public Builder marginRight(int marginRight) {
            menu.mMarginRight = marginRight;
            return this;
        }

        public Builder menuItemClick(OnMenuItemClickListener listener) {
            menu.mMenuItemClickListener = listener;
            return this;
        }

        public TextMenu build() {
            return menu;
        }
    }
}
