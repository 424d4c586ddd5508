/*
 * Resolves colors, drawables, dimensions, strings, integers, booleans and color state lists from a
 * separately loaded theme package when one is set and the default skin is off, and reads them from
 * the app's own resources otherwise or when the theme lookup fails. Theme lookup takes the app
 * resource's fully qualified name, swaps its package for the theme package and asks the theme
 * Resources for the matching id. setThemeColorId registers "theme color" ids, each holding an
 * entry name and a current color value. The XML walkers parse selector, shape and color-state-list
 * files and record in themeModes, per resource id and item index, which solid or stroke colors
 * refer to a registered theme color. Until setResources supplies theme Resources, every getter
 * reads app resources.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeResourceLoader {
    /**
     * Bit flags for ThemeCacheBean.type, combined with |; a shape whose solid and stroke both use
     * registered theme colors ends with FLAG_SOLID | FLAG_STROKE = 0x03.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_SOLID = 0x01;
    private static final int FLAG_STROKE = 0x02;
    private static final int FLAG_THEME = 0x04;

    /**
     * Package name used to build fully qualified theme resource names and to look up identifiers
     * in the theme Resources.
     */
    private static final String THEME_PACKAGE = "com.torbedor.theme";

    /**
     * When true, every getter reads app resources even if theme Resources are set.
     */
    private boolean isDefaultSkin = false;
    private Context context;
    /**
     * Resources of the theme package; while null, getters use the app's own resources.
     */
    private Resources resources;
    /**
     * Outer key is the resource id whose XML or value was parsed; inner key is the item's position
     * within that selector or color list (0 for a plain color); the value says which color
     * references point at registered theme colors.
     */
    private SparseArray<SparseArray<ThemeCacheBean>> themeModes = new SparseArray<SparseArray<ThemeCacheBean>>();
    /**
     * Registered theme colors keyed by resource id; isThemeColorName compares against their entry
     * names.
     */
    private SparseArray<ThemeColorBean> themeColors = new SparseArray<ThemeColorBean>();

    public ThemeResourceLoader(Context context) {
        this.context = context;
    }


    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void setIsDefaultSkin(boolean isDefaultSkin) {
        this.isDefaultSkin = isDefaultSkin;
    }

    /**
     * Registers each id as a theme color; an id registered twice replaces its earlier entry. The
     * entry name is read from app resources, so the id has to be defined there.
     */
    public void setThemeColorId(int... id) {
        for (int i = 0; i < id.length; i++) {
            ThemeColorBean bean = new ThemeColorBean();
            bean.resId = id[i];
            if (context.getResources() != null)
                bean.entryName = context.getResources().getResourceEntryName(id[i]);
            themeColors.put(bean.resId, bean);
        }
    }

    /**
     * Re-reads each registered color through getColor, so it takes the theme value while a theme
     * is active and the app value otherwise.
     */
    public void resetThemeColor() {
        for (int i = 0; i < themeColors.size(); i++) {
            ThemeColorBean bean = themeColors.valueAt(i);
            bean.color = 0;
            bean.color = getColor(bean.resId);
        }
    }

    /**
     * Overrides every registered color with one value until resetThemeColor reads them again.
     */
    public void setThemeColor(int color) {
        for (int i = 0; i < themeColors.size(); i++) {
            ThemeColorBean bean = themeColors.valueAt(i);
            bean.color = color;
        }
    }

    /**
     * The theme value wins when a theme is active and defines a resource of the same name; an id
     * the theme lacks (getThemeResId returns 0), or a NotFoundException such as the one thrown for
     * id 0, sends the read to app resources.
     */
    public int getColor(int id) {
        int result;
        try {
            if (resources != null && !isDefaultSkin) {
                int resId = getThemeResId(id);
                if (resId != 0) {
                    result = resources.getColor(resId);
                } else {
                    result = context.getResources().getColor(id);
                }
            } else {
                result = context.getResources().getColor(id);
            }
        } catch (Resources.NotFoundException e) {
            result = context.getResources().getColor(id);
        }
        return result;
    }

    /**
     * Same theme-then-app order as getColor; isColorIcon is not read here.
     */
    public Drawable getDrawable(int id, boolean isColorIcon) {
        Drawable result = null;
        if (resources != null && !isDefaultSkin) {
            try {
                int resId = getThemeResId(id);
                if (resId != 0) {
                    result = resources.getDrawable(resId);
                } else result = context.getResources().getDrawable(id);
            } catch (Resources.NotFoundException e) {
                result = context.getResources().getDrawable(id);
            }
        } else {
            result = context.getResources().getDrawable(id);
        }
        return result;

    }

    /**
     * Same lookup order as getColor; the chosen Resources converts the dimension to whole pixels.
     */
    public int getDimensionPixelSize(int id) {
        int result = 0;
        if (resources != null && !isDefaultSkin) {
            try {
                int resId = getThemeResId(id);
                if (resId != 0) {
                    result = resources.getDimensionPixelSize(resId);
                } else result = context.getResources().getDimensionPixelSize(id);
            } catch (Resources.NotFoundException e) {
                result = context.getResources().getDimensionPixelSize(id);
            }
        } else {
            result = context.getResources().getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Same theme-then-app order as getColor, returning the resource's string.
     */
    public String getString(int id) {
        String result = null;
        if (resources != null && !isDefaultSkin) {
            try {
                int resId = getThemeResId(id);
                if (resId != 0) {
                    result = resources.getString(resId);
                } else result = context.getResources().getString(id);
            } catch (Resources.NotFoundException e) {
                result = context.getResources().getString(id);
            }
        } else {
            result = context.getResources().getString(id);
        }
        return result;
    }

    /**
     * Same theme-then-app order as getColor, returning the integer resource.
     */
    public int getInteger(int id) {
        int result = 0;
        if (resources != null && !isDefaultSkin) {
            try {
                int resId = getThemeResId(id);
                if (resId != 0) {
                    result = resources.getInteger(resId);
                } else result = context.getResources().getInteger(id);
            } catch (Resources.NotFoundException e) {
                result = context.getResources().getInteger(id);
            }
        } else {
            result = context.getResources().getInteger(id);
        }
        return result;
    }

    /**
     * Same theme-then-app order as getColor, returning the boolean resource.
     */
    public boolean getBoolean(int id) {
        boolean result = false;
        if (resources != null && !isDefaultSkin) {
            try {
                int resId = getThemeResId(id);
                if (resId != 0) {
                    result = resources.getBoolean(resId);
                } else result = context.getResources().getBoolean(id);
            } catch (Resources.NotFoundException e) {
                result = context.getResources().getBoolean(id);
            }
        } else {
            result = context.getResources().getBoolean(id);
        }
        return result;
    }

    /**
     * Unlike the getters above, a NotFoundException here is swallowed instead of retried against
     * app resources, and a null result is replaced further down.
     */
    public ColorStateList getColorStateList(int id) {
        ColorStateList result = null;
        if (resources != null && !isDefaultSkin) {
            int resId = getThemeResId(id);
            if (resId != 0) {
                try {
                    result = resources.getColorStateList(resId);
                } catch (Resources.NotFoundException e) {
                }
            } else {
                try {
                    result = context.getResources().getColorStateList(id);
                } catch (Resources.NotFoundException e) {
                }
            }
        } else {
            try {
                result = context.getResources().getColorStateList(id);
            } catch (Resources.NotFoundException e) {
            }
        }

        // Fallback list with one state spec {0}; Android's state matching treats a 0 entry as the
        // end of the spec, so it matches every state and yields getColor(id), which may itself
        // come from the theme.
        if (result == null) {
            int colors[][] = new int[1][1];
            int states[][] = colors;

            result = new ColorStateList(states, new int[]{getColor(id)});
        }
        return result;
    }

    /**
     * Records theme-color usage for one resource. With resolveRefs true the value follows
     * references, so a plain color has no string and gets a single bean at index 0 whose
     * solidResId is the resolved resource id, flagged FLAG_THEME when that entry name is
     * registered. A value backed by an .xml file is parsed as a color state list instead; any
     * failure on that path is swallowed.
     */
    private void cacheResourceTheme(Resources res, int id) {
        TypedValue value = new TypedValue();
        res.getValue(id, value, true);
        if (TextUtils.isEmpty(value.string)) {
            int themeType = FLAG_NONE;
            String customName = getResourceName(value.resourceId);

            if (isThemeColorName(customName)) {
                themeType |= FLAG_THEME;
            }
            SparseArray<ThemeCacheBean> themeMode = new SparseArray<ThemeCacheBean>(1);
            ThemeCacheBean cacheBean = new ThemeCacheBean();
            cacheBean.type = themeType;
            cacheBean.solidResId = value.resourceId;
            themeMode.put(0, cacheBean);
            themeModes.put(id, themeMode);
        } else if (value.string.toString().endsWith(".xml")) {
            try {
                // loadXmlResourceParser is looked up by reflection on the Resources class and
                // called with the file path, the id, the asset cookie and a type label.
                Method loadXmlResourceParser = Util.getMethod(res.getClass(), "loadXmlResourceParser", new Class[]{String.class, int.class, int.class, String.class});
                XmlResourceParser rp = (XmlResourceParser) loadXmlResourceParser.invoke(res, new Object[]{value.string.toString(), id, value.assetCookie, "colorstatelist"});
                AttributeSet attrs = Xml.asAttributeSet(rp);
                int type;
                // Skips the prolog and whitespace so parseColorStateList starts at the root tag.
                while ((type = rp.next()) != XmlPullParser.START_TAG &&
                        type != XmlPullParser.END_DOCUMENT) {
                    // Empty loop
                }
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("No start tag found");
                }
                parseColorStateList(res, rp, attrs, id);
                rp.close();
            } catch (Exception e) {

            }

        }
    }

    private void parseColorStateList(Resources r, XmlPullParser parser, AttributeSet attrs, int id)
            throws XmlPullParserException, IOException {
        final int innerDepth = parser.getDepth() + 1;
        int depth;
        int type;
        int index = 0;
        // Stops at the end of the document or at the root's own end tag, the first END_TAG
        // shallower than innerDepth; deeper tags are skipped by the depth check below.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }
            int themeType = FLAG_NONE;
            // attrs is bound to the parser, so this reads the android:color reference of the
            // current item.
            TypedArray a = r.obtainAttributes(attrs, new int[]{
                    android.R.attr.color});
            int colorRes = a.getResourceId(0, 0);
            String customName = getResourceName(colorRes);
            if (isThemeColorName(customName)) {
                themeType |= FLAG_THEME;
            }
            a.recycle();
            SparseArray<ThemeCacheBean> themeMode = themeModes.get(id);
            if (themeMode == null) {
                themeMode = new SparseArray<ThemeCacheBean>(1);
                themeModes.put(id, themeMode);
            }
            ThemeCacheBean cacheBean = new ThemeCacheBean();
            cacheBean.type = themeType;
            cacheBean.solidResId = colorRes;
            themeMode.put(index++, cacheBean);
        }
    }

    /**
     * Looks the name up in the app package first and only tries the theme package on a 0 result;
     * if the theme lookup throws, for instance with no theme Resources set, 0 is returned.
     */
    public int getIdentifier(String name, String type) {
        int result = 0;
        try {
            result = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
        }

        if (result == 0) {
            try {
                result = resources.getIdentifier(name, type, THEME_PACKAGE);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Static form of getThemeResId for caller-supplied theme Resources; it returns 0 for id 0 or
     * null themeRes instead of throwing.
     */
    public static int getResourceId(Resources themeRes, int id) {
        int resId = 0;
        if (id != 0 && themeRes != null) {
            Context context = IreaderApplication.getInstance().getApplicationContext();
            String name = context.getResources().getResourceName(id);
            try {
                name = THEME_PACKAGE + name.substring(name.indexOf(":"));
            } catch (Exception e) {
            }
            resId = themeRes.getIdentifier(name, null, null);
        }
        return resId;
    }

    /**
     * Finds the file behind resId in app resources (id itself when resId is 0) and walks it,
     * recording beans under the outer id at the given index. Values not ending in .xml are
     * ignored; failures are printed and swallowed.
     */
    private void loadDrawableXml(int id, int resId, int index) {
        try {
            TypedValue value = new TypedValue();
            if (resId == 0) {
                resId = id;
            }
            context.getResources().getValue(resId, value, true);
            if (value.string.toString().endsWith(".xml")) {
                Method loadXmlResourceParser = Util.getMethod(context.getResources().getClass(), "loadXmlResourceParser", new Class[]{String.class, int.class, int.class, String.class});
                // The parser is opened with the file path, resId and asset cookie taken from the
                // resolved value.
                XmlResourceParser rp = (XmlResourceParser) loadXmlResourceParser.invoke(context.getResources(), new Object[]{value.string.toString(), resId, value.assetCookie, "drawable"});
                createFromXml(context.getResources(), rp, id, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances to the root tag and hands off to createFromXmlInner; a document with no start tag
     * throws.
     */
    public void createFromXml(Resources res, XmlPullParser parser, int id, int index)
            throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG &&
                type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        createFromXmlInner(res, parser, attrs, id, index);
    }

    /**
     * Only selector and shape roots are examined; others record nothing. A selector numbers its
     * own items from 0, while a shape is stored at the index passed in.
     */
    public void createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs, int id, int index)
            throws XmlPullParserException, IOException {
        final String name = parser.getName();

        switch (name) {
            case "selector":
                inflateSelector(r, parser, attrs, id);
                break;
            case "shape":
                parseShape(r, parser, attrs, id, index);
                break;
            default:
                break;
        }
    }

    /**
     * Each direct item takes the next index, whether or not it records anything. An item with an
     * android:drawable reference is followed into that drawable's XML file; an item without one
     * must hold an inline child drawable, parsed in place. Both paths store beans under the outer
     * id.
     */
    public void inflateSelector(Resources r, XmlPullParser parser, AttributeSet attrs, int id)
            throws XmlPullParserException, IOException {
        final int innerDepth = parser.getDepth() + 1;
        int depth;
        int type;
        int index = 0;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }
            TypedArray a = r.obtainAttributes(attrs,
                    new int[]{
                            android.R.attr.drawable});
            // getDrawable inflates the referenced drawable; only the null check and the reference
            // id are used from it.
            Drawable dr = a.getDrawable(0);
            int id1 = a.getResourceId(0, 0);
            a.recycle();
            if (dr != null) {
                if (id1 != 0) {
                    loadDrawableXml(id, id1, index);
                }
            } else {
                // Skips text to reach the inline child tag; anything other than a start tag means
                // the item defines no drawable.
                while ((type = parser.next()) == XmlPullParser.TEXT) {
                }
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException(parser.getPositionDescription()
                            + ": <item> tag requires a 'drawable' attribute or "
                            + "child tag defining a drawable");
                }
                // When this returns, the parser sits at the child's end tag, so the loop continues
                // with the next sibling.
                createFromXmlInner(r, parser, attrs, id, index);
            }
            index++;
        }
    }

    private void parseShape(Resources res, XmlPullParser parser, AttributeSet attrs, int id, int index)
            throws XmlPullParserException, IOException {
        final int innerDepth = parser.getDepth() + 1;
        int depth;
        int type;
        ThemeCacheBean cacheBean = new ThemeCacheBean();

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (depth > innerDepth) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("solid")) {
                TypedArray a = res.obtainAttributes(attrs,
                        new int[]{
                                android.R.attr.color});
                cacheBean.solidResId = a.getResourceId(0, 0);
                String customName = getResourceName(cacheBean.solidResId);
                if (isThemeColorName(customName)) {
                    cacheBean.type |= FLAG_SOLID;
                }
                a.recycle();
            } else if (name.equals("stroke")) {
                TypedArray a = res.obtainAttributes(attrs,
                        new int[]{
                                android.R.attr.color});
                cacheBean.strokeResId = a.getResourceId(0, 0);
                String customName = getResourceName(cacheBean.strokeResId);
                if (isThemeColorName(customName)) {
                    cacheBean.type |= FLAG_STROKE;
                }
                a.recycle();
            }
        }
        SparseArray<ThemeCacheBean> themeMode = themeModes.get(id);
        if (themeMode == null) {
            themeMode = new SparseArray<ThemeCacheBean>(1);
            themeModes.put(id, themeMode);
        }
        // Replaces any bean already stored at this index for id.
        themeMode.put(index, cacheBean);
    }

    /**
     * Returns null for id 0; a name unknown to app resources is looked up in theme resources
     * instead.
     */
    public String getResourceName(int id) {
        String customName = null;
        try {
            customName = id == 0 ? null : context.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            customName = resources.getResourceEntryName(id);
        }
        return customName;
    }

    /**
     * Matches by entry name only, ignoring package and type, so a theme-package color sharing the
     * entry name of a registered app color counts as a theme color.
     */
    private boolean isThemeColorName(String name) {
        boolean result = false;
        for (int i = 0; i < themeColors.size(); i++) {
            ThemeColorBean bean = themeColors.valueAt(i);

            if (bean.entryName.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Maps an app resource id to the same-named resource in the theme package.
    private int getThemeResId(int id) throws Resources.NotFoundException {
        if (id == 0) {
            throw new Resources.NotFoundException("resource id is 0");
        }
        Context context = IreaderApplication.getInstance().getApplicationContext();
        // Throws NotFoundException for an id the app does not define; the name has the form
        // package:type/entry.
        String name = context.getResources().getResourceName(id);
        try {
            // Swaps the package of "pkg:type/entry" for the theme package, so "com.x:color/title"
            // becomes "com.torbedor.theme:color/title". With no ':', substring(-1) throws and the
            // name is kept unchanged.
            name = THEME_PACKAGE + name.substring(name.indexOf(":"));
        } catch (Exception e) {
        }
        // Returns 0 when the theme package has no resource of that name, which the getters treat
        // as a signal to read the app resource.
        return resources.getIdentifier(name, null, null);
    }

    /**
     * Per-item record: type holds FLAG_* bits, and solidResId and strokeResId hold the color
     * resource ids read from the XML, which are 0 for literal colors or absent tags.
     */
    private static class ThemeCacheBean {
        int type;
        int solidResId;
        int strokeResId;

        private ThemeCacheBean() {
        }
    }

    /**
     * Registered theme color: resId is its key, entryName the name isThemeColorName matches, and
     * color the value set by setThemeColor or resetThemeColor.
     */
    private static class ThemeColorBean {
        int color;
        String entryName;
        int resId;

        private ThemeColorBean() {
        }
    }
}
