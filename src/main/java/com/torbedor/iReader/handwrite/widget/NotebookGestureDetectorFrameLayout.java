/*
 * Watches every touch event passing through a FrameLayout and, when a fling covers at least the
 * double-tap slop, reports one of four directions to an optional listener. The GestureDetector
 * sees each event in dispatchTouchEvent before the children do, and normal dispatch then continues
 * unchanged, so flings are detected even over children that consume touches. The direction comes
 * from the axis with the larger fling velocity and the sign of that velocity.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class NotebookGestureDetectorFrameLayout extends FrameLayout {

    public static int DIRECTION_RIGHT_TO_LEFT = 1;
    public static int DIRECTION_LEFT_TO_RIGHT = 2;
    public static int DIRECTION__DOWN_TO_UP = 3;
    public static int DIRECTION_UP_TO_DOWN = 4;

    private DirectionListener directionListener;
    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * context passed in.
     */
    private int doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dx = e1.getX() - e2.getX();
            float dy = e1.getY() - e2.getY();
            // Straight-line distance from the down event to the fling's last event; for example,
            // dx = 30 and dy = 40 give 50 px, which passes only if the scaled slop is 50 or less.
            if(Math.hypot(dx,dy) >= doubleTapSlop) {
                // Velocity, not displacement, picks the axis: velocityX = -1200 and velocityY =
                // 300 report DIRECTION_RIGHT_TO_LEFT, and equal magnitudes report nothing.
                if(Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX > 0) {
                        if (directionListener != null) {
                            directionListener.onGestureDirection(DIRECTION_LEFT_TO_RIGHT);
                        }
                    } else if(velocityX < 0) {
                        if (directionListener != null) {
                            directionListener.onGestureDirection(DIRECTION_RIGHT_TO_LEFT);
                        }
                    }
                } else if(Math.abs(velocityX) < Math.abs(velocityY)) {
                    if (velocityY > 0) {
                        if (directionListener != null) {
                            directionListener.onGestureDirection(DIRECTION_UP_TO_DOWN);
                        }
                    }
                    else if(velocityY < 0) {
                        if (directionListener != null) {
                            directionListener.onGestureDirection(DIRECTION__DOWN_TO_UP);
                        }
                    }
                }
            }
            // The base listener returns false, so the fling result does not change dispatch.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    });

    public NotebookGestureDetectorFrameLayout(Context context) {
        this(context, null);
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    public interface DirectionListener {
        void onGestureDirection(int direction);
    }
}
