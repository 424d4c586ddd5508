/*
 * Replaces only a view's bottom padding with a themed dimension in pixels and keeps the other
 * three sides. It is marked dynamic for ViewThemeAttrs.applyDyncAttr.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class PaddingBottomAttr extends ThemeAttr {
    public PaddingBottomAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (RES_TYPE_NAME_DIMEN.equals(attrValueTypeName)) {
            int paddingBottom = ThemeManager.getInstance().getDimensionPixelSize(attrValueRefId);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
        }
    }

    @Override
    public boolean isDyncAttr() {
        return true;
    }
}
