/*
 * Base class for a single themed attribute. AttrFactory.get fills the public fields, and each
 * subclass's apply reads them to restyle a view. isDyncAttr is false unless a subclass overrides
 * it, which splits attributes between the two apply paths of ViewThemeAttrs.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;


public abstract class ThemeAttr {

    public String attrName;
    public String attrValueRefName;
    /**
     * Id of the referenced resource. attrValueRefName and attrValueTypeName hold its entry name
     * and type name as Resources reports them.
     */
    public int attrValueRefId;

    public String attrValueTypeName;
    /**
     * Bit mask that SrcAttr compares with ThemeManager's mode.
     */
    public int themeMode;

    /**
     * These values are compared with attrValueTypeName, which holds the type name that Resources
     * reports, such as "color" or "dimen".
     */
    public static final String RES_TYPE_NAME_INTEGER = "integer";
    public static final String RES_TYPE_NAME_BOOLEAN = "bool";
    public static final String RES_TYPE_NAME_COLOR = "color";
    public static final String RES_TYPE_NAME_DRAWABLE = "drawable";
    public static final String RES_TYPE_NAME_STRING = "string";
    public static final String RES_TYPE_NAME_DIMEN = "dimen";

    public ThemeAttr() {
    }

    public boolean isDyncAttr() {
        return false;
    }

    public abstract void apply(View view, boolean refrsh);
}
