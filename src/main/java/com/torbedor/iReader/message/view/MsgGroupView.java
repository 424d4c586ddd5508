/*
 * Builds one row of a group message list in code: a large avatar on the left and, on the right, a
 * RelativeLayout holding a title, a message line under it, a divider under that, and a right arrow
 * centered vertically. The vertical rules depend on the ids given to the title and the content,
 * and the row's height comes from the text margins plus the divider. showAvatar hands the url and
 * the avatar's pixel size to ImageLoadHelper.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import app.push.ImageLoadHelper;

/**
 * @Description: 群消息列表Item，大头像，右侧文字，右侧箭头
 */
public class MsgGroupView extends LinearLayout {
    /**
     * The int cast truncates instead of rounding, unlike LINE_HEIGHT below.
     */
    private static final int AVATAR_SIZE = (int) Util.dipToPixel4(46.67f);
    private static final int EDGE_PADDING = Util.dipToPixel2(20);
    private static final int CONTENT_LEFT_PADDING = Util.dipToPixel2(12);
    private static final int ARROW_WIDTH = Util.dipToPixel2(7);
    private static final int ARROW_HEIGHT = Util.dipToPixel2(12);
    private static final int CONTENT_TOP_MARGIN = Util.dipToPixel2(8);
    private static final int VERTICAL_MARGIN = Util.dipToPixel2(21);
    /**
     * 35dp reserves room for the arrow: 7dp of arrow width plus its 20dp right margin is 27dp,
     * which leaves an 8dp gap before the text is cut off with an ellipsis.
     */
    private static final int TEXT_RIGHT_MARGIN = Util.dipToPixel2(35);
    private static final int LINE_HEIGHT = (int) (Util.dipToPixel4(0.33f) + 0.5f);

    public TextView mTvTitle, mTvMsgContent;
    public AvatarWithPointView mAvatarView;
    public View mLine;

    public MsgGroupView(Context context) {
        this(context, null);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // 左侧头像
        mAvatarView = new AvatarWithPointView(context);
        mAvatarView.setLayoutParams(new LayoutParams(AVATAR_SIZE, AVATAR_SIZE));
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout rlContent = new RelativeLayout(context);
        rlContent.setPadding(CONTENT_LEFT_PADDING, 0, 0, 0);
        rlContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Centers the children vertically; only the arrow uses CENTER_VERTICAL itself, while the
        // text and divider are stacked with BELOW rules.
        rlContent.setGravity(Gravity.CENTER_VERTICAL);

        // 右侧内容-标题
        mTvTitle = new TextView(context);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTvTitle.setTextColor(0xff222222);
        mTvTitle.setMaxLines(1);
        mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
        // This id must be set for the BELOW rule on the message line to find the title.
        mTvTitle.setId(R.id.id_tv_title);
        mTvTitle.setIncludeFontPadding(false);
        mTvTitle.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) mTvTitle.getLayoutParams()).topMargin = VERTICAL_MARGIN;
        ((RelativeLayout.LayoutParams) mTvTitle.getLayoutParams()).rightMargin = TEXT_RIGHT_MARGIN;

        // 右侧内容-消息内容
        mTvMsgContent = new TextView(context);
        mTvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTvMsgContent.setTextColor(0xA5222222);
        mTvMsgContent.setMaxLines(1);
        mTvMsgContent.setIncludeFontPadding(false);
        mTvMsgContent.setEllipsize(TextUtils.TruncateAt.END);
        mTvMsgContent.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) mTvMsgContent.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_title);
        ((RelativeLayout.LayoutParams) mTvMsgContent.getLayoutParams()).topMargin = CONTENT_TOP_MARGIN;
        ((RelativeLayout.LayoutParams) mTvMsgContent.getLayoutParams()).rightMargin = TEXT_RIGHT_MARGIN;
        // The id is needed by the divider's BELOW rule. Rules only resolve at layout time, so
        // assigning the id after the rules is still valid.
        mTvMsgContent.setId(R.id.id_tv_content);

        // 分割线
        mLine = new View(context);
        mLine.setBackgroundColor(0x1A222222);
        // The content column's height is the title's 21dp top margin, the title, an 8dp gap, the
        // message line, another 21dp gap, and this divider. The divider runs to the right edge
        // because rlContent has no right padding.
        mLine.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LINE_HEIGHT));
        ((RelativeLayout.LayoutParams) mLine.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_content);
        ((RelativeLayout.LayoutParams) mLine.getLayoutParams()).topMargin = VERTICAL_MARGIN;

        // 右侧内容-右箭头
        ImageView ivArrow = new ImageView(context);
        ivArrow.setLayoutParams(new RelativeLayout.LayoutParams(ARROW_WIDTH, ARROW_HEIGHT));
        // The arrow bitmap is set once at construction. The view is not kept in a field, so it
        // cannot be changed later.
        ivArrow.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.arrow_next));
        ((RelativeLayout.LayoutParams) ivArrow.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) ivArrow.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) ivArrow.getLayoutParams()).rightMargin = EDGE_PADDING;

        rlContent.addView(mTvTitle);
        rlContent.addView(mTvMsgContent);
        rlContent.addView(mLine);
        rlContent.addView(ivArrow);

        setPadding(EDGE_PADDING, 0, 0, 0);
        setOrientation(HORIZONTAL);
        // Centers the avatar vertically against the taller text column.
        setGravity(Gravity.CENTER_VERTICAL);
        addView(mAvatarView);
        addView(rlContent);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * The same AVATAR_SIZE used for layout is passed as the requested image size, so the loaded
     * image matches the view.
     */
    public void showAvatar(String imgUrl) {
        ImageLoadHelper.showImage(mAvatarView, imgUrl, AVATAR_SIZE, AVATAR_SIZE);
    }

}
