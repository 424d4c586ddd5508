package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The danmu switch at the bottom of the comic reader: "弹幕" with the page's danmu count, the
 * count shown only while danmu are turned off (they show on the page otherwise).
 */
public class DanmuInfoView extends TextView {

    private int mNum;
    private boolean mShowNum;

    public DanmuInfoView(Context context) {
        this(context, null);
    }

    public DanmuInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(12);
        setTextColor(Color.WHITE);
        refresh();
    }

    public void showNum(boolean show) {
        mShowNum = show;
        refresh();
    }

    public void updateDanmuNum(int num) {
        mNum = num;
        refresh();
    }

    private void refresh() {
        setText(mShowNum && mNum > 0 ? "弹幕 " + (mNum > 999 ? "999+" : String.valueOf(mNum)) : "弹幕");
    }
}
