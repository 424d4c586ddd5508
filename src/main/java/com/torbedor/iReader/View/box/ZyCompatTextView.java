/*
 * TextView whose color and size setters are replaced by values from XML attributes when
 * Util.isBrandAndLowerAndroid50("vivo") is true and those values are non-zero; setTextColorForce
 * skips the replacement.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.torbedor.iReader.tools.Util;

import app.build.AppResources;

public class ZyCompatTextView extends AppCompatTextView {

    // vivo 兼容性改造参数
    private int vivoTextColor = 0;
    /**
     * Zero means unset for both override fields. Setter calls made inside the super constructor
     * also see zero, because field initializers run only after it returns.
     */
    private float vivoTextSize = 0f;

    public ZyCompatTextView(Context context) {
        super(context);
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 从配置文件中读取属性
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.SlidingTabStripStyleable.SettingPreferenceItemTextView, defStyleAttr, 0);
        // Index 0 is the color and index 1 the size; the one-argument constructor skips this read,
        // so its instances never override anything.
        this.vivoTextColor = a.getColor(0, 0);
        // Stored as whole pixels, which is why setTextSize switches the unit to COMPLEX_UNIT_PX:
        // 14sp at scaled density 2 is stored as 28 and applied as 28px.
        this.vivoTextSize = a.getDimensionPixelSize(1, 0);
        a.recycle();
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }


    @Override
    public void setTextColor(@ColorInt int color) {
        super.setTextColor(Util.isBrandAndLowerAndroid50("vivo")&&vivoTextColor!=0? vivoTextColor: color);
    }

    @Override
    public void setTextSize(int unit, float size) {
        boolean useVivoSize = Util.isBrandAndLowerAndroid50("vivo")&&vivoTextSize!=0;
        // The unit and the size are swapped together, so the caller's unit is never paired with
        // the pixel value.
        super.setTextSize(useVivoSize? TypedValue.COMPLEX_UNIT_PX: unit, useVivoSize? vivoTextSize: size);
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        // A state list is replaced by one flat color, so pressed or disabled colors are lost on
        // matching devices.
        if (Util.isBrandAndLowerAndroid50("vivo")&&vivoTextColor!=0){
            super.setTextColor(vivoTextColor);
        }else {
            super.setTextColor(colors);
        }
    }

    /**
     * Calls the parent setter directly, so the attribute color is ignored even on matching
     * devices.
     */
    public void setTextColorForce(@ColorInt int color) {
        super.setTextColor(color);
    }


}
