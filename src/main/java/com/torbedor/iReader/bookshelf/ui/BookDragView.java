/*
 * Floating image of a book that follows the finger during a shelf or folder drag and can animate
 * to a target position and scale. The owner forwards touches to onDragTouchEvent. Each move or end
 * is routed to one of three listeners, chosen by mIsFromFolder and mIsDismiss, and the drawable is
 * redrawn at the touch point. startDragAnimation interpolates offset and scale through the inner
 * DragAnimation and reports start and end to the animation listener. reset returns the drag state
 * to its defaults so the view can serve the next drag.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class BookDragView extends ImageView {
    private Drawable drawable;// 图片
    /**
     * Where the drawable's top-left corner is drawn inside this view, set either from touch
     * coordinates or by the animation.
     */
    private float offsetX, offsetY; // 偏移量

    private DragAnimation dragAnimation = new DragAnimation();
    private float startX, startY; // 动画起始点
    private float endX, endY;// 动画结束点
    private float lastTouchY = 0;
    private long lastTouchTime = 0;
    /**
     * True while moves keep arriving; onTouchEvent ends a drag only after this turns false.
     */
    private boolean mIsTouchActive = true;
    private float scale = 1.0f;// 缩放比例

    public boolean mIsFromFolder; // 开始拖拽的View所在位置 shelf or folder
    public boolean mIsDismiss; // 图书拖离父容器时的状态
    public boolean mIsActionUp;
    public boolean mIsActionDown;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_ACTION_UP = 1;
    /**
     * In MODE_ACTION_UP both touch entry points ignore events and just consume them.
     */
    public int mMode = MODE_NORMAL; //不同的模式

    public boolean mIsReduce = false;

    public BookDragView(Context context) {
        super(context);
        initView(context);
    }

    public BookDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BookDragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
    }

    /**
     * 图像显示
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Only the drawable stored by setImageDrawable is painted, so it must be set before the
        // first draw. Scaling is applied after the translation, so the image shrinks or grows
        // about the offset point; the visibility listener gets 1 after every frame.
        canvas.save();// 保存原来的矩阵状态
        canvas.translate(offsetX, offsetY);// 给画布一个偏移量
        if (scale != 1.0f) {
            canvas.scale(scale, scale);
        }
        drawable.draw(canvas);
        canvas.restore();// 恢复原来的矩阵状态
        if (mIBookDragViewVisibleListener != null) {
            mIBookDragViewVisibleListener.onStartViewVisibleChange(1);
        }
    }

    /**
     * 根据传进来的参数开始执行拖拽动画
     *
     * @param startX    起始坐标X
     * @param endX      结束坐标X
     * @param startY    起始坐标Y
     * @param endY      结束坐标Y
     * @param startScale 起始缩放比例
     * @param endScale   结束缩放比例
     * @param duration   动画时间
     * @param type       回调时传回的类型
     * @param order      回调时传回的序号
     */
    public void startDragAnimation(float startX, float endX, float startY, float endY, float startScale,
            float endScale, long duration, int type, int order) {
        // The endpoints are written to the outer view's fields because applyTransformation reads
        // them from there.
        dragAnimation.set(startX, endX, startY, endY, startScale, endScale, type, order);
        dragAnimation.setDuration(duration);
        startAnimation(dragAnimation);// 开始执行动画
    }

    /**
     * Always returns true. DOWN does nothing, MOVE dispatches a move, and UP, CANCEL or any other
     * action ends the drag.
     */
    public boolean onDragTouchEvent(MotionEvent ev) {
        if (mMode != MODE_ACTION_UP) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                mIsTouchActive = true;
                dispatchDragMove(ev);
                break;
            default:
                mIsTouchActive = false;
                dispatchDragEnd(ev);
                break;
            }
            // Recorded after dispatching, so the folder-to-shelf move callback receives the
            // previous event's y and time, not the current one.
            lastTouchY = ev.getY();
            lastTouchTime = ev.getEventTime();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ends the drag when a touch reaches this view directly after onDragTouchEvent has stopped
        // tracking it.
        if (mIsTouchActive || mMode == MODE_ACTION_UP) {
            return true;
        }

        dispatchDragEnd(ev);
        return true;
    }

    public void setmIBookDragViewVisibleListener(app.bookshelf.StartViewVisibleListener mBookDragViewVisibleListener) {
        this.mIBookDragViewVisibleListener = mBookDragViewVisibleListener;
    }

    public void setmIRecyleFolderListener(app.bookshelf.RecycleFolderListener mIRecyleFolderListener) {
        this.mIRecyleFolderListener = mIRecyleFolderListener;
    }

    public void setmIDragToGridShelfListener(app.bookshelf.FolderToShelfDragListener mIDragToGridShelfListener) {
        this.mIDragToGridShelfListener = mIDragToGridShelfListener;
    }

    public void setmIDragAnimationListener(app.bookshelf.BookshelfAnimationListener mIDragAnimationListener) {
        this.mIDragAnimationListener = mIDragAnimationListener;
    }

    public void setmIDragOnBookShelfListener(app.bookshelf.BookShelfDragListener mIDragOnBookShelfListener) {
        this.mIDragOnBookShelfListener = mIDragOnBookShelfListener;
    }

    public void setonViewStateChangeListener(ViewHideListener onViewStateChangeListener) {
        this.onViewStateChangeListener = onViewStateChangeListener;
    }

    public void setmIDragOnBookFolderListener(app.bookshelf.FolderDragListener mIDragOnBookFolderListener) {
        this.mIDragOnBookFolderListener = mIDragOnBookFolderListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only stores the drawable, so ImageView never receives it and onDraw alone paints it.
        this.drawable = drawable;
    }

    public void setmMode(int mMode) {
        this.mMode = mMode;
    }

    private class DragAnimation extends Animation {
        private int dragType;
        private int dragOrder;

        public DragAnimation() {
        }

        public void set(float startX, float endX, float startY, float endY, float startScale, float endScale,
                int type, int order) {
            dragType = type;
            dragOrder = order;
            BookDragView.this.startX = startX;
            BookDragView.this.endX = endX;
            BookDragView.this.startY = startY;
            BookDragView.this.endY = endY;
            BookDragView.this.startScale = startScale;
            BookDragView.this.endScale = endScale;
        }

        /**
         * 初始化动画
         */
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Set on every initialize. The listener reports 1 at start and 2 at end, with the type
            // and order passed to set.
            setInterpolator(new AccelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mIDragAnimationListener != null) {
                        mIDragAnimationListener.onAnimationStatus(1,
                                dragAnimation.dragType, dragAnimation.dragOrder);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mIDragAnimationListener != null) {
                        mIDragAnimationListener.onAnimationStatus(2, dragAnimation.dragType,
                                dragAnimation.dragOrder);
                    }
                }
            });
        }

        /**
         * 动画变化实际执行
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Position animates only when mIsActionUp or mIsActionDown is set; scale always does.
            // With startX 0, endX 100 at half the duration, the accelerate curve gives 0.25, so
            // offsetX is 25.
            if (mIsActionUp || mIsActionDown) {
                // 完成坐标动画
                offsetX = startX + (endX - startX) * interpolatedTime;
                offsetY = startY + (endY - startY) * interpolatedTime;
            }
            scale = startScale + (endScale - startScale) * interpolatedTime;
            postInvalidate();
        }
    }

    private app.bookshelf.StartViewVisibleListener mIBookDragViewVisibleListener;
    /**
     * 文件夹回收监听
     */
    private app.bookshelf.RecycleFolderListener mIRecyleFolderListener;
    /**
     * 拖拽分组书籍视图到主页书架 监听接口
     */
    private app.bookshelf.FolderToShelfDragListener mIDragToGridShelfListener;
    /**
     * 拖拽动画监听接口
     */
    private app.bookshelf.BookshelfAnimationListener mIDragAnimationListener;
    /**
     * 拖拽主页书籍视图 监听接口
     */
    private app.bookshelf.BookShelfDragListener mIDragOnBookShelfListener;
    /**
     * 拖拽分组书籍视图 监听接口
     */
    private app.bookshelf.FolderDragListener mIDragOnBookFolderListener;

    /**
     * Clears touch, mode, flag and animation state but keeps the drawable and every listener.
     */
    public void reset() {
        lastTouchY = 0;
        lastTouchTime = 0;
        mMode = MODE_NORMAL;
        mIsReduce = false;
        mIsActionUp = false;
        mIsActionDown = false;
        mIsDismiss = false;
        mIsFromFolder = false;
        mIsTouchActive = true;
        offsetX = 0;
        offsetY = 0;
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        scale = 1;
        startScale = 1;
        endScale = 1;
    }

    /**
     * 设置变化
     *
     * @param ev
     */
    private void updatePosition(MotionEvent ev) {
        // 手指移动时更新view的位置
        offsetX = (int) ev.getX();
        // Coordinates are cut to whole pixels, e.g. 12.7 becomes 12, so the image's corner sits at
        // the touch point.
        offsetY = (int) ev.getY();
        postInvalidate();

    }

    public void doRecyle() {
        if (mIRecyleFolderListener != null) {
            mIRecyleFolderListener.onRecyleFolder();
        }
    }

    /**
     * 拖拽结束
     *
     * @param ev
     */
    private void dispatchDragEnd(MotionEvent ev) {
        // Position is updated before listeners are told, the reverse of dispatchDragMove. The
        // folder-to-shelf end passes -1f and -1L in place of a last sample.
        updatePosition(ev);

        if (mIsFromFolder) {
            if (mIsDismiss) {
                if (mIDragToGridShelfListener != null) {
                    mIDragToGridShelfListener.onDragFolderToShelf(2, ev, -1f, -1L);
                }
            } else {
                if (mIDragOnBookFolderListener != null) {
                    mIDragOnBookFolderListener.onDragBookFolder(2, ev);
                }
            }
        } else {
            if (mIDragOnBookShelfListener != null) {
                mIDragOnBookShelfListener.onDragBookShelf(2, ev);
            }
        }

    }

    /**
     * 拖拽过程中（上下左右移动）
     *
     * @param ev
     */
    private void dispatchDragMove(MotionEvent ev) {
        // 1 marks a move. The route is folder-to-shelf when the book left its folder, folder when
        // it is still inside, and shelf otherwise.
        if (mIsFromFolder) {
            if (mIsDismiss) {
                if (mIDragToGridShelfListener != null) {
                    mIDragToGridShelfListener.onDragFolderToShelf(1, ev,
                            lastTouchY, lastTouchTime);
                }
            } else {
                if (mIDragOnBookFolderListener != null) {
                    mIDragOnBookFolderListener.onDragBookFolder(1, ev);
                }
            }
        } else {
            if (mIDragOnBookShelfListener != null) {
                mIDragOnBookShelfListener.onDragBookShelf(1, ev);
            }
        }
        updatePosition(ev);
    }

    /**
     * Bounds of the animated scale; 1 means drawn at natural size.
     */
    private float startScale = 1.0f, endScale = 1.0f;

    private ViewHideListener onViewStateChangeListener;

    public interface ViewHideListener {
        void onHide();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Tells the hide listener whenever this view leaves the window.
        if (onViewStateChangeListener != null) {
            onViewStateChangeListener.onHide();
        }
    }
}
