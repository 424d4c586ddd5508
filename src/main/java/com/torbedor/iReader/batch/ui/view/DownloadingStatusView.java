package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Tail control of a downloading row: the action a tap takes in the row's state (1 running: 暂停;
 * 2 paused: 继续; 3 waiting: 等待; 4 error: 重试).
 */
public class DownloadingStatusView extends TextView {

    private static final String[] LABELS = {"", "暂停", "继续", "等待", "重试"};
    private static final int[] COLORS = {Color.GRAY, 0xFF3C8CE7, 0xFF3CB371, Color.GRAY, 0xFFE8554D};

    public DownloadingStatusView(Context context) {
        this(context, null);
    }

    public DownloadingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(13);
        updateState(0);
    }

    public void updateState(int state) {
        if (state < 0 || state >= LABELS.length) {
            state = 0;
        }
        setText(LABELS[state]);
        setTextColor(COLORS[state]);
    }
}
