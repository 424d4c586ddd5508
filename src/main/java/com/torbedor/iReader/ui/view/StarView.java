/*
 * Draws five stars in a row, each outlined as a ten-vertex path, first in grey and then partly
 * overdrawn in the fill colour, clipped to the share of the score that star covers. setScore
 * stores a ratio clamped to 0..1 and requests a redraw. onMeasure and onDraw both take the gap as
 * a quarter of starWidth, so the measured width matches the drawn width.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A score as five stars, filled in proportion to the score over its maximum.
 */
public class StarView extends View {

    private static final int STAR_COUNT = 5;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private int starWidth;
    private float ratio;

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default star size is 13 dp in pixels.
        starWidth = (int) (13 * context.getResources().getDisplayMetrics().density);
        fillPaint.setColor(0xFFFFB400);
        emptyPaint.setColor(0xFFDDDDDD);
    }

    public void setStarWidth(int width) {
        starWidth = width;
        requestLayout();
    }

    /** Shows score out of max, e.g. 3 of 5 fills three stars. */
    public void setScore(float max, float score) {
        // Clamped to 0..1, and a max of zero or less shows empty stars instead of dividing by it;
        // max 10 and score 7 give 0.7.
        ratio = max <= 0 ? 0 : Math.max(0, Math.min(1, score / max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With starWidth 40 the gap is 10 and the width asked for is 5*40 + 4*10 = 240.
        int gap = starWidth / 4;
        setMeasuredDimension(resolveSize(STAR_COUNT * starWidth + (STAR_COUNT - 1) * gap, widthMeasureSpec),
                resolveSize(starWidth, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int gap = starWidth / 4;
        // The score in stars, e.g. a ratio of 0.7 gives 3.5.
        float filled = ratio * STAR_COUNT;
        for (int i = 0; i < STAR_COUNT; i++) {
            // Each star starts one star width plus one gap after the previous one.
            float left = i * (starWidth + gap);
            buildStar(left, starWidth);
            canvas.drawPath(star, emptyPaint);
            // With 3.5 filled, stars 0 to 2 get 1, star 3 gets 0.5 and star 4 gets 0.
            float part = Math.max(0, Math.min(1, filled - i));
            if (part > 0) {
                int save = canvas.save();
                // Clipping to the left part of the star's box makes the fill cover exactly that
                // fraction of its width.
                canvas.clipRect(left, 0, left + starWidth * part, starWidth);
                canvas.drawPath(star, fillPaint);
                canvas.restoreToCount(save);
            }
        }
    }

    /**
     * Rebuilds the shared path for one star whose square box of side size starts at left.
     */
    private void buildStar(float left, float size) {
        star.reset();
        float cx = left + size / 2f;
        float cy = size / 2f;
        float outer = size / 2f;
        // Inner vertices sit at 0.4 of the outer radius, which gives the star's notches.
        float inner = outer * 0.4f;
        // Ten vertices alternate outer and inner, 36 degrees apart.
        for (int k = 0; k < 10; k++) {
            // Subtracting π/2 puts vertex 0 straight above the centre, so the star points up.
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float r = k % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
