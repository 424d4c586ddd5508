/*
 * Places a single body view at a fixed left/top margin and width/height inside a RelativeLayout
 * root. It opens with a scale-and-fade animation and closes with a fade. The body view and any
 * click listener are only stored by their setters and are applied in build(). Both setters must
 * therefore be called before build(), and setBodyView() is required.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * 指定位置显示窗口
 *
 */
public class WindowSite extends AbsWindow {

    private int left;
    private int top;
    private int width;
    private int height;
    private float pivotY;
    private float pivotX;
    private View bodyView;
    private OnClickListener clickListener;

    public WindowSite(Context context, int left, int top, int width, int hei) {
        super(context);
        this.left = left;
        this.top = top;
        this.width = width;
        height = hei;
    }

    /**
     * Position and size stay 0 with this constructor.
     */
    public WindowSite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowSite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the Y fraction first, then X, and both are fractions of the body's own size; for
     * example, (0, 0.5) grows from the top centre.
     */
    public void setWindowPivotY(float percentY, float percentX) {
        pivotY = percentY;
        pivotX = percentX;
    }

    @Override
    public void onEnterAnimation() {
        // 1 is Animation.RELATIVE_TO_SELF, so the pivots are read as fractions of the body view.
        int t = 1;
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.05f, 0.0f, 1.05f, t, pivotX, t, pivotY);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1f);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alphaAnimation);
        set.addAnimation(scaleAnimation);

        // The duration on the set applies to both child animations, so each runs for 200 ms.
        set.setDuration(200);
        onOpenAnimation(bodyView, set);
    }

    @Override
    public void onCloseAnimation() {

        // Fades to 0.1 rather than 0 over 300 ms.
        AlphaAnimation scaleAnimation = new AlphaAnimation(1f, 0.1f);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setDuration(300);

        onCloseAnimation(bodyView, scaleAnimation);

    }

    @Override
    protected boolean contains(float x, float y) {
        // Uses the body's bounds in its parent's coordinates; the cast truncates the touch point.
        Rect rect = new Rect(bodyView.getLeft(), bodyView.getTop(), bodyView.getRight(), bodyView.getBottom());
        return rect.contains((int) x, (int) y);
    }

    public void setBodyView(View v) {
        bodyView = v;

    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        // Fails if setBodyView() was not called before build().
        bodyView.setLayoutParams(lp);
        addRoot(bodyView);
        if (clickListener != null) {
            bodyView.setOnClickListener(clickListener);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        // Only stored for the body view, and it takes effect only if set before build().
        this.clickListener = clickListener;
    }

}
