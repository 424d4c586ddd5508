/*
 * Builds an edit-mode title bar entirely in code: a close icon on the left and a fixed title
 * label, both as tall as the title bar dimension. Callers may then call addSubTitleTextView to add
 * a row below the bar holding a name and a bracketed count. Later, setTotalCount rewrites that
 * count, and it does nothing until the row exists. The close icon and the whole layout share one
 * click listener, and the close icon's TAG_BACK tag is what lets that listener tell the icon apart
 * from the layout.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

public class MessageTopEditLayout extends RelativeLayout {
    /**
     * Tag value set on the close icon so a shared click listener can recognise it.
     */
    public static final int TAG_BACK = 1;
    private ImageView closeButton;
    private TextView totalCountView;
    private TextView subTitleView;

    public MessageTopEditLayout(Context context) {
        super(context);
        initViews(context);
    }

    public MessageTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // The icon box is the icon-size dimension wide and the title-bar height tall, and
        // CENTER_INSIDE keeps the drawable unstretched within it.
        LayoutParams rl = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.general_icon_size), getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
        rl.leftMargin = Util.dipToPixel2(context, 20);
        closeButton = new ImageView(context);
        closeButton.setTag(TAG_BACK);
        closeButton.setImageResource(R.drawable.cloud_edit_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(closeButton, rl);
        TextView textView = new TextView(context);
        textView.setText("编辑状态");
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(0xFF222222);
        LayoutParams rl1 = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
        // The title is not anchored to the icon. It is offset from the parent's left edge, so this
        // margin must stay clear of the icon's margin plus width.
        rl1.leftMargin = Util.dipToPixel2(context, 48);
        addView(textView, rl1);
    }

    /**
     * The name view sits below the title bar through the topMargin set in getSubTitleLayoutParams.
     * The count view is placed to its right by id. A negative count is shown as zero, so -3
     * becomes "(0)".
     */
    public void addSubTitleTextView(String name, int totalCount) {
        subTitleView = getSubTitleTextView(R.id.message_subtitle);
        LayoutParams rl = getSubTitleLayoutParams();
        rl.leftMargin = Util.dipToPixel2(getContext(), 20);
        subTitleView.setText(name);
        addView(subTitleView, rl);
        totalCountView = getSubTitleTextView(R.id.message_subtitle_message_totalcount);
        LayoutParams rlt = getSubTitleLayoutParams();
        // RIGHT_OF resolves through the id assigned in getSubTitleTextView, so the name view must
        // keep the message_subtitle id.
        rlt.addRule(RelativeLayout.RIGHT_OF, R.id.message_subtitle);
        rlt.leftMargin = getResources().getDimensionPixelSize(R.dimen.message_top_edit_subtitle_totalcount_leftmargin);
        if (totalCount < 0) {
            totalCount = 0;
        }
        totalCountView.setText("(" + totalCount + ")");
        addView(totalCountView, rlt);
    }

    /**
     * Same clamping as addSubTitleTextView, so 7 shows "(7)" and -1 shows "(0)".
     */
    public void setTotalCount(int totalCount) {
        if (totalCountView != null) {
            if (totalCount < 0) {
                totalCount = 0;
            }
            totalCountView.setText("(" + totalCount + ")");
        }
    }

    /**
     * Returns a new, unattached TextView on each call, so adding it to a parent is left to the
     * caller.
     */
    public TextView getSubTitleTextView(int id) {
        TextView textView = new TextView(getContext());
        textView.setId(id);
        textView.setTextSize(14);
        textView.setTextColor(0xFF4A4A4A);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    /**
     * A fresh params object per call lets each subtitle view get its own margins and rules. A
     * topMargin equal to the title bar height pushes the row just below the bar.
     */
    public LayoutParams getSubTitleLayoutParams() {
        LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_default_height));
        rl.topMargin = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
        return rl;
    }

    public void setBottomClickListener(OnClickListener mITopClickListener) {
        closeButton.setOnClickListener(mITopClickListener);
        setOnClickListener(mITopClickListener);
    }
}
