/*
 * Draws a two-state play/pause glyph at fixed dp positions and holds its state, which
 * VideoControler flips on clicks. With status PAUSE it draws an outlined triangle, and with START
 * two vertical bars; it starts in START.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ad.DeviceUtils;

public class VideoPauseStartBtn extends View {

    public static final int VIDEO_STATUS_PAUSE = 1;
    public static final int VIDEO_STATUS_START = 2;
    private Paint paint;
    private Path path;
    private int status = VIDEO_STATUS_START;
    /**
     * All coordinates are fixed dp offsets reaching 33 dp, so the glyph assumes a view of about 50
     * dp, like the one VideoControler gives it.
     */
    private int bottomY = DeviceUtils.dipToPixel(getContext(), 33);
    private int rightBarX = DeviceUtils.dipToPixel(getContext(), 29);
    private int triangleRightX = DeviceUtils.dipToPixel(getContext(), 25);
    private int leftBarX = DeviceUtils.dipToPixel(getContext(), 19);
    private int topY = DeviceUtils.dipToPixel(getContext(), 17);
    private int barStrokeWidth = DeviceUtils.dipToPixel(getContext(),2);

    public VideoPauseStartBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoPauseStartBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoPauseStartBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        path = new Path();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFFFFFF);
    }

    /**
     * set the status of video, -1 indicate set to the opposite of the other
     * @param status VIDEO_STATUS_PAUSE or VIDEO_STATUS_START
     */
    public void setStatus(int status) {
        // -1 flips between the two states. Any other value is stored as given, and values other
        // than the two constants draw nothing.
        if (status == -1) {
            if (this.status == VIDEO_STATUS_PAUSE) {
                this.status = VIDEO_STATUS_START;
            } else {
                this.status = VIDEO_STATUS_PAUSE;
            }
        } else {
            this.status = status;
        }

        // postInvalidate lets this be called from threads other than the UI thread.
        postInvalidate();
    }

    public int getStatus() {
        return status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (status == VIDEO_STATUS_PAUSE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(barStrokeWidth);

            path.reset();
            // The triangle has corners at (17,17), (17,33) and (33,25) dp: a vertical edge on the
            // left and the tip on the right.
            path.moveTo(topY,topY);
            path.lineTo(topY,bottomY);
            path.lineTo(bottomY,triangleRightX);
            path.close();

            canvas.drawPath(path,paint);
        }

        if (status == VIDEO_STATUS_START) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(barStrokeWidth);
            // Each bar is a one-pixel rectangle widened by the 2 dp stroke, placed at x 19 and 29
            // dp and running from 17 to 33 dp down.
            canvas.drawRect(leftBarX,topY,leftBarX + 1,bottomY,paint);
            canvas.drawRect(rightBarX,topY,rightBarX + 1,bottomY,paint);
        }
    }
}
