/*
 * Draws a dashed vertical line along the view's left edge, running the measured height. Each
 * constructor sets the paint and the dash sizes once from dp values. onMeasure stores the height
 * that onDraw walks down.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class VerticalLine extends View {
    //虚点
    Paint paint;
    //View的高度
    private int height;
    //点的高度
    private int dashLength;
    //点之间的间距
    private int dashPeriod;
    //线的粗细
    private int thickness;

    public VerticalLine(Context context) {
        super(context);
        initPaint(context);

    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setColor(Color.parseColor("#1A222222"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(Util.dipToPixel2(1));
        dashPeriod = Util.dipToPixel2(2);
        thickness = Util.dipToPixel2(1);
        dashLength = Util.dipToPixel2(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the size from the height spec; onDraw uses it as the end of the dash loop.
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each pass draws a dash of dashLength, then skips dashPeriod. With both at 4 px the
        // dashes cover 0 to 4, 8 to 12 and 16 to 20, and the last dash can run past height.
        for (int i = 0;i < height ; i+=dashPeriod){
            float start = i;
            i += dashLength;
            canvas.drawLine(0, start, 0, i,paint);
        }
    }
}
