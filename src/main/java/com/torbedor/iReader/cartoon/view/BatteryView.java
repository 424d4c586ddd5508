/*
 * Draws a battery icon on its own canvas: a 1-pixel outline over the left 95% of the width, a
 * filled terminal in the rest at the middle half of the height, and an inner bar whose width
 * follows the level given to setValue, which repaints only when the level changes.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.midu.R;

/**
 * 漫画阅读电池view
 *
 */
public class BatteryView extends View {
    
    private static final int BORDER_WIDTH = 1; // 电池边框宽度
    private static final int INNER_INSET = 3;
    private int value;
    private Paint paint;
    
    public BatteryView(Context context) {
        super(context);
        initPaint(context);
    }
    
    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }
    
    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.color_dark_text_tertiary));
    }
    
    public void setValue(int value) {
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BORDER_WIDTH);
        int stroke_width = (int) (width * 0.95f);
        // Half-pixel insets put the 1-pixel stroke on whole pixels; with width 40 and height 20
        // the outline spans 0.5 to 37.5 and the terminal fills x 38 to 40, y 5 to 15.
        canvas.drawRect(0.5f, 0.5f, stroke_width - 0.5f, height - 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(stroke_width, height / 4, width, height / 4 + height / 2, paint);
        // The level is read as a percentage: level 50 with the sizes above gives (38 - 6) * 0.5 =
        // 16, so the bar runs from x 3 to 19.
        int value_width = (int) ((stroke_width - INNER_INSET * 2) * (this.value / 100f));
        
        canvas.drawRect(INNER_INSET, INNER_INSET, value_width + INNER_INSET, height - INNER_INSET, paint);
    }
}
