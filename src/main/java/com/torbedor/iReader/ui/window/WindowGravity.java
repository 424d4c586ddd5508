/*
 * Places one body view at the top or bottom of the window when it is built, and reports as inside
 * only the points over that body. setBodyView must come before build or setButtomBackground, since
 * both use the body.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A window that shows one view at the top or bottom (a Gravity) of the screen. Touches beside the
 * view pass through to the page.
 */
public class WindowGravity extends WindowBase {

    private View mBody;
    private int mGravity = android.view.Gravity.BOTTOM;

    public WindowGravity(Context context) {
        super(context);
    }

    public void setBodyView(View body) {
        mBody = body;
    }

    public void setBodyGravity(int gravity) {
        mGravity = gravity;
    }

    public void setButtomBackground(int resId) {
        mBody.setBackgroundResource(resId);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        // Only the vertical part counts, so TOP combined with a horizontal gravity still goes to
        // the top. Any other vertical gravity puts the body at the bottom.
        if ((mGravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.TOP) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(mBody, lp);
        } else {
            addButtom(mBody);
        }
    }

    @Override
    protected boolean contains(float x, float y) {
        // The body's bounds are in its parent's coordinates. Rect.contains leaves the right and
        // bottom edges out, and the casts truncate x and y.
        Rect rect = new Rect(mBody.getLeft(), mBody.getTop(), mBody.getRight(), mBody.getBottom());
        return rect.contains((int) x, (int) y);
    }
}
