/*
 * Draws a row of page-indicator dots, with the selected dot in the accent color and the rest in
 * grey. The view measures a fixed width for seven dots and centers fewer dots inside it. Callers
 * set the dot count first, then the current position.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class BSPagerPointView extends View {
    private Paint paint;
    private int normalColor;
    private int selectedColor;
    private int pointRadius;
    private int smallPointRadius;
    private int pointSpacing;
    private int realPointCount;
    private int currentPosition;//当前选中位置

    private final int maxVisiblePoints = 7;//最多实点数量

    public BSPagerPointView(Context context) {
        this(context, null);
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        normalColor = 0xffd8d8d8;
        selectedColor = 0xffe8554d;
        // The radius is half the pixel size of the dot diameter, so integer division can round it
        // down by one pixel.
        pointRadius = Util.dipToPixel(getContext(), 6.67f) / 2;
        smallPointRadius = Util.dipToPixel(getContext(), 4.33f) / 2;
        pointSpacing = Util.dipToPixel(getContext(), 3);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(normalColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(realPointCount <= 0){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Width is always sized for seven dots, not the real count, and leaves out horizontal
        // padding. For example, radius 10 and spacing 9 give 10*2*7 + 9*6 = 194.
        int width = pointRadius * 2 * maxVisiblePoints + pointSpacing * (maxVisiblePoints - 1);
        int height = getPaddingTop() + getPaddingBottom() + pointRadius * 2;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(realPointCount <= maxVisiblePoints){//点数小于最大展示点数
            int widthReal = pointRadius * 2 * realPointCount + pointSpacing * (realPointCount - 1);//实际点总宽度
            // Centers the real dots in the measured width. With the same sizes and 3 dots,
            // widthReal = 60 + 18 = 78 and sp = (194 - 78) / 2 = 58, so the dot centers fall at
            // 68, 97 and 126.
            int sp = (getWidth() - widthReal) / 2;
            for(int i = 0; i < realPointCount; i++){
                paint.setColor(i == currentPosition ? selectedColor : normalColor);
                int startX = sp + (pointRadius * 2 + pointSpacing) * i;
                canvas.drawCircle(startX + pointRadius, getHeight() / 2, pointRadius, paint);
            }
        } else {//点数大于最大展示点数，暂不绘制
            int visibleLeft = realPointCount - maxVisiblePoints;//可见左边点位
            if(currentPosition < 3 || currentPosition >= realPointCount - 3){

            } else {

            }
        }

    }



    /**
     * 设置实际点数
     */
    public void setRealPointCount(int realPointCount){
        // Only stores the count used by `onMeasure` and `onDraw`; it does not itself request
        // layout or a redraw.
        this.realPointCount = realPointCount;
    }

    /**
     * 当前选中点位置
     */
    public void setCurrentPosition(int currentPosition){
        //越位容错
        if(currentPosition < realPointCount){
            this.currentPosition = currentPosition;
            invalidate();
        }
    }

}
