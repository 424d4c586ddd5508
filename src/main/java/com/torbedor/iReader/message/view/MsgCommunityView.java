/*
 * Builds one row of a community message list entirely in code: a square avatar area on the left
 * and a vertical text column on the right holding a title and subtitle row, a content line, a
 * shaded sub-content box, a time line and a divider. Callers set text through the public view
 * fields and call showImage, which picks one large avatar or two overlapping small ones and starts
 * their image requests through loadAvatar. Each avatar is tagged with its url so that a response
 * arriving after the row was rebound is dropped. A touch listener stores the latest touch
 * coordinates, which getDownX and getRawY return.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

/**
 * @Description: 社区消息列表Item，双人头像，右侧文字
 */
public class MsgCommunityView extends LinearLayout {
    /**
     * These pixel sizes are computed once, when the class is first loaded, and are shared by every
     * instance.
     */
    private static final int SMALL_MARGIN = Util.dipToPixel2(4);
    private static final int SUB_CONTENT_PADDING = Util.dipToPixel2(5);
    private static final int TEXT_BOTTOM_PADDING = Util.dipToPixel2(8);
    private static final int SUB_CONTENT_BOTTOM_MARGIN = Util.dipToPixel2(9);
    private static final int CONTENT_LEFT_PADDING = Util.dipToPixel2(12);
    private static final int AVATAR_TOP_MARGIN = Util.dipToPixel2(15);
    private static final int TIME_BOTTOM_PADDING = Util.dipToPixel2(16);
    private static final int EDGE_PADDING = Util.dipToPixel2(20);
    private static final int SMALL_AVATAR_SIZE = Util.dipToPixel2(32);
    private static final int AVATAR_SIZE = Util.dipToPixel2(48);
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating; for
     * example, 0.99 becomes 1.49 and then 1, so the divider is not cast down to 0.
     */
    private static final int LINE_HEIGHT = (int) (Util.dipToPixel4(0.33f) + 0.5f);

    /**
     * 记录点击时的x坐标
     */
    private int mDownX;
    /**
     * 记录点击时的y坐标
     */
    private int mRawY;

    /**
     * initViews assigns every one of these during construction, so they are non-null once any
     * constructor returns.
     */
    public TextView mTvTitle, mTvSubTitle, mTvContent, mTvSubContent, mTvTime;
    public AvatarWithPointView mAvatar1, mAvatar2;
    public LinearLayout mLlTitle;
    public View mLine;

    public MsgCommunityView(Context context) {
        this(context, null);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);

        // The listener is installed after initViews and sees every touch action, not only the down
        // event, so the stored values come from the most recent event of the gesture.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDownX = (int) event.getX();
                mRawY = (int) event.getRawY();
                // Returning false leaves the event unconsumed, so normal click and long-click
                // handling on this row still runs.
                return false;
            }
        });
    }

    private void initViews(Context context) {
        // 左侧头像
        RelativeLayout rlAvatar = new RelativeLayout(context);
        // The 48dp container holds two 32dp avatars in opposite corners: mAvatar2 at the bottom
        // left and mAvatar1 at the top right. They overlap by 16dp in each direction, and mAvatar1
        // is drawn on top because it is added second.
        rlAvatar.setLayoutParams(new LayoutParams(AVATAR_SIZE, AVATAR_SIZE));
        ((LayoutParams) rlAvatar.getLayoutParams()).topMargin = AVATAR_TOP_MARGIN;

        mAvatar2 = new AvatarWithPointView(context);
        mAvatar2.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(SMALL_AVATAR_SIZE, SMALL_AVATAR_SIZE));
        ((android.widget.RelativeLayout.LayoutParams) mAvatar2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mAvatar1 = new AvatarWithPointView(context);
        mAvatar1.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(SMALL_AVATAR_SIZE, SMALL_AVATAR_SIZE));
        ((android.widget.RelativeLayout.LayoutParams) mAvatar1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rlAvatar.addView(mAvatar2);
        rlAvatar.addView(mAvatar1);
        // Both avatars stay hidden but keep their layout space until showImage decides which of
        // them to show.
        mAvatar1.setVisibility(View.INVISIBLE);
        mAvatar2.setVisibility(View.INVISIBLE);

        // 右侧内容-标题
        mTvTitle = new TextView(context);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // The colors are ARGB values; for example, alpha 0xA5 (165/255) gives about 65% opacity of
        // the dark base color.
        mTvTitle.setTextColor(0xA5101010);
        mTvTitle.setIncludeFontPadding(false);
        mTvTitle.setMaxLines(1);
        mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTvTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // 右侧内容-副标题
        mTvSubTitle = new TextView(context);
        mTvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvSubTitle.setTextColor(0x58101010);
        mTvSubTitle.setMaxLines(1);
        mTvSubTitle.setIncludeFontPadding(false);
        mTvSubTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTvSubTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mTvSubTitle.getLayoutParams()).leftMargin = SMALL_MARGIN;

        // 标题
        mLlTitle = new LinearLayout(context);
        mLlTitle.setOrientation(HORIZONTAL);
        mLlTitle.addView(mTvTitle);
        mLlTitle.addView(mTvSubTitle);
        // The right padding keeps the title clear of the row's right edge, and the bottom padding
        // spaces it from the content line below.
        mLlTitle.setPadding(0, 0, EDGE_PADDING, TEXT_BOTTOM_PADDING);

        // 右侧内容-内容
        mTvContent = new TextView(context);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvContent.setTextColor(0xff222222);
        mTvContent.setMaxLines(1);
        mTvContent.setIncludeFontPadding(false);
        mTvContent.setEllipsize(TextUtils.TruncateAt.END);
        // No LayoutParams are set here, so when llRight adds this view it gets the vertical
        // LinearLayout defaults: full width and wrap-content height.
        mTvContent.setPadding(0, 0, EDGE_PADDING, TEXT_BOTTOM_PADDING);

        // 右侧内容-副内容
        mTvSubContent = new TextView(context);
        mTvSubContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mTvSubContent.setTextColor(0x58222222);
        mTvSubContent.setMaxLines(1);
        mTvSubContent.setIncludeFontPadding(false);
        mTvSubContent.setEllipsize(TextUtils.TruncateAt.END);
        mTvSubContent.setBackgroundColor(0x09222222);
        mTvSubContent.setPadding(SUB_CONTENT_PADDING, SUB_CONTENT_PADDING, SUB_CONTENT_PADDING, SUB_CONTENT_PADDING);
        mTvSubContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mTvSubContent.getLayoutParams()).rightMargin = EDGE_PADDING;
        ((LayoutParams) mTvSubContent.getLayoutParams()).bottomMargin = SUB_CONTENT_BOTTOM_MARGIN;
        ((LayoutParams) mTvSubContent.getLayoutParams()).topMargin = SMALL_MARGIN;

        // 右侧内容-时间
        mTvTime = new TextView(context);
        mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mTvTime.setTextColor(0x59222222);
        mTvTime.setMaxLines(1);
        mTvTime.setIncludeFontPadding(false);
        mTvTime.setEllipsize(TextUtils.TruncateAt.END);
        mTvTime.setPadding(0, 0, 0, TIME_BOTTOM_PADDING);
        mTvTime.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // 分割线
        mLine = new View(context);
        mLine.setBackgroundColor(0x1A222222);
        mLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LINE_HEIGHT));

        // 右侧内容布局
        LinearLayout llRight = new LinearLayout(context);
        llRight.setOrientation(VERTICAL);
        llRight.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Because llRight has no right padding, the MATCH_PARENT divider runs to the row's right
        // edge. It starts at the text column's left edge, which is inset by CONTENT_LEFT_PADDING.
        llRight.setPadding(CONTENT_LEFT_PADDING, EDGE_PADDING, 0, 0);
        llRight.addView(mLlTitle);
        llRight.addView(mTvContent);
        llRight.addView(mTvSubContent);
        llRight.addView(mTvTime);
        llRight.addView(mLine);

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        // Only left padding is set here; spacing on the right comes from each child's own right
        // padding or margin.
        setPadding(EDGE_PADDING, 0, 0, 0);
        addView(rlAvatar);
        addView(llRight);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * Only mAvatar1 carries the point. It is the avatar made visible in both modes of showImage,
     * so the point shows whether one avatar or two are displayed.
     */
    public void showRedPoint(boolean showPoint) {
        if (mAvatar1 != null) {
            mAvatar1.showRedPoint(showPoint);
        }
    }

    /**
     * An empty imgUrl2 selects single mode: mAvatar1 grows to 48dp and fills the container, and
     * mAvatar2 becomes GONE. Any other value gives two 32dp avatars with a 1dp white border.
     * imgUrl1 itself is not checked.
     */
    public void showImage(String imgUrl1, String imgUrl2) {
        if (StringUtil.isEmpty(imgUrl2)) {
            ((RelativeLayout.LayoutParams) mAvatar1.getLayoutParams()).width = AVATAR_SIZE;
            ((RelativeLayout.LayoutParams) mAvatar1.getLayoutParams()).height = AVATAR_SIZE;
            mAvatar1.setVisibility(View.VISIBLE);
            mAvatar2.setVisibility(View.GONE);
            // The border is reset to zero color and zero width so that a row reused after
            // two-avatar mode loses its white border.
            mAvatar1.setBorder(0, 0);
            loadAvatar(mAvatar1, imgUrl1, AVATAR_SIZE, AVATAR_SIZE);
        } else {
            ((RelativeLayout.LayoutParams) mAvatar1.getLayoutParams()).width = SMALL_AVATAR_SIZE;
            ((RelativeLayout.LayoutParams) mAvatar1.getLayoutParams()).height = SMALL_AVATAR_SIZE;
            mAvatar1.setVisibility(View.VISIBLE);
            mAvatar1.setBorder(Color.WHITE, Util.dipToPixel2(1));
            mAvatar2.setVisibility(View.VISIBLE);
            mAvatar2.setBorder(Color.WHITE, Util.dipToPixel2(1));
            loadAvatar(mAvatar1, imgUrl1, SMALL_AVATAR_SIZE, SMALL_AVATAR_SIZE);
            loadAvatar(mAvatar2, imgUrl2, SMALL_AVATAR_SIZE, SMALL_AVATAR_SIZE);
        }
    }

    /**
     * 请求头像
     */
    private void loadAvatar(final AvatarWithPointView avatarView, String url, int width, int height) {
        // Clearing the bitmap first keeps a reused row from briefly showing the previous avatar.
        // The tag is set before the request so that the callback can compare it with the url of
        // the response.
        avatarView.setImageBitmap(null);
        avatarView.setTag(url);
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap res, String url, boolean isCache) {
                Object obj = avatarView.getTag();
                // If the view was rebound to another url before this response arrived, the tag no
                // longer matches and the bitmap is ignored. A null url leaves a null tag, so
                // nothing is set in that case.
                if (obj != null && obj instanceof String && obj.equals(url)) {
                    if (!BitmapUtils.isRecycled(res)) {
                        avatarView.setImageBitmap(res);
                    }
                }
            }

            // On error nothing happens, so the avatar stays blank after the clear above.
            @Override
            public void onError(Exception e, String url, Drawable defaultDrawable) {

            }
        }, width, height);
    }

    /**
     * This x comes from getX, so it is relative to this view, while getRawY returns a screen
     * coordinate. Both are 0 until the first touch.
     */
    public int getDownX() {
        return mDownX;
    }

    public int getRawY() {
        return mRawY;
    }
}
