/*
 * A vertically stacked, zoomable AdapterView for cartoon pages. Each child is sized to the view
 * width times the current scale, and its height follows the aspect ratio in its LayoutParams.
 * Touch events become a drag, a two-finger pinch or a fling. ScrollAnimator holds the state of the
 * scale, smooth-scroll and fling animations, and dispatchDraw advances them each frame through
 * applyScale and scrollContentBy. All paths share scrollOffset, hiddenTopHeight, horizontalOffset,
 * scale and the firstPosition/lastPosition window, and fillTop, fillBottom and recycleOffscreen
 * keep that window covering the screen plus one extra display height below it.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.CartoonClickDetector;
import com.torbedor.iReader.tools.ScreenUtil;

import java.util.ArrayList;

/**
 * The virtual top of the list is always child 0's top minus hiddenTopHeight, and scrollOffset
 * tracks that value. Adding or removing children at the top changes hiddenTopHeight by the child's
 * height, so this value stays fixed while views are recycled.
 */
public class CartoonListView extends AdapterView<Adapter> implements OnDoubleClickListener {
    /**
     * TOUCH_IDLE has the same value as MODE_NONE, and TOUCH_DRAG_START has the same value as
     * MODE_FIRST, so both sets of names refer to the same touchMode values. The switch in
     * scrollContentBy and the idle check in dispatchDraw depend on these shared values.
     */
    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_DRAG_START = 1;
    private static final int MODE_NONE = 0;
    private static final int MODE_FIRST = 1;
    private static final int MODE_DRAG = 2;
    private static final int MODE_PINCH = 3;
    private static final int NO_POSITION = -1;
    /**
     * While fingers are down, a pinch may shrink the scale to 0.8 and may grow it past 3 with no
     * cap. On release, checkScaleBounds animates the scale back into the range 1 to 3.
     */
    private static final float MIN_PINCH_SCALE = 0.8f;
    private static final float MAX_SCALE = 3f;
    private static final float MIN_SCALE = 1f;
    /**
     * A double tap at scale 1 animates the scale to 1 × 1.5 = 1.5.
     */
    private static final float ZOOM_FACTOR = 1.5f;
    /**
     * Passed to computeCurrentVelocity, so fling velocities are in pixels per second.
     */
    private static final int VELOCITY_UNITS = 1000;
    /**
     * 屏幕高度
     */
    private int displayHeight;
    /**
     * Holds one of the TOUCH_ or MODE_ values above and selects what ACTION_MOVE does.
     */
    private int touchMode = TOUCH_IDLE;
    private ScrollAnimator scroller;
    /**
     * 触屏原始坐标点坐标
     */
    private int downX;
    private int downY;
    /**
     * This pinch midpoint or double-tap pivot is the screen point that applyScale keeps fixed
     * while the content is rescaled.
     */
    private int focusX;
    private int focusY;
    /**
     * The scale and the finger distance captured at the second pointer-down. Each pinch move
     * scales startScale by the ratio of the current spread to initialSpread.
     */
    private float startScale;
    private float initialSpread;
    /**
     * 触屏速度衡量器
     */
    private VelocityTracker velocityTracker;
    /**
     * 最小的移动距离（单位：px）
     */
    private int touchSlop;
    /**
     * 列表项之间的间隔（单位：px）
     */
    private int dividerHeight;
    private Adapter adapter;
    /**
     * 是否有数据变化通知
     */
    private boolean needsLayout;
    /**
     * adapter中显示在第一个位置的item
     */
    private int firstPosition;
    /**
     * adapter中显示在最后一个位置的item
     */
    private int lastPosition;
    /**
     * listview的总共项数
     */
    private int itemCount;
    /**
     * Rect used in touch handling
     */
    private Rect hitRect;
    /**
     * 拉动时展示在视线上端的相对偏移（单位：px）(负数)
     */
    private int scrollOffset;
    /**
     * 隐藏的item的总的height（单位：px）
     */
    private int hiddenTopHeight;
    /**
     * 水平偏移量（单位：px）
     */
    private int horizontalOffset;
    /**
     * 第一次down时候的listview的top（单位：px）
     */
    private int listTopOnDown;
    /**
     * 第一次down时候的listview的left（单位：px）
     */
    private int leftOnDown;
    private float scale;
    /**
     * Views removed from layout wait here so that adapter.getView can reuse them as convertView.
     * They are taken in FIFO order by obtainRecycledView.
     */
    private final ArrayList<View> recycledViews = new ArrayList<View>();
    private OnScrollListener scrollListener;
    private AdapterDataObserver dataObserver;

    private PageEdgeListener overScrollListener;

    /**
     * Starts at -1, which is no real state, so the first notifyScrollState call always reaches the
     * listener.
     */
    private int lastScrollState = -1;

    private CartoonClickDetector clickDetector;

    public CartoonListView(Context context) {
        super(context);
        init(context);
    }

    public CartoonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // displayHeight is the extra margin below the view that fillBottom keeps filled and
        // recycleOffscreen keeps attached.
        displayHeight = DeviceInfor.DisplayHeight();
        scroller = new ScrollAnimator();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The click detector shares the scroll touch slop, so a movement that starts a drag is the
        // same size that cancels a tap.
        clickDetector = new CartoonClickDetector(touchSlop,
                ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
        clickDetector.setDoubleClickListener(this);
    }

    /**
     * 设置上下页拖动监听器
     *
     * @param lis
     */
    public void setOverScrollListener(PageEdgeListener lis) {
        this.overScrollListener = lis;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on every measure pass, so the click detector always gets the current width and
        // height.
        clickDetector.initReadMode(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Scroll offsets are dropped, but the first visible item is kept, clamped into the range 0
        // to itemCount-1. Setting lastPosition to firstPosition-1 makes fillBottom rebuild the
        // window starting at that item.
        scrollOffset = 0;
        hiddenTopHeight = 0;
        if (itemCount <= 0) {
            firstPosition = 0;
            lastPosition = NO_POSITION;
        } else {
            //位置根据原始比例对应的
            firstPosition = Math.min(itemCount - 1, Math.max(firstPosition, 0));
            lastPosition = firstPosition - 1;
        }
        // The bounds are opened fully until updateScrollBounds recomputes them from the new
        // children.
        scroller.setMaxPosition(Float.MAX_VALUE);
        scroller.setMinPosition(-Float.MAX_VALUE);
        int childcount = getChildCount();
        if (childcount > 0) {
            for (int i = 0; i < childcount; i++) {
                View child = getChildAt(i);
                // The current children go to the recycle list before they are removed, so the
                // rebuild can reuse them. Their width check in fillBottom and fillTop forces a
                // re-measure if the size changed.
                recycledViews.add(child);
            }
        }
        removeAllViewsInLayout();
        requestLayout();
        notifyScroll();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is moved from the old adapter to the new one, so only the current adapter
        // can trigger relayouts.
        if (this.adapter != null && dataObserver != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // Views created by the previous adapter are not offered to the new one.
        recycledViews.clear();
        if (this.adapter != null) {
            dataObserver = new AdapterDataObserver();
            this.adapter.registerDataSetObserver(dataObserver);
            itemCount = this.adapter.getCount();
        }
        horizontalOffset = 0;
        scrollOffset = 0;
        hiddenTopHeight = 0;
        firstPosition = 0;
        lastPosition = NO_POSITION;
        scale = 1;
        listTopOnDown = 0;
        // A new animator discards any running scale, scroll or fling animation, together with its
        // bounds.
        scroller = new ScrollAnimator();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int position_) {
        int count = adapter == null ? 0 : adapter.getCount();
        // A position outside the range 0 to count-1 is ignored and nothing is relaid out.
        if (position_ < 0 || position_ >= count)
            return;
        scrollOffset = 0;
        hiddenTopHeight = 0;
        // The next layout places the selected item at the top of the view, because scrollOffset
        // and hiddenTopHeight are zero.
        firstPosition = position_;
        lastPosition = position_ - 1;
        listTopOnDown = 0;
        scroller.setMaxPosition(Float.MAX_VALUE);
        scroller.setMinPosition(-Float.MAX_VALUE);
        removeAllViewsInLayout();
        requestLayout();
        notifyScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        // With no children there is nothing to drag or click, so returning false lets the events
        // pass to the parent.
        if (getChildCount() == 0) {
            return false;
        }
        // Every event goes to the click detector first, including events that end up scrolling.
        // Its result is used only in onTouchDown, to decide whether running animations are
        // stopped.
        boolean multiClickTask = clickDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event, multiClickTask);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onSecondPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the slop is crossed, moves only check the distance. After that, each move
                // passes the total offset from the crossing point, not the step since the last
                // event.
                if (touchMode == MODE_FIRST) {
                    isTouchMoved(event);//判断是否有移动，允许一定不灵敏度的范围
                } else if (touchMode == MODE_DRAG) {
                    velocityTracker.addMovement(event);
                    scrollContentBy((int) event.getX() - downX, (int) event.getY() - downY);
                } else if (touchMode == MODE_PINCH) {
                    onPinchMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                float xVelocity = 0.0f;
                float yVelocity = 0.0f;
                // Velocity is read only for a drag, so a tap or a pinch ends with zero velocity
                // and starts no fling.
                if (touchMode != MODE_FIRST && touchMode == MODE_DRAG) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
                    xVelocity = velocityTracker.getXVelocity();
                    yVelocity = velocityTracker.getYVelocity();
                }

                // downY was reset when the slop was crossed, so this counts only the dragged
                // distance. Example: a list top of 0 when the finger went down, maxPosition 0 at
                // the first item, and an 80 px drag down give dy 80 ≥ 0, which requests the first
                // page.
                int mDy = ((int) event.getY() - downY); // 拖动临界
                if (Math.abs(mDy) > 50) {
                    int dy = listTopOnDown + (int) event.getY() - downY;
                    // These are the bounds last set by updateScrollBounds. While they are
                    // ±Float.MAX_VALUE, neither page callback can fire.
                    if (dy >= scroller.maxPosition) { // 滑动到最顶端
                        if (overScrollListener != null) {
                            overScrollListener.overScrollFirstPage();
                        }
                    } else if (dy <= scroller.minPosition) { // 滑动到最末端
                        if (overScrollListener != null) {
                            overScrollListener.overScrollLastPage();
                        }
                    }
                }
                finishTouch(xVelocity, yVelocity);
                break;
            default:
                // ACTION_CANCEL and any other action end the gesture with no fling.
                finishTouch(0, 0);
                break;
        }
        return handled;
    }

    private void onTouchDown(MotionEvent event, boolean multiClickTask) {
        touchMode = MODE_FIRST;
        // Touching while an animation runs stops the pending click, so a tap that halts a fling is
        // not also treated as a click.
        if (!scroller.isAllFinish()) {
            clickDetector.cancleClick();
        }
        // During a multi-click sequence, running animations are left alone so that they can
        // continue.
        if (!multiClickTask) {
            scroller.forceAllFinish();
        }
        downX = (int) event.getX();
        downY = (int) event.getY();
        // Example: after scrolling 2050 px, two 1000 px items have been recycled (hiddenTopHeight
        // 2000) and child 0's top is -50. The anchor is then -50 - 2000 = -2050, which equals
        // scrollOffset.
        listTopOnDown = getChildAt(0).getTop() - hiddenTopHeight;
        leftOnDown = horizontalOffset;
        // A new tracker is obtained on each down and released in finishTouch.
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    /**
     * 当前的触摸位置是否已经超订了touchSlop的范围
     *
     * @param ev
     * @return true 移动了 、false未移动
     */
    private boolean isTouchMoved(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // The dead zone is a square of ±touchSlop around the down point.
        if (x < downX - touchSlop || x > downX + touchSlop || y < downY - touchSlop || y > downY + touchSlop) {
            // Moving the origin to the crossing point stops the content from jumping by touchSlop
            // when the drag begins.
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            touchMode = MODE_DRAG;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scroll the list by the given amount, up to the maximum range, or down to the miminum range.
     *
     * @param dx Amount in the x direction to scroll.
     * @param dy Amount in the y direction to scroll.
     */
    private void scrollContentBy(int dx, int dy) {
        // Bounds come from the children attached before this move, so the scroll is clamped
        // against the current edges of the list.
        updateScrollBounds();
        //只有不在双指缩放且缩放动画已完成的时候才能滑动
        if (touchMode == MODE_PINCH || !scroller.isScaleFinish()) {
            return;
        }
        // dx and dy are totals measured from the leftOnDown/listTopOnDown anchors, not increments.
        // Example: width 1000 and scale 2 give a minimum left of -1000, so listLeft -1200 is
        // clamped to -1000. At scale < 1 the minimum is positive and is then capped to 0.
        int listLeft = leftOnDown + dx;
        //所有的显示条形条目的宽度合在一块[需判断，如果<ListView宽度，需要向右才行]
        float listWidth = getWidth() * scale;
        //最左边的位置不能小于等于－（listWidth-passageWidth）
        //取最大值是因为listWidth有可能小于passageWidth而出现正面
        //listMinLeft always <= 0
        int listMinLeft = (int) Math.max(listLeft, getWidth() - listWidth);
        listMinLeft = Math.min(listMinLeft, 0);
        int listTop = listTopOnDown + dy;
        // Clamps the target top into the range minPosition to maxPosition.
        int realTop = (int) Math.min(scroller.maxPosition, Math.max(listTop, scroller.minPosition));
        // Only the change from the previous offsets is applied. Each child is moved in place
        // without being measured or laid out again.
        int deltaY = realTop - scrollOffset;
        int deltaX = listMinLeft - horizontalOffset;
        scrollOffset = realTop;
        horizontalOffset = listMinLeft;
        int top = scrollOffset + hiddenTopHeight;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (deltaX != 0) {
                child.offsetLeftAndRight(deltaX);
            }
            if (deltaY != 0) {
                child.offsetTopAndBottom(deltaY);
            }
            top += child.getHeight();
        }
        int ltop = scrollOffset;
        if (getChildCount() == 0) {
            fillBottom(ltop, 0);
        } else {
            ltop = getChildAt(0).getTop() - hiddenTopHeight;
            // yDiff is zero when the children already sit at scrollOffset. Otherwise
            // recycleOffscreen and fillEdges apply it to the edge positions.
            int yDiff = scrollOffset - ltop;
            recycleOffscreen(yDiff);
            fillEdges(yDiff);
        }
        notifyScroll();
        // touchMode is idle only when a fling or smooth scroll drives this call, so that case
        // reports FLING. The touch modes report TOUCH_SCROLL.
        switch (touchMode) {
            case TOUCH_IDLE:
                notifyScrollState(OnScrollListener.SCROLL_STATE_FLING);
                break;
            case TOUCH_DRAG_START:
            case MODE_DRAG:
            case MODE_PINCH:
                notifyScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
        }
        invalidate();
    }

    /**
     * 不依赖触摸的平滑滚动<br/>
     */
    public void smoothScrollByWithoutTouch(int distance_, int duration_) {
        if (getChildCount() < 1) {
            return;
        }
        // Zeroing the fling velocity stops a fling. A smooth scroll that is already running is not
        // replaced, so the call is then ignored.
        scroller.forceScrollFinish();
        if (scroller.isSmoothScrollFinish()) {
            // Anchors are captured because scrollContentBy measures the smooth-scroll delta from
            // them.
            listTopOnDown = getChildAt(0).getTop() - hiddenTopHeight;
            leftOnDown = horizontalOffset;
            startSmoothScroll(distance_, duration_);
        }
    }

    private void startSmoothScroll(int distance_, int duration_) {
        final int firstPos = firstPosition;
        final int childCount = getChildCount();
        // lastPos is exclusive: it is one past the adapter position of the last attached child.
        final int lastPos = firstPos + childCount;
        final int topLimit = 0;
        final int bottomLimit = getHeight();
        //判断条件均不满足
        if (distance_ == 0 || itemCount == 0 || childCount == 0
                || (firstPos == 0 && getChildAt(0).getTop() == topLimit && distance_ > 0)
                || (lastPos == itemCount && getChildAt(childCount - 1).getBottom() == bottomLimit && distance_ < 0)) {
            // A positive distance moves the content down. With the first item already flush at the
            // top, or the last item flush at the bottom, no animation starts and the matching page
            // callback fires instead.
            if ((firstPos == 0
                    && getChildAt(0).getTop() == topLimit && distance_ > 0)) {
                if (overScrollListener != null) {
                    overScrollListener.overScrollFirstPage();
                }
            } else if ((lastPos == itemCount
                    && getChildAt(childCount - 1).getBottom() == bottomLimit && distance_ < 0)) {
                if (overScrollListener != null) {
                    overScrollListener.overScrollLastPage();
                }
            }

            return;
        }
        // The animator measures its cumulative delta from this virtual top.
        scroller.currentPosition = getChildAt(0).getTop() - hiddenTopHeight;
        //滑动的bounds，只能在一定范围内
        if ((firstPos == 0 && distance_ > 0)
                && getChildAt(0).getTop() + distance_ > 0) {
            //若已经到了最上面，再拖动的上下界是0
            distance_ = -getChildAt(0).getTop();
        } else if ((lastPos == itemCount && distance_ < 0)
                && getChildAt(childCount - 1).getBottom() + distance_ < getHeight()) {
            //已经到了最下面一个item了，再拖动的话，上下界是listView.height
            distance_ = getHeight() - getChildAt(childCount - 1).getBottom();
        }
        scroller.updateSmoothScroll(distance_, duration_);
        invalidate();
    }

    private void onSecondPointerDown(MotionEvent event) {
        // A pinch stops every animation, including a fling in progress.
        scroller.forceAllFinish();
        int x0, y0, x1, y1;
        x0 = (int) event.getX();
        y0 = (int) event.getY();
        x1 = (int) event.getX(1);
        y1 = (int) event.getY(1);
        // Only pointers 0 and 1 are used. Their midpoint becomes the scale anchor and their
        // distance becomes the baseline spread.
        focusX = (x0 + x1) / 2;
        focusY = (y0 + y1) / 2;
        int dx = x1 - x0;
        int dy = y1 - y0;
        initialSpread = (float) Math.sqrt(dx * dx + dy * dy);
        startScale = scale;
        touchMode = MODE_PINCH;
    }

    private void onPinchMove(MotionEvent event) {
        int x0, y0, x1, y1;
        x0 = (int) event.getX();
        y0 = (int) event.getY();
        x1 = (int) event.getX(1);
        y1 = (int) event.getY(1);
        int dx = x1 - x0;
        int dy = y1 - y0;
        float spread = (float) Math.sqrt(dx * dx + dy * dy);
        float prevScale = scale;
        // Example: startScale 1, initialSpread 200 and a spread of 300 give 1.5. The scale is
        // floored at 0.8 with no upper cap while pinching.
        float newScale = startScale * (spread / initialSpread);
        if (newScale < MIN_PINCH_SCALE) {
            newScale = MIN_PINCH_SCALE;
        }
        applyScale(prevScale, newScale);
    }

    private void applyScale(float prevScale, float newScale) {
        // Bounds are opened because the content height changes with the scale. The next
        // scrollContentBy recomputes them.
        scroller.setMaxPosition(Float.MAX_VALUE);
        scroller.setMinPosition(-Float.MAX_VALUE);
        int childCount = getChildCount();
        if (childCount < 1) {
            return;
        }
        //若正在滑动中，不允许缩放动作进行
        if (!scroller.isScrollFinish()) {
            return;
        }
        //按缩放比例进行中心点偏移
        float scaleRatio = newScale / prevScale;
        // The offsets are scaled about the focus so the content under it stays put. Example:
        // scrollOffset -400, focusY 600 and ratio 1.5 give -1000 × 1.5 + 600 = -900, so the
        // content point 1000 px below the top, now 1500 px below it, is still drawn at 600.
        scrollOffset = (int) ((scrollOffset - focusY) * scaleRatio + focusY);
        horizontalOffset = (int) ((horizontalOffset - focusX) * scaleRatio + focusX);
        // Recycled items above the window grow by the same ratio, so their total height scales
        // with it.
        hiddenTopHeight = (int) (hiddenTopHeight * scaleRatio);

        //更新当前比例
        scale = newScale;
        //水平偏移部分
        int xOffset;
        // Below scale 1 the content is centered. Example: width 1000 and scale 0.8 give xOffset
        // 100. At scale 1 or more it is clamped into the range (1-scale) × width to 0.
        if (newScale < MIN_SCALE) {
            xOffset = (int) (getWidth() * (1 - newScale) / 2);
        } else {
            xOffset = (int) (Math.min(0, Math.max(horizontalOffset, (1 - newScale) * getWidth())));
        }

        horizontalOffset = xOffset;
        //首项可见时，顶部不留空白
        if (firstPosition == 0) {
            int y = getChildAt(0).getTop();
            if (y > 0) {
                scrollOffset -= y;
            }
            //末项可见时，底部不留空白
        } else if (lastPosition == adapter.getCount() - 1) {
            int y = getChildAt(childCount - 1).getBottom();
            if (y < getHeight()) {
                scrollOffset += getHeight() - y;
            }
        }
        int top = scrollOffset + hiddenTopHeight;
        int left = xOffset;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            //计算base
            int baseHeight = child.getLayoutParams().height * (int) (scale * getWidth()) / child.getLayoutParams().width;
            int baseWidth = (int) (getWidth() * scale);
            child.measure(MeasureSpec.EXACTLY | baseWidth, MeasureSpec.EXACTLY | baseHeight);
            child.layout(left, top, left + baseWidth, top + baseHeight);
            top += baseHeight;
        }
        // Rescaled children may now leave gaps or extend off screen, so the window is recycled and
        // refilled around the new sizes.
        int ltop = getChildAt(0).getTop() - hiddenTopHeight;
        int yDiff = scrollOffset - ltop;
        recycleOffscreen(yDiff);
        fillEdges(yDiff);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Animations advance during drawing. Each applyScale or scrollContentBy call invalidates
        // the view, which schedules the next frame until the animation ends.
        if (getChildCount() > 0) {
            // 缩放的动画效果
            if (scroller.computeScale()) {
                applyScale(scroller.previousScale, scroller.currentScale);
            }
            // The order is a scale animation first, then a smooth scroll, then a fling. A later
            // animation is not advanced while an earlier one runs.
            if (scroller.isScaleFinish()) {
                if (scroller.computeSmoothScroll()) {
                    // delta is cumulative from the start of the smooth scroll, matching
                    // scrollContentBy's anchor-relative arguments.
                    scrollContentBy(0, scroller.delta);
                }
                if (scroller.isSmoothScrollFinish()) {
                    if (!scroller.isScrollFinish()) {
                        // The anchor is re-read each frame, and the fling position is made
                        // relative to it and to leftOnDown. The net effect moves the content to
                        // the animator's absolute positions.
                        listTopOnDown = getChildAt(0).getTop() - hiddenTopHeight;
                        scroller.update(SystemClock.uptimeMillis());
                        scrollContentBy((int) (scroller.getPositionX() - leftOnDown), (int) (scroller.getPositionY()) - listTopOnDown);
                    }
                }
            }
            // Because of the shared values, a touch still inside the slop also counts as idle
            // here. notifyScrollState drops repeated IDLE reports.
            if ((touchMode == TOUCH_IDLE || touchMode == TOUCH_DRAG_START)
                    && scroller.isScaleFinish() && scroller.isScrollFinish() && scroller.isSmoothScrollFinish()) {
                notifyScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
        super.dispatchDraw(canvas);
    }

    private void onPointerUp(MotionEvent event) {
        // Lifting either pinch finger ends the gesture. The remaining finger's moves do nothing in
        // this mode until the next down.
        touchMode = TOUCH_IDLE;
        checkScaleBounds();
    }

    private void checkScaleBounds() {
        // The scale springs back to the nearest limit over 400 ms. Example: scale 0.85 gives delta
        // 0.15. currentScale is set first because updateScale animates from it.
        if (scale < MIN_SCALE) {
            float delta = MIN_SCALE - scale;
            scroller.currentScale = scale;
            scroller.updateScale(delta, 400);
            invalidate();
        } else if (scale > MAX_SCALE) {
            scroller.currentScale = scale;
            float delta = MAX_SCALE - scale;
            scroller.updateScale(delta, 400);
            invalidate();
        }
    }

    private void resetScale() {
        // Double tap toggles the zoom: any scale other than 1 animates back to 1, and scale 1
        // animates by 0.5 to 1.5.
        if (scale != MIN_SCALE) {
            scroller.currentScale = scale;
            float delta = MIN_SCALE - scale;
            scroller.updateScale(delta, 400);
            invalidate();
        } else if (scale == MIN_SCALE) {
            scroller.currentScale = scale;
            float delta = MIN_SCALE * ZOOM_FACTOR - MIN_SCALE;
            scroller.updateScale(delta, 400);
            invalidate();
        }
    }

    /**
     * Ends the touch sequence and starts a fling if there is a velocity.
     */
    private void finishTouch(float vX, float vY) {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchMode = TOUCH_IDLE;
        checkScaleBounds();
        // A pending scale bounce-back suppresses the fling, because dispatchDraw advances a fling
        // only after the scale animation is done.
        if (scroller.isScaleFinish() && (vX != 0 || vY != 0)) {
            // The fling starts from the current offsets. The first update runs almost immediately,
            // so it mostly applies friction and bounds, and dispatchDraw continues from there.
            scroller.setState(horizontalOffset, vX, scrollOffset, vY, SystemClock.uptimeMillis());
            listTopOnDown = getChildAt(0).getTop() - hiddenTopHeight;
            scroller.update(SystemClock.uptimeMillis());
            scrollContentBy((int) (scroller.getPositionX() - leftOnDown), (int) (scroller.getPositionY()) - listTopOnDown);
        }
    }

    /**
     * 滑动状态时上下边界的最大值
     */
    private void updateScrollBounds() {
        if (adapter == null) {
            scroller.setMaxPosition(Float.MAX_VALUE);
            scroller.setMinPosition(-Float.MAX_VALUE);
        } else {
            // When item 0 is attached, max = realChildTop - childTop = -hiddenTopHeight, which
            // keeps child 0's top at or above 0, plus the extra top padding when
            // ScreenUtil.mIsDiffScreen is set.
            if (firstPosition == 0) {
                int count = getChildCount();
                if (count > 0) {
                    int childTop = getChildAt(0).getTop();
                    int realChildTop = childTop - hiddenTopHeight;
                    int maxScrollOffset = realChildTop - childTop;
                    if (ScreenUtil.mIsDiffScreen)
                        maxScrollOffset += ScreenUtil.getTopPadding();
                    scroller.setMaxPosition(maxScrollOffset);
                }
            }
            // When the last item is attached, the minimum list top puts the last child's bottom at
            // the view bottom. Example: a real top of -500, height 1000 and last bottom 1800 give
            // a minimum of -1300. The bound on an edge that is not attached keeps its previous
            // value.
            if (firstPosition + getChildCount() == adapter.getCount()) {
                int count = getChildCount();
                if (count > 0) {
                    int childBottom = getChildAt(count - 1).getBottom();
                    int realChildTop = getChildAt(0).getTop() - hiddenTopHeight;
                    scroller.setMinPosition(realChildTop + getHeight() - childBottom);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter != null) {
            int selTop = scrollOffset;
            // After a data change, the current children are dropped without recycling. Refilling
            // starts from child 0's old top, so the visible position stays roughly the same.
            if (needsLayout) {
                if (getChildCount() > 0) {
                    selTop = getChildAt(0).getTop();
                }
                removeAllViewsInLayout();
            }
            if (getChildCount() == 0) {
                fillBottom(selTop, 0);
            } else {
                int firstTop = getChildAt(0).getTop() - hiddenTopHeight;
                int yDiff = scrollOffset - firstTop;
                recycleOffscreen(yDiff);
                fillEdges(yDiff);
            }
            // Every child is measured and placed again from scrollOffset, using the current scale.
            layoutChildren();
            invalidate();
            needsLayout = false;
        }
    }

    private void fillEdges(int offset) {
        // At least one child must be attached. The bottom is filled before the top.
        final int lastIndex = getChildCount() - 1;
        final int lastBottom = getChildAt(lastIndex).getBottom();
        fillBottom(lastBottom, offset);
        final int firstTop = getChildAt(0).getTop();
        fillTop(firstTop, offset);
    }

    private void fillBottom(int nextTop, int offset) {
        // Filling continues until the next top passes the view height plus one display height.
        // Example: height 1000 and displayHeight 1000 keep children attached down to 2000 px.
        while (nextTop + offset < getHeight() + displayHeight && lastPosition < adapter.getCount() - 1) {
            lastPosition++;
            if (lastPosition >= 0) {
                View oldView = obtainRecycledView();
                boolean needMeasure = true;
                // A recycled view skips measuring only if it already has the current scaled width
                // and the adapter did not request a layout on it.
                if (oldView != null && oldView.getWidth() == (int) (getWidth() * scale)) {
                    needMeasure = false;
                }
                View newBottomchild = adapter.getView(lastPosition, oldView, this);
                needMeasure = (newBottomchild.isLayoutRequested() || needMeasure) ? true : false;
                addChild(newBottomchild, 0, needMeasure);
                if (needMeasure) {
                    // A measured view is laid out at its slot. A view reused without measuring is
                    // shifted there by offsets instead.
                    newBottomchild.layout(horizontalOffset, nextTop + offset, horizontalOffset + newBottomchild.getMeasuredWidth(), nextTop + offset + newBottomchild.getMeasuredHeight());
                } else {
                    newBottomchild.offsetLeftAndRight(horizontalOffset - newBottomchild.getLeft());
                    newBottomchild.offsetTopAndBottom(nextTop + offset - newBottomchild.getTop());
                }
                nextTop += newBottomchild.getMeasuredHeight();
            }
        }
    }

    private void fillTop(int currTop, int offset) {
        // The top is filled only until the first child reaches 0, with no extra margin above it.
        while (currTop + offset > 0 && firstPosition > 0) {
            firstPosition--;
            View oldView = obtainRecycledView();
            boolean needMeasure = true;
            if (oldView != null && oldView.getWidth() == (int) (getWidth() * scale)) {
                needMeasure = false;
            }
            View newTopCild = adapter.getView(firstPosition, oldView, this);
            needMeasure = (newTopCild.isLayoutRequested() || needMeasure) ? true : false;
            addChild(newTopCild, 1, needMeasure);
            if (needMeasure) {
                newTopCild.layout(horizontalOffset, currTop + offset - newTopCild.getMeasuredHeight(), horizontalOffset + newTopCild.getMeasuredWidth(), currTop + offset);
            } else {
                newTopCild.offsetLeftAndRight(horizontalOffset - newTopCild.getLeft());
                newTopCild.offsetTopAndBottom(currTop + offset - newTopCild.getBottom());
            }
            int childHeight = newTopCild.getMeasuredHeight();
            currTop -= childHeight;
            // Subtracting the new item's height keeps child 0's top minus hiddenTopHeight
            // unchanged, so the virtual list top does not move.
            hiddenTopHeight -= newTopCild.getMeasuredHeight();
        }
    }

    private void addChild(View child, int mode) {
        addChild(child, mode, true);
    }


    private void addChild(View child, int mode, boolean needMeasure) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // The size of each child comes from its LayoutParams, so a child without them is
            // rejected with a RuntimeException.
            throw new RuntimeException("child view mast have LayoutParams!!!");
        }
        // Mode 1 inserts at index 0, for fillTop. Any other mode appends at the end.
        int index = mode == 1 ? 0 : -1;
        // Each child gets half the divider as top and bottom padding, inside its own height.
        // Example: dividerHeight 10 puts 5 + 5 = 10 px between neighbouring pictures.
        int paddingClip = dividerHeight >> 1;
        child.setPadding(0, paddingClip, 0, paddingClip);
        addViewInLayout(child, index, params, true);
        if (needMeasure) {
            int baseWidth = (int) (getWidth() * scale);
            int baseHeight = (int) (getWidth() * scale * params.height / params.width);
            child.measure(MeasureSpec.EXACTLY | baseWidth, MeasureSpec.EXACTLY | baseHeight);
        }
    }

    /**
     *  异形屏顶部留白是否还未补偿
     */
    private boolean topPaddingPending = true;

    private void layoutChildren() {
        int count = getChildCount();
        if (count >= 1) {
            int top = scrollOffset + hiddenTopHeight;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int baseWidth = (int) (getWidth() * scale);
                int baseHeight = baseWidth * child.getLayoutParams().height / child.getLayoutParams().width;
                int left = horizontalOffset;
                child.measure(MeasureSpec.EXACTLY | baseWidth, MeasureSpec.EXACTLY | baseHeight);
                child.layout(left, top, left + baseWidth, top + baseHeight);
                top += baseHeight;
            }
            // On the first layout only, when the ScreenUtil.mIsDiffScreen flag is set, item 0 is
            // first and the top padding is nonzero, the content is moved down by that padding.
            if (ScreenUtil.mIsDiffScreen && topPaddingPending && getFirstVisiblePosition() == 0 &&
                    ScreenUtil.getTopPadding() != 0) {
                scrollContentBy(0, ScreenUtil.getTopPadding());
                topPaddingPending = false;
            } else {
                topPaddingPending = false;
            }
            if (touchMode != MODE_PINCH) {
                // When the content ends above the view bottom, it is moved down by the gap 100 ms
                // later, after the layout pass. Example: height 1000 and content ending at 800
                // give dx 200. scrollContentBy adds listTopOnDown back, so the target is
                // scrollOffset + dx, still clamped by maxPosition.
                if (top < getHeight()) {
                    final int dx = getHeight() - top;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollContentBy(0, scrollOffset - listTopOnDown + dx);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Obtain a recycled view from the list of recyclers, or null if there are
     * none.
     */
    private View obtainRecycledView() {
        // The oldest recycled view is taken first.
        return recycledViews.size() == 0 ? null : recycledViews.remove(0);
    }


    private void recycleOffscreen(int offset) {
        int count = getChildCount();
        // At least one child always stays attached, because fillEdges and the layout code read
        // child 0.
        if (count <= 1) {
            return;
        }
        View child = getChildAt(0);
        // Top children whose bottom is above 0 are removed. firstPosition advances and their
        // height moves into hiddenTopHeight, so the virtual list top is kept.
        while (child != null && child.getBottom() + offset < 0) {
            removeViewInLayout(child);
            count--;
            recycledViews.add(child);
            firstPosition++;
            hiddenTopHeight += child.getMeasuredHeight();
            child = count > 1 ? getChildAt(0) : null;
        }
        if (count <= 1) {
            return;
        }
        child = getChildAt(count - 1);
        // The bottom limit matches fillBottom's, so a child that fillBottom would not add is the
        // same kind that is removed here. This prevents views from being created and dropped over
        // and over at the edge.
        while (child != null && child.getTop() + offset > getHeight() + displayHeight) {
            removeViewInLayout(child);
            count--;
            recycledViews.add(child);
            lastPosition--;
            child = count > 1 ? getChildAt(count - 1) : null;
        }
    }

    /**
     * Interface definition for a callback to be invoked when the list has been scrolled.
     */
    public static interface OnScrollListener {
        /**
         * The view is not scrolling.
         */
        int SCROLL_STATE_IDLE = 0;
        /**
         * The user is scrolling using touch, and their finger is still on the screen
         */
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        /**
         * The user had previously been scrolling using touch and had performed a fling. The animation is now coasting to a stop
         */
        int SCROLL_STATE_FLING = 2;

        /**
         * Callback method to be invoked while the list view is being scrolled.
         *
         * @param view             The view whose scroll state is being reported
         * @param firstVisibleItem the index of the first visible cell (ignore if visibleItemCount == 0)
         * @param visibleItemCount the number of visible cells
         * @param totalItemCount   the number of items in the list adaptor
         */
        void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        /**
         * Callback method to be invoked when the list view's scrolling state changes
         *
         * @param view        The view whose scroll state is being reported
         * @param scrollState the current scroll state. One of {@link #SCROLL_STATE_IDLE}, {@link #SCROLL_STATE_TOUCH_SCROLL}
         *                    or {@link #SCROLL_STATE_FLING}.
         */
        void onScrollStateChanged(AdapterView view, int scrollState);
    }

    /**
     * Sets the listener used to receive updates about scrolling events.
     *
     * @param l
     */
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
        // Reports the current position to a newly set listener at once.
        notifyScroll();
    }

    void notifyScroll() {
        if (scrollListener != null) {
            // visibleItemCount is the number of attached children, which includes the prefetched
            // children below the screen.
            scrollListener.onScroll(this, firstPosition, getChildCount(), itemCount);
        }
    }

    void notifyScrollState(int newState) {
        // Only changes of state are delivered. A repeated state is dropped.
        if (newState != lastScrollState && scrollListener != null) {
            lastScrollState = newState;
            scrollListener.onScrollStateChanged(this, newState);
        }
    }


    @Override
    public View getSelectedView() {
        // This view has no selected item, and setSelection only changes which item is at the top.
        return null;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }


    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    /**
     * 返回当前触摸点在listView中上的item位置
     *
     * @param x
     * @param y
     * @return
     */
    private int findChildIndexAt(int x, int y) {
        // One Rect is reused for every hit test. Hit rects are in this view's coordinates, so x
        // and y must be too.
        if (hitRect == null)
            hitRect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                return i;
            }
        }
        // The result is a child index, not an adapter position.
        return NO_POSITION;
    }

    /**
     * 对触摸点所在的item执行点击
     */
    private void performClickAt(int x, int y) {
        int index = findChildIndexAt(x, y);
        if (index != NO_POSITION) {
            View itemView = getChildAt(index);
            // The child index plus firstPosition gives the adapter position.
            int position = firstPosition + index;
            long id = adapter.getItemId(position);
            performItemClick(itemView, position, id);
        }
    }

    /**
     * Animates flings, smooth scrolls and scale changes of the content
     */
    public class ScrollAnimator {
        /**
         * A fling step is capped at 20 ms, so a long gap between frames cannot move the content
         * far in one jump.
         */
        private static final int MAX_DT = 20;
        private boolean scaleFinished = true;
        protected float previousScale;
        protected float currentScale;
        protected float startScale;
        protected float deltaScale;
        //从scroller里提取的View位置
        protected float positionX;
        protected float velocityX;
        protected float positionY;
        protected float velocityY;
        private long startTime;
        private int duration;
        /**
         * With the default factor, the interpolation is 1-(1-t)², so motion is fast at first and
         * slows toward the end.
         */
        private Interpolator interpolator = new DecelerateInterpolator();
        protected boolean smoothScrollFinished = true;
        /**
         * startTime, duration and invDuration serve both the scale animation and the smooth-scroll
         * animation.
         */
        private float invDuration;
        private int startPosition;
        private int currentPosition;
        private float distance;
        private int delta;
        private int step;
        //View位置的上下界限，根据指定Adapter
        protected float maxPosition = Float.MAX_VALUE;
        protected float minPosition = -Float.MAX_VALUE;
        /**
         * View位置上次更新的时间
         */
        protected long lastUpdate = 0;
        /**
         * Friction ratio
         */
        private float friction = 0.975f;

        public boolean isScaleFinish() {
            return scaleFinished;
        }

        public void forceScaleFinish() {
            scaleFinished = true;
        }

        /**
         * A zero duration applies the change at once. Otherwise the animation runs from
         * currentScale, which the caller must set first.
         */
        public void updateScale(float delta, int duration) {
            if (duration == 0) {
                scaleFinished = true;
                previousScale = currentScale;
                currentScale += delta;
            } else {
                scaleFinished = false;
                this.duration = duration;
                startTime = SystemClock.uptimeMillis();
                startScale = currentScale;
                deltaScale = delta;
                invDuration = 1f / this.duration;
            }
        }

        /**
         * Returns true for every frame with a new value, including the final one. previousScale
         * and currentScale give applyScale its ratio. Example: from 0.85 with delta 0.15, half-way
         * time gives 0.85 + 0.15 × 0.75 = 0.9625.
         */
        public boolean computeScale() {
            if (scaleFinished) {
                return false;
            }
            int time = (int) (SystemClock.uptimeMillis() - startTime);
            if (time < duration) {
                float f = interpolator.getInterpolation(time * invDuration);
                previousScale = currentScale;
                currentScale = startScale + deltaScale * f;
            } else {
                previousScale = currentScale;
                currentScale = startScale + deltaScale;
                scaleFinished = true;
            }
            return true;
        }

        public void updateSmoothScroll(int distance_, int duration_) {
            smoothScrollFinished = false;
            duration = duration_;
            startTime = SystemClock.uptimeMillis();
            // The start is the currentPosition that startSmoothScroll stored just before this
            // call.
            startPosition = currentPosition;
            distance = distance_;
            delta = 0;
            invDuration = 1f / duration;
            step = Math.round(distance / (duration / 16));
        }

        public void forceSmoothScrollFinish() {
            smoothScrollFinished = true;
        }

        public boolean isSmoothScrollFinish() {
            return smoothScrollFinished;
        }

        /**
         * delta is the total travel since the start, not the step since the last frame. Example:
         * distance 300 at half the duration gives 300 × 0.75 = 225.
         */
        public boolean computeSmoothScroll() {
            if (smoothScrollFinished) {
                return false;
            }
            int duration = (int) (SystemClock.uptimeMillis() - startTime);
            if (duration < this.duration) {
                float q = interpolator.getInterpolation(duration * invDuration);
                currentPosition = startPosition + Math.round(distance * q);
                delta = currentPosition - startPosition;
            } else {
                currentPosition = (int) (startPosition + distance);
                delta = currentPosition - startPosition;
                smoothScrollFinished = true;
            }
            return true;
        }

        /**
         * 步骤1，设置初始数据
         *
         * @param posX
         * @param velX
         * @param posY
         * @param velY
         * @param now
         */
        public void setState(float posX, float velX, float posY, float velY, long now) {
            // Positions are in the same coordinates as horizontalOffset and scrollOffset, so
            // getPositionX/Y can be passed back as absolute offsets.
            positionX = posX;
            velocityX = velX;
            velocityY = velY;
            positionY = posY;
            lastUpdate = now;
        }

        public float getPositionX() {
            return positionX;
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getPositionY() {
            return positionY;
        }

        public float getVelocityY() {
            return velocityY;
        }

        public void forceScrollFinish() {
            velocityY = 0;
            velocityX = 0;
        }

        public boolean isScrollFinish() {
            // A fling counts as finished once both velocities are under 50 px/s.
            return Math.abs(velocityY) < 50 && Math.abs(velocityX) < 50;
        }

        /**
         * 设置拖动时候的上边界
         *
         * @param maxPosition
         */
        public void setMaxPosition(float maxPosition) {
            this.maxPosition = maxPosition;
        }

        /**
         * 设置拖动时候的下边界
         *
         * @param minPostion
         */
        public void setMinPosition(float minPostion) {
            this.minPosition = minPostion;
        }

        /**
         * 步骤2，根据新的时间进行一次速度改变
         *
         * @param now
         */
        public void update(long now) {
            int dt = (int) (now - lastUpdate);
            if (dt > MAX_DT) {
                dt = MAX_DT;
            }
            // Friction is picked from the vertical speed alone, and faster flings decay more
            // slowly. It is applied once per update, so the decay depends on how many frames are
            // drawn.
            int vY = (int) Math.abs(velocityY);
            // 此处最大速度限制速度计算结果为Y轴方向
            if (vY >= 30000) {
                friction = 0.985f;
            } else if (vY >= 15000 && vY < 30000) {
                friction = 0.980f;
            } else if (vY >= 4000 && vY < 15000) {
                friction = 0.975f;
            } else {
                friction = 0.940f;
            }
            applyFling(dt);
            lastUpdate = now;
        }

        /**
         * 步骤3，对相关参数进行赋值改变
         *
         * @param dt
         */
        protected void applyFling(int dt) {
            // Example: velocityY 5000 and dt 16 move the position by 80 px, and friction 0.975
            // leaves 4875.
            positionY += velocityY * dt / 1000.0f;
            velocityY *= friction;
            positionX += velocityX * dt / 1000.0f;
            velocityX *= friction;
            // Hitting a vertical bound stops vertical motion. The horizontal limits are the range
            // width × (1-scale) to 0, the same as scrollContentBy uses at scale 1 or more.
            if (positionY <= minPosition) {
                positionY = minPosition;
                velocityY = 0;
            }
            if (positionY >= maxPosition) {
                positionY = maxPosition;
                velocityY = 0;
            }
            if (positionX >= 0) {
                positionX = 0;
                velocityX = 0;
            }
            int maxleft = (int) (getWidth() * (1 - scale));
            if (positionX <= maxleft) {
                positionX = maxleft;
                velocityX = 0;
            }
        }

        public void forceAllFinish() {
            forceScaleFinish();
            forceSmoothScrollFinish();
            forceScrollFinish();
        }

        public boolean isAllFinish() {
            return isScaleFinish() && isScrollFinish() && isSmoothScrollFinish();
        }
    }

    class AdapterDataObserver extends DataSetObserver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onChanged() {
            // A data change opens the scroll bounds until they are recomputed from the new
            // children.
            scroller.setMaxPosition(Float.MAX_VALUE);
            scroller.setMinPosition(-Float.MAX_VALUE);

            int old_count = itemCount;
            itemCount = adapter.getCount();
            if (itemCount == 0) {
                firstPosition = 0;
                lastPosition = NO_POSITION;
                needsLayout = true;
            } else if (firstPosition == 0 || lastPosition == old_count - 1) {
                firstPosition = Math.min(itemCount - 1, Math.max(firstPosition, 0));
                lastPosition = firstPosition - 1;
                needsLayout = true;
            }
            requestLayout();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onInvalidated() {
            scroller.setMaxPosition(Float.MAX_VALUE);
            scroller.setMinPosition(-Float.MAX_VALUE);

            itemCount = adapter.getCount();
            if (itemCount == 0) {
                firstPosition = 0;
                lastPosition = NO_POSITION;
            } else {
                // Invalidation always rebuilds from the current first item, clamped into the new
                // count.
                firstPosition = Math.min(itemCount - 1, Math.max(firstPosition, 0));
                lastPosition = firstPosition - 1;
            }
            needsLayout = true;
            requestLayout();
        }
    }

    @Override
    public void onDoubleClick(int pivotX, int pivotY) {
        if (CartoonHelper.isDoubleClickZoomable()) {
            // The tap point becomes the anchor that applyScale keeps fixed for each animated frame
            // of the zoom.
            focusX = pivotX;
            focusY = pivotY;
            resetScale();
        }

    }
}
