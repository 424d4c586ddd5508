package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * A view laid over a whole window that dims it while night mode is on; a switch of the mode
 * fades the dimming in or out. It takes no touches.
 */
public class NightShadowView extends View {

    private static final int NIGHT_SHADOW_ALPHA = 0x66;

    private final NightShadowFade mFade;

    public NightShadowView(Context context) {
        super(context);
        mFade = new NightShadowFade(this, ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1f : 0f);
    }

    /** Fades the shadow to night (in) or day (out). */
    public void startNightAnim(boolean isNight) {
        mFade.start(isNight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float shadow = mFade.shadow();
        if (shadow > 0f) {
            canvas.drawColor(Color.argb((int) (NIGHT_SHADOW_ALPHA * shadow), 0, 0, 0));
        }
    }
}
