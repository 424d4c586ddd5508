/*
 * Measures and draws one Danmu on a Canvas at the position given by layout. measure picks a
 * StaticLayout when the text carries spans and plain drawText otherwise. It adds padding to the
 * width, caps the height at DanmuUtils.PATH_HEIGHT, and works out the text offsets and baseline.
 * drawText measures again while mNeedsLayout is set or the size is zero, then draws the background
 * and then the text, translated to mLeft and mTop. setDanmu, setTextSize and requestLayout mark
 * the measurement stale.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.danmu.ui.DanmuUtils;

public class DanmuRenderer {

    /**
     * Stays true until a measure call sees non-empty text.
     */
    private boolean mNeedsLayout = true;
    private StaticLayout mLayout;
    private int mPendingWidth;
	private int mSpacing ;
	private int mPadding;
	private int mShadowRadius;
	private int mShadowColor;
	private int mBaseline;
	
	private int mLeft;
	private int mTop;
	private int mTextX;
	private int mTextY;
	
	private int mWidth;
	private int mHeight;
	public TextPaint mPaint;
	/** 0--VISIBLE 4--INVISIBLE  8--GONE */
	private int mVisibility = View.VISIBLE;
	private long mDuration;
	private float mScale;

	/**
	 * setDanmu runs before the paint exists, but it only sets mNeedsLayout and never touches
	 * mPaint.
	 */
	public DanmuRenderer(Danmu danmu) {
		setDanmu(danmu);
		initPaint();
	}

	public DanmuRenderer() {
		this(null);
	}

	private void initPaint() {
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		setTextColor(Color.WHITE);
		setTextSize(Util.dipToPixel(APP.getAppContext(), 16));
		mShadowColor = APP.getResources().getColor(R.color.danmu_text_shadow_color);
		mPadding = Util.dipToPixel(APP.getAppContext(), 8);
		mShadowRadius = Util.dipToPixel(APP.getAppContext(), 2.0f);
    }

	public void measure() {
		// When no layout is pending, the shadow, bounds and offsets below are not recomputed
		// either.
		if (mDanmu != null && mPaint != null && mNeedsLayout) {
			CharSequence text = mDanmu.getContent();
			Drawable background = mDanmu.getBackground();
			if (!TextUtils.isEmpty(text)) {
				int width = 0;
				if (background == null) {
					width = 0;
				} else {
					// With a background, author and official entries get padding on the right
					// only, because their text starts at x 0 beside the avatar. Other entries get
					// padding on both sides: for example, 8dp on each side gives 16dp.
					width = mPadding * (mDanmu.isShowUserPhoto() ? 1 : 2);
				}
				// The cast expects getContent to return a SpannableStringBuilder. Any span,
				// including emoticon images and the avatar label, switches to the StaticLayout
				// path.
				Object[] objs = ((SpannableStringBuilder) text).getSpans(0, text.length(), Object.class);
				if (objs != null && objs.length > 0) {
					float desired = StaticLayout.getDesiredWidth(text, mPaint);// 总共所需宽度
					// Rounding the desired width up makes the layout exactly as wide as the text
					// needs.
					int innerWidth = (int) Math.ceil(desired);
					Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
					mLayout = new StaticLayout(text, mPaint, innerWidth, alignment, 1.0F, 0, false);
					mWidth = mLayout.getWidth() + width;
					mHeight = Math.min(mLayout.getHeight(), DanmuUtils.PATH_HEIGHT);
				} else {
					mWidth = (int) mPaint.measureText(text, 0, text.length()) + width;
					// Plain text takes the font box height, from the top metric to the bottom
					// metric, capped at the lane height.
					mHeight = (int) (mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top);
					mHeight = Math.min(mHeight, DanmuUtils.PATH_HEIGHT);
					mLayout = null;
				}
				// This is left set for empty text, so the next call tries again.
				mNeedsLayout = false;
			}
			
			// 是否有背景
			if (background != null)     setTextShadowColor(mShadowRadius, 0, 0, Color.TRANSPARENT);
			else                        setTextShadowColor(mShadowRadius, 0, 0, mShadowColor);
			// The background spans the full lane height, not mHeight.
			if (background != null)     background.setBounds(0, 0, getWidth(), DanmuUtils.PATH_HEIGHT);
			// Centers the font box in the lane. For example, with PATH_HEIGHT 60, top -40 and
			// bottom 10: 30 - (10 - 40) / 2 = 45.
			mBaseline = (int) (DanmuUtils.PATH_HEIGHT / 2 - (mPaint.getFontMetrics().bottom + mPaint.getFontMetrics().top) / 2f);
			mTextX  = mDanmu.isShowUserPhoto()? 0 : background == null ? 0 : mPadding;
			if (mLayout != null)  {
				// Centers a shorter layout vertically. With a lane of 60 and a layout of 40,
				// mTextY is 10. The drawText path uses mBaseline instead.
				mTextY = mHeight < DanmuUtils.PATH_HEIGHT?  (DanmuUtils.PATH_HEIGHT - mHeight) / 2 : 0;
			}
		}
	}

	/**
	 * Only stores the origin; getRight and getBottom are derived from it and the measured size.
	 */
	public void layout(int l, int t) {
		mLeft = l;
		mTop = t;
	}

	//draw Content
	public void drawText(Canvas canvas) {
		// INVISIBLE and GONE both skip drawing.
		if (mDanmu != null && mPaint != null && mVisibility == View.VISIBLE) {
			CharSequence text = mDanmu.getContent();
			Drawable background = mDanmu.getBackground();
			if (!TextUtils.isEmpty(text)) {
				if (mNeedsLayout || mWidth == 0 || mHeight == 0) {
					measure();
				}

				// The outer save/restore undoes the move to the danmu's position, and the inner
				// pair undoes the text offset.
				canvas.save();
				canvas.translate(getLeft(), getTop());
				if (background != null) background.draw(canvas);
				
				if (mLayout != null) {
					canvas.save();
					canvas.translate(mTextX, mTextY);
					mLayout.draw(canvas);
					canvas.restore();
				} else {
					canvas.drawText(text, 0, text.length(), mTextX, mBaseline, mPaint);
				}
				canvas.restore();
			}
		}
	}

	public void setDanmu(Danmu danmu) {
		// Compares by identity, so passing the same instance again keeps the current measurement.
		if (mDanmu != danmu) {
			mDanmu = danmu;
			requestLayout();
		}
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
	}

    /**
     * Does not mark the layout stale; measure sets the shadow itself on each pass.
     */
    public void setTextShadowColor(int radiux, int x, int y, int color) {
        mPaint.setShadowLayer(radiux, x, y, color);
    }

	public void setTextSize(float textSize) {
		mPaint.setTextSize(textSize);
		mNeedsLayout = true;
	}

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

	public void requestLayout() {
		mNeedsLayout = true;
	}

	public int getLeft() {
		return mLeft;
	}

	public int getTop() {
		return mTop;
	}

	public int getRight() {
		return mLeft + getWidth();
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getBottom() {
		return mTop + mHeight;
	}
	
	public void setVisibility(int view) {
        // Values other than the three View constants are ignored.
        boolean changed = View.VISIBLE == view || View.INVISIBLE == view || View.GONE == view;
		if (changed) {
			if (mVisibility != view) {
				mVisibility = view;
			}
		}
	}

	public int getVisibility() {
		return mVisibility;
	}
    
	private Danmu mDanmu;
}
