/*
 * Listener for animation status, with codes for start (1) and end (2).
 */
package app.bookshelf;

public interface AnimationListener {
    int ANIMATION_START = 1;
    int ANIMATION_END = 2;

    void onAnimationStatus(int status);
}
