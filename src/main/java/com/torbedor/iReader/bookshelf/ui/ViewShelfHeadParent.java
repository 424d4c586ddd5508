/*
 * Hosts the shelf head and the book grid, and lets a pull down made while the grid shows its top
 * reveal the head by scrolling this layout to a negative scrollY. onInterceptTouchEvent claims a
 * gesture once it passes the touch slop, onTouchEvent then moves the scroll with the finger, and
 * release hands off to smoothScrollTo, whose Scroller animation computeScroll replays frame by
 * frame. Each scroll change reaches the HeadScrollListener as a progress value. init must run
 * first; until then touches pass through and smoothScrollTo jumps.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

/**
 * 书架头的父布局：装着书架头（ViewHeadLayout）和书架列表，列表在顶部时下拉可展开书架头。
 * Pulling down scrolls this layout to a negative scrollY, at most -UNIT (fully shown); on release
 * it settles open or closed.
 */
public class ViewShelfHeadParent extends FrameLayout implements OnThemeChangedListener {

    /** Distance in pixels that fully shows the head. */
    public static final int UNIT = APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.sign_layout_height);

    /**
     * Settle animation length in milliseconds, as Scroller.startScroll takes it.
     */
    private static final int SETTLE_DURATION = 300;

    public interface HeadScrollListener {
        /** progress runs from 0 (head hidden) to 1 (head fully shown). */
        void onHeadScrollChanged(float progress);
    }

    private Scroller scroller;
    private int touchSlop;
    private HeadScrollListener headScrollListener;
    private ViewHeadLayout viewHeadLayout;
    private ViewGridBookShelf gridBookShelf;
    private boolean guideMode;
    private boolean headEnabled = true;
    /**
     * Set once this layout owns the current gesture; onTouchEvent only scrolls while it is true.
     */
    private boolean dragging;
    /**
     * downY is the gesture start used for slop checks; lastY is the previous finger position for
     * step-by-step scrolling.
     */
    private float downY;
    private float lastY;

    public ViewShelfHeadParent(Context context) {
        super(context);
    }

    public void init(Context context) {
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(false);
    }

    public void setHeadChangedListener(HeadScrollListener listener) {
        headScrollListener = listener;
    }

    public void setViewHeadLayout(ViewHeadLayout layout) {
        viewHeadLayout = layout;
    }

    public void setmGridBookShelf(ViewGridBookShelf grid) {
        gridBookShelf = grid;
    }

    /** In guide mode a released head stays open until it is scrolled back. */
    public void setGuideMode(boolean guideMode) {
        this.guideMode = guideMode;
    }

    public void enableHead(boolean enable) {
        headEnabled = enable;
        // Disabling also closes an open or half-open head, animated.
        if (!enable && getScrollY() != 0) {
            smoothScrollTo(0);
        }
    }

    public void showHeaderLayout() {
        smoothScrollTo(-UNIT);
    }

    public boolean isHeadShown() {
        // Any negative scroll, even part way, counts as shown.
        return getScrollY() < 0;
    }

    public int getHeaderHeight() {
        // Falls back to UNIT while the head view or its layout params are not set.
        return viewHeadLayout == null || viewHeadLayout.getLayoutParams() == null ? UNIT
                : viewHeadLayout.getLayoutParams().height;
    }

    public void initTheme() {
        invalidate();
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        initTheme();
    }

    public void smoothScrollTo(int y) {
        if (scroller == null) {
            scrollTo(0, y);
            return;
        }
        scroller.abortAnimation();
        // Aborting first makes a new target replace any running settle, starting from the current
        // position.
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SETTLE_DURATION);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset turns false once the animation ends, which stops the redraw loop.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (headScrollListener != null) {
            // Example with UNIT 200: scrollY -50 gives 0.25; values outside the range are clamped
            // to 0 or 1.
            headScrollListener.onHeadScrollChanged(Math.min(1f, Math.max(0f, -t * 1.0f / UNIT)));
        }
    }

    /** The grid shows its first row from the top, so a pull down belongs to the head. */
    private boolean isGridAtTop() {
        if (gridBookShelf == null || gridBookShelf.getChildCount() == 0) {
            return true;
        }
        View first = gridBookShelf.getChildAt(0);
        // True only when the first adapter item is visible and its top is not above the grid's top
        // padding; an empty or unset grid counts as at top.
        return gridBookShelf.getFirstVisiblePosition() == 0 && first.getTop() >= gridBookShelf.getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the grid is dragging a book, or the head is disabled, every touch goes to the
        // children.
        if (!headEnabled || scroller == null || (gridBookShelf != null && gridBookShelf.mIsDragging)) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                // A touch during a settle stops it where it is, so the finger picks the head up
                // mid-animation.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Claims a downward pull past slop at the grid top, or any vertical move past slop
                // while the head is open, so an open head can be pushed back up.
                if ((dy > touchSlop && isGridAtTop()) || (getScrollY() < 0 && Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The head follows the finger at half speed.
                int y = (int) (getScrollY() - (ev.getY() - lastY) / 2);
                lastY = ev.getY();
                // Clamped between -UNIT (fully open) and 0 (closed).
                scrollTo(0, Math.max(-UNIT, Math.min(0, y)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Example with UNIT 200: released at -120 it opens to -200, at -80 it closes to 0;
                // guide mode always opens.
                smoothScrollTo(guideMode || getScrollY() < -UNIT / 2 ? -UNIT : 0);
                break;
            default:
                break;
        }
        return true;
    }
}
