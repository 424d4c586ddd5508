/*
 * Draws the night shadow color over the image after the ImageView has drawn it, checking the night
 * setting on each draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * An ImageView that lays the night shadow over its image while night mode is on.
 */
public class NightShadowImageView extends ImageView {

    public NightShadowImageView(Context context) {
        super(context);
    }

    public NightShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The setting is read only at draw time, so a mode switch shows only when something
        // invalidates this view, and it never fades.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawColor(Util.getNightShadowColor());
        }
    }
}
