package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The discount tag at the top right corner of the batch-buy button: white text on a red pill.
 */
public class SaleTagTextView extends TextView {

    public SaleTagTextView(Context context) {
        this(context, null);
    }

    public SaleTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(10);
        setTextColor(Color.WHITE);
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE8554D);
        bg.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackgroundDrawable(bg);
    }
}
