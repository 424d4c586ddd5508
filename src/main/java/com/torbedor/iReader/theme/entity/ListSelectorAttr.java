/*
 * Theme attribute for the listSelector XML attribute. apply acts only on AbsListView instances and
 * branches on the resource type name.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;
import android.widget.AbsListView;


public class ListSelectorAttr extends ThemeAttr {
    public ListSelectorAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (view instanceof AbsListView) {
            AbsListView listView = (AbsListView) view;
            if (RES_TYPE_NAME_COLOR.equals(attrValueTypeName)) {
            } else if (!RES_TYPE_NAME_DRAWABLE.equals(attrValueTypeName)) {
            }
        }
    }
}
