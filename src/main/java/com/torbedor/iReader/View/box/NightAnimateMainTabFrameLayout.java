package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

/**
 * Root of the main screen: the bottom bar with the tab items, and above it the page of the tab
 * that is shown. Pages are added as ordinary children; each is laid out in the space above the
 * bar. The first complete draw is reported once, so the welcome screen can close behind it.
 */
public class NightAnimateMainTabFrameLayout extends FrameLayout implements OnThemeChangedListener {

    public interface OnCompleteDrawListener {
        void onCompleteDraw();
    }

    private static final int TAB_BAR_HEIGHT_DP = 52;
    private static final int TAB_BAR_DAY_COLOR = Color.WHITE;
    private static final int TAB_BAR_DIVIDER_COLOR = 0xFFE0E0E0;

    private final LinearLayout mTabBar;
    private OnCompleteDrawListener mOnCompleteDrawListener;
    private boolean mDrawReported;

    public NightAnimateMainTabFrameLayout(Context context) {
        super(context);
        mTabBar = new LinearLayout(context);
        mTabBar.setOrientation(LinearLayout.HORIZONTAL);
        mTabBar.setBackgroundColor(TAB_BAR_DAY_COLOR);
        int height = (int) (TAB_BAR_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        super.addView(mTabBar, -1, new LayoutParams(LayoutParams.MATCH_PARENT, height, android.view.Gravity.BOTTOM));
        View divider = new View(context);
        divider.setBackgroundColor(TAB_BAR_DIVIDER_COLOR);
        super.addView(divider, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 1, android.view.Gravity.BOTTOM));
        ((LayoutParams) divider.getLayoutParams()).bottomMargin = height;
        setWillNotDraw(false);
    }

    public void setOnCompleteDrawListener(OnCompleteDrawListener listener) {
        mOnCompleteDrawListener = listener;
    }

    /**
     * Adds one tab item to the bottom bar; items share its width equally, in the order added.
     */
    public void addTabView(View tabView) {
        mTabBar.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    public View getTabView(int index) {
        return mTabBar.getChildAt(index);
    }

    public int getTabCount() {
        return mTabBar.getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Pages get the height above the bar, so the bar never covers their content.
        int barHeight = mTabBar.getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isPage(child) && child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, barHeight);
            }
        }
    }

    private boolean isPage(View child) {
        return child != mTabBar && ((LayoutParams) child.getLayoutParams()).gravity != android.view.Gravity.BOTTOM;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mDrawReported && mOnCompleteDrawListener != null) {
            mDrawReported = true;
            mOnCompleteDrawListener.onCompleteDraw();
        }
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            View item = mTabBar.getChildAt(i);
            if (item instanceof OnThemeChangedListener) {
                ((OnThemeChangedListener) item).onThemeChanged(refresh);
            }
        }
        invalidate();
    }
}
