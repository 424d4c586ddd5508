/*
 * Base for windows that animate in and out. Every constructor calls the abstract init, and that is
 * where a subclass builds its views. When showAnimation is true, show and dismiss run the
 * animations the subclass supplies. The two shared animation listeners send phase codes to both
 * optional animation listeners: 1 when the show starts, 2 when it ends, 3 when the dismiss starts
 * and 4 when it ends. show calls onShow at once, whether or not it animates. dismiss calls
 * onDismiss at once only when animation is off; otherwise onDismiss waits until the dismiss
 * animation ends.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;

public abstract class AbsCommonWindow extends NightShadowRelativeLayout {

    /**
     * init runs inside the superclass constructor chain, before any subclass field initializers. A
     * subclass field that init assigns and that also has an initializer would be overwritten after
     * init returns.
     */
    public AbsCommonWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsCommonWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsCommonWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected abstract void init(Context context);

    /**
     * onShow fires as the show animation begins, not when it finishes. The finish is reported only
     * to the animation listeners, as code 2.
     */
    public void show() {
        if (showAnimation) {
            startShowAnimation();
        }
        if (statusListener != null) {
            statusListener.onShow();
        }
    }

    /**
     * The view is not hidden or removed here. That is left to whoever handles onDismiss, which
     * fires now or when the slide-out ends.
     */
    public void dismiss() {
        if (showAnimation) {
            startDismissAnimation();
        } else {
            if (statusListener != null) {
                statusListener.onDismiss();
            }
        }
    }

    protected abstract Animation createShowAnimation();

    protected abstract Animation createDismissAnimation();

    /**
     * A fresh Animation is built on every call, so a subclass can base it on current state such as
     * the window size.
     */
    private void startShowAnimation() {
        Animation showAnim = createShowAnimation();
        showAnim.setAnimationListener(showAnimationListener);
        startAnimation(showAnim);
    }

    private void startDismissAnimation() {
        Animation dismissAnim = createDismissAnimation();
        dismissAnim.setAnimationListener(dismissAnimationListener);
        startAnimation(dismissAnim);
    }

    public void setAnimationListener(WindowAnimationCallback animationListener) {
        this.animationListener = animationListener;
    }

    public void setBkshAnimationListener(WindowAnimStateListener bkshAnimationListener) {
        this.bkshAnimationListener = bkshAnimationListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public boolean isShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }

    /**
     * 是否需要加载动画
     */
    protected boolean showAnimation = true;

    protected StatusListener statusListener;

    protected WindowAnimationCallback animationListener;

    protected WindowAnimStateListener bkshAnimationListener;

    /**
     * Nothing in this class assigns or calls this. Subclasses set it and invoke it to ask for a
     * dismissal.
     */
    protected DismissCallback dismissListener;

    /**
     * Sends 1 when the show starts and 2 when it ends to each listener that is set. Repeats are
     * ignored.
     */
    protected Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animationListener != null) {
                animationListener.onAnimation(1);
            }

            if (bkshAnimationListener != null) {
                bkshAnimationListener.onAnimation(1);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animationListener != null) {
                animationListener.onAnimation(2);
            }

            if (bkshAnimationListener != null) {
                bkshAnimationListener.onAnimation(2);
            }
        }
    };
    /**
     * Sends 3 and 4 when the dismiss starts and ends. Only the end also calls onDismiss, so the
     * window counts as closed once the slide-out is complete.
     */
    protected Animation.AnimationListener dismissAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animationListener != null) {
                animationListener.onAnimation(3);
            }

            if (bkshAnimationListener != null) {
                bkshAnimationListener.onAnimation(3);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animationListener != null) {
                animationListener.onAnimation(4);
            }

            if (bkshAnimationListener != null) {
                bkshAnimationListener.onAnimation(4);
            }

            if (statusListener != null) {
                statusListener.onDismiss();
            }
        }
    };
}
