package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * A RelativeLayout that lays the night shadow over its children while night mode is on.
 */
public class NightShadowRelativeLayout extends RelativeLayout {

    private boolean mShadowOn = true;

    public NightShadowRelativeLayout(Context context) {
        super(context);
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Turns the night shadow of this layout on or off; it is on unless switched off. */
    public void setSwitch(boolean on) {
        mShadowOn = on;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadowOn && ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawColor(Util.getNightShadowColor());
        }
    }
}
