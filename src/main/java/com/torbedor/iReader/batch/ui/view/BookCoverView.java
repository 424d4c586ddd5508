/*
 * Draws a book cover as a View: a background rectangle, the bitmap scaled over it, an optional
 * round corner mark for non-zero cover types, and an optional gradient strip on the right. The
 * setters only store state and invalidate. onDraw works out the cover rectangle from the current
 * size on every pass, so the shadow strip narrows the cover instead of overlapping it. With
 * animate set, setImageBitmap drives bitmapPaint's alpha from 0 to 255.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * 书封：画一张封面图（没有时画底色），可带右侧阴影，换图时可淡入
 */
public class BookCoverView extends View {

    /**
     * Length of the fade-in, in milliseconds.
     */
    private static final long FADE_DURATION = 300;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF coverRect = new RectF();
    /**
     * The 3 dp shadow strip, converted to pixels once at construction; onDraw takes it off the
     * cover width when rightShadow is set.
     */
    private final int shadowWidth = Util.dipToPixel2(getContext(), 3);
    private Bitmap bitmap;
    private boolean rightShadow;
    /** 0 书，1 知识付费专辑，2 听书专辑（封面角上画标记） */
    private int coverType;
    private boolean needVoice = true;
    private final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BookCoverView(Context context) {
        super(context);
        // This colour shows wherever there is no usable bitmap, and under a bitmap while it is
        // still fading in.
        emptyPaint.setColor(getResources().getColor(R.color.color_fff0f0f0));
    }

    public BookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyPaint.setColor(getResources().getColor(R.color.color_fff0f0f0));
    }

    /** Leaves a strip on the right for a shadow. */
    public void needRightShadow(boolean need) {
        rightShadow = need;
        invalidate();
    }

    public void bindType(int type) {
        coverType = type;
        invalidate();
    }

    /** Whether an audio album's cover shows the play mark. */
    public void setNeedVoice(boolean need) {
        needVoice = need;
        invalidate();
    }

    /** Shows the cover, fading it in when animate is set; null shows the empty cover. */
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        this.bitmap = bitmap;
        // Without animate, or for a null bitmap, alpha goes straight to 255 so a partial alpha
        // from an earlier fade does not carry over.
        if (animate && bitmap != null) {
            ValueAnimator fade = ValueAnimator.ofInt(0, 255);
            fade.setDuration(FADE_DURATION);
            fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame sets the alpha used by every later draw and redraws; after the
                    // last frame the paint stays at 255.
                    bitmapPaint.setAlpha((Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });
            fade.start();
        } else {
            bitmapPaint.setAlpha(255);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 100 px with the shadow on and shadowWidth 9 px gives a cover 91 px wide;
        // the last 9 px hold the gradient.
        float right = getWidth() - (rightShadow ? shadowWidth : 0);
        coverRect.set(0, 0, right, getHeight());
        canvas.drawRect(coverRect, emptyPaint);
        // A recycled bitmap is skipped, so only the background is drawn for it.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, coverRect, bitmapPaint);
        }
        if (coverType != 0 && needVoice) {
            // The mark's radius is a sixth of the cover's shorter side, and its centre sits 1.5
            // radii in from the cover's right and bottom edges. Example: a cover 90 wide and 120
            // high gives r = 15 and centre (67.5, 97.5).
            float r = Math.min(right, getHeight()) / 6f;
            // Type 1 gets one colour and any other non-zero type gets the other.
            tagPaint.setColor(coverType == 1 ? 0xCC3C8CE7 : 0xCCE8554D);
            canvas.drawCircle(right - r * 1.5f, getHeight() - r * 1.5f, r, tagPaint);
        }
        if (rightShadow) {
            // The gradient runs across the strip, from translucent black at the cover edge to
            // fully transparent at the view's right edge.
            shadowPaint.setShader(new LinearGradient(right, 0, getWidth(), 0, 0x40000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(right, 0, getWidth(), getHeight(), shadowPaint);
        }
    }
}
