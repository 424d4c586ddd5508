/*
 * A long press on a movable cell switches the grid into delete mode and starts a drag. While
 * dragging, this view takes the whole touch stream and moves the cell by translation to follow the
 * finger. Whenever the finger is over another movable cell, it asks the EditableChannelAdapter to
 * exchange the two, so dragPosition keeps tracking the dragged channel's adapter position. The
 * drawing order is changed so the dragged cell, or the one set with setDrawingTopPosition, is
 * drawn last. Lifting or cancelling clears the translation and reports the final position, and
 * long presses are refused while isAnimating is true.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.ui.adapter.EditableChannelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的频道网格：长按进入编辑（删除）模式并拖动频道排序；不可编辑的频道不能拖动，也不会被换走
 */
public class DraggableGridView extends MoreChannelGridView implements AdapterView.OnItemLongClickListener {

    /** 编辑模式改变 */
    public interface OnEditStateChangedListener {
        void onEditChanged(boolean editing);
    }

    /** 拖动排序 */
    public interface OnDragHappenedListener {
        /** 频道在拖动中换了位置 */
        void onDragHappened(boolean happened);

        /** 拖动结束，to 是频道的新位置 */
        void onDragStoped(int to);
    }

    /**
     * Set through onDeleteModeChange; a long press sets it to true when it is not already.
     */
    private boolean inDeleteMode;
    private boolean dragging;
    /**
     * True from showEditingAnimation until its scale animation ends.
     */
    private boolean editAnimating;
    private boolean toOtherGridAnimating;
    /**
     * The adapter position of the dragged cell during a drag, INVALID_POSITION otherwise.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * The adapter position drawn on top when no drag is running.
     */
    private int drawingTopPosition = INVALID_POSITION;
    /**
     * The last touch point in view coordinates: taken from ACTION_DOWN in onInterceptTouchEvent
     * and updated on every onTouchEvent.
     */
    private int touchX;
    private int touchY;
    /**
     * The finger's offset inside the dragged cell at the long press, so the cell keeps its grip
     * point instead of jumping its corner under the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private OnEditStateChangedListener editStateChangedListener;
    private OnDragHappenedListener dragHappenedListener;

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The grid is its own long-press listener, and that long press starts drags.
        setOnItemLongClickListener(this);
        // Makes the framework consult getChildDrawingOrder, so one cell can be drawn above the
        // others.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
        editStateChangedListener = listener;
    }

    public void setOnDragHappenedListener(OnDragHappenedListener listener) {
        dragHappenedListener = listener;
    }

    public boolean isInDeleteMode() {
        return inDeleteMode;
    }

    /** 进入或退出编辑模式，并通知 OnEditStateChangedListener */
    public void onDeleteModeChange(boolean deleteMode) {
        inDeleteMode = deleteMode;
        if (editStateChangedListener != null) {
            editStateChangedListener.onEditChanged(deleteMode);
        }
    }

    /** 按新的编辑状态重建格子；进入编辑模式时删除标记从无放大出现 */
    public void showEditingAnimation() {
        // Rebuilds the cells so the adapter can show or hide the delete marks for the new state;
        // leaving edit mode stops here with no animation.
        invalidateViews();
        if (!inDeleteMode) {
            return;
        }
        editAnimating = true;
        // Posted so the animation runs after the rebuild's layout has created the child views and
        // their marks.
        post(new Runnable() {
            @Override
            public void run() {
                List<Animator> animators = new ArrayList<Animator>();
                for (int i = 0; i < getChildCount(); i++) {
                    View icon = getChildAt(i).findViewById(R.id.iv_editing);
                    // Only marks that are visible after the rebuild are animated.
                    if (icon != null && icon.getVisibility() == VISIBLE) {
                        animators.add(ObjectAnimator.ofFloat(icon, "scaleX", 0f, 1f));
                        animators.add(ObjectAnimator.ofFloat(icon, "scaleY", 0f, 1f));
                    }
                }
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                // All marks scale from 0 to 1 together over 200 ms.
                set.setDuration(200);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the flag lets long presses be accepted again.
                        editAnimating = false;
                    }
                });
                set.start();
            }
        });
    }

    /** 拖动、编辑动画或频道移往另一网格时为 true */
    public boolean isAnimating() {
        return dragging || editAnimating || toOtherGridAnimating;
    }

    /** 频道正移往另一网格；结束时恢复正常的绘制顺序 */
    public void setIsToOtherGridAnimating(boolean animating) {
        toOtherGridAnimating = animating;
        if (!animating) {
            // Restores the default order when the move ends; while it runs, the position set with
            // setDrawingTopPosition stays on top.
            drawingTopPosition = INVALID_POSITION;
            invalidate();
        }
    }

    /** 该位置的格子最后绘制，移动时盖在其他格子上面 */
    public void setDrawingTopPosition(int position) {
        drawingTopPosition = position;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Converts an adapter position to a child index, with the drag taking priority: first
        // visible 4 and dragPosition 6 give child 2.
        int top = (dragging ? dragPosition : drawingTopPosition) - getFirstVisiblePosition();
        // An invalid or off-screen position leaves the default order.
        if (top < 0 || top >= childCount) {
            return i;
        }
        // The final drawing pass draws the chosen child, so it ends up on top.
        if (i == childCount - 1) {
            return top;
        }
        // The other children shift past it: with 5 children and top 2, the order is 0, 1, 3, 4, 2.
        return i < top ? i : i + 1;
    }

    private boolean isMovable(int position) {
        // Non-Channel items count as movable and Channel items only when isEditable; an invalid
        // position or a null item does not.
        Object item = position == INVALID_POSITION ? null : getAdapter().getItem(position);
        return item != null && (!(item instanceof Channel) || ((Channel) item).isEditable);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unhandled, so no drag begins.
        if (isAnimating() || !isMovable(position)) {
            return false;
        }
        if (!inDeleteMode) {
            onDeleteModeChange(true);
        }
        dragging = true;
        dragPosition = position;
        // touchX and touchY hold the point recorded by onInterceptTouchEvent or by the latest
        // onTouchEvent.
        dragOffsetX = touchX - view.getLeft();
        dragOffsetY = touchY - view.getTop();
        // Keeps the parent from taking over the gesture while the cell is dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the press point before any child handles it, so onItemLongClick has a point to
        // use.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int) ev.getX();
            touchY = (int) ev.getY();
        }
        // While dragging, every further event is routed to this view's onTouchEvent.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The cell under the finger, or INVALID_POSITION over gaps and outside the cells.
                int over = pointToPosition(touchX, touchY);
                // Swaps only onto another movable cell, and only with the editable adapter, so
                // non-editable channels are never displaced.
                if (over != INVALID_POSITION && over != dragPosition && isMovable(over)
                        && getAdapter() instanceof EditableChannelAdapter) {
                    ((EditableChannelAdapter) getAdapter()).exchange(dragPosition, over);
                    // The dragged channel now sits at over, so later moves compare against that
                    // position.
                    dragPosition = over;
                    if (dragHappenedListener != null) {
                        dragHappenedListener.onDragHappened(true);
                    }
                    // Rebuilds the cells to show the new order; onLayout then reapplies the finger
                    // offset to the dragged cell's new view.
                    invalidateViews();
                }
                // Runs on every move, whether or not an exchange happened.
                followFinger();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The dragged cell snaps back into its slot when its translation is cleared.
                View child = getChildAt(dragPosition - getFirstVisiblePosition());
                if (child != null) {
                    child.setTranslationX(0);
                    child.setTranslationY(0);
                }
                dragging = false;
                // dragPosition is reported before it is reset, so the listener receives the
                // channel's final position.
                if (dragHappenedListener != null) {
                    dragHappenedListener.onDragStoped(dragPosition);
                }
                dragPosition = INVALID_POSITION;
                invalidate();
                break;
            default:
                break;
        }
        // Every event is consumed while dragging.
        return true;
    }

    /** 拖动的格子跟随手指 */
    private void followFinger() {
        View child = getChildAt(dragPosition - getFirstVisiblePosition());
        if (child != null) {
            // The translation is the wanted left edge minus the layout's left: touch 150, offset
            // 20 and left 100 give 30.
            child.setTranslationX(touchX - dragOffsetX - child.getLeft());
            child.setTranslationY(touchY - dragOffsetY - child.getTop());
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // the grid rebuilds its cells after an exchange; the dragged one keeps following the finger
        if (dragging) {
            followFinger();
        }
    }
}
