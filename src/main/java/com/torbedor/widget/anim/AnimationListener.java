package com.torbedor.widget.anim;

/**
 * Listener for animation completion.
 */
public interface AnimationListener {

    /**
     * Notification for when the animation has been completed.
     */
    void onAnimationCompleted();
}
