/*
 * Draws a touch ripple. A press shows a fixed-size circle at the finger. On release, the circle
 * grows from that size until it reaches the farthest corner, fading as it grows. Touch handling
 * stores the touch point and the two radii, the inner Animation writes its interpolated time into
 * progress, and onDraw turns progress into a radius and an alpha. If a move leaves the view,
 * cancelled is set, and onDraw uses a zero radius until the next press.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RippleView  extends View {
    private static final long ANIMATION_DURATION = 400;

    private float      density;
    private Paint      paint;
    /**
     * Starting alpha for Paint.setAlpha. The drawn alpha falls linearly from this value to 0 as
     * progress goes from 0 to 1.
     */
    private float      rippleAlpha;
    /**
     * Runs from 0 to 1. RippleAnimation writes it, and each press resets it to 0.
     */
    private float      progress;
    private float      minRadius;
    private float      maxRadius;
    private float      touchX;
    private float      touchY;
    private boolean    animationEnabled;
    private RippleAnimation rippleAnimation;
    /**
     * A move outside bounds sets this. Only a new press or a colour change while animations are on
     * clears it.
     */
    private boolean        cancelled;
    private Rect           bounds;


    public RippleView(final Context context) {
        this(context, null);
    }

    public RippleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float radius = 0;

        if (!cancelled) {
            // The radius moves linearly from minRadius at progress 0 to maxRadius at 1. For
            // example, min 60, max 200 and progress 0.5 give 200 - 140 * 0.5 = 130.
            radius = maxRadius - (maxRadius - minRadius) * (1 - progress);

            // With rippleAlpha 100 and progress 0.5, the alpha drawn is 100 - 50 = 50.
            paint.setAlpha((int) (rippleAlpha - progress * rippleAlpha));
        } else {
            paint.setAlpha((int) (rippleAlpha));
        }

        canvas.drawCircle(touchX, touchY, radius, paint);
    }

    @SuppressWarnings("deprecation")
	public void init(){
    	density = getContext().getResources().getDisplayMetrics().density;

        rippleAnimation = new RippleAnimation();

        // Paint is created before setRippleColor writes into it. hasAnimation(true) comes last, so
        // the colour set during init starts no animation.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setRippleColor(Color.WHITE);
        setRippleAlpha(100);

        hasAnimation(true);
    }
    
    private void resetProgress() {
        progress = 0;
    }


    /**
     * Set ripple alpha
     *
     * @param rippleAlpha The alpha of the ripple
     */
    public void setRippleAlpha(final float rippleAlpha) {
        this.rippleAlpha = rippleAlpha;
    }

    /**
     * Set ripple rippleColor
     *
     * @param rippleColor The rippleColor of the ripple
     */
    public void setRippleColor(final int rippleColor) {
        paint.setColor(rippleColor);

        // Changing colour while animations are on replays the ripple from the last touch point.
        if (animationEnabled) {
            rippleAnimation.cancel();
            cancelled = false;
            startAnimation(rippleAnimation);
        }
    }

    @SuppressWarnings("deprecation")
	public void hasAnimation(boolean isOn){
        animationEnabled = isOn;
    }

    /**
     * Responsible for dp to pixel conversion
     *
     * @param dp Density Pixels
     *
     * @return The corresponding value of pixels
     */
    private int dpToPx(final int dp) {
        // Adds 0.5 so the cast rounds to the nearest pixel. 30 dp at density 1.75 gives 52.5 + 0.5
        // = 53.
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Uses the view's own coordinates, the same frame as MotionEvent.getX and getY, so the
        // move check can compare them directly.
        bounds = new Rect(0, 0, right - left, bottom - top);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventResult = true;

        if (!animationEnabled) {
            eventResult = super.onTouchEvent(event);
        } else {

            touchX = event.getX();
            touchY = event.getY();

            eventResult = super.onTouchEvent(event);

            // Down, move and up are always consumed while enabled
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
                cancelled = false;

                // Progress is 0 and minRadius equals maxRadius until release, so a press draws a
                // 30 dp circle at full rippleAlpha.
                resetProgress();

                minRadius = dpToPx(30);
                maxRadius = minRadius;

                invalidate();

                eventResult = true;

            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled()) {
                // The OR keeps cancelled set once the finger has left the view, even if it comes
                // back inside.
                cancelled |= !bounds.contains((int) event.getX(), (int) event.getY());

                invalidate();

                eventResult = true;

            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
            	
            	// maxRadius becomes the distance from the touch to the farthest corner. Example:
            	// 200 x 100 with a touch at (20, 10) gives sqrt(180² + 90²) ≈ 201.2.
            	float vWidth = getWidth();
            	float vHeight = getHeight();
            	// The touch's quadrant picks the opposite corner. A touch exactly on a centre line
            	// matches the first branch that fits, and that gives the same distance as the
            	// other candidate corner.
            	if(touchX <= vWidth/2 && touchY <= vHeight/2){
            		maxRadius = (float) Math.sqrt((vWidth-touchX)*(vWidth-touchX)+(vHeight-touchY)*(vHeight-touchY));
            	}else if(touchX >= vWidth/2 && touchY <= vHeight/2){
            		maxRadius = (float) Math.sqrt(touchX*touchX+(vHeight-touchY)*(vHeight-touchY));
            	}else if(touchX <= vWidth/2 && touchY >= vHeight/2){
            		maxRadius = (float) Math.sqrt((vWidth-touchX)*(vWidth-touchX)+touchY*touchY);
            	}else if(touchX >= vWidth/2 && touchY >= vHeight/2){
            		maxRadius = (float) Math.sqrt(touchX*touchX+touchY*touchY);
            	}

            	// Cancelling first makes the ripple restart from progress 0 when an earlier one is
            	// still running.
            	rippleAnimation.cancel();
            	startAnimation(rippleAnimation);

            	eventResult = true;
            }
        }

        return eventResult;
    }
    
    private class RippleAnimation  extends Animation {
        @SuppressWarnings("deprecation")
		@Override
        protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
            // interpolatedTime already follows the accelerate-decelerate curve, so the radius
            // grows slowly, then fast, then slowly again over the 400 ms.
            progress = interpolatedTime;
            ViewCompat.postInvalidateOnAnimation(RippleView.this);
        }

        @Override
        public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
            // Duration and interpolator are set before super.initialize so they apply to the run
            // being prepared.
            setDuration(ANIMATION_DURATION);
            setInterpolator(new AccelerateDecelerateInterpolator());
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}
