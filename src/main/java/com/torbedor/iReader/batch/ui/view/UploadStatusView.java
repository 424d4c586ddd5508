/*
 * Turns an upload state number into a coloured label. updateState can be called again each time
 * the state changes, and the constructor starts the view in the waiting state.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * State of one file sent over Wi-Fi: 0 and 3 waiting, 1 uploading, 4 failed, 5 done.
 */
public class UploadStatusView extends TextView {

    public UploadStatusView(Context context) {
        this(context, null);
    }

    public UploadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(13);
        updateState(0);
    }

    public void updateState(int state) {
        // Only 1, 4 and 5 have their own label; every other value, including 0, 3 and unknown
        // numbers, falls through to the waiting label.
        switch (state) {
            case 1:
                setText("上传中");
                setTextColor(0xFF3C8CE7);
                break;
            case 4:
                setText("失败");
                setTextColor(0xFFE8554D);
                break;
            case 5:
                setText("完成");
                setTextColor(0xFF3CB371);
                break;
            default:
                setText("等待");
                setTextColor(Color.GRAY);
                break;
        }
    }
}
