package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The text of a note in a bubble, at most maxWidth wide. Its size is measured when it is made
 * (mWidth, mHeight), so the bubble can be placed before it is shown.
 */
public class TaggingView extends TextView {

    public int mWidth;
    public int mHeight;

    public TaggingView(Context context, String text, int maxWidth) {
        super(context);
        setText(text);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setMaxWidth(maxWidth);
        measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }
}
