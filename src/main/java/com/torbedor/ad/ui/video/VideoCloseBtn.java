/*
 * Draws a round close button: a translucent dark disc filling the view, with a grey X across its
 * middle third.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ad.DeviceUtils;

public class VideoCloseBtn extends View {

    private Paint paint;
    private RectF bounds;
    private int strokeWidth = DeviceUtils.dipToPixel(getContext(), 1);

    public VideoCloseBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The disc bounds follow the view size, so onDraw relies on a size change having happened
        // before the first draw.
        bounds = new RectF(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke width of 0 draws a hairline, so the disc is essentially the filled circle.
        paint.setStrokeWidth(0);
        paint.setColor(0xAA2B2C2F);
        canvas.drawArc(bounds, 0, 360, false, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFF999999);
        // Both lines of the X take all their coordinates from the width, spanning 1/3 to 2/3. A
        // 30-pixel view gets 10 to 20 on each axis, so the X is centred only when the view is
        // square.
        canvas.drawLine(getWidth()/3,getWidth()/3,getWidth()*2/3,getWidth()*2/3,paint);
        canvas.drawLine(getWidth()*2/3,getWidth()/3,getWidth()/3,getWidth()*2/3,paint);
    }
}
