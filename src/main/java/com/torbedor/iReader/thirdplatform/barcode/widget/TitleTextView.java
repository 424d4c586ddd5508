/*
 * Colours a TextView's text from the app theme, using the public_title color by default or any
 * color id passed to setColor. Each method does nothing while APP.mITheme is null.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;

public class TitleTextView extends TextView {

    /**
     * This constructor does not call setTheme, so the text keeps its default color until one of
     * the setters runs.
     */
    public TitleTextView(Context context) {
        super(context);
    }

    public TitleTextView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        setTheme();
    }
    
    public TitleTextView(Context context, AttributeSet attrs) {
        // Passes -1 as the default style to the three-argument constructor, which applies the
        // theme color.
        this(context, attrs, -1);
    }
    
    /**
     * Has the same effect as setTheme; unlike TextView.setTextColor(int), it takes no color
     * argument.
     */
    public void setTextColor()
    {
        if (APP.mITheme != null)
            super.setTextColor(APP.mITheme.loadColor(R.color.public_title));
    }
    
    public void setTheme() {
        if (APP.mITheme != null)
            super.setTextColor(APP.mITheme.loadColor(R.color.public_title));
    }

    public void setColor(int colorID) {
        if (APP.mITheme != null)
            super.setTextColor(APP.mITheme.loadColor(colorID));
    }
}
