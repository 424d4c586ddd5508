/*
 * Builds in code a card for one message entry. The card has a top row with a round avatar, a
 * nickname, a subtitle and a tag. Below it come a body text block, a row with the time and a
 * subscription name, and a thin divider. All of them are stacked vertically in this LinearLayout.
 * Callers fill the public views directly and load the cover image with showBookImage. They call
 * setContainerPadding to reduce the card's bottom padding when a book is shown. A touch listener
 * records the last touch position without consuming the event, and getDownX and getRawY return it.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import app.push.ImageLoadHelper;

/**
 * 消息---已读消息View
 */
public class MsgReadMsgView extends LinearLayout
{
    /**
     * Sizes are computed once, when the class loads, by Util from dip values. They are shared by
     * every instance and reused below for several unrelated margins and paddings.
     */
    private static final int timeRightMargin = Util.dipToPixel2(6);
    private static final int contentPaddingLeft = Util.dipToPixel2(7);
    private static final int gapSmall = Util.dipToPixel2(8);
    private static final int gapMedium = Util.dipToPixel2(13);
    private static final int gapLarge = Util.dipToPixel2(16);
    private static final int sidePadding = Util.dipToPixel2(20);
    private static final int coverWidth = Util.dipToPixel2(47);
    private static final int coverHeight = (int) Util.dipToPixel4(62.67f);
    private LinearLayout mLlContainer;
    public LinearLayout mLlBottom;
    public FrameLayout mFlBookCover;
    private AnimImageView mIvBookCover;
    public TextView mTvTitle;
    public TextView mTvTime;
    public View mPointView;
    public TextView mTvContent;

    /**
     * Position of the last touch event the listener saw. mDownX is relative to this view (getX)
     * and mRawY is relative to the screen (getRawY). Both stay 0 until the first touch.
     */
    private int mDownX, mRawY;

    ///////////////////////////////////////////////////////////////////////////
    //构造方法
    ///////////////////////////////////////////////////////////////////////////
    public MsgReadMsgView(Context context)
    {
        this(context, null);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so the child views and public fields are built
     * before construction returns.
     */
    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initLayout(context);
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // These are updated on every event the listener receives, not only on a down, so
                // after a gesture they hold the last event's position.
                mDownX = (int) event.getX();
                mRawY = (int) event.getRawY();
                // Returning false leaves the event unconsumed, so the view's normal click and
                // long-click handling still runs.
                return false;
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //界面
    ///////////////////////////////////////////////////////////////////////////
    private void initLayout(Context context)
    {
        // The top row holds the title, time and point from left to right, inset by gapLarge on the
        // left only.
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(LinearLayout.HORIZONTAL);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setPadding(gapLarge, 0, 0, 0);
        llTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTvTitle = new TextView(context);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTvTitle.setTextColor(0xff222222);
        mTvTitle.setMaxLines(1);
        mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 on a wrap-content width lets the title take whatever width the time and point
        // leave, which pushes them to the right edge. A long title is cut to one line with an
        // ellipsis.
        mTvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTvTitle.getLayoutParams()).weight = 1;

        mTvTime = new TextView(context);
        mTvTime.setTextColor(0xff9b9b9b);
        mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTvTime.setMaxLines(1);
        mTvTime.setEllipsize(TextUtils.TruncateAt.END);
        mTvTime.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTvTime.getLayoutParams()).leftMargin = gapMedium;
        ((LinearLayout.LayoutParams) mTvTime.getLayoutParams()).rightMargin = timeRightMargin;

        mPointView = new View(context);
        mPointView.setBackgroundResource(R.drawable.message_red_point);
        // The point is a gapSmall square, and a further gapSmall margin separates it from the
        // row's right end.
        mPointView.setLayoutParams(new LinearLayout.LayoutParams(gapSmall, gapSmall));
        ((LinearLayout.LayoutParams) mPointView.getLayoutParams()).rightMargin = gapSmall;

        llTop.addView(mTvTitle);
        llTop.addView(mTvTime);
        llTop.addView(mPointView);

        //底部
        mLlBottom = new LinearLayout(context);
        mLlBottom.setOrientation(LinearLayout.HORIZONTAL);
        mLlBottom.setGravity(Gravity.CENTER_VERTICAL);
        // The left margin is gapLarge minus item_book_shadow_lr. For example, 48 px and 6 px give
        // 42 px.
        mLlBottom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mLlBottom.getLayoutParams()).topMargin = gapSmall;
        ((LinearLayout.LayoutParams) mLlBottom.getLayoutParams()).leftMargin = gapLarge - getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);

        mFlBookCover = new FrameLayout(context);
        mFlBookCover.setBackgroundResource(R.drawable.base_shadow_bg);
        mFlBookCover.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mIvBookCover = new AnimImageView(context);
        // Float division keeps the fraction. For example, 188 / 141 gives about 1.33, where int
        // division would give 1.
        mIvBookCover.setHWRatio(coverHeight / (float) coverWidth);
        mIvBookCover.setLayoutParams(new ViewGroup.LayoutParams(coverWidth, coverHeight));
        mFlBookCover.addView(mIvBookCover);

        mTvContent = new TextView(context);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvContent.setTextColor(0xff4a4a4a);
        // No layout params are set, so addView gives it the parent's default wrap-content params,
        // placing it right of the cover.
        mTvContent.setPadding(contentPaddingLeft, 0, gapMedium, 0);

        mLlBottom.addView(mFlBookCover);
        mLlBottom.addView(mTvContent);

        //容器
        mLlContainer = new LinearLayout(context);
        mLlContainer.setOrientation(VERTICAL);
        mLlContainer.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        mLlContainer.addView(llTop);
        mLlContainer.addView(mLlBottom);
        // This is the default vertical padding, and setContainerPadding later switches the bottom
        // value.
        mLlContainer.setPadding(0, gapLarge, 0, gapLarge);
        mLlContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // The outer view pads the sides and top but not the bottom, so any space below the card
        // comes from the container's own padding.
        setPadding(sidePadding, gapLarge, sidePadding, 0);
        addView(mLlContainer);
    }

    ///////////////////////////////////////////////////////////////////////////
    //对外API
    ///////////////////////////////////////////////////////////////////////////
    public void showBookImage(String imgUrl)
    {
        // Requests the image at the same pixel size the cover view is laid out at.
        ImageLoadHelper.showImage(mIvBookCover, imgUrl, coverWidth, coverHeight);
    }

    /**
     * Passing true shrinks the container's bottom padding to gapSmall, and false restores the
     * gapLarge value from initLayout. Both branches set all four values, so repeated calls can
     * switch either way.
     */
    public void setContainerPadding(boolean hasBook)
    {
        if (hasBook)
        {
            mLlContainer.setPadding(0, gapLarge, 0, gapSmall);
        } else
        {
            mLlContainer.setPadding(0, gapLarge, 0, gapLarge);
        }
    }

    /**
     * Returns the x of the last touch event relative to this view, or 0 if the view has not been
     * touched yet.
     */
    public int getDownX()
    {
        return mDownX;
    }

    /**
     * Returns the screen y of that same last event.
     */
    public int getRawY()
    {
        return mRawY;
    }
}
