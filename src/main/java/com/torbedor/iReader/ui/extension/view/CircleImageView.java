/*
 * Draws the current image as a circle filled through a BitmapShader, with an optional stroked
 * ring. When there is no usable bitmap it falls back to plain ImageView drawing. Every image
 * setter and every size change goes through setup. setup stores the bitmap, rebuilds the
 * rectangles through the overridable generateImageRect and generateBorderRect, and scales the
 * shader to cover the inner circle. Subclasses change the geometry by overriding those methods,
 * and change the ring through mBorderWidth and mBorderColor, which setBorderPaint applies on each
 * setup.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cut to a circle, with an optional ring around it. The image sits in mRect; the ring
 * (mBorderRect) and the picture (mDrawableRect) are measured from mRect's corner, so that
 * subclasses can inset the whole.
 */
public class CircleImageView extends ImageView {

    protected final RectF mRect = new RectF();
    protected final RectF mBorderRect = new RectF();
    protected final RectF mDrawableRect = new RectF();
    protected float mBorderRadius;
    protected float mDrawableRadius;
    protected float mBorderWidth;
    /**
     * White by default, but it reaches the paint only when setBorderPaint runs. mBorderWidth
     * starts at 0, so no ring is drawn until it is set.
     */
    protected int mBorderColor = Color.WHITE;

    private Paint mBitmapPaint;
    private Paint mBorderPaint;
    private Bitmap mBitmap;
    private BitmapShader mShader;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init must run before setup, because setup's null check on mBitmapPaint is how it knows
        // construction has got far enough.
        init();
        setup(bitmapOf(getDrawable()));
    }

    protected void init() {
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setBorderPaint();
    }

    protected void setBorderPaint() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    protected boolean shouldDrawBorder() {
        return mBorderWidth > 0;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setup(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Drawables that are not bitmaps are rendered into a new bitmap, so the shader works for
        // any drawable with an intrinsic size.
        setup(bitmapOf(drawable));
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setup(bitmapOf(getDrawable()));
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        // A BitmapDrawable's own bitmap is used directly.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as plain colours, give null here, which leaves
        // the plain ImageView drawing in place.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first real size arrives here. Before that, setup only stores the bitmap.
        setup(mBitmap);
    }

    /** Takes a new picture and measures the circle again. */
    protected void setup(Bitmap bitmap) {
        if (mBitmapPaint == null) {
            return; // still in ImageView's constructor
        }
        mBitmap = bitmap;
        // The shader is cleared first, so a null, recycled or unmeasured bitmap leaves onDraw on
        // the ImageView path.
        mShader = null;
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        generateImageRect();
        generateBorderRect();
        if (bitmap != null && !bitmap.isRecycled()) {
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Centre-crop: the larger ratio makes the bitmap cover the circle's box. For example,
            // a 200x100 bitmap in a 100x100 box scales by max(0.5, 1) = 1, staying 200x100, and is
            // shifted left by 50 to centre it.
            float scale = Math.max(mDrawableRect.width() / bitmap.getWidth(), mDrawableRect.height() / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(mDrawableRect.left + (mDrawableRect.width() - bitmap.getWidth() * scale) / 2,
                    mDrawableRect.top + (mDrawableRect.height() - bitmap.getHeight() * scale) / 2);
            mShader.setLocalMatrix(matrix);
        }
        mBitmapPaint.setShader(mShader);
        // Reapplied on every setup, so a changed width or colour takes effect.
        setBorderPaint();
        invalidate();
    }

    protected void generateImageRect() {
        mRect.set(0, 0, getWidth(), getHeight());
    }

    protected void generateBorderRect() {
        // The border rectangle sits at the origin, not at mRect's corner; onDraw translates by
        // mRect's top left instead.
        mBorderRect.set(0, 0, mRect.width(), mRect.height());
        // The ring's stroke is centred on its radius, so half the width comes off each side. For
        // example, a 100 px box with a 4 px width gives radius 48, with the stroke spanning 46 to
        // 50.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect.width() - mBorderWidth) / 2.0f);
        mDrawableRect.set(mBorderRect);
        // The picture is inset by the full width, so it meets the ring's inner edge. The same 100
        // px box with a 4 px width gives a 92 px box and radius 46.
        mDrawableRect.inset(mBorderWidth, mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShader == null) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        // Moves the origin to mRect's corner, so subclass insets shift both circles together.
        canvas.translate(mRect.left, mRect.top);
        canvas.drawCircle(mDrawableRect.centerX(), mDrawableRect.centerY(), mDrawableRadius, mBitmapPaint);
        if (shouldDrawBorder()) {
            canvas.drawCircle(mBorderRect.centerX(), mBorderRect.centerY(), mBorderRadius, mBorderPaint);
        }
        canvas.restore();
    }
}
