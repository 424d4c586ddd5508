/*
 * Keeps one view at the bottom of the window, added through addButtom and given out by
 * getBottomView. Opening slides it up from one own height below its place; closing slides it back
 * down, each over 200 ms. The slides play only when the subclass has called enableAnimation, and
 * AbsWindow finishes the close when the closing slide ends.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * A window with a panel at the bottom of the screen that slides in when the window opens and out
 * when it closes.
 */
public class WindowBase extends AbsWindow {

    private static final int SLIDE_DURATION = 200;

    private View mBottomView;

    public WindowBase(Context context) {
        super(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Puts the view at the bottom of the window, full width. */
    protected void addButtom(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(view, params);
        // Only the last view added here is remembered and slid; an earlier one stays in the layout
        // without animation.
        mBottomView = view;
    }

    @Override
    public View getBottomView() {
        return mBottomView;
    }

    @Override
    public void onEnterAnimation() {
        // Relative to itself, 1f to 0f starts the bottom-aligned view a full own height lower,
        // below the screen edge, and ends at its place.
        onOpenAnimation(mBottomView, slide(1f, 0f));
    }

    @Override
    public void onCloseAnimation() {
        // With no bottom view nothing starts, so AbsWindow closes the window at once.
        onCloseAnimation(mBottomView, slide(0f, 1f));
    }

    /**
     * X stays 0; only Y moves, in fractions of the view's own height.
     */
    private static Animation slide(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(SLIDE_DURATION);
        return animation;
    }
}
