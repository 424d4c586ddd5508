/*
 * RelativeLayout that, when Util.isBrandAndLowerAndroid50("vivo") is true, uses a background read
 * from its XML attributes in place of any requested one, or ignores background requests when no
 * such attribute is set.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.tools.Util;

import app.build.AppResources;

/**
 * 提供方法 {@link #setBackgroundDrawable(Drawable)}
 */
public class ZyCompatRelativeLayout extends RelativeLayout {

    private Drawable fallbackBackground;

    public ZyCompatRelativeLayout(Context context) {
        super(context);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 从配置文件中读取属性
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.SlidingTabStripStyleable.SettingPreferenceItem, defStyleAttr, 0);
        // Index 0 of the styleable array, null when the attribute is absent; the one-argument
        // constructor never reads it, so the field stays null there.
        this.fallbackBackground = a.getDrawable(0);
        a.recycle();
    }



    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Three outcomes: other devices get the requested background; a matching device gets
        // fallbackBackground instead; a matching device without a fallback keeps its current
        // background. Calls from inside the super constructor still see a null fallback.
        if (!Util.isBrandAndLowerAndroid50("vivo") || fallbackBackground != null) {
            if (Util.isBrandAndLowerAndroid50("vivo")) {
                if (fallbackBackground != null) {
                    super.setBackgroundDrawable(fallbackBackground);
                }
            } else {
                super.setBackgroundDrawable(background);
            }
        }

    }




}
