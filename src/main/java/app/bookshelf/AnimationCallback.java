/*
 * Animation status callback, with codes for start (1) and end (2).
 */
package app.bookshelf;

public interface AnimationCallback {
    int ANIMATION_START = 1;
    int ANIMATION_END = 2;
    void onAnimation(int status);
}
