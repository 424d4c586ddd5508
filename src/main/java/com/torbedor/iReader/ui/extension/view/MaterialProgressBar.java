/*
 * Hosts a MaterialProgressDrawable as a square centred in the view and spins it only while the
 * view is shown. Attach, detach and visibility changes start or stop it. The drawable's redraw
 * requests reach this view because the view is the drawable's callback and verifyDrawable accepts
 * it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.midu.R;

/**
 * A material progress ring that spins while it is shown.
 */
public class MaterialProgressBar extends View {

    private final MaterialProgressDrawable drawable;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new MaterialProgressDrawable(context);
        drawable.setStyle(MaterialProgressDrawable.DEFAULT);
        drawable.setColorSchemeColors(getResources().getColor(R.color.color_common_text_accent));
        // Without the callback, the drawable's animation frames would not redraw this view.
        drawable.setCallback(this);
    }

    public void startProgressAnim() {
        if (!drawable.isRunning()) {
            drawable.start();
        }
    }

    public void stopProgressAnim() {
        drawable.stop();
    }

    @Override
    protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);
        int left = (w - size) / 2;
        int top = (h - size) / 2;
        drawable.setBounds(left, top, left + size, top + size);
        // The radius leaves room for the stroke. For example, a 48x64 view gives a 48 px square at
        // top 8, with radius 24 minus the stroke width.
        drawable.setCenterRadius(size / 2f - drawable.getStrokeWidth());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Guards against calls that arrive before the constructor has assigned the drawable.
        if (drawable == null) {
            return;
        }
        // isShown also checks every ancestor, so hiding a parent stops the spin.
        if (isShown()) {
            startProgressAnim();
        } else {
            stopProgressAnim();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) {
            startProgressAnim();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgressAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawable.draw(canvas);
    }
}
