/*
 * Resolves the image and background of an ImageView through the app theme object when the reader
 * skin in the general config is not the default skin, and otherwise uses the plain resource. The
 * constructors read two resource ids from the themeBackGround styleable and pass them through the
 * overridden setters. Those setters store the last non-zero id, so setTheme can apply both again
 * after a skin change.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.build.AppResources;

public class ImageView_EX_TH extends ImageView {
    
    /**
     * Last non-zero id given to setBackgroundResource; while it is zero, setTheme leaves the
     * background alone.
     */
    private int backgroundResId;
    private int imageResId;
    
    public ImageView_EX_TH(Context context) {
        super(context);
        loadThemeAttributes(context, null);
    }
    
    public ImageView_EX_TH(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        loadThemeAttributes(context, attrs);
    }
    
    public ImageView_EX_TH(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadThemeAttributes(context, attrs);
    }
    
	/**
	 * Index 0 of the styleable holds the background id and index 1 the image id; an absent
	 * attribute leaves its field at zero, and the setters ignore zero.
	 */
	private void loadThemeAttributes (final Context context, final AttributeSet attrs) {

        final TypedArray attr = context.obtainStyledAttributes (attrs, AppResources.SlidingTabStripStyleable.themeBackGround);
        if (attr.hasValue(0)) {
            backgroundResId = attr.getResourceId(0,0);
        }
        
        if (attr.hasValue(1)) {
            imageResId = attr.getResourceId(1,0);
        }
        
        // The image is set before the background; both calls go to the overrides below, so both
        // pass through the skin lookup.
        this.setImageResource(imageResId);
        this.setBackgroundResource(backgroundResId);
    }

    @Override
    public void setImageResource(int resId) {
        // A zero id is ignored: the stored id and the current drawable stay as they were.
        if(resId != 0){
            imageResId = resId;
            
            try {
                // If the config or theme lookup throws, or the theme gives no drawable, control
                // drops through to the plain resource below.
                if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
                    Drawable srcDrawable = APP.mITheme.theme(resId);
                    if (srcDrawable != null) {
                        super.setImageDrawable(srcDrawable);
                        return;
                    }
                }
            } catch (Exception e) {
            }
            // Reached on the default skin, when the theme has no drawable for this id, or after an
            // exception in the lookup.
            super.setImageResource(resId);
        }
    }
    
    @Override
    public void setBackgroundResource(int resid) {
        if(resid != 0){
            backgroundResId = resid;
            
            try {
                if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
                    Drawable srcDrawable = APP.mITheme.theme(resid);
                    if (srcDrawable != null) {
                        super.setBackgroundDrawable(srcDrawable);
                        return;
                    }
                }
            } catch (Exception e) {
            }
            super.setBackgroundResource(resid);
        }
    }

    /**
     * Sets the background and then the image from the stored ids; call this after the skin changes
     * so they are looked up again.
     */
    public void setTheme() {
        this.setBackgroundResource(backgroundResId);
        this.setImageResource(imageResId);
    }
}
