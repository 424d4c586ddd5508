/*
 * Builds one row of a notification list in code: a top horizontal row with a small avatar carrying
 * a red point overlay, a content text of up to two lines that takes the spare width, and a time
 * label, followed by an inset divider. The point starts visible, and callers toggle it through the
 * public mPoint field. As in the community row, a touch listener records the latest touch
 * coordinates for getDownX and getRawY. getAvatarSize exposes the avatar's pixel size to callers.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

/**
 * @Description: 通知消息列表Item，单个小头像，右侧文字
 */
public class MsgNotificationView extends LinearLayout {
    private static final int AVATAR_SIZE = (int) Util.dipToPixel4(41.33f);
    private static final int LINE_HEIGHT = (int) (Util.dipToPixel4(0.33f) + 0.5f);
    /**
     * 77.33dp is 23dp of left padding, plus the 41.33dp avatar, plus 13dp of content padding. The
     * divider therefore starts exactly where the content text begins.
     */
    private static final int LINE_LEFT_MARGIN = (int) Util.dipToPixel4(77.33f);
    private static final int CONTENT_PADDING = Util.dipToPixel2(13);
    private static final int TOP_VERTICAL_PADDING = Util.dipToPixel2(16);
    private static final int TOP_RIGHT_PADDING = Util.dipToPixel2(20);
    private static final int TOP_LEFT_PADDING = Util.dipToPixel2(23);
    private static final int POINT_SIZE = Util.dipToPixel2(8);
    /**
     * The 8dp point sits in the avatar's top-right corner, 2dp down, and is drawn over the avatar
     * because it is added after it.
     */
    private static final int POINT_TOP_MARGIN = Util.dipToPixel2(2);

    /**
     * 记录点击时的x坐标
     */
    private int mDownX;
    /**
     * 记录点击时的y坐标
     */
    private int mRawY;

    public TextView mTvContent, mTvTime;
    public AnimImageView mAvatar;
    public View mLine, mPoint;

    public MsgNotificationView(Context context) {
        this(context, null);
    }

    public MsgNotificationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgNotificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);

        // The touch action is not checked, so every touch event overwrites the stored coordinates.
        // Returning false leaves clicks to the normal handling.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDownX = (int) event.getX();
                mRawY = (int) event.getRawY();
                return false;
            }
        });
    }

    private void initViews(Context context) {
        // 内容
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(HORIZONTAL);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setPadding(TOP_LEFT_PADDING, TOP_VERTICAL_PADDING, TOP_RIGHT_PADDING, TOP_VERTICAL_PADDING);
        llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 左侧头像
        mAvatar = new AnimImageView(context);
        mAvatar.setHWRatio(1f);
        // RelativeLayout params are used because the avatar's parent is rlAvatar, not the
        // LinearLayout.
        mAvatar.setLayoutParams(new RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE));
        mPoint = new View(context);
        mPoint.setLayoutParams(new RelativeLayout.LayoutParams(POINT_SIZE, POINT_SIZE));
        ((RelativeLayout.LayoutParams) mPoint.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) mPoint.getLayoutParams()).topMargin = POINT_TOP_MARGIN;
        mPoint.setBackgroundResource(R.drawable.message_red_point);

        RelativeLayout rlAvatar = new RelativeLayout(context);
        rlAvatar.setLayoutParams(new LayoutParams(AVATAR_SIZE, AVATAR_SIZE));
        rlAvatar.addView(mAvatar);
        rlAvatar.addView(mPoint);

        // 右侧内容
        mTvContent = new TextView(context);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvContent.setTextColor(0xff222222);
        mTvContent.setMaxLines(2);
        mTvContent.setEllipsize(TextUtils.TruncateAt.END);
        mTvContent.setPadding(CONTENT_PADDING, 0, CONTENT_PADDING, 0);
        mTvContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mTvContent.getLayoutParams()).weight = 1;

        // No LayoutParams are set, so llTop's defaults apply and the time keeps its wrap-content
        // width.
        mTvTime = new TextView(context);
        mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mTvTime.setTextColor(0x58222222);
        mTvTime.setMaxLines(1);
        mTvTime.setEllipsize(TextUtils.TruncateAt.END);

        llTop.addView(rlAvatar);
        llTop.addView(mTvContent);
        llTop.addView(mTvTime);

        // 分割线
        mLine = new View(context);
        mLine.setBackgroundColor(0x1A222222);
        mLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LINE_HEIGHT));
        ((LayoutParams) mLine.getLayoutParams()).leftMargin = LINE_LEFT_MARGIN;

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        addView(llTop);
        addView(mLine);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * Returns the pixel size fixed at class load, the same value used for the avatar's layout.
     */
    public int getAvatarSize() {
        return AVATAR_SIZE;
    }

    /**
     * The x is relative to this view, while getRawY returns a screen coordinate. Both are 0 before
     * any touch.
     */
    public int getDownX() {
        return mDownX;
    }

    public int getRawY() {
        return mRawY;
    }
}
