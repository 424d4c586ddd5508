/*
 * Builds a group message card in code: a rounded container holding a top row of bold title, time
 * and red point, and under it content text limited to two lines. In the top row the title takes
 * the width the time and point leave free. The outer layout pads the card away from the screen
 * edges on the window background color. A touch listener records the last touch position for
 * callers, through getDownX and getRawY.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * Desc: 圈子消息view
 */

public class MsgCircleView extends LinearLayout {

    public TextView mTvTitle;
    public TextView mTvTime;
    public TextView mTvContent;
    /**
     * Red point view; this class never changes its visibility, which is left to callers.
     */
    public View mPointView;
    private static final int timeRightMargin = Util.dipToPixel2(6);
    private static final int lineSpacing = (int) Util.dipToPixel4(6.67f);
    private static final int spacingSmall = Util.dipToPixel2(10);
    private static final int contentTopPadding = Util.dipToPixel2(12);
    private static final int timeLeftMargin = Util.dipToPixel2(13);
    private static final int containerPadding = Util.dipToPixel2(16);
    private static final int pointSize = Util.dipToPixel2(8);
    private static final int horizontalPadding = Util.dipToPixel2(20);;
    /**
     * Last touch x in view coordinates; rawY is in screen coordinates. Both update on every touch
     * event.
     */
    private int downX;
    private int rawY;

    public MsgCircleView(Context context) {
        this(context, null);
    }

    public MsgCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                downX = (int) event.getX();
                rawY = (int) event.getRawY();
                // Not consuming the event lets click handling run as usual.
                return false;
            }
        });
    }

    private void initViews(Context context) {
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(HORIZONTAL);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mTvTitle = new TextView(context);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTvTitle.setTextColor(0xff222222);
        mTvTitle.setMaxLines(1);
        mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTvTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)mTvTitle.getLayoutParams()).weight = 1f;

        mTvTime = new TextView(context);
        mTvTime.setTextColor(0xff9b9b9b);
        mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTvTime.setMaxLines(1);
        mTvTime.setEllipsize(TextUtils.TruncateAt.END);
        mTvTime.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)mTvTime.getLayoutParams()).leftMargin = timeLeftMargin;
        ((LayoutParams)mTvTime.getLayoutParams()).rightMargin = timeRightMargin;

        mPointView = new View(context);
        mPointView.setBackgroundResource(R.drawable.message_red_point);
        mPointView.setLayoutParams(new LayoutParams(pointSize, pointSize));
        ((LayoutParams)mPointView.getLayoutParams()).rightMargin = pointSize;

        llTop.addView(mTvTitle);
        llTop.addView(mTvTime);
        llTop.addView(mPointView);

        mTvContent = new TextView(context);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvContent.setTextColor(0xff4a4a4a);
        // Right padding of 13dp keeps the content off the card's right edge, which has no
        // container padding.
        mTvContent.setPadding(0, contentTopPadding, timeLeftMargin, 0);
        mTvContent.setLineSpacing(lineSpacing, 1f);
        // Content beyond two lines is cut with an ellipsis.
        mTvContent.setMaxLines(2);
        mTvContent.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout llContainer = new LinearLayout(context);
        llContainer.setOrientation(VERTICAL);
        llContainer.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        llContainer.addView(llTop);
        llContainer.addView(mTvContent);
        // Right padding is zero; the point margin and the content padding provide the right
        // spacing instead.
        llContainer.setPadding(containerPadding, containerPadding, 0, containerPadding);
        llContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // No bottom padding, so the top padding alone separates this card from the one above.
        setPadding(horizontalPadding, containerPadding, horizontalPadding, 0);
        addView(llContainer);
    }

    public int getDownX() {
        return downX;
    }

    public int getRawY() {
        return rawY;
    }
}
