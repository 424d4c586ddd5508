/*
 * Extends a circular avatar image with a frame bitmap drawn over the whole view. The avatar and
 * its border are pulled inward by an inset proportional to the view width, so the frame ring
 * surrounds them. The frame starts as the default drawable. It is replaced by a downloaded image
 * through setFrame or, for self frames, from the current user's AvatarData once setup runs with a
 * non-zero width. Geometry is computed lazily on layout or on the first rect generation.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

import app.build.AppResources;

/**
 * 带有头像边框的头像控件
 */
public class AvatartFrameView extends CircleImageView {
    /**
     * The inset is half the view width times 16/106.
     */
    private static final float FRAME_SIZE_DP = 106;
    private static final float FRAME_MARGIN_DP = 16;

    private Rect mFrameRect;
    private float mFrameInset;

    protected Bitmap mFrameBitmap;
    protected Paint mPaint;

    private boolean mFrameSized;

    /**
     * When true, applyFrameRect loads the signed-in user's own frame.
     */
    private boolean mIsSelfFrame = true;

    public AvatartFrameView(Context context, boolean isSelfFrame) {
        super(context);

        mIsSelfFrame = isSelfFrame;
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatartFrameView(Context context) {
        super(context);
    }

    public AvatartFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.SlidingTabStripStyleable.AvatartFrameView, 0,
                0);

        // Attribute index 0 of the styleable; defaults to a self frame.
        mIsSelfFrame = a.getBoolean(0, true);

        a.recycle();
    }

    @Override
    protected void init() {
        // mFrameRect and mPaint are created here, and drawFrame and applyFrameRect depend on them.
        super.init();

        setDefaultFrame();

        mFrameRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Runs once unless immediate is set. A 212 px wide view gives inset 106*16/106 = 16 px and
     * border width 4 px.
     */
    private void updateFrameSize(boolean immediate) {

        if ((!mFrameSized && hasSize()) || immediate) {

            mFrameInset = (getWidth() / 2.0f) * (FRAME_MARGIN_DP / FRAME_SIZE_DP);
            mBorderWidth = mFrameInset / 4;
            mBorderColor = Color.WHITE;

            setBorderPaint();

            mFrameSized = true;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateFrameSize(false);
    }

    @Override
    protected boolean shouldDrawBorder() {
        // The parent's border drawing is turned off so only the frame bitmap rings the avatar.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after the avatar so the frame sits on top.
        drawFrame(canvas);
    }

    protected void drawFrame(Canvas canvas) {
        if (mFrameBitmap != null) {
            // A null source rect scales the whole bitmap into the full-view mFrameRect.
            canvas.drawBitmap(mFrameBitmap, null, mFrameRect, mPaint);
        }
    }

    @Override
    protected void setup(Bitmap bitmap) {
        super.setup(bitmap);

        // Refreshes the frame rect and self frame after the parent has set up the new bitmap.
        applyFrameRect();
    }

    /**
     * Shows the default frame first, then tags the view with the request's cache key. The callback
     * keeps a bitmap only if its key still equals the tag, so a late response for an earlier URL
     * is dropped. Recycled bitmaps are ignored, and errors restore the default.
     */
    public void setFrame(final String url) {

        setDefaultFrame();

        // setSelfFrame builds the same key to read the cached frame.
        final String cacheKey = PATH.getCacheDir() + MD5.getMD5(url + APP.getPackageName().hashCode());
        setTag(R.id.bitmap_str_key, cacheKey);
        VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (BitmapUtil.isRecycle(response.mBitmap)){
                    return;
                }

                if (response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                    mFrameBitmap = response.mBitmap;
                    // postInvalidate can be called from any thread.
                    postInvalidate();
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                setDefaultFrame();
            }
        });
    }

    @Override
    protected void generateImageRect() {
        if (hasSize()) {
            ensureFrameSize();
            // The avatar is inset equally on all sides: with width 212 and inset 16 it spans 16 to
            // 196.
            mRect.set(mFrameInset, mFrameInset, getWidth() - mFrameInset, getHeight() - mFrameInset);
        }
    }

    @Override
    protected void generateBorderRect() {
        if (hasSize()) {
            ensureFrameSize();
            // With width 212 and inset 16, the border rect is 180 px square with radius (180-4)/2
            // = 88. The drawable radius is 90.
            float borderMargin = 2.0f * mFrameInset;
            mBorderRect.set(0, 0, getWidth() - borderMargin, getHeight() - borderMargin);
            mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect.width() - mBorderWidth)
                    / 2.0f);

            mDrawableRect.set(0, 0, getWidth() - borderMargin, getHeight() - borderMargin);
            mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
        }
    }

    private void applyFrameRect() {
        // Without a width, nothing is set; setup will run this again later.
        if (hasSize()) {

            mFrameRect.set(0, 0, getWidth(), getHeight());

            if (mIsSelfFrame) {
                setSelfFrame();
            }
        }
    }

    public void setSelfFrame() {

        // A missing or expired frame falls back to the default.
        AvatarData data = AvatarFrameManager.getInstance().getData();
        if (data == null || !data.canUse()) {
            setDefaultFrame();
            return;
        }

        // 先加载缓存，如果有节约流量
        String key = PATH.getCacheDir() + MD5.getMD5(data.mAvatarFramPicUrl + APP.getPackageName().hashCode());
        Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), key);
        if (bitmap != null) {
            mFrameBitmap = bitmap;
        }

        setFrame(data.mAvatarFramPicUrl);
    }

    private void setDefaultFrame() {

        // Loads the default frame through the loader, then redraws.
        mFrameBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.avatar_frame_default);
        postInvalidate();
    }

    private void ensureFrameSize() {
        // An inset of 0 means sizing has not run, so it is forced at the current width.
        if (mFrameInset == 0) {
            updateFrameSize(true);
        }
    }

    private boolean hasSize() {
        return getWidth() != 0;
    }
}
