/*
 * Themes a ListView divider. A color resource becomes a ColorDrawable at dividerHeight pixels, and
 * a drawable resource is used as the divider directly. Other view types are ignored.
 */
package com.torbedor.iReader.theme.entity;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class DividerAttr extends ThemeAttr {
    /**
     * Height in pixels used only for color dividers. It defaults to 1.
     */
    public int dividerHeight = 1;

    public DividerAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (view instanceof ListView) {
            ListView tv = (ListView) view;
            if (RES_TYPE_NAME_COLOR.equals(attrValueTypeName)) {
                // color
                int color = ThemeManager.getInstance().getColor(attrValueRefId);
                ColorDrawable sage = new ColorDrawable(color);
                // setDivider takes the divider height from the drawable's intrinsic height, which
                // a ColorDrawable does not have, so the height must be set after it.
                tv.setDivider(sage);
                tv.setDividerHeight(dividerHeight);
            } else if (RES_TYPE_NAME_DRAWABLE.equals(attrValueTypeName)) {
                tv.setDivider(ThemeManager.getInstance().getDrawable(attrValueRefId));
            }
        }
    }
}
