/*
 * A TextView that plays a pulse: a solid red dot with up to three translucent rings that grow with
 * the animation fraction. On some cycles the whole content also slides in from one side. startAnim
 * sets the side and resets the cycle count, then runs PulseAnimation, which writes each frame's
 * fraction into progress and invalidates. onDraw does all the drawing from that value.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class GuiTextView extends TextView {
    private Paint paint;
    private float progress = 0;

    private PulseAnimation animation = new PulseAnimation();// 动画效果
    private Context context;
    private boolean shifted = true;
    private boolean isLeft = false;
    private int cycleCount = 0;

    public GuiTextView(Context context) {
        super(context);
        init(context);
    }

    public GuiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A frame at exactly progress 1 counts as a finished cycle. Sliding then happens only when
        // the count is a multiple of 3, e.g. after 3 and 6 but not after 1, 2, 4 or 5.
        if (progress == 1) {
            cycleCount++;
            shifted = ((cycleCount % 3) == 0);
        }

        float transX = 0;
        // Sliding from the right, the offset runs from the full width at progress 0 down to 0 at
        // progress 1; isLeft mirrors this from the left.
        if (shifted)
            transX = getWidth() - (progress * getWidth());

        // The dot's center is half the height in from the left edge, or from the right edge when
        // isLeft.
        int x = getHeight() / 2;
        if (isLeft) {
            x = getWidth() - (getHeight() / 2);
            if (shifted)
                transX = (progress * getWidth()) - getWidth();
        }
        canvas.translate(transX, 0);
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        // When the count leaves remainder 2, the rings are drawn at full size.
        if ((cycleCount % 3) == 2)
            progress = 1;

        // Each ring clamps progress times 100 to 75, 50, then 25, and uses clamp/5+12 dp as its
        // radius. Progress 0.8 gives 27, 22 and 17 dp; progress 0.3 draws only the 18 and 17 dp
        // rings.
        float circleWidth = getProgress(progress, 100);
        if (progress > .5) {
            if (circleWidth > 75)
                circleWidth = 75;
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, (((int) circleWidth) / 5) + 12), paint);
        }
        if (progress > .25) {
            if (circleWidth > 50)
                circleWidth = 50;
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, (((int) circleWidth) / 5) + 12), paint);
        }
        if (progress > 0) {
            if (circleWidth > 25)
                circleWidth = 25;
            paint.setARGB(127, 232, 85, 77);
            canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, (((int) circleWidth) / 5) + 12), paint);
        }

        paint.setARGB(255, 232, 85, 77);
        canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, 12), paint);
        paint.setTextSize(Util.dipToPixel(context, 18));
    }

    private float getProgress(float progress, float scale) {
        return progress * scale;
    }

    public void startAnim(boolean isLeft) {
        this.isLeft = isLeft;
        cycleCount = 0;
        shifted = true;
        animation.setDuration(1000);
        GuiTextView.this.startAnimation(animation);
    }

    private class PulseAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            // Eight repeats of the 1000 ms run make nine runs in all, after which the listener
            // clears the animation.
            setRepeatCount(8);
            setInterpolator(new DecelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    GuiTextView.this.clearAnimation();
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // No view transform is applied; the fraction only drives onDraw.
            progress = interpolatedTime;
            GuiTextView.this.invalidate();
        }
    }
}
