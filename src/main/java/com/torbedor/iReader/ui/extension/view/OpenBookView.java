/*
 * Animates a cover bitmap between a start rectangle and the whole view through a single progress
 * value: 0 draws the cover in startRect and 1 fills the view. startAnim builds startRect from the
 * stored first point (or the given x and y) and the cover size, then animates from 0 to 1. endAnim
 * reuses that rectangle, moved to the first point, and animates from 1 to 0. The cover and the
 * first point persist between the two calls until clearCache.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.bookshelf.item.ShelfBookItem;

/**
 * 打开书的动画：书封从它在书架上的位置放大到整屏（startAnim），退出书时从整屏缩回起点（endAnim）
 */
public class OpenBookView extends View {

    private static final long DURATION = 300;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF startRect = new RectF();
    private final RectF drawRect = new RectF();
    private Point firstPoint;
    private Bitmap cover;
    private float progress;
    private ValueAnimator animator;

    public OpenBookView(Context context) {
        super(context);
    }

    /** Where the cover sits on the shelf (top left, in window coordinates). */
    public void setFirstPoint(Point point) {
        firstPoint = point;
    }

    public boolean isFirstPointSetted() {
        return firstPoint != null;
    }

    /**
     * Cancelling stops further frame updates. startRect is kept, so a later endAnim still has a
     * size.
     */
    public void clearCache() {
        if (animator != null) {
            animator.cancel();
        }
        cover = null;
        firstPoint = null;
    }

    /** Grows the cover (width x height at x, y) to the whole view. */
    public void startAnim(Animator.AnimatorListener listener, Bitmap coverBitmap, int width, int height, int x, int y,
                          String coverPath) {
        // A given bitmap is used as is. Otherwise the file at coverPath is decoded, and if that
        // gives null nothing is drawn.
        cover = coverBitmap != null ? coverBitmap : decodeCover(coverPath);
        // A stored first point overrides x and y.
        int left = firstPoint == null ? x : firstPoint.x;
        int top = firstPoint == null ? y : firstPoint.y;
        startRect.set(left, top, left + width, top + height);
        animate(0f, 1f, listener);
    }

    /** Shrinks the full-view cover back to the first point. */
    public void endAnim(Animator.AnimatorListener listener, ShelfBookItem item) {
        if (cover == null && item != null) {
            cover = decodeCover(item.mCoverPath);
        }
        // If startRect is still empty, a quarter-size box at the first point is used instead; for
        // example, a 1080x1920 view gives 270x480.
        if (startRect.isEmpty() && firstPoint != null) {
            startRect.set(firstPoint.x, firstPoint.y, firstPoint.x + getWidth() / 4f, firstPoint.y + getHeight() / 4f);
        } else if (firstPoint != null) {
            startRect.offsetTo(firstPoint.x, firstPoint.y);
        }
        // endAnim makes the view visible itself; startAnim does not.
        setVisibility(VISIBLE);
        animate(1f, 0f, listener);
    }

    private static Bitmap decodeCover(String coverPath) {
        return TextUtils.isEmpty(coverPath) ? null : BitmapFactory.decodeFile(coverPath);
    }

    private void animate(float from, float to, Animator.AnimatorListener listener) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The listener sees only this run's start, end and cancel, because a new animate call
        // cancels the old animator first.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cover == null || cover.isRecycled()) {
            return;
        }
        // Each edge is a linear blend: left and top move towards 0, right and bottom towards the
        // view size. For example, a startRect left of 100 at progress 0.5 gives a left of 50.
        drawRect.set(startRect.left * (1 - progress), startRect.top * (1 - progress),
                startRect.right + (getWidth() - startRect.right) * progress,
                startRect.bottom + (getHeight() - startRect.bottom) * progress);
        canvas.drawBitmap(cover, null, drawRect, paint);
    }
}
