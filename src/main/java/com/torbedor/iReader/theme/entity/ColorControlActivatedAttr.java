/*
 * For a TextView whose value is a color resource, sets the text color from the themed
 * ColorStateList. Any other view or resource type is left as it is.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class ColorControlActivatedAttr extends ThemeAttr {
    public ColorControlActivatedAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (RES_TYPE_NAME_COLOR.equals(attrValueTypeName)) {
                // color
                tv.setTextColor(ThemeManager.getInstance().getColorStateList(attrValueRefId));
            }
        }
    }
}
