/*
 * A horizontal strip of text tabs, one for each entry of share_card_style_names. Tapping a tab
 * marks and centers it, then tells the OnTabClickListener its index. scrollToPosition can also be
 * called directly to mark a tab without notifying anyone.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * The row of card styles above the share card; the chosen one is marked and scrolled into view.
 */
public class ShareTabView extends HorizontalScrollView {

    public interface OnTabClickListener {
        void onTabChanged(int position);
    }

    private final LinearLayout tabs;
    private OnTabClickListener listener;

    public ShareTabView(Context context) {
        this(context, null);
    }

    public ShareTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView holds a single child, so all the tabs go into this one
        // LinearLayout.
        addView(tabs);
        int padding = Util.dipToPixel(context, 12);
        String[] names = context.getResources().getStringArray(R.array.share_card_style_names);
        for (int i = 0; i < names.length; i++) {
            final int position = i;
            TextView tab = new TextView(context);
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            // Vertical padding is half the horizontal: 12dp on the sides, 6dp above and below.
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after construction still gets
                    // the click.
                    scrollToPosition(position);
                    if (listener != null) {
                        listener.onTabChanged(position);
                    }
                }
            });
            tabs.addView(tab);
        }
        // The first tab starts marked; its scroll runs once layout has happened.
        scrollToPosition(0);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    /** Marks the tab and scrolls it into view. */
    public void scrollToPosition(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // Only the chosen index gets the accent color; an out-of-range position leaves every
            // tab gray.
            tab.setTextColor(i == position ? getResources().getColor(R.color.share_idea_style0_color) : Color.GRAY);
        }
        // getChildAt gives null for an out-of-range position, and then nothing scrolls.
        final View tab = tabs.getChildAt(position);
        if (tab != null) {
            // Posted so that the widths and left edges are set by layout before they are read.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centers the tab: with left 300, strip width 400 and tab width 100 this
                    // scrolls to 300 - 150 = 150; tabs near the start clamp to 0.
                    smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
                }
            });
        }
    }
}
