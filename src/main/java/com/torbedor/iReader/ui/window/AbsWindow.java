package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * A window that a {@link WindowControl} lays over the activity: menus, panels and popups. A
 * subclass builds its views in {@link #build(int)}, may animate its opening and closing, and tells
 * with {@link #contains(float, float)} which touches are its own; the others pass through to the
 * views below.
 */
public abstract class AbsWindow extends RelativeLayout {

    /** Whether the window reaches under a translucent status bar. */
    public boolean isImmersive;
    protected ListenerWindowStatus mListenerWindowStatus;

    private boolean mEnableAnimation;
    private boolean mPassTouch;
    private boolean mCloseAnimationStarted;
    private Runnable mOnClosed;
    /** The controller that shows the window, set when it is shown. */
    WindowControl mControl;

    public AbsWindow(Context context) {
        super(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the window's views; the id is the one it is shown under. A window shown again is
     * built anew.
     */
    public void build(int id) {
        removeAllViews();
        setId(id);
    }

    /** Opening and closing play the window's animations. */
    protected void enableAnimation() {
        mEnableAnimation = true;
    }

    protected void addRoot(View view) {
        addView(view);
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        mListenerWindowStatus = listener;
    }

    /** The view at the bottom of the screen, if the window has one. */
    public View getBottomView() {
        return null;
    }

    /** Whether a touch at this point, in the window's coordinates, belongs to the window. */
    protected boolean contains(float x, float y) {
        return true;
    }

    /** Starts the opening animation, e.g. with {@link #onOpenAnimation(View, Animation)}. */
    public void onEnterAnimation() {
    }

    /** Starts the closing animation, e.g. with {@link #onCloseAnimation(View, Animation)}. */
    public void onCloseAnimation() {
    }

    protected void onOpenAnimation(View view, Animation animation) {
        if (mEnableAnimation && view != null) {
            view.startAnimation(animation);
        }
    }

    /** Plays the animation on the view; the window goes away when it ends. */
    protected void onCloseAnimation(View view, Animation animation) {
        if (!mEnableAnimation || view == null) {
            return;
        }
        mCloseAnimationStarted = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        finishClose();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    /** Closes the window through the controller that shows it, with its animation. */
    public void close() {
        if (mControl != null) {
            mControl.dissmiss(getId());
        }
    }

    public void closeWithoutAnimation() {
        if (mControl != null) {
            mControl.dismissWithoutAnimation(getId());
        }
    }

    /** Closes the window, with its animation if asked; onClosed runs once it is gone. */
    void close(boolean animate, Runnable onClosed) {
        mOnClosed = onClosed;
        mCloseAnimationStarted = false;
        if (animate && mEnableAnimation) {
            onCloseAnimation();
        }
        if (!mCloseAnimationStarted) {
            finishClose();
        }
    }

    private void finishClose() {
        Runnable onClosed = mOnClosed;
        mOnClosed = null;
        if (onClosed != null) {
            onClosed.run();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPassTouch = !contains(ev.getX(), ev.getY());
        }
        if (mPassTouch) {
            return false;
        }
        super.dispatchTouchEvent(ev);
        // The window's own touches stay with it.
        return true;
    }
}
