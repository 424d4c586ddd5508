/*
 * Builds one list row entirely in code as a FrameLayout holding three direct children: a checkbox
 * at the left edge, a full-width horizontal content row, and a divider pinned to the bottom. The
 * content row holds a fixed-size cover, a weighted text column (title, description, then a line
 * with count and status) and two fixed-size icons at the right. The views are kept in
 * package-private fields so that other classes in the adapter package can fill them and switch
 * their visibility. The constructor itself sets no visibility.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;

/**
 * One row of the download lists, built in code: a checkbox at the left (shown in multi-select
 * mode), the content (cover, title, description, count and status, status icon, more button) and
 * a divider at the bottom. The holders fill and show the parts they need.
 */
class DownloadItemLayout extends FrameLayout {

    /**
     * The checkbox and the content row are both children of the frame and both start at its left
     * edge, so they overlap there. Nothing in this class shifts the content to make room for the
     * checkbox.
     */
    ThreeStateCheckBox mCheckBox;
    LinearLayout mLlContent;
    BookCoverView mBookCoverView;
    TextView mTvTitle;
    TextView mTvDesc;
    TextView mTxtCount;
    TextView mTxtStatus;
    ImageView mIvStatus;
    ImageView mIvMore;
    android.view.View mBottomLine;

    DownloadItemLayout(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The pixel sizes are computed once from the context's density. The 20dp value is reused
        // for the side padding and the left margins, and the 10dp value for the vertical padding
        // and the gaps between views.
        int dp20 = Util.dipToPixel(context, 20);
        int dp10 = Util.dipToPixel(context, 10);

        mCheckBox = new ThreeStateCheckBox(context);
        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        checkParams.leftMargin = dp20;
        addView(mCheckBox, checkParams);

        mLlContent = new LinearLayout(context);
        mLlContent.setOrientation(LinearLayout.HORIZONTAL);
        mLlContent.setGravity(Gravity.CENTER_VERTICAL);
        mLlContent.setPadding(dp20, dp10, dp20, dp10);
        addView(mLlContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mBookCoverView = new BookCoverView(context);
        // The cover box is fixed at 48x64dp, a 3:4 shape, with a 10dp gap to its right.
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(Util.dipToPixel(context, 48), Util.dipToPixel(context, 64));
        coverParams.rightMargin = dp10;
        mLlContent.addView(mBookCoverView, coverParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column all the width left after the cover, the
        // status icon and the more button. Long text is therefore cut with an ellipsis instead of
        // pushing the icons off the row.
        mLlContent.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mTvTitle = newText(context, 16, 0xFF222222);
        texts.addView(mTvTitle);
        mTvDesc = newText(context, 12, Color.GRAY);
        texts.addView(mTvDesc);
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        texts.addView(line);
        mTxtCount = newText(context, 12, Color.GRAY);
        line.addView(mTxtCount);
        mTxtStatus = newText(context, 12, Color.GRAY);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.leftMargin = dp10;
        // The status text follows the count on the same line, 10dp after it.
        line.addView(mTxtStatus, statusParams);

        mIvStatus = new ImageView(context);
        // The status icon starts with the downloaded drawable at 11x11dp.
        mIvStatus.setImageResource(R.drawable.icon_downloaded);
        mLlContent.addView(mIvStatus, new LinearLayout.LayoutParams(Util.dipToPixel(context, 11), Util.dipToPixel(context, 11)));
        mIvMore = new ImageView(context);
        mIvMore.setImageResource(R.drawable.booklist_comment_more_selector);
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(Util.dipToPixel(context, 24), Util.dipToPixel(context, 24));
        moreParams.leftMargin = dp10;
        mLlContent.addView(mIvMore, moreParams);

        mBottomLine = new android.view.View(context);
        mBottomLine.setBackgroundColor(0xFFEEEEEE);
        // A height of 1 is in raw pixels, not dp, so the divider is one pixel thick on every
        // density. Its 20dp left margin matches the content row's left padding.
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lineParams.gravity = Gravity.BOTTOM;
        lineParams.leftMargin = dp20;
        addView(mBottomLine, lineParams);
    }

    /**
     * Creates each text view of the row. setTextSize with only a number uses sp units. Every text
     * view is single-line and ellipsized at the end, which the weighted column relies on to keep
     * its width.
     */
    private static TextView newText(Context context, int sp, int color) {
        TextView tv = new TextView(context);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }
}
