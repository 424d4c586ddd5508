/*
 * Paints the night shadow color over every child of a LinearLayout once they are drawn, whenever
 * the night setting is on, with no fade.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * A LinearLayout that lays the night shadow over its children while night mode is on.
 */
public class NightShadowLinearLayout extends LinearLayout {

    public NightShadowLinearLayout(Context context) {
        super(context);
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn inside super.dispatchDraw, so painting the color afterwards covers
        // them; painting it first would let the children hide it.
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawColor(Util.getNightShadowColor());
        }
    }
}
