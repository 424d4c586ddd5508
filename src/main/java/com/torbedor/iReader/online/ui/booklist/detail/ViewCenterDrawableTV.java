/*
 * Shifts the whole drawing right so that the left icon and the text sit centred together, instead
 * of the icon staying at the left edge.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 左侧图标与文字作为一个整体水平居中的 TextView（空页提示、加入书架按钮）
 */
public class ViewCenterDrawableTV extends TextView {

    public ViewCenterDrawableTV(Context context) {
        super(context);
    }

    public ViewCenterDrawableTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Index 0 of getCompoundDrawables is the left drawable.
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            float textWidth = getPaint().measureText(getText().toString());
            float contentWidth = textWidth + left.getIntrinsicWidth() + getCompoundDrawablePadding();
            // For example, width 300, no padding, text 100, icon 24 and drawable padding 8 give
            // content 132 and an offset of 84.
            float offset = (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
            // When the content is as wide as the space or wider, the offset is not positive and
            // the text draws normally.
            if (offset > 0) {
                // save and restore keep the translation from affecting anything drawn after this
                // view.
                canvas.save();
                canvas.translate(offset, 0);
                super.onDraw(canvas);
                canvas.restore();
                return;
            }
        }
        super.onDraw(canvas);
    }
}
