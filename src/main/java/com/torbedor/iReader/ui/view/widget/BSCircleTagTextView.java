package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * 书架排序菜单的一项：tag 是它代表的排序方式，等于当前排序方式时文字前画一个圆点
 */
public class BSCircleTagTextView extends TextView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius = Util.dipToPixel2(getContext(), 3);
    private boolean current;

    public BSCircleTagTextView(Context context) {
        super(context);
        init();
    }

    public BSCircleTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        circlePaint.setColor(getResources().getColor(R.color.theme_color));
    }

    /** Marks this option when its tag holds the given sort mode. */
    public void setSortMode(int mode) {
        current = getTag() instanceof Integer && (Integer) getTag() == mode;
        setSelected(current);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (current) {
            canvas.drawCircle(getPaddingLeft() / 2f, getHeight() / 2f, radius, circlePaint);
        }
    }
}
