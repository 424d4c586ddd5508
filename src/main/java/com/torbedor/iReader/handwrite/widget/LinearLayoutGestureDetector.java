/*
 * Wraps a LinearLayout so that every touch it receives goes to a CartoonClickDetector. The
 * detector is built once from the platform's touch slop, double-tap timeout and double-tap slop.
 * It is told the view's width and height after each measure pass and again on every size change.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.torbedor.iReader.cartoon.ui.CartoonClickDetector;

public class LinearLayoutGestureDetector extends LinearLayout {

    private int touchSlop;
    private CartoonClickDetector readModeController;

    public LinearLayoutGestureDetector(Context context) {
        this(context, null);
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouch();
    }

    private void initTouch() {
        // ViewConfiguration scales this to the screen density, so the distance threshold is in
        // pixels for this device.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        readModeController = new CartoonClickDetector(touchSlop,
                ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        readModeController.initReadMode(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        readModeController.initReadMode(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        readModeController.onTouchEvent(ev);
        // Returns true for every event, so this view keeps receiving the rest of a gesture after
        // ACTION_DOWN; the detector's own result is ignored.
        return true;
    }
}
