/*
 * Sets a view's visibility from a themed integer resource.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class VisibilityAttr extends ThemeAttr {
    public VisibilityAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (RES_TYPE_NAME_INTEGER.equals(attrValueTypeName)) {
            int visible = ThemeManager.getInstance().getInteger(attrValueRefId);
            // Only View.VISIBLE, INVISIBLE and GONE (0, 4 and 8) are applied. Any other integer
            // leaves visibility unchanged.
            if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
                view.setVisibility(visible);
            }
        }
    }
}
