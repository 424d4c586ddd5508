/*
 * Builds a list row for a reply entirely in code, with no XML inflation. All constructors end in
 * initViews, which stacks the following from top to bottom: the reply text (capped at three
 * lines), then a frame holding a shadowed block with a tag, chapter name and two-line original
 * text plus a publish-time row, then the divider from addDivider. A row of share, edit and delete
 * icons is laid over the bottom-right of that frame. The views other code fills or wires up are
 * public fields, while containers and drawables stay private. Every text view starts with built-in
 * text until it is set.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * ${发现}$详情回复列表item
 */
public class TopicReplyLinearLayout extends LinearLayout
{
    /******
     * widget::views
     ******/
    /* body */public TextView mTvChapter; /* 章节名称 */
    /**
     * Holds mOriginDesc and mIvOriginDesc; its limit of 2 matches mOriginDesc's two-line cap.
     */
    private BookNoteFrameLayout originNoteContainer; /* 原文容器 */
    public TextView mOriginDesc; /* 原文内容 */

    /**
     * Hidden at first; when shown, it sits at the bottom-right of the original text, 60dp wide and
     * 20dp tall, drawing textShadow over the end of the last line.
     */
    public ImageView mIvOriginDesc; /* 文字遮罩 */
    public TextView mTvPublishTime; /* 发布时间 */

    /* tag */public TextView mTvTag; /* 原文标志 */

    /* note */private BookNoteFrameLayout noteContainer; /*回帖文字容器*/
    /**
     * Reply text inside noteContainer, capped at three lines with 5dp of extra line spacing.
     */
    public TextView mDesc; /* 描述内容 */

    /**
     * Same size and drawable as mIvOriginDesc, but raised 3dp from its container's bottom edge.
     */
    public ImageView mIvDesc; /* 文字遮罩 */

    /* operation */public ImageView mIvShare; /* 分享 */
    /**
     * Sits left of mIvShare; its id is the anchor for mIvDelete's LEFT_OF rule.
     */
    public ImageView mIvEdit; /* 编辑 */
    /**
     * Leftmost of the three icons, placed left of mIvEdit.
     */
    public ImageView mIvDelete; /* 删除 */

    /* divide line*/private View divider; /* 分割线 */

    /******
     * widget::resources
     ******/
    /* 相关资源 */private Drawable shadowBackground;                   /* 原文背景 */
    private Drawable tagDrawable;                      /* 标识背景 */
    /**
     * The same Drawable instance is set on both mIvDesc and mIvOriginDesc.
     */
    private Drawable textShadow;                       /* 文字阴影 */
    private Drawable deleteIcon;                       /* 删除图标 */
    private Drawable shareIcon;                        /* 分享图标 */
    private Drawable editIcon;                         /* 编辑图标 */

    /**
     * Each constructor delegates to the three-argument one, so every path builds the full
     * hierarchy at construction.
     */
    public TopicReplyLinearLayout(Context context)
    {
        this(context, null);
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context)
    {
        // Drawables are loaded from PluginRely's application context, while every size below is
        // converted with the context passed in.
        tagDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_tag);
        shadowBackground = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_shadow_bg);
        textShadow = PluginRely.getAppContext().getResources().getDrawable(R.drawable.note_list_fragment_text_shadow);
        deleteIcon = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_delete);
        shareIcon = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_share);
        editIcon = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_edit);

        // Several sizes are shared by unrelated views, so changing one moves them all.
        // marginsLeftRight (20dp) is the top padding, the reply container's side margins and the
        // height of both shadow images. originPaddingLeftRight (16dp) is the quoted block's side
        // margin and the height of the icon row and each icon. tvChapterPaddingLeft (13dp) is the
        // chapter's left margin and three margins of the original-text container.
        int bottomMaginLeftRigh = Util.dipToPixel(context, 24);
        int marginsLeftRight = Util.dipToPixel(context, 20);
        int paddingLeftRight = Util.dipToPixel(context, 17);
        int originPaddingLeftRight = Util.dipToPixel(context, 16);
        int tvTagHW = Util.dipToPixel(context, 9);
        int tvTagMarginsTop = Util.dipToPixel(context, 6);
        int tvChapterPaddingLeft = Util.dipToPixel(context, 13);
        int opratePaddingLR = Util.dipToPixel(context, 15);
        int imageViewDescWidth = Util.dipToPixel(context, 60);
        int lineSpacing = Util.dipToPixel(context, 5);
        int desctLabelMa = Util.dipToPixel(context, 3);

        /** TopicReplyLinerLayout params*/
        this.setOrientation(VERTICAL);
        this.setPadding(0, marginsLeftRight, 0, 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; AbsListView.LayoutParams is the params type
        // an AbsListView parent uses for its children.
        this.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

        /** Note parms*/
        noteContainer = new BookNoteFrameLayout(context);
        // The limit of 3 matches mDesc's three-line cap.
        noteContainer.setLimitCount(3);
        noteContainer.setId(R.id.id_card_note_remark_container);
        noteContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        mIvDesc = new ImageView(context);
        mIvDesc.setVisibility(View.GONE);
        mIvDesc.setId(R.id.id_card_note_desc_iv);
        // 60dp wide and 20dp tall, anchored bottom-right with a 3dp bottom margin so the shadow
        // overlaps the tail of the last reply line.
        mIvDesc.setLayoutParams(new FrameLayout.LayoutParams(imageViewDescWidth, marginsLeftRight));
        mIvDesc.setImageDrawable(textShadow);
        ((FrameLayout.LayoutParams) (mIvDesc.getLayoutParams())).gravity = Gravity.RIGHT | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams) (mIvDesc.getLayoutParams())).bottomMargin = desctLabelMa;

        mDesc = new TextView(context);
        mDesc.setIncludeFontPadding(false);
        mDesc.setId(R.id.id_card_note_content);
        mDesc.setTextColor(-14540254);
        mDesc.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        mDesc.setMaxLines(3);
        mDesc.setTextSize(13.0F);
        mDesc.setLineSpacing(lineSpacing, 1.0F);
        mDesc.setText("本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴...");

        ((LinearLayout.LayoutParams) noteContainer.getLayoutParams()).leftMargin = marginsLeftRight;
        ((LinearLayout.LayoutParams) noteContainer.getLayoutParams()).rightMargin = marginsLeftRight;

        // mIvDesc is added after mDesc because a FrameLayout draws later children on top; in
        // reverse order the text would cover the shadow.
        noteContainer.addView(mDesc);
        noteContainer.addView(mIvDesc);
        addView(noteContainer);

        // A FrameLayout lets the icon row overlay the bottom of llLayout instead of taking its own
        // row below the publish time.
        FrameLayout frameLayout = new FrameLayout(context);
        LayoutParams frameLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(frameLp);

        LinearLayout llLayout = new LinearLayout(context);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        llLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

        RelativeLayout rlOriginTopic = new RelativeLayout(context);
        // The shadow background spans the whole quoted block: tag, chapter and original text.
        rlOriginTopic.setBackgroundDrawable(shadowBackground);
        rlOriginTopic.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) rlOriginTopic.getLayoutParams()).leftMargin = originPaddingLeftRight;
        ((LinearLayout.LayoutParams) rlOriginTopic.getLayoutParams()).rightMargin = originPaddingLeftRight;

        mTvTag = new TextView(context);
        mTvTag.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        mTvTag.setBackgroundDrawable(tagDrawable);
        mTvTag.setGravity(Gravity.CENTER_HORIZONTAL);
        mTvTag.setText("原文");
        mTvTag.setTextColor(-1);
        mTvTag.setTextSize(1, 10.0F);
        ((RelativeLayout.LayoutParams) mTvTag.getLayoutParams()).addRule(9, -1);
        ((RelativeLayout.LayoutParams) mTvTag.getLayoutParams()).addRule(10, -1);
        // Rules 9 and 10 are ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP, so the tag sits in the
        // block's top-left corner. The chapter has no position rule and is kept clear only by its
        // 13dp left and 17dp top margins.
        rlOriginTopic.addView(mTvTag);

        mTvChapter = new TextView(context);
        // This id is required because originNoteContainer's BELOW rule refers to it; without it,
        // the text container would overlap the chapter.
        mTvChapter.setId(R.id.id_card_chapter_name);
        mTvChapter.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        mTvChapter.setMaxLines(1);
        mTvChapter.setEllipsize(TextUtils.TruncateAt.END);
        mTvChapter.setTextColor(1495409186);
        mTvChapter.setTextSize(13.0F);
        mTvChapter.setIncludeFontPadding(false);
        mTvChapter.setVisibility(View.VISIBLE);
        mTvChapter.setText("第二章：百年孤独百年孤独...");
        ((RelativeLayout.LayoutParams) mTvChapter.getLayoutParams()).leftMargin = tvChapterPaddingLeft;
        ((RelativeLayout.LayoutParams) mTvChapter.getLayoutParams()).topMargin = paddingLeftRight;
        rlOriginTopic.addView(mTvChapter);

        originNoteContainer = new BookNoteFrameLayout(context);
        originNoteContainer.setLimitCount(2);
        originNoteContainer.setId(R.id.id_card_note_origin_container);
        // Rule 3 is BELOW, which places the container under mTvChapter with a 6dp top margin and
        // 13dp left, right and bottom margins.
        originNoteContainer.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).addRule(3, mTvChapter.getId());
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).leftMargin = tvChapterPaddingLeft;
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).rightMargin = tvChapterPaddingLeft;
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).topMargin = tvTagMarginsTop;
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).bottomMargin = tvChapterPaddingLeft;

        mOriginDesc = new TextView(context);
        mOriginDesc.setIncludeFontPadding(false);
        mOriginDesc.setId(R.id.id_card_note_summary);
        mOriginDesc.setTextColor(1495409186);
        mOriginDesc.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        mOriginDesc.setMaxLines(2);
        mOriginDesc.setTextSize(13.0F);
        mOriginDesc.setLineSpacing(lineSpacing, 1.0F);
        mOriginDesc.setText("《百年孤独》，是哥伦比亚作家加西亚·马尔克斯创作的长篇小说，是其代表作，也是拉丁美洲…作品描写了布恩迪亚家族七代人的传奇故事，以及加勒比海沿岸小镇马孔多的百年兴衰，反映了拉丁美洲一个世纪以来风云变幻的历史。作品融入神话传说、民间故事、宗教典故等神秘因素，巧妙地糅合了现实与虚幻，展现出一个瑰丽的想象世界，成为20世纪重要的经典文学巨著之一秘读独家发行很值得期待！");

        mIvOriginDesc = new ImageView(context);
        mIvOriginDesc.setVisibility(View.GONE);
        mIvOriginDesc.setId(R.id.id_card_note_origin_desc_iv);
        // Unlike mIvDesc, it has no bottom margin, so it lines up with its container's bottom
        // edge.
        mIvOriginDesc.setLayoutParams(new FrameLayout.LayoutParams(imageViewDescWidth, marginsLeftRight));
        mIvOriginDesc.setImageDrawable(textShadow);
        ((FrameLayout.LayoutParams) (mIvOriginDesc.getLayoutParams())).bottomMargin = 0;
        ((FrameLayout.LayoutParams) (mIvOriginDesc.getLayoutParams())).gravity = Gravity.RIGHT | Gravity.BOTTOM;

        originNoteContainer.addView(mOriginDesc);
        originNoteContainer.addView(mIvOriginDesc);
        rlOriginTopic.addView(originNoteContainer);

        llLayout.addView(rlOriginTopic);

        RelativeLayout rlBottom = new RelativeLayout(context);
        rlBottom.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) rlBottom.getLayoutParams()).leftMargin = bottomMaginLeftRigh;
        ((LinearLayout.LayoutParams) rlBottom.getLayoutParams()).rightMargin = bottomMaginLeftRigh;
        // Spans the full row width, so the icon row drawn over its right side can cover the end of
        // a long time string.
        mTvPublishTime = new TextView(context);
        mTvPublishTime.setId(R.id.id_card_note_time);
        mTvPublishTime.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        mTvPublishTime.setText("刚刚");
        mTvPublishTime.setTextSize(10.0F);
        mTvPublishTime.setTextColor(1495409186);
        mTvPublishTime.setMaxLines(1);
        mTvPublishTime.setIncludeFontPadding(false);
        mTvPublishTime.setGravity(Gravity.LEFT);
        rlBottom.addView(mTvPublishTime);

        llLayout.addView(rlBottom);

        frameLayout.addView(llLayout);

        /** operator */
        RelativeLayout rlOpertion = new RelativeLayout(context);
        // The icon row is 16dp tall and pinned to the frame's bottom-right, with a 24dp left
        // margin and a 9dp right margin. It is added to frameLayout after llLayout, so it draws
        // over the publish-time row.
        rlOpertion.setLayoutParams(new FrameLayout.LayoutParams(-1, originPaddingLeftRight));
        ((FrameLayout.LayoutParams) rlOpertion.getLayoutParams()).leftMargin = bottomMaginLeftRigh;
        ((FrameLayout.LayoutParams) rlOpertion.getLayoutParams()).rightMargin = tvTagHW;
        ((FrameLayout.LayoutParams) rlOpertion.getLayoutParams()).gravity = Gravity.RIGHT| Gravity.BOTTOM;

        // Rule 11 is ALIGN_PARENT_RIGHT, making share the rightmost icon; each icon is 16dp tall,
        // and 15dp of horizontal padding widens its view.
        mIvShare = new ImageView(context);
        mIvShare.setId(R.id.id_card_topic_share);
        mIvShare.setLayoutParams(new RelativeLayout.LayoutParams(-2, originPaddingLeftRight));
        mIvShare.setPadding(opratePaddingLR, 0, opratePaddingLR, 0);
        mIvShare.setImageDrawable(shareIcon);
        ((RelativeLayout.LayoutParams) mIvShare.getLayoutParams()).addRule(11);

        // Rule 0 is LEFT_OF and reads mIvShare's id, so share's id must be set before this rule is
        // added.
        mIvEdit = new ImageView(context);
        mIvEdit.setId(R.id.id_card_topic_edit);
        mIvEdit.setLayoutParams(new RelativeLayout.LayoutParams(-2, originPaddingLeftRight));
        mIvEdit.setPadding(opratePaddingLR, 0, opratePaddingLR, 0);
        mIvEdit.setImageDrawable(editIcon);
        ((RelativeLayout.LayoutParams) mIvEdit.getLayoutParams()).addRule(0, mIvShare.getId());

        mIvDelete = new ImageView(context);
        mIvDelete.setId(R.id.id_card_topic_del);
        mIvDelete.setLayoutParams(new RelativeLayout.LayoutParams(-2, originPaddingLeftRight));
        mIvDelete.setPadding(opratePaddingLR, 0, opratePaddingLR, 0);
        mIvDelete.setImageDrawable(deleteIcon);
        ((RelativeLayout.LayoutParams) mIvDelete.getLayoutParams()).addRule(0, mIvEdit.getId());

        rlOpertion.addView(mIvShare);
        rlOpertion.addView(mIvEdit);
        rlOpertion.addView(mIvDelete);

        frameLayout.addView(rlOpertion);

        addView(frameLayout);

        // The divider is added last, so it always ends the row.
        addDivider(context);
    }

    /**
     * Protected so a subclass can replace the divider. An override runs from this class's
     * constructor, before the subclass's own field initializers.
     */
    protected void addDivider(Context context) {

        divider = new View(context);
        // The divider is 8dp tall and sits 16dp below the frame.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT  ,
                Util.dipToPixel(context, 8));
        layoutParams.topMargin = Util.dipToPixel(context, 16);

        divider.setLayoutParams(layoutParams);

        divider.setBackgroundColor(Color.parseColor("#FFF5F5F5"));

        addView(divider);
    }
}
