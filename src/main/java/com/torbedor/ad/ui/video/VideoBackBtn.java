/*
 * Draws a left-pointing chevron as a back arrow. Each of its two segments is stroked first wide in
 * a translucent dark colour, then thin in grey on top, which gives an outlined look. Both stroke
 * widths are fixed in dp when the view is built.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ad.DeviceUtils;

public class VideoBackBtn extends View {

    private Paint paint;
    private int thinStrokeWidth = DeviceUtils.dipToPixel(getContext(), 1);
    private int thickStrokeWidth = DeviceUtils.dipToPixel(getContext(), 3);

    public VideoBackBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoBackBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoBackBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(thinStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStrokeWidth(thickStrokeWidth);
        paint.setColor(0xAA2B2C2F);
        // Points run from (2/3 w, 1/6 h) to the tip at (1/3 w, 1/2 h), then to (2/3 w, 5/6 h). On
        // a 30 by 30 view that is 20,5 then 10,15 then 20,25.
        canvas.drawLine(getWidth()*2/3,getHeight()/6,getWidth()/3,getHeight()/2,paint);
        canvas.drawLine(getWidth()/3,getHeight()/2,getWidth()*2/3,getHeight()*5/6,paint);

        paint.setStrokeWidth(thinStrokeWidth);
        paint.setColor(0xFF999999);
        canvas.drawLine(getWidth()*2/3,getHeight()/6,getWidth()/3,getHeight()/2,paint);
        canvas.drawLine(getWidth()/3,getHeight()/2,getWidth()*2/3,getHeight()*5/6,paint);
    }
}
