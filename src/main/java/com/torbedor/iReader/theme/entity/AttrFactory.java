/*
 * Maps an XML attribute name and the resource id it refers to onto a ThemeAttr subclass, and
 * decides which attribute names count as themeable. get reads the entry name and type name of the
 * resource, picks the subclass by attribute name, and fills in the common fields.
 */
package com.torbedor.iReader.theme.entity;

import android.content.Context;


public class AttrFactory {
    /**
     * Attribute names compared against inflated XML. dyncBackground expects a string resource that
     * names the real drawable or color.
     */
    public static final String BACKGROUND = "background";
    public static final String SRC = "src";
    public static final String COLOR_CONTROL_ACTIVATED = "colorControlActivated";
    public static final String LIST_SELECTOR = "listSelector";
    public static final String DIVIDER = "divider";
    public static final String TEXT_COLOR = "textColor";
    public static final String LAYOUT_WIDTH = "layout_width";
    public static final String LAYOUT_HEIGHT = "layout_height";
    public static final String PADDING_BOTTOM = "paddingBottom";
    public static final String PADDING_TOP = "paddingTop";
    public static final String DYNCBACKGROUND = "dyncBackground";

    public AttrFactory() {
    }

    /**
     * 获取某个属性的实体类
     *
     * @param name   key 指定了你在xml属性中的key
     * @param resId  跟当前key的值
     */
    public static ThemeAttr get(Context context, String name, int resId) {
        ThemeAttr themeAttr = null;

        // Both lookups go through Resources and throw Resources.NotFoundException when resId is
        // unknown, before the name is checked at all.
        String entryName = context.getResources().getResourceEntryName(resId);
        String typeName = context.getResources().getResourceTypeName(resId);

        if (BACKGROUND.equals(name)) {
            themeAttr = new BackgroundAttr();
        } else if (TEXT_COLOR.equals(name)) {
            themeAttr = new TextColorAttr();
        } else if (COLOR_CONTROL_ACTIVATED.equals(name)) {
            themeAttr = new ColorControlActivatedAttr();
        } else if (LIST_SELECTOR.equals(name)) {
            themeAttr = new ListSelectorAttr();
        } else if (DIVIDER.equals(name)) {
            themeAttr = new DividerAttr();
        } else if (SRC.equals(name)) {
            themeAttr = new SrcAttr();
        } else if (LAYOUT_HEIGHT.equals(name)) {
            themeAttr = new LayoutHeightAttr();
        } else if (LAYOUT_WIDTH.equals(name)) {
            themeAttr = new LayoutWidthAttr();
        } else if (PADDING_TOP.equals(name)) {
            themeAttr = new PaddingTopAttr();
        } else if (PADDING_BOTTOM.equals(name)) {
            themeAttr = new PaddingBottomAttr();
        } else if ("dyncVisible".equals(name)) {
            themeAttr = new VisibilityAttr();
        } else if (DYNCBACKGROUND.equals(name)) {
            themeAttr = new DynamicBackgroundAttr();
        }

        // An unrecognised name leaves themeAttr null, so callers get null rather than an empty
        // attribute. For example, textColor with a color resource yields a TextColorAttr whose
        // attrValueTypeName is "color".
        if (themeAttr != null) {
            themeAttr.attrName = name;
            themeAttr.attrValueRefId = resId;
            themeAttr.attrValueRefName = entryName;
            themeAttr.attrValueTypeName = typeName;
        }
        return themeAttr;
    }

    public static boolean isSupportedAttr(String attrName, boolean isDyncDimen) {
        // layout_width, layout_height and paddingTop are accepted only when isDyncDimen is true.
        // For example, ("layout_width", false) falls through to the final test and returns false.
        if (isDyncDimen) {
            if (LAYOUT_WIDTH.equals(attrName) || LAYOUT_HEIGHT.equals(attrName) || PADDING_TOP.equals(attrName)) {
                return true;
            }
        }

        // paddingBottom is accepted whatever isDyncDimen is.
        if (PADDING_BOTTOM.equals(attrName)) {
            return true;
        }

        // Only src is matched ignoring case, so "SRC" passes while "Background" does not.
        return BACKGROUND.equals(attrName)
                || TEXT_COLOR.equals(attrName)
                || COLOR_CONTROL_ACTIVATED.equals(attrName)
                || LIST_SELECTOR.equals(attrName)
                || DIVIDER.equals(attrName)
                || SRC.equalsIgnoreCase(attrName);
    }
}
