/*
 * Draws a bitmap scaled into a drawWidth by drawHeight box centred in the view, rotated about the
 * view centre by 180 degrees times flip. startAnim and endAnim animate flip towards 1 or 0 from
 * its current value, so reversing midway turns back smoothly instead of jumping. Until setData is
 * called, the view measures to its padding only and draws nothing.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 展开、收起的指示图：在给定的宽高里居中画一张图，startAnim 时翻转到朝下，endAnim 时翻回
 */
public class BookShelfMenuView extends View {

    private static final long ANIM_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private Bitmap bitmap;
    private int drawWidth;
    private int drawHeight;
    private float flip;
    private ValueAnimator animator;

    public BookShelfMenuView(Context context) {
        super(context);
    }

    public BookShelfMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 图的宽、高（像素）和图 */
    public void setData(int width, int height, Bitmap bitmap) {
        drawWidth = width;
        drawHeight = height;
        this.bitmap = bitmap;
        // The size feeds onMeasure, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void startAnim() {
        animateTo(1f);
    }

    public void endAnim() {
        animateTo(0f);
    }

    private void animateTo(float target) {
        // Cancelling first stops two animators from writing flip at once.
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current flip means a reverse from 0.5 covers half the turn, still over
        // the full 200 ms.
        animator = ValueAnimator.ofFloat(flip, target);
        animator.setDuration(ANIM_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flip = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the image box plus padding; resolveSize lets the parent shrink or fix it.
        setMeasuredDimension(resolveSize(drawWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(drawHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap throws when drawn, so drawing is skipped.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int left = (getWidth() - drawWidth) / 2;
        int top = (getHeight() - drawHeight) / 2;
        dst.set(left, top, left + drawWidth, top + drawHeight);
        canvas.save();
        // At flip 1 the image is upside down; at flip 0.5 it is drawn turned 90 degrees.
        canvas.rotate(180 * flip, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, null, dst, paint);
        canvas.restore();
    }
}
