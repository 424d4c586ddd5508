/*
 * Gives a RelativeLayout a background that comes from the app theme when a non-default reader skin
 * is active, and from the stored resource id otherwise. The id is read from index 0 of the
 * themeBackGround styleable at construction, or set later through setBackgroundResourceId. Both
 * paths end in setTheme, which can be called again after a skin change.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import app.build.AppResources;

public class ThemeRelativeLayout extends RelativeLayout {

    private int backgroundResId;

    public ThemeRelativeLayout(Context context) {
        // Delegates with null attrs through the two-argument constructor, which passes 0 as the
        // default style.
        this(context, null);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadThemeAttributes(context, attrs, 0);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadThemeAttributes(context, attrs, defStyle);
    }

    private void loadThemeAttributes(Context context, AttributeSet attrs,
            int defStyle) {
        final TypedArray attr = context.obtainStyledAttributes (attrs, AppResources.SlidingTabStripStyleable.themeBackGround, defStyle, 0);
        // Becomes zero when the attribute is missing, and setTheme treats a zero id like the
        // default skin.
        backgroundResId = attr.getResourceId(0, 0);
        setTheme();
        attr.recycle();
    }
    
    public void setBackgroundResourceId(int backgroundId)
    {
        this.backgroundResId = backgroundId;
        setTheme();
    }

    public void setTheme() {
        try {
            // On the default skin, or with no id, the background is cleared and then set from the
            // plain resource; with id 0 the view ends up with no background.
            if (APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) || backgroundResId == 0){
                setBackgroundDrawable(null);
                this.setBackgroundResource(backgroundResId);
            } 
            else {
                Drawable drawable = APP.mITheme.theme(backgroundResId);
                // If the theme has no drawable for the id, the unthemed resource is used.
                if(drawable == null){
                    this.setBackgroundResource(backgroundResId);
                } else {
                    this.setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception e) {
            // Failures are only logged with the id; the method does not retry.
            LOG.E("LOG", "theme RelativeLayout error:" + backgroundResId);
        }
    }
    
}
