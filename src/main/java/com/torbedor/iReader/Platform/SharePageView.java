/*
 * Builds, entirely in code, a share card for a book excerpt. It is a scrolling panel whose inner
 * column stacks a rating row, an avatar with name and time, an annotation box, the excerpt, a book
 * cover with title and author, and a QR footer. The constructor creates every child once, and
 * resolveLayout later shows or hides sections and recolours them for a style type, which it also
 * passes to the custom background drawable. After each layout pass the drawable is told where the
 * excerpt starts, and in night mode a tinted rectangle is drawn over the whole column.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashLineView;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;

/**
 * Every child gets an id at creation, and resolveLayout and dispatchDraw use those ids with
 * findViewById to reach them again.
 */
public class SharePageView extends FrameLayout
{
    /**
     * Set on layoutContainer rather than on this view, so its coordinates are the column's.
     * getBackground returns it, and onLayout feeds it the excerpt's top edge.
     */
    private ShareBackground backgroundDrawable;                   // 背景rect
    /**
     * initViews appends the children in a fixed order, and that order is their top-to-bottom order
     * on screen.
     */
    private LinearLayout    layoutContainer;                      // shareLayoute 容器
    private RelativeLayout  layoutBook;                           // 书籍信息控件容器
    private LinearLayout    layoutShare;                          // 分享信息控件容器
    /**
     * Holds a label and a StarView rating. It starts hidden, and resolveLayout shows it only when
     * isComment is true, in place of mLayoutUserInfo.
     */
    public LinearLayout     mLayoutComment;
    public TextView         mLayoutContent;                       // 书摘
    public FrameLayout      mLayoutIdea;                          // 批注
    public RelativeLayout   mLayoutUserInfo;                      // 用户信息
    /**
     * Fill paint for the night overlay; every setNight call resets its colour.
     */
    private Paint           shadowPaint;
    /**
     * dispatchDraw reads this flag to decide whether the overlay is drawn.
     */
    private boolean         isNight;

    public SharePageView(Context context)
    {
        this(context, null);
    }

    public SharePageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SharePageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Every child view and shadowPaint are created here, so all fields are non-null before
        // resolveLayout, setNight or any draw can run.
        initViews(context);
    }

    private void initViews(Context context)
    {
        ScrollView scrollView = new ScrollView(context);
        int paddinglr = Util.dipToPixel2(context, 15);
        int paddingtb = Util.dipToPixel2(context, 15);
        scrollView.setId(R.id.share_book_scroll_layout);
        // The bottom padding adds 177 dp on top of the usual 15 dp to reserve space below the
        // card. resolveLayout sets all scroll padding to zero when the card is for sharing.
        scrollView.setPadding(paddinglr, paddingtb, paddinglr, Util.dipToPixel(context, 177) + paddingtb);
        // Uses FrameLayout params, through the inherited LayoutParams name, so the scroll view is
        // centred when it is shorter than this view.
        LayoutParams flpScroll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        flpScroll.gravity = Gravity.CENTER;
        addView(scrollView, flpScroll);
        scrollView.setVerticalScrollBarEnabled(false);
        // Clipping is turned off on both the scroll view and the column. This lets children and
        // the background draw past their bounds instead of being cut at the padding edge.
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);

        layoutContainer = new LinearLayout(context);
        scrollView.addView(layoutContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.setClipChildren(false);
        layoutContainer.setClipToPadding(false);
        int paddingLR = Util.dipToPixel2(context, 30);
        int paddingTop = Util.dipToPixel2(context, 50);
        layoutContainer.setPadding(paddingLR, paddingTop, paddingLR, 0);

        backgroundDrawable = new ShareBackground(context);
        layoutContainer.setBackgroundDrawable(backgroundDrawable);

        // The call order matters because each init method appends to layoutContainer. The column
        // therefore reads: comment row, user header, idea box, excerpt, book block, share footer.
        // These calls must also come after layoutContainer is created.
        initCommentLayout(context);
        initUserInfoLayout(context);
        initIdeaLayout(context);
        initContentLayout(context);
        initBookLayout(context);
        initShareLayout(context);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Style.FILL);
    }

    /**
     * Builds the "my comment" label and a star rating with 13 dp stars in one horizontal row,
     * which starts hidden.
     */
    private void initCommentLayout(Context context)
    {
        mLayoutComment = new LinearLayout(context);
        mLayoutComment.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvName = new TextView(context);
        tvName.setText(getResources().getString(R.string.share_my_comment));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tvName.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        mLayoutComment.addView(tvName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        StarView ratingBar = new StarView(context);
        ratingBar.setId(R.id.id_share_comment);
        ratingBar.setStarWidth(Util.dipToPixel(context, 13));
        ratingBar.setSoundEffectsEnabled(true);
        LinearLayout.LayoutParams lpRating = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpRating.leftMargin = Util.dipToPixel2(context, 5);
        lpRating.topMargin = Util.dipToPixel2(context, 2);
        mLayoutComment.addView(ratingBar, lpRating);
        mLayoutComment.setVisibility(GONE);
        layoutContainer.addView(mLayoutComment, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a header 40 dp tall with a 40 by 40 dp avatar on the left. To its right, vertically
     * centred, sits a column with the user name above the share time. The ids set here let
     * resolveLayout find these views later to recolour them.
     */
    private void initUserInfoLayout(Context context)
    {
        mLayoutUserInfo = new RelativeLayout(context);
        // 用户头像
        MultiShapeView coverView = new MultiShapeView(context);
        coverView.setShape(2);
        coverView.setId(R.id.id_user_cover);
        coverView.setBgDrawable(getResources().getDrawable(R.drawable.icon_photo_cover));
        RelativeLayout.LayoutParams rlpUser = new RelativeLayout.LayoutParams(
                Util.dipToPixel(context, 40), Util.dipToPixel(context, 40));
        rlpUser.rightMargin = Util.dipToPixel2(context, 6);
        mLayoutUserInfo.addView(coverView, rlpUser);
        // 名称与时间
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The layout rules are added after addView through getLayoutParams, which returns the same
        // params object that was just attached.
        mLayoutUserInfo.addView(layout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF,
                coverView.getId());
        ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE);

        // 用户名
        TextView tvUserName = new TextView(context);
        tvUserName.setIncludeFontPadding(false);
        tvUserName.setId(R.id.id_user_name);
        tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tvUserName.setTextColor(getResources().getColor(R.color.item_h1_text_color));
        LinearLayout.LayoutParams rlpTvName = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addView(tvUserName, rlpTvName);
        // 分享时间
        TextView tvTime = new TextView(context);
        tvTime.setIncludeFontPadding(false);
        tvTime.setId(R.id.id_share_time);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tvTime.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        LinearLayout.LayoutParams rlpTvTime = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlpTvTime.topMargin = Util.dipToPixel2(context, 7);
        layout.addView(tvTime, rlpTvTime);

        // The header height is fixed at 40 dp, matching the avatar.
        layoutContainer.addView(mLayoutUserInfo, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 40)));
    }

    /**
     * Wraps a DashTextView in a FrameLayout so resolveLayout can give the wrapper a per-style
     * background and padding while the text keeps its own colour. The box starts hidden, and
     * onLayout adjusts the background only while it is visible.
     */
    private void initIdeaLayout(Context context)
    {
        // idea Content
        mLayoutIdea = new FrameLayout(context);
        DashTextView tvIdea = new DashTextView(context);
        tvIdea.setId(R.id.id_book_idea);
        // The line colour is the style-3 description colour at 35% alpha. resolveLayout enables
        // the dash itself only for type 3.
        tvIdea.setLineColor(Util.getAlphaColor(0.35f,
                getResources().getColor(R.color.share_desc_style3_color)));
        tvIdea.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        tvIdea.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Uses the same 1.5 line-spacing multiplier as the excerpt, so both blocks share one
        // rhythm.
        tvIdea.setLineSpacing(0, 1.5f);
        mLayoutIdea.addView(tvIdea, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lpIdea = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpIdea.topMargin = Util.dipToPixel2(context, 20);
        mLayoutIdea.setVisibility(GONE);
        mLayoutIdea.setClipToPadding(false);
        mLayoutIdea.setClipChildren(false);
        layoutContainer.addView(mLayoutIdea, lpIdea);
    }

    /**
     * Plain excerpt text. Its top edge is the value onLayout hands to the background drawable.
     */
    private void initContentLayout(Context context)
    {
        // 书摘
        mLayoutContent = new TextView(context);
        mLayoutContent.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        mLayoutContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mLayoutContent.setLineSpacing(0, 1.5f);
        LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 20 dp top margin matches the idea box's margin, keeping even gaps whichever of the
        // two is visible.
        lpContent.topMargin = Util.dipToPixel2(context, 20);
        layoutContainer.addView(mLayoutContent, lpContent);
    }

    private void initBookLayout(Context context)
    {
        layoutBook = new RelativeLayout(context);
        // The 60 dp top padding separates the book block from the excerpt above it, and the 30 dp
        // bottom padding separates it from the footer.
        int paddingTop = Util.dipToPixel2(context, 60);
        int paddingBottom = Util.dipToPixel2(context, 30);
        layoutBook.setPadding(0, paddingTop, 0, paddingBottom);
        // 书籍封面
        MultiShapeView bookView = new MultiShapeView(context);
        // Starts with the default cover image obtained through VolleyLoader.
        bookView.setImageBitmap(VolleyLoader.getInstance().get(getContext(),
                R.drawable.img_book_cover_default));
        bookView.setId(R.id.id_book);
        // The cover is 47 by 62.67 dp, a ratio of about 0.75 (47 / 62.67), so roughly 3:4.
        RelativeLayout.LayoutParams rlpBook = new RelativeLayout.LayoutParams(
                Util.dipToPixel(context, 47), Util.dipToPixel(context, 62.67f));
        rlpBook.rightMargin = Util.dipToPixel2(context, 10);
        layoutBook.addView(bookView, rlpBook);
        // 书题
        TextView tvBookName = new TextView(context);
        tvBookName.setIncludeFontPadding(false);
        // The title wraps to at most two lines and ends with an ellipsis. Fake bold gives weight
        // without a bold typeface.
        tvBookName.setMaxLines(2);
        tvBookName.setEllipsize(TruncateAt.END);
        tvBookName.setId(R.id.id_book_name);
        tvBookName.getPaint().setFakeBoldText(true);
        tvBookName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tvBookName.setTextColor(getResources().getColor(R.color.item_h1_text_color));
        RelativeLayout.LayoutParams rlpTvTitle = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlpTvTitle.addRule(RelativeLayout.RIGHT_OF, bookView.getId());
        layoutBook.addView(tvBookName, rlpTvTitle);
        // 作者
        TextView tvBookAuthor = new TextView(context);
        tvBookAuthor.setIncludeFontPadding(false);
        tvBookAuthor.setMaxLines(1);
        tvBookAuthor.setEllipsize(TruncateAt.END);
        tvBookAuthor.setId(R.id.id_book_author);
        tvBookAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tvBookAuthor.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        RelativeLayout.LayoutParams rlpTvAuthor = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlpTvAuthor.addRule(RelativeLayout.RIGHT_OF, bookView.getId());
        // The author sits below the title and beside the cover, so a two-line title pushes it
        // down.
        rlpTvAuthor.addRule(RelativeLayout.BELOW, tvBookName.getId());
        rlpTvAuthor.topMargin = Util.dipToPixel2(context, 10);
        layoutBook.addView(tvBookAuthor, rlpTvAuthor);
        // 添加控件
        layoutContainer.addView(layoutBook, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the footer: a 1 dp dashed divider, a centred 60 dp QR image, a tip line and a summary
     * line. Only resolveLayout's isShare argument controls whether it is visible.
     */
    private void initShareLayout(Context context)
    {
        layoutShare = new LinearLayout(context);
        layoutShare.setOrientation(LinearLayout.VERTICAL);
        layoutShare.setPadding(0, 0, 0, Util.dipToPixel2(context, 35));
        // 分割线
        DashLineView divider = new DashLineView(context);
        divider.setId(R.id.id_divider);
        divider.setLineColor(getResources().getColor(R.color.item_h2_text_color));
        layoutShare.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(context, 1)));
        // 分享二维码
        ImageView ivQrCode = new ImageView(context);
        ivQrCode.setId(R.id.id_iv_qr_code);
        int ivWH = Util.dipToPixel(context, 60);
        LinearLayout.LayoutParams lpIvQr = new LinearLayout.LayoutParams(ivWH, ivWH);
        lpIvQr.topMargin = Util.dipToPixel(context, 35);
        lpIvQr.gravity = Gravity.CENTER_HORIZONTAL;
        layoutShare.addView(ivQrCode, lpIvQr);
        // 提示
        TextView tvTitle = new TextView(context);
        tvTitle.setIncludeFontPadding(false);
        tvTitle.setId(R.id.id_share_title);
        tvTitle.setText(getResources().getString(R.string.share_logo_tip));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tvTitle.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        LinearLayout.LayoutParams lpTvTitle = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvTitle.topMargin = Util.dipToPixel2(context, 10);
        lpTvTitle.gravity = Gravity.CENTER_HORIZONTAL;
        layoutShare.addView(tvTitle, lpTvTitle);
        // 描述
        TextView tvDesc = new TextView(context);
        tvDesc.setIncludeFontPadding(false);
        tvDesc.setId(R.id.id_share_desc);
        tvDesc.setText(getResources().getString(R.string.share_summary));
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tvDesc.setTextColor(getResources().getColor(R.color.item_h3_text_color));
        LinearLayout.LayoutParams lpTvDesc = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvDesc.topMargin = Util.dipToPixel2(context, 8);
        lpTvDesc.gravity = Gravity.CENTER_HORIZONTAL;
        layoutShare.addView(tvDesc, lpTvDesc);

        layoutContainer.addView(layoutShare, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Applies one display mode. isShare shows the footer, isComment swaps the user header for the
     * rating row, isNight goes to setNight, and type picks the colour scheme. Every colour is
     * first reset to a default and then overridden per type, so calling again with another type
     * leaves no colours from the previous call. A type outside 0 to 3 falls through the switch and
     * keeps the defaults, with no idea background and zero idea padding.
     */
    public void resolveLayout(boolean isShare, boolean isComment, boolean isNight, int type)
    {
        // 如果是分享显示分享
        layoutShare.setVisibility(isShare ? View.VISIBLE : View.GONE);
        // 书评布局切换
        mLayoutComment.setVisibility(isComment ? View.VISIBLE : View.GONE);
        // These two rows are mutually exclusive; exactly one of them is visible after this call.
        mLayoutUserInfo.setVisibility(isComment ? View.GONE : View.VISIBLE);
        // A share card drops all scroll padding, including the 177 dp bottom reserve, so the
        // column fills the view to its edges.
        if (isShare) {
            findViewById(R.id.share_book_scroll_layout).setPadding(0, 0, 0, 0);
        }
        // 重置颜色
        int topTextPaddingLR = 0;
        // These defaults apply when the type needs no idea-box styling: no padding and no
        // background.
        int topTextPaddingTB = 0;
        Drawable topTextBg = null;
        int dividerColor = getResources().getColor(R.color.item_h2_text_color);
        // 获取对应的颜色
        int ideaTextColor = getResources().getColor(R.color.item_h1_text_color);
        int userNameColor = getResources().getColor(R.color.item_h1_text_color);
        int userShareTimeColor = getResources().getColor(R.color.item_h2_text_color);
        int contentColor = getResources().getColor(R.color.share_content_style0_color);
        int bookNameColor = getResources().getColor(R.color.item_h1_text_color);
        int bookAuthorColor = getResources().getColor(R.color.item_h2_text_color);
        int shareTitleColor = getResources().getColor(R.color.item_h2_text_color);
        int shareDescColor = getResources().getColor(R.color.item_h3_text_color);
        // Types 0 and 2 give the idea box a background and 20 by 15 dp padding. Type 1 changes
        // only the idea text colour. Type 3 keeps the bare idea box but recolours nearly every
        // text and the divider, and it is the only type that enables the dashed underline below.
        switch (type) {
            case 0:
                topTextPaddingLR = Util.dipToPixel2(getContext(), 20);
                topTextPaddingTB = Util.dipToPixel2(getContext(), 15);
                topTextBg = getResources().getDrawable(R.drawable.share_idea_bg_style0);
                ideaTextColor = getResources().getColor(R.color.share_idea_style0_color);
                break;
            case 1:
                ideaTextColor = getResources().getColor(R.color.share_idea_style1_color);
                break;
            case 2:
                topTextPaddingLR = Util.dipToPixel2(getContext(), 20);
                topTextPaddingTB = Util.dipToPixel2(getContext(), 15);
                topTextBg = getResources().getDrawable(R.drawable.share_idea_bg_style2);
                ideaTextColor = getResources().getColor(R.color.share_idea_style2_color);
                break;
            case 3:
                userNameColor = getResources().getColor(R.color.share_book_style3_color);
                userShareTimeColor = getResources().getColor(R.color.share_author_style3_color);
                ideaTextColor = getResources().getColor(R.color.share_idea_style3_color);
                contentColor = getResources().getColor(R.color.share_content_style3_color);
                bookNameColor = getResources().getColor(R.color.share_book_style3_color);
                bookAuthorColor = getResources().getColor(R.color.share_author_style3_color);
                dividerColor = getResources().getColor(R.color.share_title_style3_color);
                shareTitleColor = getResources().getColor(R.color.share_title_style3_color);
                shareDescColor = getResources().getColor(R.color.share_desc_style3_color);
                break;
        }
        // Because filter stays null, the setColorFilter calls below clear any filter previously
        // set on the avatar, the cover and the idea background.
        ColorFilter filter = null; // 滤镜对象
        // Hands the style to the background drawable so its look follows the same type as the text
        // colours.
        backgroundDrawable.setType(type);
        ((TextView) mLayoutUserInfo.findViewById(R.id.id_user_name)).setTextColor(userNameColor);
        ((TextView) mLayoutUserInfo.findViewById(R.id.id_share_time)).setTextColor(userShareTimeColor);
        ((MultiShapeView) mLayoutUserInfo.findViewById(R.id.id_user_cover)).setColorFilter(filter);
        // For types other than 0 and 2, a null drawable and zero padding here remove the box
        // styling left by an earlier call.
        mLayoutIdea.setBackgroundDrawable(topTextBg);
        mLayoutIdea.setPadding(topTextPaddingLR, topTextPaddingTB, topTextPaddingLR,
                topTextPaddingTB);
        ((DashTextView) mLayoutIdea.findViewById(R.id.id_book_idea)).setTextColor(ideaTextColor);
        ((DashTextView) mLayoutIdea.findViewById(R.id.id_book_idea)).enableDash(type == 3);
        // Only a non-null background can take a filter, and the idea text paint's filter is
        // cleared in the same branch.
        if (topTextBg != null) {
            topTextBg.setColorFilter(filter);
            ((DashTextView) mLayoutIdea.findViewById(R.id.id_book_idea)).getPaint()
                    .setColorFilter(filter);
        }
        mLayoutContent.setTextColor(contentColor);
        ((TextView) layoutBook.findViewById(R.id.id_book_name)).setTextColor(bookNameColor);
        ((TextView) layoutBook.findViewById(R.id.id_book_author)).setTextColor(bookAuthorColor);
        ((MultiShapeView) layoutBook.findViewById(R.id.id_book)).setColorFilter(filter);
        ((DashLineView) layoutShare.findViewById(R.id.id_divider)).setLineColor(dividerColor);
        ((TextView) layoutShare.findViewById(R.id.id_share_title)).setTextColor(shareTitleColor);
        ((TextView) layoutShare.findViewById(R.id.id_share_desc)).setTextColor(shareDescColor);
        // Called last so the overlay colour is refreshed and redrawn after all other colours are
        // set.
        setNight(isNight);
    }

    /**
     * Runs after super.onLayout has placed every child, so the excerpt's top is current. When the
     * idea box is shown, the background's top region is made to end just above the excerpt. The
     * gap is 10 dp when the idea text wraps to more than one line and 6 dp otherwise. For example,
     * with the excerpt top at 400 px and a 20 px gap, the region's bottom is set to 380.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (backgroundDrawable != null && mLayoutIdea.getVisibility() == View.VISIBLE)
        {
            int dis = ((TextView) mLayoutIdea.findViewById(R.id.id_book_idea)).getLineCount() > 1 ? Util
                    .dipToPixel2(getContext(), 10) : Util.dipToPixel(getContext(), 6);
            // mLayoutContent.getTop() is measured relative to layoutContainer, the view that owns
            // the drawable, so the value is already in the drawable's coordinates.
            backgroundDrawable.updateTopRectBottom(mLayoutContent.getTop() - dis);
        }
    }

    /**
     * Returns the column's ShareBackground rather than this view's own background. The narrower
     * return type means callers need no cast.
     */
    @Override
    public ShareBackground getBackground()
    {
        return backgroundDrawable;
    }

    /**
     * Stores the flag and resets the overlay colour on every call, even when night mode is turned
     * off. It then invalidates so dispatchDraw runs again.
     */
    public void setNight(boolean isNight)
    {
        this.isNight = isNight;
        shadowPaint.setColor(Util.getNightShadowColor());
        invalidate();
    }

    /**
     * Draws after the children so the overlay lies on top of them. It is skipped until the column
     * has a measured width, because the rectangle's size comes from the column's measured
     * dimensions.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if(isNight && layoutContainer != null && layoutContainer.getMeasuredWidth() > 0)
        {
            Rect rect = new Rect();
            ScrollView view = (ScrollView) findViewById(R.id.share_book_scroll_layout);
            // The column's top inside the scroll view, plus the scroll view's own top, minus the
            // scroll offset, gives where the column currently appears in this view. For example, a
            // column top of 45, a scroll view top of 0 and a scroll of 120 put the overlay origin
            // at y = -75, so the overlay follows the scrolled content.
            canvas.translate(layoutContainer.getLeft(), layoutContainer.getTop() + view.getTop() - view.getScrollY());
            // The rectangle starts at the translated origin and covers the column's full measured
            // size, including any part scrolled out of view.
            rect.set(0, 0, layoutContainer.getMeasuredWidth(), layoutContainer.getMeasuredHeight());
            canvas.drawRect(rect, shadowPaint);
        }
    }
}
