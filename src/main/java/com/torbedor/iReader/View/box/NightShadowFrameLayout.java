package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;

/**
 * A FrameLayout that lays the night shadow over its children while night mode is on; a switch of
 * the mode fades the shadow in or out.
 */
public class NightShadowFrameLayout extends FrameLayout {

    private final NightShadowFade mFade = new NightShadowFade(this, -1f);

    public NightShadowFrameLayout(Context context) {
        super(context);
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Fades the shadow to night (in) or day (out). */
    public void startNightAnim(boolean isNight) {
        mFade.start(isNight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float shadow = mFade.shadow();
        if (shadow > 0f) {
            int color = Util.getNightShadowColor();
            canvas.drawColor(Color.argb((int) (Color.alpha(color) * shadow), Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
