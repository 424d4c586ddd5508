/*
 * Sets a view's layout width to a themed dimension in pixels. It is marked dynamic, so
 * ViewThemeAttrs.applyDyncAttr handles it apart from the other attributes.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class LayoutWidthAttr extends ThemeAttr {
    public LayoutWidthAttr() {
    }

    @Override
    public boolean isDyncAttr() {
        return true;
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (RES_TYPE_NAME_DIMEN.equals(attrValueTypeName)) {
            // A view without layout params is skipped. Passing the params back through
            // setLayoutParams makes the new width take effect.
            if (view.getLayoutParams() != null) {
                view.getLayoutParams().width = ThemeManager.getInstance().getDimensionPixelSize(attrValueRefId);
                view.setLayoutParams(view.getLayoutParams());
            }
        }
    }
}
