/*
 * Builds the reader's bottom status bar from a layout resource, showing chapter position, clock
 * time, network type and a BatteryView. It reads no state on its own apart from the time at
 * creation; callers push fresh values through the update methods. Height is fixed at 16dp whatever
 * the parent asks, while the width is measured normally.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

public class CartoonInfoView extends LinearLayout {

    private TextView chapterText;
    private TextView timeText;
    private TextView networkText;
    private BatteryView batteryView;

    public CartoonInfoView(Context context) {
        super(context);
        initView(context);
    }

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setBackgroundColor(getResources().getColor(R.color.cartoon_bottom_info_bg));
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.cartoon_bottom_info_layout, this);
        chapterText = (TextView) findViewById(R.id.cartoon_bottom_info_chapter_tv);
        chapterText.setIncludeFontPadding(false);
        timeText = (TextView) findViewById(R.id.cartoon_bottom_info_time_tv);
        networkText = (TextView) findViewById(R.id.cartoon_bottom_info_network_tv);
        batteryView = (BatteryView) findViewById(R.id.cartoon_bottom_info_battery);

        timeText.setText(DATE.getDateHM());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure normally first so the children get sized and the width is kept, then override
        // only the height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Util.dipToPixel2(getContext(), 16));
    }

    public void updateChapterPosition(String position) {
        chapterText.setText(position);
    }

    public void updateNetworkType(String netStr) {
        // The network label is made visible on first use and stays visible after that.
        if (networkText.getVisibility() != View.VISIBLE) {
            networkText.setVisibility(View.VISIBLE);
        }
        networkText.setText(netStr);
    }

    public void updateInforTime() {
        if (timeText != null) {
            timeText.setText(DATE.getDateHM());
        }
    }

    public void updateInforBattery(int level, int scale) {
        // Converts a raw level on the given scale to a truncated percentage: level 45 of scale 50
        // gives 90, level 2 of 3 gives 66.
        int batteryLevel = (int) (level * 100f / scale);
        if (batteryView != null) {
            batteryView.setValue(batteryLevel);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
