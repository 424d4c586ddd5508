package com.torbedor.iReader.ui.window;

import android.content.Context;

/**
 * The window with the ideas of a paragraph or a highlight, at a given place, opening with the
 * growing animation of {@link WindowSite} unless asked not to.
 */
public class WindowIdea extends WindowSite {

    public boolean noPaddingTop;

    private final boolean mAnimate;

    public WindowIdea(Context context, int left, int top, int width, int height) {
        this(context, left, top, width, height, true);
    }

    public WindowIdea(Context context, int left, int top, int width, int height, boolean animate) {
        super(context, left, top, width, height);
        mAnimate = animate;
    }

    @Override
    public void onEnterAnimation() {
        if (mAnimate) {
            super.onEnterAnimation();
        }
    }
}
