/*
 * Shows remaining seconds as text at the right and fills the rest with a grey track, whose red
 * part is proportional to the position. setTime turns a position and a duration in milliseconds
 * into whole seconds left and a 0 to 1 fraction, then redraws.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import ad.DeviceUtils;

/**
 * Show the time text of the video and the progress bar.
 */
public class VideoProgressView extends View {

    private Paint linePaint;
    private TextPaint textPaint;
    private float progress;
    private String text;
    private float textWidth;
    private int textSize = DeviceUtils.sp2px(getContext(),13.5f);

    private int sideMargin = DeviceUtils.dipToPixel(getContext(), 20);
    private int lineHeight = DeviceUtils.dipToPixel(getContext(), 2);

    public VideoProgressView(Context context) {
        super(context);
        initPaint();
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint(){
        linePaint = new Paint();
        textPaint = new TextPaint();
        text = "加载中...";
        textPaint.setColor(0xFF999999);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The text width is summed once for the initial label and reused for layout, so later
        // labels from setTime are centred on the same point.
        float[] widths = new float[text.length()];
        textPaint.getTextWidths(text,widths);
        textWidth = 0;
        for (float f : widths) {
            textWidth += f;
        }
    }

    public void setTime(long curTime, long durationTime) {
        // Both values are in milliseconds: 15000 of 30000 gives 15 seconds and a progress of 0.5.
        // Remaining seconds are truncated, so 29999 ms left shows 29.
        long leftTime = (durationTime - curTime)/ 1000;
        this.text = leftTime + " 秒";
        this.progress = (float)curTime/1000 / ((float)durationTime/1000);

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
        // The text is centred at half the text width plus sideMargin from the right edge, and its
        // baseline puts the ascent-to-descent box at mid-height.
        canvas.drawText(text, getWidth() - textWidth/2 - sideMargin,
                (getHeight() - textHeight)/2 + Math.abs(textPaint.ascent()),
                textPaint);

        // The track starts at x 0 and takes the width left after the text and one margin on each
        // side of it.
        float greyLineW = getWidth() - textWidth - sideMargin - sideMargin;
        linePaint.setColor(0xFF999999);
        canvas.drawRect(0, (getHeight() - lineHeight)/2,
                greyLineW,
                (getHeight() - lineHeight)/2 + lineHeight,
                linePaint);

        linePaint.setColor(0xFFE8554D);
        canvas.drawRect(0, (getHeight() - lineHeight)/2,
                greyLineW * progress,
                (getHeight() - lineHeight)/2 + lineHeight,
                linePaint);
    }
}
