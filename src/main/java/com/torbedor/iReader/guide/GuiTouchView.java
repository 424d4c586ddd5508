/*
 * A TextView drawn as a tap hint: an optional dark rounded box with an upward pointer behind the
 * text, and a red dot with pulsing rings centered 27dp below the top. Nothing is drawn, not even
 * the text, until startAnim supplies an alignment. startAnim then runs TouchPulseAnimation, which
 * repeats its 1000 ms cycle forever, storing each frame's fraction in progress and invalidating so
 * onDraw can size the rings.
 */
package com.torbedor.iReader.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class GuiTouchView extends TextView {
    public final static int ALIGN_LEFT = 0;
    public final static int ALIGN_CENTER = 1;
    public final static int ALIGN_RIGHT = 2;
    private Paint paint;
    private int paddingLeft;
    private boolean showRect = true;
    private float progress = 0;

    private Context context;

    private TouchPulseAnimation animation = new TouchPulseAnimation();// 动画效果
    /**
     * -1 means not started; onDraw returns at once while it holds.
     */
    private int alignType = -1;
    private Path path;

    public GuiTouchView(Context context) {
        super(context);
        init(context);
    }

    public GuiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // This is the TextView's own text paint, so the font metrics used for the box height match
        // the text.
        paint = getPaint();
        path = new Path();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (alignType == -1)
            return;
        path.reset();
        paint.setAntiAlias(true);
        paint.setARGB(200, 0, 0, 0);// #c8000000
        int x = getWidth() / 2;
        // Left puts the dot 27dp plus paddingLeft from the left edge, right puts it 27dp in from
        // the right edge plus paddingLeft, and center puts it at mid-width; any other value keeps
        // mid-width.
        switch (alignType) {
            case ALIGN_LEFT:
                x = dipToPixel(context, 27) + paddingLeft;
                break;
            case ALIGN_CENTER:
                x = getWidth() / 2;
                break;
            case ALIGN_RIGHT:
                x = getWidth() - dipToPixel(context, 27) + paddingLeft;
                break;
        }
        // The pointer tip sits 20dp above the top padding and its 20dp-wide base 10dp above it,
        // where the box begins. The box reaches 13dp plus one line height below the top padding,
        // with 20 px corners.
        if (showRect) {
            path.moveTo(x, getPaddingTop() - dipToPixel(context, 20));
            path.lineTo(x - dipToPixel(context, 10), getPaddingTop() - dipToPixel(context, 10));
            path.lineTo(x + dipToPixel(context, 10), getPaddingTop() - dipToPixel(context, 10));
            path.close();
            canvas.drawPath(path, paint);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            RectF mRectF = new RectF(0, getPaddingTop() - dipToPixel(context, 10),
                    getWidth(), getPaddingTop() + dipToPixel(context, 13) + fm.bottom - fm.top);
            canvas.drawRoundRect(mRectF, 20, 20, paint);
        }
        // The text goes over the box and under the circles.
        super.onDraw(canvas);
        // Progress times 100 is clamped to 75, 50, then 25 for the three rings, each with radius
        // clamp/5+12 dp. Progress 0.6 gives 24, 22 and 17 dp; progress 0.3 draws only the 18 and
        // 17 dp rings.
        float circleWidth = getProgress(progress, 100);
        if (progress > .5) {
            if (circleWidth > 75)
                circleWidth = 75;
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(x, dipToPixel(context, 27), dipToPixel(context, (((int) circleWidth) / 5) + 12), paint);
        }
        if (progress > .25) {
            if (circleWidth > 50)
                circleWidth = 50;
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(x, dipToPixel(context, 27), dipToPixel(context, (((int) circleWidth) / 5) + 12), paint);
        }
        if (progress > 0) {
            if (circleWidth > 25)
                circleWidth = 25;
            paint.setARGB(127, 232, 85, 77);
            canvas.drawCircle(x, dipToPixel(context, 27), dipToPixel(context, (((int) circleWidth) / 5) + 12), paint);
        }
        paint.setARGB(255, 232, 85, 77);
        // The core dot is always 12dp, with the same center as the rings.
        canvas.drawCircle(x, dipToPixel(context, 27), dipToPixel(context, 12), paint);
    }

    private float getProgress(float progress, float scale) {
        return progress * scale;
    }

    public void startAnim(int alignType, int paddingLeft) {
        this.paddingLeft = paddingLeft;
        this.alignType = alignType;

        animation.setDuration(1000);
        startAnimation(animation);
    }

    private class TouchPulseAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            GuiTouchView.this.invalidate();
        }
    }

    /**
     * Converts dp to px and adds 1 before truncating, e.g. 10dp at density 1.5 gives 16 px, and
     * 0dp gives 1.
     */
    public final int dipToPixel(Context context, int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()) + 1);
    }

    /**
     * False hides the box and pointer but keeps the text and the pulse.
     */
    public void setIsShowRect(boolean b) {
        showRect = b;
    }
}
