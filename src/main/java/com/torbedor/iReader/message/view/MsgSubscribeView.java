/*
 * Builds in code one list item with four stacked parts. The first is a header row holding an
 * avatar, a nickname, a faint subtitle and a tag label. Then come a multi-line body text, a row
 * with the time and a subscription name, and a hairline divider. The body, time row and divider
 * share a left indent that lines them up under the nickname. Callers set texts and visibility
 * through the public fields and load the avatar with showAvatar. As in the read-message card, a
 * non-consuming touch listener records the last touch position for getDownX and getRawY.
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
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

import app.push.ImageLoadHelper;

/**
 * 消息---订阅消息View
 */

public class MsgSubscribeView extends LinearLayout
{
    /**
     * Adding 0.5 before the cast rounds to the nearest pixel instead of truncating. If dipToPixel4
     * yields 0.99, the sum 1.49 casts to 1 rather than 0, so the divider never gets zero height.
     */
    private static final int lineHeight = (int) (Util.dipToPixel4(0.33f) + 0.5f);//分割线高度
    private static final int gapTiny = Util.dipToPixel2(4);
    private static final int lineSpacing = Util.dipToPixel2(7);
    private static final int contentPaddingTop = Util.dipToPixel2(8);
    private static final int nickLeftMargin = Util.dipToPixel2(10);
    private static final int topPaddingTop = Util.dipToPixel2(14);
    private static final int sideGap = Util.dipToPixel2(20);
    private static final int avatarSize = Util.dipToPixel2(28);
    /**
     * This indent lines up with the nickname: in dip, 18 left padding + 28 avatar + 10 nick margin
     * = 56.
     */
    private static final int contentIndent = Util.dipToPixel2(56);
    private static final int tagPaddingH = (int) Util.dipToPixel4(4.67f);
    private static final int tagPaddingV = (int) Util.dipToPixel4(3.33f);
    private static final int timeBottomPadding = Util.dipToPixel2(16);
    private static final int topLeftPadding = Util.dipToPixel2(18);
    private static final int timeRightPadding = Util.dipToPixel2(12);

    public AvatarWithPointView mAvatar;
    public TextView mTvNick;
    public TextView mTvTag;
    public TextView mTvSubtitle;
    public TextView mTvContent;
    public TextView mTvTime;
    public TextView mTvSubscribeName;
    public View mLine;

    /**
     * Last touch coordinates. mDownX is view-relative and mRawY is screen-relative, and both are 0
     * until the first touch.
     */
    private int mDownX;
    private int mRawY;

    ///////////////////////////////////////////////////////////////////////////
    //构造方法
    ///////////////////////////////////////////////////////////////////////////
    public MsgSubscribeView(Context context)
    {
        this(context, null);
    }

    public MsgSubscribeView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, so every view is built before construction returns.
     */
    public MsgSubscribeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initLayout(context);
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Overwritten on every event the listener receives, so after a gesture these hold
                // the last position, not necessarily the down point.
                mDownX = (int) event.getX();
                mRawY = (int) event.getRawY();
                // Returning false keeps the view's own click handling working.
                return false;
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //界面
    ///////////////////////////////////////////////////////////////////////////
    private void initLayout(Context context)
    {
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(LinearLayout.HORIZONTAL);
        // The top padding gives the header its space from the item's top edge, because the item
        // itself has no padding.
        llTop.setPadding(topLeftPadding, topPaddingTop, sideGap, 0);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mAvatar = new AvatarWithPointView(context);
        mAvatar.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        // The 4-dip padding on every side of a 28-dip box leaves a 20-dip inner area, which
        // matches the size showAvatar requests.
        mAvatar.setPadding(gapTiny, gapTiny, gapTiny, gapTiny);

        mTvNick = new TextView(context);
        mTvNick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTvNick.setTextColor(0xff222222);
        mTvNick.setMaxLines(1);
        mTvNick.setEllipsize(TextUtils.TruncateAt.END);
        // The nickname wraps its content and has no weight, so it keeps its width up to the space
        // available while the subtitle takes the rest.
        mTvNick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTvNick.getLayoutParams()).leftMargin = nickLeftMargin;
        ((LinearLayout.LayoutParams) mTvNick.getLayoutParams()).rightMargin = gapTiny;

        mTvSubtitle = new TextView(context);
        mTvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTvSubtitle.setTextColor(0x59222222);
        mTvSubtitle.setMaxLines(1);
        mTvSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        mTvSubtitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTvSubtitle.getLayoutParams()).weight = 1;

        mTvTag = new TextView(context);
        mTvTag.setTextColor(0xffffffff);
        mTvTag.setBackgroundResource(R.drawable.message_item_tag_bg);
        mTvTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // Without font padding, the tag's height is the text plus exactly tagPaddingV above and
        // below, which keeps the label compact.
        mTvTag.setIncludeFontPadding(false);
        mTvTag.setPadding(tagPaddingH, tagPaddingV, tagPaddingH, tagPaddingV);
        mTvTag.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTvTag.getLayoutParams()).leftMargin = gapTiny;

        llTop.addView(mAvatar);
        llTop.addView(mTvNick);
        llTop.addView(mTvSubtitle);
        llTop.addView(mTvTag);

        mTvContent = new TextView(context);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTvContent.setTextColor(0xff222222);
        // Adds lineSpacing pixels between lines with a multiplier of 1, so the line height itself
        // is not scaled.
        mTvContent.setLineSpacing(lineSpacing, 1);
        mTvContent.setIncludeFontPadding(false);
        mTvContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The left padding is contentIndent and the bottom padding reuses the 10-dip
        // nickLeftMargin value.
        mTvContent.setPadding(contentIndent, contentPaddingTop, sideGap, nickLeftMargin);

        LinearLayout llTime = new LinearLayout(context);
        llTime.setGravity(Gravity.CENTER_VERTICAL);
        llTime.setOrientation(LinearLayout.HORIZONTAL);
        // This row supplies the item's bottom spacing above the divider through timeBottomPadding.
        llTime.setPadding(contentIndent, 0, sideGap, timeBottomPadding);
        llTime.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTvTime = new TextView(context);
        mTvTime.setTextColor(0x59222222);
        mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // The right padding on the time separates it from the subscription name that follows in
        // the same row.
        mTvTime.setPadding(0, 0, timeRightPadding, 0);

        mTvSubscribeName = new TextView(context);
        mTvSubscribeName.setTextColor(0x59222222);
        mTvSubscribeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        llTime.addView(mTvTime);
        llTime.addView(mTvSubscribeName);

        mLine = new View(context);
        mLine.setBackgroundColor(0x1a222222);
        mLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
        ((LinearLayout.LayoutParams) mLine.getLayoutParams()).leftMargin = contentIndent;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        addView(llTop);
        addView(mTvContent);
        addView(llTime);
        addView(mLine);

        // Set last, after all children are added, and it replaces any background from XML
        // attributes.
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    ///////////////////////////////////////////////////////////////////////////
    //对外API
    ///////////////////////////////////////////////////////////////////////////
    public void showAvatar(String url)
    {
        // Requests the avatar at sideGap (20 dip) square, which equals the view's 28-dip size
        // minus its 4-dip padding on each side.
        ImageLoadHelper.showImage(mAvatar, url, sideGap, sideGap);
    }

    /**
     * Returns the x of the last touch relative to this view.
     */
    public int getDownX()
    {
        return mDownX;
    }

    /**
     * Returns the screen y of the same last touch.
     */
    public int getRawY()
    {
        return mRawY;
    }

}
