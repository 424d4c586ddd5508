/*
 * Shows the books of one shelf folder as a grid and lets a long press pick a book up, drag it, and
 * reorder it or carry it out of the folder. The long click calls startDrag. It copies the pressed
 * cell into a bitmap, shows it on a BookDragView inside a full-window PopupWindow, and hides the
 * source cell. The drag view reports moves and the release through dragBookFolderListener. A move
 * either hands the book to the dismiss listener when the finger goes above the grid, or reaches
 * moveDragItemTo through onItemPositionChange, which rewrites the folder order in the database and
 * animates the cells. The release runs animateDragReturn, and its end events in
 * animationStatusListener show the cell again and close the popup. touchedPosition, touchEnabled,
 * animationIdle and animating are shared by all these paths.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.BookLongClickListener;
import app.bookshelf.BookshelfAnimationListener;
import app.bookshelf.FolderChangeListener;
import app.bookshelf.FolderDismissListener;
import app.bookshelf.FolderDragListener;
import app.bookshelf.RecycleFolderListener;
import app.bookshelf.StartViewVisibleListener;
import app.bookshelf.VisibilityHolder;

/**
 * 文件夹内书架
 */
public class ViewGridFolder extends AbsViewGridBookShelf {
    private String className; // 文件夹名字
    private FolderDismissListener dismissListener;// 文件夹消失
    /**
     * Given the folder's className after each order change that moveDragItemTo writes.
     */
    private FolderChangeListener notifyListener;

    /**
     * Set on the drag view only in onDragging, when a book leaves the folder, so the drag popup is
     * closed once the folder is recycled.
     */
    private RecycleFolderListener recycleFolderListener = new RecycleFolderListener() {

        @Override
        public void onRecyleFolder() {
            dismissPopup();
        }
    };

    /**
     * Status 1 blocks reordering while an animation runs and status 2 allows it again. Types 21,
     * 22 and 23 are the same codes that startDrag and animateDragReturn pass to
     * startDragAnimation.
     */
    private BookshelfAnimationListener animationStatusListener = new BookshelfAnimationListener() {

        @Override
        public void onAnimationStatus(int status, int type, int order) {

            switch (status) {
                case 1: // 动画开始
                    touchEnabled = false;
                    break;
                case 2: // 动画结束
                    touchEnabled = true;
                    switch (type) {
                        case 21: // 开始拖拽的动画
                            // Undoes the mIsActionDown flag that startDrag set, and tells
                            // listeners about the long click only after the lift animation has
                            // finished.
                            dragView.mIsActionDown = false;
                            notifyLongClick();
                            break;
                        case 22: // 回到可见位置
                            cancelScrollTopBottomRunnable();
                            // The adapter is read again here instead of cached. -100 is a value no
                            // grid position can take, in place of the positions passed in
                            // startDrag and moveDragItemTo.
                            shelfDataListener = (VisibilityHolder) getAdapter();
                            if (shelfDataListener != null) {
                                shelfDataListener.setInVisible(-100);
                            }

                            // Child index is adapter position minus first visible position. This
                            // shows again the cell that startDrag's visible listener set to
                            // INVISIBLE.
                            BookImageFolderView imageView = (BookImageFolderView) getChildAt(touchedPosition
                                    - getFirstVisiblePosition());
                            if (imageView != null) {
                                imageView.setVisibility(View.VISIBLE);
                            }
                            // The popup is closed 250 ms later, not at once.
                            dismissPopupDelayed();
                            break;
                        case 23: // 回到屏幕外的位置
                            // The target is off screen, so there is no child cell to show again.
                            // Only the hidden slot and the popup are cleared.
                            cancelScrollTopBottomRunnable();
                            shelfDataListener = (VisibilityHolder) getAdapter();
                            if (shelfDataListener != null) {
                                shelfDataListener.setInVisible(-100);
                            }
                            dismissPopupDelayed();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Set on the drag view in startDrag. Type 1 comes with each move event and type 2 with the
     * release.
     */
    private FolderDragListener dragBookFolderListener = new FolderDragListener() {

        @Override
        public void onDragBookFolder(int type, MotionEvent ev) {
            switch (type) {
                case 1: // 拖拽中
                    onDragging(ev);
                    break;
                case 2: // 松手
                    animateDragReturn();
                    break;
            }
        }
    };

    public ViewGridFolder(Context context) {
        super(context);
        initView(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Shared by all three constructors. scrollOffsetX is 25dp in pixels and is used as the top
     * band, in Y, where scrollTopBottomRunnable scrolls upward.
     */
    private void initView(Context context) {
        scrollOffsetX = Util.dipToPixel2(APP.getAppContext(), 25);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click is passed on only for the cell the touch started on, and only while that
                // cell is on screen.
                if (touchedPosition == position && touchedPosition <= getLastVisiblePosition()
                        && touchedPosition >= getFirstVisiblePosition() && shelfRenderer != null) {
                    shelfRenderer.onBookClickListener(view, 1);
                }
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Util.inQuickClick filters repeated presses. reset clears the leftover drag state
                // before a new drag may start.
                if (!Util.inQuickClick()) {
                    reset();
                    if (!mIsDragging && touchedPosition == position && touchedPosition <= getLastVisiblePosition()
                            && touchedPosition >= getFirstVisiblePosition()) {
                        //书籍位置调整
                        startDrag(downX, downRawY);
                        return true;
                    }
                }
                return false;
            }
        });

        // Padding is left and right plus a folder-specific top, with zero bottom. clipToPadding
        // false lets cells keep drawing while they scroll into the top padding.
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_paddingtop), context
                        .getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), 0);
        setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_vertical_spacing));

        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Set to -1 before the base class handles the new size, so the shared static height is not
        // taken from the old size.
        BookImageFolderView.BKFD_IMAGE_VIEW_HEIGHT = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected int getItemTopOffset() {
        // Rows are offset by the folder cell's top padding instead of the base value.
        return BookImageFolderView.BKFD_PADDING_TOP;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Recorded after every draw so onDragging always compares against the grid's current top.
        recordFirstChild();
    }

    private void recordFirstChild() {
        int[] location = new int[2];
        getLocationInWindow(location);
        // The status bar delta is removed so the value matches the drag view's coordinates.
        // Example: window y 300 and delta 50 give lastDownPosition 250.
        lastDownPosition = location[1] - IMenu.getDetaStatusBar();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 添加判断，文件夹命名编辑时，屏蔽事件。
        if (shelfFragment != null && shelfFragment.isEditingFolderName()) {
            // Returns true without dispatching, so no child sees a touch while the folder name is
            // being edited.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lifts the touched cell into the drag popup. It scales from 1.0 to 1.1 over 300 ms, from the
     * cell's center to the finger.
     */
    @SuppressLint("RtlHardcoded")
    private void startDrag(final float downX, final float downY) {
        BookImageFolderView startDragItemView = (BookImageFolderView) getChildAt(touchedPosition - getFirstVisiblePosition());
        // Animation and color filter are cleared before the snapshot so the bitmap shows the plain
        // cover. The Selected state is set only in Normal shelf mode.
        startDragItemView.clearAnimation();
        startDragItemView.setDrawableColorFilter(false);
        if (BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
            startDragItemView.setmImageStatus(BookImageView.ImageStatus.Selected);
        }
        // Only the cell's first holder is dragged. moveDragItemTo and onDragging use this
        // bookShelfItem.
        bookShelfItem = startDragItemView.getChildHolderAt(0); // 默认第一位
        startDragItemView.setDrawingCacheEnabled(true);
        Bitmap dragBitmap = null;
        // If copying the drawing cache fails, the method returns before the popup, the drag view
        // or the adapter are touched. Otherwise the copy is also stored in the Volley cache under
        // a fixed key.
        try {
            dragBitmap = Bitmap.createBitmap(startDragItemView.getDrawingCache());
            VolleyLoader.getInstance().addCache("drag_bitmap_cache_folder", dragBitmap);
        } catch (Exception e) {
            return;
        }
        startDragItemView.destroyDrawingCache();
        dragView = (BookDragView) contentLayout.findViewById(R.id.bookshelf_book_image);
        dragView.reset();
        dragView.mIsFromFolder = true;
        dragView.setmIDragOnBookFolderListener(dragBookFolderListener);

        // The popup fills the parent so the drag view can follow the finger anywhere in the
        // window. contentLayout is reused as its content.
        dragPopupWindow = new PopupWindow(contentLayout, WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        Util.setPopupWindowLayoutType(dragPopupWindow, 65536);
        dragView.setmIDragAnimationListener(animationStatusListener);
        dragView.mIsActionDown = true;

        int[] location = new int[2];
        startDragItemView.getLocationInWindow(location);
        int viewX = location[0];
        int viewY = location[1] - IMenu.getDetaStatusBar();
        // Start point is the cell center. Example: a cell at window x 100 with
        // mCenterImageviewWidth 60 starts at x 160, with Y moved down by the top half height. The
        // end point is the finger, less the status bar delta.
        dragView.startDragAnimation(viewX + BookImageView.mCenterImageviewWidth, downX,
                viewY + BookImageFolderView.BKFD_CENTER_IMAGE_VIEW_HEIGHT_TOP, downY
                        - IMenu.getDetaStatusBar(), 1.0f, 1.1f, 300L,
                21, -1);

        BitmapDrawable drawable = new BitmapDrawable(dragBitmap);
        // Bounds are centered on the drag view's origin. Width is twice mCenterImageviewWidth and
        // height is the top plus bottom half height, so the bitmap is drawn around the point being
        // moved.
        drawable.setBounds(new Rect(-BookImageView.mCenterImageviewWidth, -BookImageFolderView.BKFD_CENTER_IMAGE_VIEW_HEIGHT_TOP,
                BookImageView.mCenterImageviewWidth, BookImageFolderView.BKFD_CENTER_IMAGE_VIEW_HEIGHT_BOTTOM));
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            ColorMatrix matrix = new ColorMatrix();
            // In night mode the matrix scales R, G and B to 0.4 and keeps alpha, so the floating
            // cover is as dark as the night shelf.
            matrix.set(new float[] { 0.39999998F, 0, 0, 0, 0, 0, 0.39999998F, 0, 0, 0, 0, 0,
                    0.39999998F, 0, 0, 0, 0, 0, 1, 0 });
            drawable.setColorFilter(new ColorMatrixColorFilter(matrix));

        }
        dragView.setImageDrawable(drawable);
        // The adapter is told which slot the floating copy stands for.
        shelfDataListener = (VisibilityHolder) getAdapter();
        if (shelfDataListener != null) {
            shelfDataListener.setInVisible(touchedPosition);
        }
        try {
            // The popup is anchored at the window's top-left. If showing it throws, the error is
            // logged and notifyLongClickStart is skipped.
            dragPopupWindow.showAtLocation(ViewGridFolder.this, Gravity.TOP | Gravity.LEFT, 0, 0);
            notifyLongClickStart();
        } catch (Throwable e) {
            LOG.e(e);
        }
        dragView.setmIBookDragViewVisibleListener(new StartViewVisibleListener() {

            @Override
            public void onStartViewVisibleChange(int type) {
                switch (type) {
                    // The listener removes itself on the first type 1 event, so it runs once. The
                    // source cell is hidden through a posted Runnable, so this happens after the
                    // current callback returns.
                    case 1:
                        if (null != dragView && dragView.isShown()) {
                            dragView.setmIBookDragViewVisibleListener(null);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    BookImageFolderView bookView = (BookImageFolderView) getChildAt(touchedPosition
                                            - getFirstVisiblePosition());
                                    if (bookView != null) {
                                        bookView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });

        dragView.setonViewStateChangeListener(new BookDragView.ViewHideListener() {

            @Override
            public void onHide() {
                // After the drag view hides, both references are cleared so later paths see no
                // drag in progress. The fragment goes to Edit_Normal with the cell now at
                // touchedPosition, which a reorder may have changed.
                if (dragView != null) {
                    dragView.setmMode(0);
                }
                dragPopupWindow = null;
                dragView = null;
                if (shelfFragment != null) {
                    BookImageFolderView bookView = (BookImageFolderView) getChildAt(touchedPosition - getFirstVisiblePosition());
                    shelfFragment.changeStatus(BookShelfFragment.ShelfMode.Edit_Normal, bookView, null);
                }
            }
        });
    }

    // 拖拽中
    private void onDragging(MotionEvent ev) {
        LOG.I("onDraging", "onDraging getFirstVisiblePosition:" + getFirstVisiblePosition() + " ev.getY():" + ev.getY()
                + " mOffsetTop:" + lastDownPosition + " getPaddingTop:" + getPaddingTop());
        // The finger is above the grid when Y is less than lastDownPosition minus top padding.
        // Example: 250 minus 40 means Y below 210. Without a dismissListener, the move falls
        // through to reordering.
        if (ev.getY() < (lastDownPosition - getPaddingTop())) {
            BEvent.event("ps0602");
            if (dismissListener != null) {
                // 回收文件夹
                animating = false;
                removeCallbacks(scrollTopBottomRunnable);
                dragView.setmIRecyleFolderListener(recycleFolderListener);
                dismissListener.onDismissFoler(bookShelfItem, dragView);
                return;
            }
        }
        onItemPositionChange(ev);
    }

    /**
     * The return target depends on where touchedPosition lies. Below the visible range and above
     * it both use type 23, and inside it uses type 22. Every branch shrinks the view from 1.1 back
     * to 1.0 over 300 ms.
     */
    private void animateDragReturn() {
        if (dragView != null) {
            dragView.mIsActionUp = true;
            dragView.setmMode(1);
            if (touchedPosition > getLastVisiblePosition()) {
                // X comes from the child at the same column index among the first children. Y is
                // 1.1 times the display height.
                View view = getChildAt(touchedPosition % getNumColumns());
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    dragView.startDragAnimation(lastTouchX, location[0] + BookImageView.mCenterImageviewWidth, getAdjustedRawY(),
                            (int) (DeviceInfor.DisplayHeight() * 1.1), 1.1f, 1.0f, 300L, 23, -1);
                }
            } else if (touchedPosition < getFirstVisiblePosition()) {
                // Same X choice. Y is the display height plus 65dp plus the folder top padding.
                View view = getChildAt(touchedPosition % getNumColumns());
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    dragView.startDragAnimation(lastTouchX, location[0] + BookImageView.mCenterImageviewWidth, getAdjustedRawY(),
                            DeviceInfor.DisplayHeight() + Util.dipToPixel2(APP.getAppContext(), 65)
                                    + BookImageFolderView.BKFD_PADDING_TOP, 1.1f, 1.0f, 300L,
                            23, -1);
                }
            } else {
                // Returns to the cell's center-top point. Type 22 then shows the cell again.
                BookImageView view = (BookImageView) getChildAt(touchedPosition - getFirstVisiblePosition());
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    dragView.startDragAnimation(lastTouchX, location[0] + BookImageView.mCenterImageviewWidth, getAdjustedRawY(), location[1]
                            - IMenu.getDetaStatusBar() + BookImageFolderView.BKFD_CENTER_IMAGE_VIEW_HEIGHT_TOP, 1.1f, 1.0f,
                            300L, 22, -1);
                }
            }
        }
    }

    public void onItemPositionChange(MotionEvent ev) {
        // Ignored while touch is blocked, a move animation is pending, or auto-scroll is running.
        // Each accepted move schedules an edge-scroll check 10 ms later.
        if (!touchEnabled || !animationIdle || animating)
            return;
        postDelayed(scrollTopBottomRunnable, 10);
        final long eventTime = ev.getEventTime();
        // Vertical speed in px per second. Example: lastTouchY 400, previousTouchY 380 and 20 ms
        // apart give 1000. A fast swipe above three times touchSlop clears the pending target.
        int speed = (int) (1000 * (Math.abs(lastTouchY - previousTouchY)) / (eventTime - previousEventTime));
        if (speed > touchSlop * 3) {
            pendingPosition = INVALID_POSITION;
            return;
        } else {
            int position = pointToPositionOrLast((int) lastTouchX, (int) lastTouchY);
            if (position != touchedPosition && position != INVALID_POSITION) {
                // lastDragTime restarts whenever the hovered cell changes. A move happens only
                // after the finger stays on the same cell longer than DEFAULT_ITEM_WIDTH
                // milliseconds.
                if (position != pendingPosition) {
                    lastDragTime = eventTime;
                }

                if (eventTime - lastDragTime > DEFAULT_ITEM_WIDTH) {
                    final BookImageFolderView bookView = (BookImageFolderView) getChildAt(position - getFirstVisiblePosition());
                    // Skips the wrap point between rows. One case is moving forward onto a
                    // first-column cell while left of its cover. The other is moving backward onto
                    // a last-column cell while right of its cover.
                    if ((position > touchedPosition && (position % getNumColumns() == 0) && (lastTouchX < bookView.getLeft()
                            + BookImageView.mBookPaddingBGLeft + ITEM_PADDING_Y))
                            || (position < touchedPosition && ((position + 1) % getNumColumns() == 0) && lastTouchX > bookView.getRight()
                                    - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y)) {
                        return;
                    }

                    // Moving forward with the finger left of the target cover's right edge and
                    // above its bottom drops the book into the slot before. Example: touched 2 and
                    // finger on the left part of 5 gives 4.
                    if (position > touchedPosition && lastTouchX < bookView.getRight() - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y
                            && lastTouchY < bookView.getBottom()) {
                        // 上一个
                        position--;
                    }
                    if (position != touchedPosition) {
                        moveDragItemTo(position);
                    }
                }
            }
            // Remembered so the next event can tell whether the finger is still on the same
            // candidate.
            pendingPosition = position;
        }
    }

    public String getmClassName() {
        return className;
    }

    public void setmClassName(String mClassName) {
        this.className = mClassName;
    }

    public void setmILongClickListener(BookLongClickListener mILongClickListener) {
        // Stored as shelfDataManager. It is told about the long click through notifyLongClickStart
        // and notifyLongClick.
        this.shelfDataManager = mILongClickListener;
    }

    public void setIDismissFolderLitener(FolderDismissListener iDismissFolderLitener) {
        // Needed for dragging a book out of the folder in onDragging. Without it, moves above the
        // grid only reorder.
        this.dismissListener = iDismissFolderLitener;
    }

    // 处理父亲item点击后打开 子item 的动作
    public void setOnBookItemClickListener(BookClickListener onBookOpenHandler) {
        this.shelfRenderer = onBookOpenHandler;
    }

    public void setiNotifyListener(FolderChangeListener iNotifyListener) {
        // Stored for moveDragItemTo, which passes it the folder's className after each order
        // change.
        this.notifyListener = iNotifyListener;
    }

    /**
     * Reposts itself every 10 ms while the finger stays near an edge. animating is set to true
     * meanwhile, so onItemPositionChange and onDragging skip reordering until scrolling stops.
     * Downward scrolling needs Y within half a book height of the bottom and more content below.
     * Upward scrolling needs Y under scrollOffsetX and content above.
     */
    private Runnable scrollTopBottomRunnable = new Runnable() {

        @Override
        public void run() {
            /*
             * 向下
             */
            if (dragView != null
                    && dragView.isShown()
                    && lastTouchY > getHeight() - BookImageView.mSingleBookHeight / 2
                            && (getLastVisiblePosition() != getCount() - 1 || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition())
                                    .getTop() + BookImageFolderView.BKFD_IMAGE_VIEW_HEIGHT > getHeight())) {
                animating = true;
                int moveY = ITEM_PADDING_X;

                smoothScrollBy(moveY, 10);
                postDelayed(scrollTopBottomRunnable, 10);
            } else if (dragView != null && dragView.isShown() && (lastTouchY < scrollOffsetX)
                    && (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < 0)) {

                animating = true;
                int moveY = -ITEM_PADDING_X;
                // Near the top the step is cut to the first child's exact top. Example: top -20
                // with a step of -50 scrolls by -20, so it stops right at the first row.
                if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() < getPaddingTop()
                        && getChildAt(0).getTop() > moveY) {
                    moveY = getChildAt(0).getTop();
                }
                smoothScrollBy(moveY, 10);
                postDelayed(scrollTopBottomRunnable, 10);
            } else {
                animating = false;
            }
        }
    };

    /**
     * 数据变化处理
     */
    private void moveDragItemTo(int position) {
        // animationIdle is false from here on, and reset sets it true again. A second move is
        // refused until then.
        if (!touchEnabled || !animationIdle)
            return;
        animationIdle = false;
        // 拖动item移动,不更新UI，只是数据修改
        int dragOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(bookShelfItem.mID);
        BookImageFolderView bookView = (BookImageFolderView) getChildAt(position - getFirstVisiblePosition());
        if (bookView != null) {
            BookHolder bookHolder = bookView.getChildHolderAt(0);
            if (bookHolder != null) {
                int bookOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(bookHolder.mID);
                if (dragOrder < bookOrder) {
                    DBAdapter.getInstance().updateShelfOrderInFolderSubtract1FromTo(dragOrder, bookOrder, className);
                } else if (dragOrder > bookOrder) {
                    DBAdapter.getInstance().updateShelfOrderInFolderPlus1FromTo(bookOrder, dragOrder, className);
                } else {
                    return;
                }
                DBAdapter.getInstance().updateShelfOrderInFolderById(bookShelfItem.mID, bookOrder);
                // 更新Book排序依据
                shelfDataListener = (VisibilityHolder) getAdapter();
                if (shelfDataListener != null) {
                    shelfDataListener.setInVisible(position);
                }
                if (notifyListener != null) {
                    notifyListener.onFolderChange(className);
                }
                // dragOffsetX keeps the old position. touchedPosition now follows the book to its
                // new slot.
                dragOffsetX = touchedPosition;
                touchedPosition = position;
                final ViewTreeObserver observer = getViewTreeObserver();
                // Runs once, before the next draw after the data change. The old position is
                // clamped into the visible range so animateItemMove starts from a child that
                // exists.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        if (dragOffsetX > getLastVisiblePosition()) {
                            dragOffsetX = getLastVisiblePosition();
                        } else if (dragOffsetX < getFirstVisiblePosition()) {
                            dragOffsetX = getFirstVisiblePosition();
                        }
                        animateItemMove(dragOffsetX, position);
                        return true;
                    }
                });
            }
        }

    }

    @Override
    protected int getFingureCount() {
        // Returns how many child cells exist now, not how many the adapter holds.
        return getChildCount();
    }

    private void dismissPopup() {
        // The reference is cleared in finally, so a failing dismiss still leaves no popup.
        try {
            if (null != dragPopupWindow && dragPopupWindow.isShowing()) {
                dragPopupWindow.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dragPopupWindow = null;
        }
    }

    public void reset() {
        // Clears the pending target and velocity history and unblocks reordering. The long click
        // calls this before each drag.
        pendingPosition = INVALID_POSITION;
        previousTouchY = 0;
        previousEventTime = 0;
        animating = false;
        animationIdle = true;
    }

    public void cancelScrollTopBottomRunnable() {
        /* 取消上下滚动函数 */
        removeCallbacks(scrollTopBottomRunnable);
        animating = false;
    }

    private void dismissPopupDelayed() {
        // The delay lets the return animation finish showing before the window closes.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                // 延迟关闭popup
                dismissPopup();
            }
        }, 250);
    }

    private void notifyLongClick() {
        // Called after the lift animation ends (type 21). The 1 passed matches the value used in
        // the other long-click call.
        BookImageFolderView startDragItemView = (BookImageFolderView) getChildAt(touchedPosition - getFirstVisiblePosition());
        if (shelfDataManager != null && startDragItemView != null) {
            shelfDataManager.onLongClick(startDragItemView, 1);
        }
    }

    private void notifyLongClickStart() {
        // Called right after the popup is shown, before the lift animation finishes. If the cell
        // is no longer a child, nothing is sent.
        BookImageFolderView startDragItemView = (BookImageFolderView) getChildAt(touchedPosition - getFirstVisiblePosition());
        if (shelfDataManager != null && startDragItemView != null) {
            shelfDataManager.onLongClickStart(startDragItemView, 1);
        }
    }
}
