/*
 * Draws a ring and, inside it, a line figure made of a hook-shaped outline with rounded left
 * corners, a small rectangle and two short strokes, all animated by a ratio supplied through
 * setRatio. While isComplete is false, the ring sweeps counter-clockwise in proportion to ratio.
 * From ratio 0.5 onward, the figure's strokes appear one after another, each growing over its own
 * narrow band of ratio. Every stroke is drawn dim unless ratio is exactly 1. When isComplete is
 * true, the whole figure is drawn at full alpha. All geometry is built from a 5dp unit, and the
 * view always measures 12 units square.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class RecommendLoadingView extends ImageView
{

    /**
     * Alpha out of 255 used while ratio is below 1.
     */
    private static final int DIM_ALPHA = 160;

    private static final int FULL_ALPHA = 255;

    private Paint arcPaint;

    private Paint linePaint;

    private Paint thinLinePaint;

    private int width;

    private int height;

    /**
     * Computed once for the class from the application context, so APP must already have a context
     * when the class is loaded.
     */
    private static final float strokeWidth = Util.dipToPixel3(APP.getAppContext(), 1);

    private static final float thinStrokeWidth = Util.dipToPixel3(APP.getAppContext(), 0.5f);

    /**
     * Every position and size in this view is a multiple of this value.
     */
    private static final int unit = Util.dipToPixel2(APP.getAppContext(), 5);

    private RectF arcRect;

    /**
     * Width and height of the hook outline, measured from the translated origin used in onDraw.
     */
    private int hookX;

    private int hookY;

    /**
     * Top-left corner and size of the small rectangle drawn inside the hook.
     */
    private int baseX;

    private int barWidth;

    private int barHeight;

    private int baseY;

    private RectF tmpRect;

    /**
     * Size of the box holding each rounded corner of the hook, so each corner's radius is half of
     * it.
     */
    private float hookArcWidth;

    private float hookArcHeight;

    /**
     * Drawing progress; the thresholds in onDraw run from 0.5 to 0.84, with full alpha only at
     * exactly 1.0f.
     */
    private float ratio;

    private boolean isComplete;

    public RecommendLoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public RecommendLoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    public RecommendLoadingView(Context context)
    {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context)
    {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        thinLinePaint = new Paint();
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        thinLinePaint.setStyle(Paint.Style.STROKE);
        thinLinePaint.setStrokeWidth(thinStrokeWidth);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        // Worked example with unit = 10px: hookX = 45 and hookY = 55. baseX = 45*2/5/2 = 9 in
        // integer steps, because the hookX*0 term adds nothing. barWidth = 27, barHeight = 9,
        // baseY = 9, and the view is 120 by 120.
        hookX = (int) (unit * 4.5);
        hookY = (int) (unit * 5.5);
        baseX = hookX * 0 + hookX * 2 / 5 / 2;
        barWidth = hookX * 3 / 5;
        barHeight = barWidth / 3;
        baseY = baseX;
        width = height = 12 * unit;
        // The ring's box is 9 units square. The translate by (0.5 unit, 1 unit) in onDraw places
        // it at 1.5–10.5 horizontally and 2–11 vertically.
        arcRect = new RectF(unit, unit, 10 * unit, 10 * unit);
        tmpRect = new RectF();
        hookArcWidth = Util.dipToPixel3(getContext(), 6.5f);
        hookArcHeight = hookArcWidth;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isComplete)
        {
            thinLinePaint.setAlpha(FULL_ALPHA);
            linePaint.setAlpha(FULL_ALPHA);
            canvas.save();
            canvas.translate((float) (0.5 * unit), unit);
            // Starts at 90° (the bottom of the ring). The negative sweep runs counter-clockwise,
            // and -360 closes the full ring.
            canvas.drawArc(arcRect, 90, -360, false, arcPaint);
            canvas.restore();
            canvas.save();
            // Moves the origin to the top-left of the hook, so all later coordinates are relative
            // to it.
            canvas.translate((float) (3.7 * unit), (float) (3.85 * unit));
            canvas.drawLine(hookArcWidth / 2, 0, hookX, 0, linePaint);
            canvas.drawLine(hookX, 0, hookX, hookY, linePaint);
            canvas.drawLine(baseX + barWidth, baseY, baseX + barWidth, baseY + barHeight, thinLinePaint);
            canvas.drawLine(hookX, hookY, hookArcWidth / 2, hookY, linePaint);
            canvas.drawLine(baseX, baseY + barHeight, baseX, baseY, thinLinePaint);
            canvas.drawLine(baseX, baseY, baseX + barWidth, baseY, thinLinePaint);
            canvas.drawLine(baseX + barWidth, baseY + barHeight, baseX, 
                    baseY + barHeight, thinLinePaint);
            tmpRect.set(0, hookY - hookArcHeight, hookArcWidth, hookY);
            canvas.drawArc(tmpRect, 90, 90, false, linePaint);
            canvas.drawLine(0, hookY - hookArcHeight / 2, 0, hookArcHeight / 2, linePaint);
            tmpRect.set(0, 0, hookArcWidth, hookArcHeight);
            canvas.drawArc(tmpRect, 180, 90, false, linePaint);
            canvas.drawLine(hookArcWidth / 10, 4.8f * unit, hookX, 4.8f * unit, thinLinePaint);
            canvas.drawLine(hookArcWidth / 9, 5.1f * unit, hookX, 5.1f * unit, thinLinePaint);
            canvas.restore();
        }
        else
        {
            canvas.save();
            canvas.translate((float) (0.5 * unit), unit);
            if (ratio == 1.0f)
            {
                arcPaint.setAlpha(FULL_ALPHA);
            }
            else
            {
                arcPaint.setAlpha(DIM_ALPHA);
            }
            // With ratio 0.25, the sweep is -90°, a quarter ring starting from the bottom.
            canvas.drawArc(arcRect, 90, ratio * -360, false, arcPaint);
            canvas.restore();
            // Below 0.5 only the ring is drawn, and the translate inside it has already been
            // restored.
            if (ratio < 0.5f)
            {
                return;
            }
            canvas.save();
            canvas.translate((float) (3.7 * unit), (float) (3.85 * unit));
            if (ratio == 1.0f)
            {
                thinLinePaint.setAlpha(FULL_ALPHA);
                linePaint.setAlpha(FULL_ALPHA);
            }
            else
            {
                thinLinePaint.setAlpha(DIM_ALPHA);
                linePaint.setAlpha(DIM_ALPHA);
            }
            // The top edge grows over 0.5–0.55. At 0.525, its end sits at hookArcWidth/2 plus a
            // quarter of hookX.
            if (ratio > 0.5f)
            {
                if (ratio >= 0.55)
                {
                    canvas.drawLine(hookArcWidth / 2, 0, hookX, 0, linePaint);
                }
                else
                {
                    canvas.drawLine(hookArcWidth / 2, 0, (int) (hookArcWidth / 2 + hookX * 10 * (ratio - 0.5f)), 0, linePaint);
                }
            }
            // Over 0.55–0.6 the right edge grows downward by hookY*10*(ratio-0.55). The
            // rectangle's top grows over 0.55–0.58 and its right side over 0.58–0.6.
            if (ratio > 0.55f)
            {
                if (ratio >= 0.6)
                {
                    canvas.drawLine(hookX, 0, hookX, hookY, linePaint);
                }
                else
                {
                    canvas.drawLine(hookX, 0, hookX, (int) (hookY * 10 * (ratio - 0.55)), linePaint);
                }
                if (ratio >= 0.58)
                {
                    canvas.drawLine(baseX, baseY, baseX + barWidth, baseY, 
                            thinLinePaint);
                }
                else
                {
                    canvas.drawLine(baseX, baseY, baseX + barWidth * 10 * (ratio - 0.55f), baseY, thinLinePaint);
                }
                if (ratio >= 0.6)
                {
                    canvas.drawLine(baseX + barWidth, baseY, baseX + barWidth, 
                            baseY + barHeight, thinLinePaint);
                }
                else
                {
                    if (ratio >= 0.58)
                    {
                        canvas.drawLine(baseX + barWidth, baseY, baseX + barWidth, (float) (baseY + barHeight * 10 * (ratio - 0.58)), thinLinePaint);
                    }
                }
            }
            // The bottom edge shrinks leftward over 0.6–0.64. After that the lower-left corner
            // sweeps 9000*(ratio-0.64) degrees, so 0.645 gives 45° and 0.65 gives the full 90°.
            if (ratio > 0.6f)
            {
                if (ratio >= 0.65)
                {
                    canvas.drawLine(hookX, hookY, hookArcWidth / 2, hookY, linePaint);
                    tmpRect.set(0, hookY - hookArcHeight, hookArcWidth, hookY);
                    canvas.drawArc(tmpRect, 90, 90, false, linePaint);
                }
                else
                {
                    if (ratio < 0.64)
                    {
                        canvas.drawLine(hookX, hookY, (int) (hookX - (hookX - hookArcWidth / 2) * (ratio - 0.6) / 0.04), hookY, linePaint);
                    }
                    else
                    {
                        if (ratio >= 0.64f)
                        {
                            canvas.drawLine(hookX, hookY, hookArcWidth / 2, hookY, 
                                    linePaint);
                            tmpRect.set(0, hookY - hookArcHeight, hookArcWidth, hookY);
                            canvas.drawArc(tmpRect, 90, (float) (9000 * (ratio - 0.64)), false, linePaint);
                        }
                    }
                }
                // The rectangle's bottom side is drawn over 0.6–0.63, and its left side over
                // 0.63–0.65, which closes the rectangle.
                if (ratio >= 0.63)
                {
                    canvas.drawLine(baseX + barWidth, baseY + barHeight, baseX, 
                            baseY + barHeight, thinLinePaint);
                }
                else
                {
                    canvas.drawLine(baseX + barWidth, baseY + barHeight, 
                            (float) (baseX + barWidth - barWidth * 10 * (ratio - 0.6)), baseY + barHeight, thinLinePaint);
                }
                if (ratio >= 0.65f)
                {
                    canvas.drawLine(baseX, baseY + barHeight, baseX, baseY, 
                            thinLinePaint);
                }
                else
                {
                    if (ratio >= 0.63)
                    {
                        canvas.drawLine(baseX, baseY + barHeight, baseX, (float) (baseY + barHeight - barHeight * 10 * (ratio - 0.63)), thinLinePaint);
                    }
                }
            }
            // Over 0.65–0.70 the left edge rises, and above 0.69 the upper-left corner sweeps
            // 9000*(ratio-0.69) degrees, so 0.695 gives 45°.
            if (ratio > 0.65f)
            {

                if (ratio >= 0.70f)
                {
                    canvas.drawLine(0, hookY - hookArcHeight / 2, 0, hookArcHeight / 2, linePaint);
                    tmpRect.set(0, 0, hookArcWidth, hookArcHeight);
                    canvas.drawArc(tmpRect, 180, 90, false, linePaint);
                }
                else
                {
                    if (ratio < 0.69f)
                    {
                        canvas.drawLine(0, hookY - hookArcHeight / 2, 0, (float) (hookY - hookArcHeight / 2 - (hookY - hookArcHeight / 2 - hookArcHeight / 2) * 10 * (ratio - 0.61)), linePaint);
                    }
                    if (ratio > 0.69f)
                    {
                        canvas.drawLine(0, hookY - hookArcHeight / 2, 0, hookArcHeight / 2, linePaint);
                        tmpRect.set(0, 0, hookArcWidth, hookArcHeight);
                        canvas.drawArc(tmpRect, 180, (float) (9000 * (ratio - 0.69)), false, linePaint);
                    }
                }
            }
            // The first short stroke, at 4.8 units down, grows over 0.70–0.75. Its length factor
            // is 20*(ratio-0.7), which is half length at 0.725.
            if (ratio > 0.70f)
            {
                if (ratio >= 0.75)
                {
                    canvas.drawLine(hookArcWidth / 10, 4.8f * unit, hookX, 4.8f * unit, 
                            thinLinePaint);
                }
                else
                {
                    canvas.drawLine(hookArcWidth / 10, 4.8f * unit, 
                            (int) (hookArcWidth / 10 + (hookX - hookArcWidth / 10) * 2 * 10 * (ratio - 0.7)), 4.8f * unit, thinLinePaint);
                }
            }
            // The second stroke, at 5.1 units, uses the same growth factor over 0.79–0.84.
            if (ratio > 0.79f)
            {
                if (ratio >= 0.84f)
                {
                    canvas.drawLine(hookArcWidth / 9, 5.1f * unit, hookX, 5.1f * unit, 
                            thinLinePaint);
                }
                else
                {
                    canvas.drawLine(hookArcWidth / 9, 5.1f * unit, 
                            (int) (hookArcWidth / 10 + (hookX - hookArcWidth / 10) * 2 * 10 * (ratio - 0.79)), 5.1f * unit, thinLinePaint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the parent's measure specs and always reports 12 units by 12 units.
        setMeasuredDimension(width, height);
    }

    /**
     * Only stores the value; this method itself does not request a redraw.
     */
    public void setRatio(float ratio)
    {
        this.ratio = ratio;
    }
}
