/*
 * Shows a bookshelf grid that paints themed shelf rows behind its items and lets a long press lift
 * an item into a floating copy. The copy can be used to reorder items, to merge a book onto
 * another book or folder, or to drop a book taken out of a folder back onto the shelf. startDrag
 * shows a full-window popup, and its drag view then reports moves and releases to handleDragMove
 * and finishDrag. Items leaving a folder enter through setFolderInfo, which routes events to
 * onDragingFromFolder and onDragEndFromFolder. Each change writes order and class to the database,
 * notifies listeners, and animates on the next pre-draw.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * Much of the drag state used here, such as touchedPosition, dragView, dragPopupWindow,
 * lastTouchX/lastTouchY, animationIdle and touchEnabled, lives in AbsViewGridBookShelf and is
 * shared with it.
 */
public class ViewGridBookShelf extends AbsViewGridBookShelf {

    private static final int FOLDER_MODE_NONE = 0;
    private static final int FOLDER_MODE_MERGE = 1;
    /**
     * Top padding in pixels. It starts from getDefPaddingTop, is returned by getTopOffset, feeds
     * the bottom edge test in autoScrollRunnable, and shifts lastTouchY in updateDragCoords while
     * the header is shown. setPaddingTop keeps it equal to the view's real top padding.
     */
    private int paddingTop;

    private ActivityBase activity;

    /**
     * Optional header container. When it is set and reports its head as shown, updateDragCoords
     * adds paddingTop into the grid-relative touch Y.
     */
    private ViewShelfHeadParent headParent;

    // 是否引导模式
    private boolean guideMode;
    /**
     * Makes LOG.time("onDraw") fire only for the first onDraw of this view.
     */
    private boolean hasLoggedDraw;
    /**
     * Vertical step between painted shelf rows. It stays -1 until onDraw copies the shared
     * BookImageView.BKSH_IMAGE_VIEW_HEIGHT into it, and drawShelfRow uses it as each row's height.
     */
    private int shelfRowHeight = -1;
    /**
     * Adapter position whose background is highlighted as a merge target, or -1 when none is.
     * resetEnlargedBg restores that view and sets this back to -1.
     */
    private int enlargedPosition = -1;
    /**
     * Slot the dragged item left during a reorder. The pre-draw callbacks clamp it into the
     * visible range before animating from it.
     */
    private int previousPosition = -1;
    /**
     * Drag target state. -1 means no target, 0 means the finger is inside a target's inner cover
     * rectangle (merge), and 1 means it is beside a target (reorder). finishDrag and
     * onDragEndFromFolder merge only when this is 0.
     */
    private int dragState = -1;
    /**
     * True when the lifted item is a folder. Folders are not merged: handleDragMove resets when
     * one hovers over a cover, and finishDrag always animates it back. reorderDraggedItem looks up
     * a folder's order by its class instead of its id.
     */
    private boolean draggingFolder;
    /**
     * Current scale of the floating image, passed as the start scale of each later animation.
     * startDrag's pickup animation (type 10) and type 13 set it to 1.1, and type 14 sets it to
     * 1.0.
     */
    private float dragScale = 1.0f;
    /**
     * Makes moveFolderItemToShelf insert an item from a folder at most once per setFolderInfo
     * call. It is set after the insert and cleared by setFolderInfo.
     */
    private boolean pendingMerge = false;
    /**
     * lastDownPosition as it was before updateFirstPosition last recomputed it. Comparing the two
     * tells whether the window position has settled.
     */
    protected int lastWindowTop = -1;
    /**
     * Set by setFolderInfo while the folder view is still closing. While it is true,
     * onDragingFromFolder ignores moves and onDragEndFromFolder only stores the release event.
     */
    public boolean mIsFolderDismissing;
    /**
     * Copy of a release that arrived while the folder was closing, made with MotionEvent.obtain.
     * gridFolderDismissListener replays it, and reset recycles it.
     */
    private MotionEvent savedDragEvent;
    /**
     * topBgDrawable, centerLayerDrawable and dockLayerDrawable are non-null only under the wood
     * theme (see initTheme). onDraw paints shelf backgrounds only when all three are present.
     */
    private Drawable topBgDrawable;
    private Drawable centerLayerDrawable;
    private Drawable dockLayerDrawable;
    /**
     * Told through notifyShelfChange after every database change so the shelf data is reloaded.
     */
    private app.bookshelf.BookShelfChangeListener notifyListener;
    /**
     * Called at the end of every dispatchDraw once it has been set.
     */
    private DrawCompleteListener drawCompleteListener;

    /**
     * All three constructors run initView after the superclass constructor, so each instance gets
     * the same padding, theme and item listeners.
     */
    public ViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public ViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ViewGridBookShelf(Context context) {
        super(context);
        initView(context, null, 0);
    }

    /**
     * 初始化
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // The cast throws ClassCastException unless the view is inflated in an ActivityBase. It
        // has to run before getDefPaddingTop, which reads activity.
        activity = (ActivityBase) context;
        paddingTop = getDefPaddingTop();
        // Loads the shelf drawables before the first draw. initTheme also calls postInvalidate, so
        // the background appears even after a later theme change.
        initTheme();
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), paddingTop,
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                Util.dipToPixel2(context, 10));
        // With clipping off, items stay visible while they scroll through the top padding under
        // the title area, instead of being cut at the padding edge.
        setClipToPadding(false);
        // A click reaches shelfRenderer only when the clicked position equals touchedPosition and
        // lies in the visible range. This drops clicks whose position no longer matches the touch
        // the grid recorded.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (touchedPosition == position && touchedPosition <= getLastVisiblePosition()
                        && touchedPosition >= getFirstVisiblePosition() && shelfRenderer != null) {
                    shelfRenderer.onBookClickListener(view, 0);
                }

            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears hover state, scale and any saved release event left from an earlier drag
                // before a new drag can start.
                reset();
                boolean bLongClickStateBook = true;
                // A drag starts only when none is running and the long-pressed position is the
                // recorded, visible touchedPosition. Otherwise the method returns false, so the
                // long click is not consumed.
                if (!mIsDragging && touchedPosition == position && touchedPosition <= getLastVisiblePosition()
                        && touchedPosition >= getFirstVisiblePosition()) {
                    BookImageView startDragItemView = (BookImageView) getChildAt(touchedPosition
                                                                                         - getFirstVisiblePosition());
                    if (startDragItemView != null) {
                        // A single item whose first holder has book type 13 consumes the long
                        // press but is never lifted. Folders skip this check.
                        if (!startDragItemView.isFolder) {
                            BookHolder holder = startDragItemView.getChildHolderAt(0);
                            if (holder != null && holder.mBookType == 13) {
                                return true;
                            }
                        }
                        // downX and downRawY are the coordinates of the original press, so the
                        // pickup animation starts under the finger where the press began.
                        startDrag(downX, downRawY);
                    }
                } else {
                    bLongClickStateBook = false;
                }
                return bLongClickStateBook;

            }
        });
    }


    /**
     * Position records are refreshed before the children draw so that the Util position fields are
     * set before anything reads them. drawCompleteListener then runs after each full frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        updateFirstPosition();
        recordFirstChild();
        super.dispatchDraw(canvas);
        if (drawCompleteListener != null) {
            drawCompleteListener.onDrawComplete();
        }
    }

    /**
     * Callback fired at the end of each dispatchDraw; it is registered through
     * setIdrawCompleteListener.
     */
    interface DrawCompleteListener {
        void onDrawComplete();
    }

    /**
     * Outside guide mode, and only while Util.position2[0] is still 0, hands the second child
     * (index 1) to Util.determinSecondPosition. With fewer than two children getChildAt returns
     * null and nothing is recorded.
     */
    private void recordFirstChild() {
        if (!guideMode && Util.position2[0] == 0) {
            final BookImageView view = (BookImageView) getChildAt(1);
            if (view != null) {
                Util.determinSecondPosition(view);
            }
        }
    }

    /**
     * Sets the static height shared by every BookImageView back to -1 when this grid's size
     * changes. onDraw reads that same field as the shelf row height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 改变HEIGHT变量的值
        BookImageView.BKSH_IMAGE_VIEW_HEIGHT = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Paints the shelf background under the items; View.onDraw runs before dispatchDraw draws the
     * children. The top image fills from 0 to the first child's top. Row images repeat every
     * shelfRowHeight from that top, and dock strips start one row lower, minus
     * mBookPaddingBGBottom. Example: first top 120, row 300, bottom padding 20, height 1000,
     * scrollY 0 gives rows at 120, 420 and 720, and docks at 400 and 700. Both loops stop at
     * getHeight() + getScrollY(), the visible bottom.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasLoggedDraw) {
            hasLoggedDraw = true;
            LOG.time("onDraw");
        }
        if (topBgDrawable != null && centerLayerDrawable != null
                && dockLayerDrawable != null && getChildCount() > 0) {
            updateFirstPosition();
            int viewTop = getChildAt(0).getTop();
            // draw top bg
            topBgDrawable.setBounds(0, 0, getWidth(), viewTop);
            topBgDrawable.draw(canvas);

            shelfRowHeight = BookImageView.BKSH_IMAGE_VIEW_HEIGHT;
            while (viewTop < getHeight() + getScrollY()) {
                drawShelfRow(viewTop, canvas);
                viewTop += shelfRowHeight;
            }
            int dockTop = ((getChildAt(0).getTop() + shelfRowHeight - BookImageView.mBookPaddingBGBottom));
            while (dockTop < getHeight() + getScrollY()) {
                drawDockRow(dockTop, canvas);
                dockTop += shelfRowHeight;
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Translates the canvas so the row drawable can be bounded from y = 0. save/restore keeps the
     * translation from leaking into later drawing.
     */
    private final void drawShelfRow(int top, Canvas canvas) {
        if (centerLayerDrawable != null) {
            canvas.save();
            canvas.translate(0, top);
            centerLayerDrawable.setBounds(0, 0, getWidth(), shelfRowHeight);
            centerLayerDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Same translation pattern as drawShelfRow. The strip height is the theme's shelf_dock_height
     * plus one pixel, not the row height.
     */
    private final void drawDockRow(int top, Canvas canvas) {
        if (dockLayerDrawable != null) {
            canvas.save();
            canvas.translate(0, top);
            dockLayerDrawable.setBounds(0, 0, getWidth(), ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_dock_height) + 1);
            dockLayerDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Outside guide mode, recomputes lastDownPosition as the view's window Y minus the status bar
     * delta. It repeats this while the value is -1 or differs from the previous reading. Example:
     * a first call moves -1 into lastWindowTop and computes 300. The next call sees -1 ≠ 300 and
     * recomputes 300. After that, 300 = 300 and the work stops. A window Y equal to the status bar
     * height stores -1, which keeps it recomputing. scrollOffsetX gets half a book height, the top
     * edge that autoScrollRunnable uses.
     */
    private void updateFirstPosition() {
        if (!guideMode) {
            if (lastDownPosition == -1 || lastWindowTop != lastDownPosition) {
                lastWindowTop = lastDownPosition;
                int[] location = new int[2];
                getLocationInWindow(location);
                lastDownPosition = location[1] - IMenu.getDetaStatusBar();
                if (location[1] == Util.getStatusBarHeight()) {
                    lastDownPosition = -1;
                }
                scrollOffsetX = (BookImageView.mSingleBookHeight / 2);
            }
            // The first child's position is recorded once, only while Util.position1 is still (0,
            // 0).
            if (Util.position1[0] == 0 && Util.position1[1] == 0) {
                final BookImageView view = (BookImageView) getChildAt(0);
                Util.determinFirstPosition(view);
            }
        }
    }

    /**
     * Public so the shelf can be re-themed at runtime. A theme without is_wood clears all three
     * drawables, so onDraw skips the painted background. Any exception leaves the earlier
     * drawables in place, and postInvalidate can be called off the UI thread.
     */
    public void initTheme() {
        try {
            if (ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
                centerLayerDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_center);
                dockLayerDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_dock);
                topBgDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_top_bg);
            } else {
                centerLayerDrawable = null;
                dockLayerDrawable = null;
                topBgDrawable = null;
            }
            postInvalidate();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the fragment reports a folder drag in progress, every touch is consumed here and
        // never reaches the grid's own click or scroll handling.
        if (shelfFragment != null && shelfFragment.isFoldDraging()) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the floating copy of the pressed item and shows it. It snapshots the item's drawing
     * cache into a bitmap, puts that bitmap in a popup covering the window, and starts the pickup
     * animation from the item toward the finger. It then hides the original slot through the
     * adapter. If taking the snapshot throws, the method returns before any popup or drag view is
     * set up.
     */
    @SuppressLint("RtlHardcoded")
    private void startDrag(float downX, float downY) {
        BookImageView startDragItemView = (BookImageView) getChildAt(touchedPosition - getFirstVisiblePosition());
        if (startDragItemView != null) {
            startDragItemView.clearAnimation();
            startDragItemView.setDrawableColorFilter(false);
            // In Normal shelf mode the pressed item is marked Selected before the snapshot, so the
            // floating copy shows that state.
            if (BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
                startDragItemView.setmImageStatus(BookImageView.ImageStatus.Selected);
            }
            startDragItemView.setDrawingCacheEnabled(true);
            Bitmap dragBitmap;
            try {
                dragBitmap = Bitmap.createBitmap(startDragItemView.getDrawingCache());
                // 拖拽的book 图片封面
                VolleyLoader.getInstance().addCache("drag_bitmap_cache", dragBitmap);
            } catch (Exception e) {
                return;
            }
            // The snapshot has been taken by now, so the view's drawing cache is released.
            startDragItemView.destroyDrawingCache();
            // The dragged item's first holder and its folder flag are kept for the database writes
            // made when the drag ends.
            bookShelfItem = startDragItemView.getChildHolderAt(0);
            draggingFolder = startDragItemView.isFolder;
            // The drag view comes from the shared contentLayout and is reset, marked as not coming
            // from a folder, and later hosted in a popup sized MATCH_PARENT so it can move
            // anywhere in the window.
            dragView = (BookDragView) contentLayout.findViewById(R.id.bookshelf_book_image);
            dragView.reset();
            dragView.mIsFromFolder = false;
            dragPopupWindow = new PopupWindow(contentLayout,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Util.setPopupWindowLayoutType(dragPopupWindow, 65536);
            // mIsActionDown stays true until the pickup animation (type 10) finishes and
            // dragAnimationListener clears it.
            dragView.mIsActionDown = true;
            int[] location = new int[2];
            startDragItemView.getLocationInWindow(location);
            int viewX = location[0];
            int viewY = location[1] - IMenu.getDetaStatusBar();
            // Animates from the item's image center (window X + mCenterImageviewWidth, Y +
            // BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP) to the press point. Both Y values have the status
            // bar delta removed. The scale runs from dragScale to 1.1 over 200 ms, with type 10.
            dragView.startDragAnimation(viewX + BookImageView.mCenterImageviewWidth, downX, viewY + BookImageView.BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP, downY - IMenu.getDetaStatusBar(), dragScale, 1.1f, 200L, 10, -1);
            // Bounds are centred on the drag view's origin. Example: view 200×320 with
            // BKSH_PADDING_TOP 20 gives width 100 and height (320 − 20) / 2 = 150, so the bounds
            // are (−100, −170, 100, 150): full width and the full 320 height.
            BitmapDrawable drawable = new BitmapDrawable(dragBitmap);
            int width = Math.round(startDragItemView.getWidth() / 2.0f);
            int height = Math.round((startDragItemView.getHeight() - BookImageView.BKSH_PADDING_TOP) / 2.0f);
            drawable.setBounds(new Rect(-width, -BookImageView.BKSH_PADDING_TOP - height, width, height));
            // In night mode the copy gets the same night color filter, so it matches the other
            // covers on screen.
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                drawable.setColorFilter(Util.getNightModeColorFilter());
            }
            dragView.setImageDrawable(drawable);
            dragView.setmIDragAnimationListener(dragAnimationListener);
            dragView.setmIDragOnBookShelfListener(dragOnShelfListener);
            // When the drag view reports mode 1, the listener removes itself and posts hiding the
            // original slot. The floating copy is then the only visible image of the item. The
            // slot is found again from touchedPosition when the post runs.
            dragView.setmIBookDragViewVisibleListener(new app.bookshelf.StartViewVisibleListener() {
                @Override
                public void onStartViewVisibleChange(int mode) {
                    switch (mode) {
                        case 1:
                            if (dragView != null) {
                                dragView.setmIBookDragViewVisibleListener(null);
                            }
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookImageView bookView = (BookImageView) getChildAt(touchedPosition
                                            - getFirstVisiblePosition());
                                    if (bookView != null) {
                                        bookView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                            break;

                        default:
                            break;
                    }
                }
            });
            // When the drag view hides, mode 0 is set and both references are dropped. The
            // fragment then switches to Edit_Normal with the view now at touchedPosition, which
            // may be a new slot after a reorder.
            dragView.setonViewStateChangeListener(new BookDragView.ViewHideListener() {

                @Override
                public void onHide() {
                    if (dragView != null) {
                        dragView.setmMode(0);
                    }
                    dragPopupWindow = null;
                    dragView = null;
                    if (shelfFragment != null) {
                        final BookImageView bookView = (BookImageView) getChildAt(touchedPosition - getFirstVisiblePosition());
                        shelfFragment.changeStatus(BookShelfFragment.ShelfMode.Edit_Normal, bookView, null);
                    }

                }
            });
            // showAtLocation can throw if the window is not ready; the Throwable is only logged,
            // so startDrag still finishes.
            try {
                dragPopupWindow.showAtLocation(this, android.view.Gravity.LEFT | android.view.Gravity.TOP, 0, 0);
            } catch (Throwable e) {
                LOG.e(e);
            }
            // The adapter must implement VisibilityHolder. setInVisible(touchedPosition) marks the
            // dragged slot, and the drag-end paths later pass -100 instead.
            shelfDataListener = (app.bookshelf.VisibilityHolder) getAdapter();
            if (shelfDataListener != null) {
                shelfDataListener.setInVisible(touchedPosition);
            }
        }
    }

    /**
     * Reacts to the drag view's animation states. Mode 1 blocks touch handling and mode 2
     * re-enables it, then acts on the type. The types match the codes this class passes to
     * startDragAnimation: 10 pickup, 12 and 15 return, 31 drop onto the shelf, 13 from
     * reduceDragView and 14 from enlargeDragView. Types 11 and -1 only re-enable touch.
     */
    private app.bookshelf.BookshelfAnimationListener dragAnimationListener = new app.bookshelf.BookshelfAnimationListener() {

        @Override
        public void onAnimationStatus(int mode, int type, int dPoint) {
            switch (mode) {
                case 1:
                    touchEnabled = false;
                    break;
                case 2:
                    touchEnabled = true;
                    switch (type) {
                        case 10:
                            // Pickup finished: the copy sits at scale 1.1, and the long-click
                            // listener is told the item is now being dragged.
                            dragView.mIsActionDown = false;
                            dragScale = 1.1f;
                            notifyLongClickDrag();
                            break;

                        // Returned to a visible slot: auto-scroll stops, the adapter's hidden slot
                        // is cleared with -100, and restoreStartView shows the original item
                        // again.
                        case 12:
                            cancelScrollTopBottomRunnable();
                            dragView.mIsActionUp = false;
                            if (shelfDataListener != null) {
                                shelfDataListener.setInVisible(-100);
                            }
                            // 归位
                            restoreStartView();
                            break;

                        // Returned toward a slot that is off screen: there is no view to reveal,
                        // so the popup is simply dismissed on the next loop pass.
                        case 15:
                            cancelScrollTopBottomRunnable();
                            dragView.mIsActionUp = false;
                            if (shelfDataListener != null) {
                                shelfDataListener.setInVisible(-100);
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDragPopup();
                                }
                            });
                            break;

                        // Dropped onto the shelf from a folder: the holder and the database get
                        // the fixed shelf class string. dPoint is the shelf order that
                        // animateDragDrop passed as the last startDragAnimation argument, and it
                        // is written here as the item's order.
                        case 31:
                            dragView.mIsActionUp = false;
                            long id = bookShelfItem.mID;
                            bookShelfItem.mBookClass = "\u4e66\u67b6";
                            DBAdapter.getInstance().updateBookClass(id, "\u4e66\u67b6");
                            DBAdapter.getInstance().updateShelfItemAll(id, "\u4e66\u67b6",
                                    -1, dPoint, 1);
                            if (shelfDataListener != null) {
                                shelfDataListener.setInVisible(-100);
                            }
                            endMoveToShelf();
                            break;

                        case 14:
                            dragScale = 1.0f;
                            break;
                        case 13:
                            dragScale = 1.1f;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Routes drag view events: mode 1 is a move and goes to handleDragMove, and mode 2 is the
     * release and goes to finishDrag.
     */
    private app.bookshelf.BookShelfDragListener dragOnShelfListener = new app.bookshelf.BookShelfDragListener() {

        @Override
        public void onDragBookShelf(int mode, MotionEvent event) {
            switch (mode) {
                case 1:
                    handleDragMove(event);
                    break;
                case 2:
                    finishDrag();
                    break;
                default:
                    break;
            }
        }

    };

    // 拖拽到上下边缘时自动滚动书架
    private Runnable autoScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (dragView != null && dragView.isShown() && lastRawTouchY > getHeight()
                    - paddingTop - BookImageView.mSingleBookHeight / 2 + Util.dipToPixel2(getContext(), 20)
                    && (getLastVisiblePosition() != getCount() - 1
                    || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop()
                    + BookImageView.BKSH_IMAGE_VIEW_HEIGHT > getHeight() - paddingTop)) {
                // Downward scrolling waits until the fragment reports smoothToOriginal, or runs at
                // once when there is no fragment; otherwise this tick does nothing and no new tick
                // is posted.
                if (shelfFragment == null || shelfFragment.smoothToOriginal()) {
                    animating = true;
                    int mScrollY = AbsViewGridBookShelf.ITEM_PADDING_X;
                    smoothScrollBy(mScrollY, 10);
                    postDelayed(autoScrollRunnable, 10);
                    reduceDragView();
                    resetEnlargedBg();
                }
            } else if (dragView != null && dragView.isShown() && lastRawTouchY < scrollOffsetX
                    && (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < getPaddingTop()
                    + AbsViewGridBookShelf.ITEM_PADDING_X)) {
                animating = true;
                int mScrollY = -AbsViewGridBookShelf.ITEM_PADDING_X;
                boolean isPostDelayed = true;
                // Near the top the last step is shortened to the exact remaining distance, and the
                // loop stops. Example: step −30 while the first row sits 12 px above the padding
                // gives mScrollY = −12, and no repost.
                if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() < 0
                        && getChildAt(0).getTop() - getPaddingTop() > mScrollY) {
                    mScrollY = getChildAt(0).getTop() - getPaddingTop();
                    isPostDelayed = false;
                }
                smoothScrollBy(mScrollY, 10);
                if (isPostDelayed) {
                    postDelayed(autoScrollRunnable, 10);
                }
                reduceDragView();
                resetEnlargedBg();
            } else {
                animating = false;
            }
        }

    };

    /**
     * Handles one move of a shelf drag. It does nothing while auto-scroll runs. Hovering over an
     * item starts a timer: after DEFAULT_ITEM_WIDTH ms, a finger inside the item's inner cover
     * rectangle makes it a merge target (dragState 0). A finger beside it, held
     * DEFAULT_ITEM_HEIGHT ms more in that state, reorders the dragged item (dragState 1). Each
     * move also posts autoScrollRunnable.
     */
    private void handleDragMove(MotionEvent evt) {
        if (animating) {
            return;
        }
        Util.resetLastClickTime();
        postDelayed(autoScrollRunnable, 10);
        if (animationIdle && touchEnabled) {
            int tempPosition = pointToPositionOrLast((int) lastTouchX, (int) lastTouchY);
            long eventTime = evt.getEventTime();
            // Moving onto a different item than on the last move restarts the hover timer and
            // drops any highlight.
            if (tempPosition != touchedPosition && tempPosition != AdapterView.INVALID_POSITION) {
                if (tempPosition != pendingPosition) {
                    reduceDragView();
                    resetEnlargedBg();
                    lastDragTime = eventTime;
                }
                if (eventTime - lastDragTime > DEFAULT_ITEM_WIDTH) {
                    // Finger speed in px/s along Y between the previous and current samples.
                    // Example: 30 px in 20 ms gives 1500. Above three times touchSlop the move is
                    // skipped. If both times are equal the float division gives infinity, which
                    // casts to Integer.MAX_VALUE and is skipped too.
                    int velocity = (int) (1000.0f * Math.abs(lastTouchY
                                                                     - previousTouchY) / (eventTime - previousEventTime));
                    if (velocity > (touchSlop * 3)) {
                        return;
                    }
                    BookImageView bookView = (BookImageView) getChildAt(tempPosition - getFirstVisiblePosition());
                    if (bookView == null) {
                        return;
                    }
                    // The inner cover area: the item bounds inset by the background paddings and
                    // ITEM_PADDING_Y, with the top also lowered by BKSH_PADDING_TOP. Only a finger
                    // inside it counts as a merge.
                    Rect bookRect = new Rect(
                            bookView.getLeft() + BookImageView.mBookPaddingBGLeft + ITEM_PADDING_Y,
                            bookView.getTop() + BookImageView.BKSH_PADDING_TOP + BookImageView.mBookPaddingBGTop,
                            bookView.getRight() - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y,
                            bookView.getBottom() - BookImageView.mBookPaddingBGBottom);
                    if (bookRect.contains((int) lastTouchX, (int) lastTouchY)) {
                        // The timer restarts only when the state changes into 0, so staying over
                        // the same cover does not keep resetting it.
                        if (dragState != 0) {
                            lastDragTime = eventTime;
                        }
                        dragState = 0;
                        // A dragged folder cannot be dropped into anything, so hovering over a
                        // cover only clears state.
                        if (draggingFolder) {
                            resetDragState();
                            return;
                        }
                        BEvent.event("ps0603");
                        if (enlargedPosition != -1 && enlargedPosition != tempPosition) {
                            resetEnlargedBg();
                        }
                        // The target's background grows, the copy shrinks, and the position is
                        // remembered so a later move can restore it.
                        highlightBookBg(bookView);
                        enlargeDragView();
                        enlargedPosition = tempPosition;
                    } else {
                        if (dragState != 1) {
                            lastDragTime = eventTime;
                        }
                        dragState = 1;
                        reduceDragView();
                        resetEnlargedBg();
                        if (eventTime - lastDragTime > DEFAULT_ITEM_HEIGHT) {
                            // A gap at a row edge is ignored. This covers moving forward onto a
                            // first-column item while left of its cover, and moving backward onto
                            // a last-column item while right of its cover.
                            if (((tempPosition > touchedPosition) && (((tempPosition % getNumColumns()) == 0) && lastTouchX < (bookView.getLeft()
                                    + BookImageView.mBookPaddingBGLeft + ITEM_PADDING_Y)))
                                    || ((tempPosition < touchedPosition) && (((tempPosition + 1) % getNumColumns()) == 0) && lastTouchX > (bookView.getRight()
                                    - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y))) {
                                return;
                            }
                            // When moving forward, a finger left of the target's cover right edge
                            // and above its bottom places the item before the target. Example:
                            // touchedPosition 2 with the finger over the left part of position 5
                            // gives 4, so the item is reordered to 4.
                            if ((tempPosition > touchedPosition)
                                    && (lastTouchX < (bookView.getRight() - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y))
                                    && lastTouchY < (bookView.getBottom())) {
                                tempPosition--;
                            }
                            if (tempPosition != touchedPosition) {
                                reorderDraggedItem(tempPosition);
                            } else {
                                resetDragState();
                            }
                        }
                    }
                }
            } else {
                // With no item under the finger, any merge target state is dropped.
                dragState = -1;
                reduceDragView();
                resetEnlargedBg();
            }
            // Remembered so the next move can tell whether the finger reached a new item.
            pendingPosition = tempPosition;
        }
    }

    /**
     * Ends a shelf drag. A dragged folder, or any release not in merge state, flies back to its
     * slot. A release over another item's cover flies the copy into that item, scaled to
     * mScaleSmallInner over 300 ms. When the target's animation ends, the book is put into the
     * target folder, or the two books form a new folder. pointToPositionOrNone is used here
     * instead of the move handler's pointToPositionOrLast.
     */
    private void finishDrag() {
        if (dragView != null) {
            dragView.setmMode(1);
            if (draggingFolder) {
                animateDragBack();
            } else {
                if (dragState != 0) {
                    animateDragBack();
                } else {
                    int tempPosition = pointToPositionOrNone((int) lastTouchX, (int) lastTouchY);

                    if (tempPosition != touchedPosition && tempPosition != AdapterView.INVALID_POSITION) {
                        final BookImageView bookView = (BookImageView) getChildAt(
                                tempPosition - getFirstVisiblePosition());
                        if (bookView != null) {
                            dragView.mIsActionUp = true;
                            int[] location = new int[2];
                            bookView.getLocationInWindow(location);

                            int viewX = location[0];
                            int viewY = location[1] - IMenu.getDetaStatusBar();
                            float rawX = viewX + BookImageView.mCenterSmallImageviewWidth;
                            float rawY = viewY + BookImageView.BKSH_CENTER_SMALL_IMAGE_VIEW_HEIGHT;
                            dragView.startDragAnimation(lastTouchX, rawX, getAdjustedRawY(), rawY, dragScale,
                                    BookImageView.mScaleSmallInner,
                                    300L, 11, -1);
                            // Merging into a folder: the book takes the folder's class and an
                            // in-folder order one below the folder's first item, so it sorts ahead
                            // of the existing contents.
                            if (bookView.isFolder) {
                                bookView.setBookInFoldAnimArgs();
                                bookView.setBookCounts(bookView.getChildHolderCount());
                                bookView.isActionUp = true;
                                bookView.setmITransAnimationListener(new app.bookshelf.AnimationStatusCallback() {
                                    @Override
                                    public void onAnimationStatus(int mode) {
                                        switch (mode) {
                                            case 2:
                                                BookHolder bookholder = bookShelfItem;
                                                if (bookholder != null) {
                                                    DBAdapter.getInstance().updateBookClass(bookholder.mID,
                                                            bookView.getFolderName());
                                                    int order = DBAdapter.getInstance().queryFirstInFolderOrder(
                                                            bookView.getFolderName());
                                                    DBAdapter.getInstance().updateShelfItemAll(bookholder.mID,
                                                            bookView.getFolderName(), order - 1, -1,
                                                            3);
                                                }
                                                finishMergeIntoFolder(bookView);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                bookView.setReduceBgAnimArgs();
                                bookView.isBgEnlarge = false;
                                bookView.mIsShowEnlargeBg = true;
                                bookView.startTransAnimation(300);
                            } else {
                                bookView.setSingleBookAnimArgs();
                                bookView.isSingleBookMerge = true;
                                bookView.isActionUp = true;
                                bookView.setmITransAnimationListener(new app.bookshelf.AnimationStatusCallback() {
                                    @Override
                                    public void onAnimationStatus(int mode) {
                                        switch (mode) {
                                            case 2:
                                                BookHolder bookholder = bookShelfItem;
                                                BookHolder bookViewHolder = bookView.getChildHolderAt(0);
                                                if (bookViewHolder != null) {
                                                    int order = DBAdapter.getInstance().queryShelfOrderById(
                                                            bookViewHolder.mID);
                                                    if (bookholder != null) {
                                                        // The new folder name is the bksh_folder string plus
                                                        // the lowest unused index from 1. Example: if
                                                        // indices 1 and 2 exist, index 3 is chosen.
                                                        String className = APP.getString(R.string.bksh_folder) + 1;
                                                        for (int i = 1; i < 100000; i++) {
                                                            boolean isExist = DBAdapter.getInstance().queryIfExisClassNameFolder(
                                                                    APP.getString(R.string.bksh_folder) + i);
                                                            if (!isExist) {
                                                                className = APP.getString(R.string.bksh_folder) + i;
                                                                break;
                                                            }
                                                        }
                                                        // Holding the DBAdapter lock and a transaction keeps
                                                        // the two class changes, the in-folder orders and
                                                        // the new folder row together. 100000 * 10 is
                                                        // 1000000: the dragged book gets 1000000 and the
                                                        // target gets 1000001. The folder takes the target's
                                                        // old shelf order.
                                                        synchronized (DBAdapter.getInstance()) {
                                                            DBAdapter.getInstance().beginTransaction();
                                                            DBAdapter.getInstance().updateBookClass(bookholder.mID, className);
                                                            DBAdapter.getInstance().updateBookClass(bookViewHolder.mID, className);
                                                            DBAdapter.getInstance().updateShelfItemAll(bookholder.mID, className,
                                                                    100000 * 10, -1, 3);
                                                            DBAdapter.getInstance().updateShelfItemAll(bookViewHolder.mID, className,
                                                                    100000 * 10 + 1, -1, 3);
                                                            DBAdapter.getInstance().insertShelfItemFolder(className, order);
                                                            DBAdapter.getInstance().setTransactionSuccessful();
                                                            DBAdapter.getInstance().endTransaction();
                                                        }
                                                    }
                                                    // The target book has become part of the folder, so
                                                    // it is removed from the edit selection. The feature
                                                    // task with code 2 is queued after the merge is
                                                    // shown.
                                                    if (bookViewHolder != null) {
                                                        BookShelfSelection.getInstance().removeBookshelfEditItem(bookViewHolder.mID);
                                                    }
                                                    finishMergeIntoFolder(bookView);
                                                    TaskMgr.getInstance().addFeatureTask(2);
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                });
                                bookView.setReduceBgAnimArgs();
                                bookView.isBgEnlarge = false;
                                bookView.mIsShowEnlargeBg = true;
                                bookView.startSigleTransAnimation(300);
                            }
                        }
                    } else {
                        // Released on empty space or on the item's own slot: fly back and clear
                        // target state.
                        dragBackAndReset();
                    }
                }
            }
        }
    }

    /**
     * Puts an item dragged out of a folder into the shelf at tempPosition. It runs only while
     * touchedPosition is -1 (not yet placed) and no placement is pending. It opens a slot by
     * shifting orders from the target's order up to the last order. After placing the item it
     * marks it shelf type 1, deletes its old folder when empty, and refreshes. Returning true
     * tells the caller the move has been handled.
     */
    private boolean moveFolderItemToShelf(int tempPosition) {
        if (touchedPosition != -1 || pendingMerge) {
            return false;
        }
        BookImageView bookView = (BookImageView) getChildAt(tempPosition - getFirstVisiblePosition());
        int bookOrder = -1;
        if (bookView != null) {
            BookHolder bookHolder = bookView.getChildHolderAt(0);
            if (bookHolder != null) {
                // The slot order comes from the target: a folder's class order, a book's own
                // order, or one past the last order for type-13 items, which shift nothing. With
                // no target view or holder, Math.max keeps the appended order at 0 or above.
                if (bookView.isFolder) {
                    bookOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                            bookHolder.mBookClass);
                    int lastOrder = DBAdapter.getInstance()
                            .queryLastOrder();
                    DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(bookOrder, lastOrder);
                } else {
                    if (bookHolder.mBookType == 13) {
                        bookOrder = DBAdapter.getInstance().queryLastOrder() + 1;
                    } else {
                        bookOrder = DBAdapter.getInstance().queryShelfOrderById(bookHolder.mID);
                        int lastOrder = DBAdapter.getInstance()
                                .queryLastOrder();
                        DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(bookOrder, lastOrder);
                    }
                }
            }
        }
        if (bookOrder == -1) {
            bookOrder = Math.max(0, DBAdapter.getInstance().queryLastOrder() + 1);
        }
        long idd = bookShelfItem.mID;
        DBAdapter.getInstance().updateShelftype(idd, 1);
        DBAdapter.getInstance().updateShelfOrderById(idd, bookOrder);
        DBAdapter.getInstance().deleteFolderIfIsEmpty(bookShelfItem.mBookClass);
        shelfDataListener = (app.bookshelf.VisibilityHolder) getAdapter();
        shelfDataListener.setInVisible(tempPosition);
        notifyShelfChange();
        pendingMerge = true;
        // After the adapter relayout, touchedPosition becomes the new slot, and when the sync
        // manager holds more than one entry the move animates from the last visible position to
        // it.
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                touchedPosition = tempPosition;
                int currPosition = getLastVisiblePosition();
                if (ShelfSyncManager.getInstance().getCount() > 1) {
                    animateItemMove(currPosition, touchedPosition);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * 设置文件夹信息
     *
     * @param itemHolder
     * @param dragView
     */
    public void setFolderInfo(BookHolder itemHolder, BookDragView dragView) {
        mIsFolderDismissing = true;
        this.dragView = dragView;
        bookShelfItem = itemHolder;
        dragView.setmIDragAnimationListener(dragAnimationListener);
        dragView.setmIDragToGridShelfListener(toGridDragListener);
        pendingMerge = false;
    }

    /**
     * Move handler for an item dragged out of a folder. It follows handleDragMove with four
     * differences. Coordinates come from the event. Speed uses the eventY and eventTime the folder
     * view supplies. A folder target is never rejected. Before any reorder the item is first
     * placed on the shelf by moveFolderItemToShelf.
     */
    public void onDragingFromFolder(MotionEvent event, float eventY, long eventTime) {
        if (mIsFolderDismissing) {
            return;
        }
        postDelayed(autoScrollRunnable, 10);
        if (animationIdle && touchEnabled) {
            updateDragCoords(event);
            if (animating) {
                return;
            }
            long time = event.getEventTime();
            int tempPosition = pointToPositionOrLast((int) lastTouchX, (int) lastTouchY);
            if (tempPosition != touchedPosition && tempPosition != AdapterView.INVALID_POSITION) {
                if (tempPosition != pendingPosition) {
                    reduceDragView();
                    resetEnlargedBg();
                    lastDragTime = time;
                }
                if (time - lastDragTime > DEFAULT_ITEM_WIDTH) {
                    int velocity = (int) (1000.0f * Math.abs(event.getY() - eventY) / (time - eventTime));
                    // A fast move still records the target and restarts the timer, so hovering
                    // must begin again once the finger slows down.
                    if (velocity > touchSlop * 3) {
                        pendingPosition = tempPosition;
                        lastDragTime = time;
                        return;
                    }
                    BookImageView bookView = (BookImageView) getChildAt(
                            tempPosition - getFirstVisiblePosition());
                    if (bookView == null) {
                        return;
                    }
                    Rect bookRect = new Rect(
                            bookView.getLeft() + BookImageView.mBookPaddingBGLeft + ITEM_PADDING_Y,
                            bookView.getTop() + BookImageView.BKSH_PADDING_TOP + BookImageView.mBookPaddingBGTop,
                            bookView.getRight() - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y,
                            bookView.getBottom() - BookImageView.mBookPaddingBGBottom);
                    if (bookRect.contains((int) lastTouchX, (int) lastTouchY)) {
                        if (dragState != 0) {
                            lastDragTime = time;
                        }
                        dragState = 0;
                        if (enlargedPosition != -1 && enlargedPosition != tempPosition) {
                            resetEnlargedBg();
                        }
                        highlightBookBg(bookView);
                        enlargeDragView();
                        enlargedPosition = tempPosition;
                    } else {
                        if (dragState != 1) {
                            lastDragTime = time;
                        }
                        dragState = 1;
                        reduceDragView();
                        resetEnlargedBg();
                        if (time - lastDragTime > DEFAULT_ITEM_HEIGHT) {
                            // When the sync manager holds entries and the finger is past the right
                            // edge of the last adapter item or below the target, the item is
                            // placed after the target (tempPosition + 1); otherwise it goes at the
                            // target.
                            if (ShelfSyncManager.getInstance().getCount() > 0
                                    && ((tempPosition >= getAdapter().getCount() - 1 && lastTouchX > (bookView
                                    .getRight() - BookImageView.mBookPaddingBGRight)) || (lastTouchY > bookView.getBottom()))) {
                                if (moveFolderItemToShelf(tempPosition + 1)) {
                                    return;
                                }
                            } else if (moveFolderItemToShelf(tempPosition)) {
                                return;
                            }
                            // Unlike the shelf drag, a forward move onto a first-column item is
                            // allowed only when that item is second to last in the grid.
                            if ((tempPosition > touchedPosition) && ((tempPosition % getNumColumns()) == 0)
                                    && (tempPosition != getCount() - 2)) {
                                return;
                            } else if ((tempPosition < touchedPosition) && ((tempPosition + 1) % getNumColumns()) == 0
                                    && (lastTouchX > (bookView.getRight() - BookImageView.mBookPaddingBGRight))) {
                                return;
                            }
                            if ((tempPosition > touchedPosition)
                                    && (lastTouchX < (bookView.getRight() - BookImageView.mBookPaddingBGRight - ITEM_PADDING_Y))
                                    && lastTouchY < (bookView.getBottom())) {
                                tempPosition--;
                            }
                            if (tempPosition != touchedPosition) {
                                reorderDraggedItemFromFolder(tempPosition);
                            } else {
                                reduceDragView();
                                resetEnlargedBg();
                            }
                        }
                    }
                }
            } else {
                dragState = -1;
                reduceDragView();
                resetEnlargedBg();
            }
            pendingPosition = tempPosition;
        }
    }

    /**
     * Release handler for an item dragged out of a folder. While the folder is still closing, the
     * event is copied and replayed later by gridFolderDismissListener. Outside merge state,
     * animateDragDrop places the item on the shelf. Over another item's cover, the item merges
     * into that folder or forms a new folder with that book, as finishDrag does.
     */
    public void onDragEndFromFolder(MotionEvent event) {
        if (dragView != null) {
            dragView.setmMode(1);
            if (mIsFolderDismissing) {
                savedDragEvent = MotionEvent.obtain(event);
                return;
            }
            updateDragCoords(event);
            if (dragState != 0) {
                animateDragDrop();
            } else {
                int tempPosition = pointToPositionOrNone((int) lastTouchX, (int) lastTouchY);

                if (tempPosition != touchedPosition && tempPosition != AdapterView.INVALID_POSITION
                        && !mIsFolderDismissing) {
                    final BookImageView bookView = (BookImageView) getChildAt(
                            tempPosition - getFirstVisiblePosition());
                    if (bookView != null) {
                        dragView.mIsActionUp = true;
                        int[] location = new int[2];
                        bookView.getLocationInWindow(location);
                        int viewX = location[0];
                        int viewY = location[1] - IMenu.getDetaStatusBar();
                        float rawX = viewX + BookImageView.mCenterSmallImageviewWidth;
                        float rawY = viewY + BookImageView.BKSH_CENTER_SMALL_IMAGE_VIEW_HEIGHT;
                        dragView.startDragAnimation(lastTouchX, rawX, getAdjustedRawY(), rawY, dragScale,
                                BookImageView.mScaleSmallInner, 300L, -1, -1);
                        if (bookView.isFolder) {
                            bookView.setBookInFoldAnimArgs();
                            bookView.setBookCounts(bookView.getChildHolderCount());
                            bookView.isActionUp = true;
                            bookView.setmITransAnimationListener(new app.bookshelf.AnimationStatusCallback() {
                                @Override
                                public void onAnimationStatus(int mode) {
                                    switch (mode) {
                                        case 2:
                                            BookHolder bookholder = bookShelfItem;
                                            if (bookholder != null) {
                                                // Gives the book the folder's class and the order
                                                // first − 1, then adds one to every other item's
                                                // in-folder order. Example: existing 5, 6, 7 become
                                                // 6, 7, 8 and the new book gets 4. The loop skips
                                                // the book's own id, and the cursor is closed after
                                                // the loop.
                                                synchronized (DBAdapter.getInstance()) {
                                                    DBAdapter.getInstance().updateBookClass(bookholder.mID,
                                                            bookView.getFolderName());
                                                    int order = DBAdapter.getInstance().queryFirstInFolderOrder(
                                                            bookView.getFolderName());
                                                    DBAdapter.getInstance().updateShelfItemAll(bookholder.mID,
                                                            bookView.getFolderName(), order - 1, -1,
                                                            3);
                                                    String shelfId = "shelfItemId";
                                                    String inOrder = "shelfItemOrderInFolder";
                                                    Cursor cursor = DBAdapter.getInstance()
                                                            .queryShelfInFolderItemsByClass(bookView
                                                                    .getFolderName());
                                                    while (cursor.moveToNext()) {
                                                        long id = cursor.getInt(cursor
                                                                .getColumnIndex(shelfId));
                                                        if (id != bookholder.mID) {
                                                            int orderid = cursor.getInt(cursor
                                                                    .getColumnIndex(inOrder));
                                                            DBAdapter.getInstance()
                                                                    .updateShelfOrderInFolder(id, orderid + 1);
                                                        }
                                                    }
                                                    Util.close(cursor);
                                                }
                                            }
                                            finishMergeFromFolder(bookView);
                                        default:
                                            break;
                                    }
                                }
                            });
                            bookView.setReduceBgAnimArgs();
                            bookView.isBgEnlarge = false;
                            bookView.mIsShowEnlargeBg = true;
                            bookView.startTransAnimation(300);
                        } else {
                            bookView.setSingleBookAnimArgs();
                            bookView.isSingleBookMerge = true;
                            bookView.isActionUp = true;
                            bookView.setmITransAnimationListener(new app.bookshelf.AnimationStatusCallback() {
                                @Override
                                public void onAnimationStatus(int mode) {
                                    switch (mode) {
                                        case 2:
                                            BookHolder bookholder = bookShelfItem;
                                            BookHolder bookViewHolder = bookView.getChildHolderAt(0);
                                            if (bookViewHolder != null) {
                                                int order = DBAdapter.getInstance().queryShelfOrderById(
                                                        bookViewHolder.mID);
                                                if (bookholder != null) {
                                                    // New folder naming and writes match finishDrag, but
                                                    // the index search here runs only up to 9999.
                                                    String className = APP.getString(R.string.bksh_folder) + 1;
                                                    for (int i = 1; i < 10000; i++) {
                                                        boolean isExist = DBAdapter.getInstance().queryIfExisClassNameFolder(
                                                                APP.getString(R.string.bksh_folder) + i);
                                                        if (!isExist) {
                                                            className = APP.getString(R.string.bksh_folder) + i;
                                                            break;
                                                        }
                                                    }
                                                    synchronized (DBAdapter.getInstance()) {
                                                        DBAdapter.getInstance().beginTransaction();
                                                        DBAdapter.getInstance().updateBookClass(bookholder.mID, className);
                                                        DBAdapter.getInstance().updateBookClass(bookViewHolder.mID, className);
                                                        DBAdapter.getInstance().updateShelfItemAll(bookholder.mID, className,
                                                                100000 * 10, -1, 3);
                                                        DBAdapter.getInstance().updateShelfItemAll(bookViewHolder.mID, className,
                                                                100000 * 10 + 1, -1, 3);
                                                        DBAdapter.getInstance().insertShelfItemFolder(className, order);
                                                        DBAdapter.getInstance().setTransactionSuccessful();
                                                        DBAdapter.getInstance().endTransaction();
                                                    }
                                                }
                                                if (bookViewHolder != null) {
                                                    BookShelfSelection.getInstance().removeBookshelfEditItem(bookViewHolder.mID);
                                                }
                                                finishMergeFromFolder(bookView);
                                            }
                                        default:
                                            break;
                                    }
                                }
                            });
                            bookView.setReduceBgAnimArgs();
                            bookView.isBgEnlarge = false;
                            bookView.mIsShowEnlargeBg = true;
                            bookView.startSigleTransAnimation(300);
                        }
                    }
                } else {
                    dragDropAndReset();
                }
            }
        }
    }

    /**
     * Converts a folder-view event into grid coordinates. lastTouchY adds the status bar delta,
     * and when the header is shown it also adds paddingTop − 2 × delta. Example: y 500, delta 50,
     * padding 200 gives 650 with the header shown and 550 without. lastRawTouchY ignores the
     * header and drives auto-scroll and animation starts.
     */
    private void updateDragCoords(MotionEvent evt) {
        lastTouchX = evt.getX();
        if (headParent != null && headParent.isHeadShown()) {
            lastTouchY = evt.getY() + IMenu.getDetaStatusBar() + paddingTop - IMenu.getDetaStatusBar() * 2;
        } else {
            lastTouchY = evt.getY() + IMenu.getDetaStatusBar();
        }
        lastRawTouchY = evt.getY() + IMenu.getDetaStatusBar();
    }

    /**
     * Returns the copy to 1.1 in place over 200 ms (type 13), only when it is currently shrunk
     * (mIsReduce). Repeated calls therefore start no extra animations.
     */
    private void reduceDragView() {
        if (dragView != null && dragView.mIsReduce) {
            dragView.mIsReduce = false;
            dragView.startDragAnimation(lastTouchX, lastTouchX, getAdjustedRawY(), getAdjustedRawY(),
                    dragScale, 1.1f, 200L, 13,
                    -1);
        }
    }

    /**
     * Shrinks the copy in place to 0.95 over 200 ms (type 14), only when it is not already shrunk.
     * Like reduceDragView, it flips mIsReduce first so repeat calls do nothing.
     */
    private void enlargeDragView() {
        if (dragView != null && !dragView.mIsReduce) {
            dragView.mIsReduce = true;
            dragView.startDragAnimation(lastTouchX, lastTouchX, getAdjustedRawY(), getAdjustedRawY(),
                    dragScale, 0.95f, 200L, 14,
                    -1);
        }
    }

    /**
     * Grows the target's background over 200 ms, once per hover, guarded by isBgEnlarge.
     */
    private void highlightBookBg(BookImageView bookView) {
        if (bookView != null && !bookView.isBgEnlarge) {
            bookView.isBgEnlarge = true;
            bookView.mIsShowEnlargeBg = true;
            bookView.setEnlargeBgAnimArgs();
            bookView.startBGChangeAnimation(200);
        }
    }

    /**
     * Shrinks a highlighted background back over 200 ms. When the animation ends (mode 2), a book
     * stops showing the enlarged background and the listener removes itself; a folder keeps
     * mIsShowEnlargeBg true.
     */
    private void restoreBookBg(final BookImageView bookView) {
        if (bookView != null && bookView.isBgEnlarge) {
            bookView.isBgEnlarge = false;
            bookView.mIsShowEnlargeBg = true;
            bookView.setIBgAnimationListener(new app.bookshelf.AnimationListener() {

                @Override
                public void onAnimationStatus(int mode) {
                    switch (mode) {
                        case 2:
                            if (!bookView.isFolder) {
                                bookView.mIsShowEnlargeBg = false;
                                bookView.setIBgAnimationListener(null);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            bookView.setReduceBgAnimArgs();
            bookView.startBGChangeAnimation(200);
        }
    }

    /**
     * Forwards folder-drag moves (mode 1) and releases (mode 2) only while the drag view exists
     * and is shown.
     */
    private app.bookshelf.FolderToShelfDragListener toGridDragListener = new app.bookshelf.FolderToShelfDragListener() {

        @Override
        public void onDragFolderToShelf(int mode, MotionEvent event, float eventY, long eventTime) {
            switch (mode) {
                case 1:
                    if (dragView != null && dragView.isShown()) {
                        onDragingFromFolder(event, eventY, eventTime);
                    }
                    break;
                case 2:
                    if (dragView != null && dragView.isShown()) {
                        onDragEndFromFolder(event);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * When the folder's closing animation reports mode 2, any release stored during it is replayed
     * through onDragEndFromFolder.
     */
    private app.bookshelf.AnimationCallback gridFolderDismissListener = new app.bookshelf.AnimationCallback() {

        @Override
        public void onAnimation(int mode) {
            switch (mode) {
                case 2:
                    if (savedDragEvent != null) {
                        onDragEndFromFolder(savedDragEvent);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Requires shelfFragment to be set; calling it before then throws NullPointerException.
     */
    public void setIGridFolderDismissListener() {
        shelfFragment.setmIGridFolderDismissListener(gridFolderDismissListener);
    }

    /**
     * Counts visible children, leaving out the last one when its first holder has book type 13.
     */
    @Override
    public int getFingureCount() {
        BookImageView v = (BookImageView) getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        if (v != null) {
            BookHolder holer = v.getChildHolderAt(0);
            if (holer != null && 13 == holer.mBookType) {
                return getChildCount() - 1;
            }
        }
        return getChildCount();
    }

    /**
     * Searches only the visible children for a folder whose name matches ignoring case, and
     * returns null when none of them matches.
     */
    public BookImageView getDesignatedFolder(String bookClass) {
        int fristPostion = getFirstVisiblePosition();
        int lastPosition = getLastVisiblePosition();
        for (int i = 0; i < (lastPosition + 1 - fristPostion); i++) {
            BookImageView childAt = (BookImageView) getChildAt(i);
            if (childAt != null && childAt.isFolder && childAt.getFolderName().equalsIgnoreCase(bookClass)) {
                return childAt;
            }
        }
        return null;
    }

    private float getDragY() {
        return lastTouchY;
    }

    /**
     * The listener is stored as shelfDataManager; notifyLongClickDrag calls it once the pickup
     * animation ends.
     */
    public void setmILongClickListener(app.bookshelf.BookLongClickListener mILongClickListener) {
        shelfDataManager = mILongClickListener;
    }

    public void setiNotifyListener(app.bookshelf.BookShelfChangeListener iNotifyListener) {
        this.notifyListener = iNotifyListener;
    }

    /**
     * Stored as shelfRenderer, which the item click listener set up in initView calls.
     */
    public void setOnBookItemClickListener(BookClickListener mIClickListener) {
        this.shelfRenderer = mIClickListener;
    }

    /**
     * Moves the dragged item to position in the stored shelf order. It runs only when touch is
     * enabled and no item animation is running, and it marks animation as busy. Orders between the
     * two slots shift by one, then the dragged item takes the target's order. Example: dragged
     * order 3 onto target order 6 runs updateShelfOrderSubtract1FromTo(3, 6) and writes 6. Equal
     * orders return without writing.
     */
    private void reorderDraggedItem(int position) {
        if (!(touchEnabled && animationIdle)) {
            return;
        }
        animationIdle = false;
        BEvent.event("mu0601");
        if (bookShelfItem != null) {
            int dragOrder;
            if (draggingFolder) {
                dragOrder = DBAdapter.getInstance()
                        .queryShelfOrderByClass(bookShelfItem.mBookClass);
            } else {
                dragOrder = DBAdapter.getInstance().queryShelfOrderById(bookShelfItem.mID);
            }
            BookImageView bookView = (BookImageView) getChildAt(position - getFirstVisiblePosition());
            if (bookView != null) {
                BookHolder bookHolder = bookView.getChildHolderAt(0);
                if (bookHolder != null) {
                    int bookOrder;
                    if (bookView.isFolder) {
                        bookOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                                bookHolder.mBookClass);
                    } else {
                        bookOrder = DBAdapter.getInstance().queryShelfOrderById(bookHolder.mID);
                    }
                    if (dragOrder < bookOrder) {
                        DBAdapter.getInstance()
                                .updateShelfOrderSubtract1FromTo(dragOrder, bookOrder);
                    } else if (dragOrder > bookOrder) {
                        DBAdapter.getInstance().updateShelfOrderPlus1FromTo(bookOrder, dragOrder);
                    } else {
                        return;
                    }
                    if (draggingFolder) {
                        DBAdapter.getInstance()
                                .updateShelfOrderByClass(bookShelfItem.mBookClass, bookOrder);
                    } else {
                        DBAdapter.getInstance().updateShelfOrderById(bookShelfItem.mID, bookOrder);
                    }
                    // The adapter hides the new slot and reloads. touchedPosition now follows the
                    // item, and previousPosition keeps the slot it left for the move animation.
                    shelfDataListener = (app.bookshelf.VisibilityHolder) getAdapter();
                    shelfDataListener.setInVisible(position);
                    notifyShelfChange();
                    final ViewTreeObserver observer = getViewTreeObserver();
                    previousPosition = touchedPosition;
                    touchedPosition = position;
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            observer.removeOnPreDrawListener(this);
                            if (previousPosition > getLastVisiblePosition()) {
                                previousPosition = getLastVisiblePosition();
                            } else if (previousPosition < getFirstVisiblePosition()) {
                                previousPosition = getFirstVisiblePosition();
                            }
                            animateItemMove(previousPosition, position);
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Reorders an item that came from a folder. It works like reorderDraggedItem, but the item is
     * always looked up by id, because it is a single book. If previousPosition is still -1 after
     * clamping, the animation runs from position to the second-to-last visible slot instead.
     */
    private void reorderDraggedItemFromFolder(int position) {
        if (!(touchEnabled && animationIdle)) {
            return;
        }
        animationIdle = false;
        BookHolder dragHolder = bookShelfItem;
        if (dragHolder != null) {
            int dragOrder = DBAdapter.getInstance().queryShelfOrderById(dragHolder.mID);
            BookImageView bookView = (BookImageView) getChildAt(position - getFirstVisiblePosition());
            if (bookView != null) {
                BookHolder bookHolder = bookView.getChildHolderAt(0);
                if (bookHolder != null) {
                    int bookOrder;
                    if (bookView.isFolder) {
                        bookOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                                bookHolder.mBookClass);
                    } else {
                        bookOrder = DBAdapter.getInstance().queryShelfOrderById(bookHolder.mID);
                    }
                    if (dragOrder < bookOrder) {
                        DBAdapter.getInstance()
                                .updateShelfOrderSubtract1FromTo(dragOrder, bookOrder);
                    } else if (dragOrder > bookOrder) {
                        DBAdapter.getInstance().updateShelfOrderPlus1FromTo(bookOrder, dragOrder);
                    } else {
                        return;
                    }
                    DBAdapter.getInstance().updateShelfOrderById(dragHolder.mID, bookOrder);
                    shelfDataListener = (app.bookshelf.VisibilityHolder) getAdapter();
                    shelfDataListener.setInVisible(position);
                    notifyShelfChange();
                    previousPosition = touchedPosition;
                    touchedPosition = position;
                    final ViewTreeObserver observer = getViewTreeObserver();
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            observer.removeOnPreDrawListener(this);
                            if (previousPosition > getLastVisiblePosition()) {
                                previousPosition = getLastVisiblePosition();
                            } else if (previousPosition < getFirstVisiblePosition()) {
                                previousPosition = getFirstVisiblePosition();
                            }
                            if (previousPosition == -1) {
                                animateItemMove(position, getLastVisiblePosition() - 1);
                            } else {
                                animateItemMove(previousPosition, position);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Lets the shelf owner reload after any database change made during a drag.
     */
    private void notifyShelfChange() {
        if (notifyListener != null) {
            notifyListener.onBookShelfChange();
        }
    }

    /**
     * The reference is cleared in finally, so later calls skip safely even when dismiss throws,
     * and a second call does nothing.
     */
    private void dismissDragPopup() {
        try {
            if (dragPopupWindow != null && dragPopupWindow.isShowing()) {
                dragPopupWindow.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dragPopupWindow = null;
        }

    }

    /**
     * True for an empty grid or when position 0 is first and its top sits exactly at the list's
     * top padding; otherwise false once a first child exists.
     */
    public boolean isTop() {
        boolean isTop = true;
        if (getCount() != 0) {
            View firstView = getChildAt(0);
            if (firstView != null
                    && (getFirstVisiblePosition() != 0 || firstView.getTop() != getListPaddingTop())) {
                isTop = false;
            }
        }
        return isTop;
    }

    /**
     * Calls both smooth-scroll methods of the superclass in turn, the first aligned to the top
     * with offset 0. Any Throwable from either is logged instead of thrown.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        try {
            super.smoothScrollToPositionFromTop(position, 0);
            super.smoothScrollToPosition(position);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * The stored index is cleared even when its view has scrolled out and nothing could be
     * restored.
     */
    private void resetEnlargedBg() {
        if (enlargedPosition != -1) {
            BookImageView bookView = (BookImageView) getChildAt(
                    enlargedPosition - getFirstVisiblePosition());
            if (bookView != null) {
                restoreBookBg(bookView);
            }
            enlargedPosition = -1;
        }
    }

    /**
     * Drops the hover target, the state and the highlight, so the next move starts its timers
     * fresh.
     */
    private void resetDragState() {
        pendingPosition = -1;
        dragState = -1;
        reduceDragView();
        resetEnlargedBg();
    }

    /**
     * Also turns guide mode off, so position recording in onDraw and dispatchDraw starts again,
     * and allows item animations by setting animationIdle.
     */
    public void reset() {
        guideMode = false;
        enlargedPosition = -1;
        pendingPosition = -1;
        dragState = -1;
        dragScale = 1.0f;
        previousTouchY = 0;
        previousEventTime = 0;
        animationIdle = true;
        if (savedDragEvent != null) {
            savedDragEvent.recycle();
            savedDragEvent = null;
        }

    }

    /**
     * Finishes a merge on the shelf after the target's animation. Posted to the app handler, it
     * removes the dragged item from the edit selection, clears the target's merge flags, shows
     * hidden slots and reloads. On the next pre-draw it dismisses the popup. If touchedPosition is
     * visible, it animates from there to one past the last visible slot. Example: last visible 11,
     * count 20 gives 12.
     */
    private void finishMergeIntoFolder(final BookImageView bookView) {
        BEvent.event("newfile");
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bookShelfItem != null) {
                    BookShelfSelection.getInstance().removeBookshelfEditItem(bookShelfItem.mID);
                }
                bookView.isSingleBookMerge = false;
                bookView.isActionUp = false;
                if (shelfDataListener != null) {
                    shelfDataListener.setInVisible(-100);
                }
                notifyShelfChange();
                final ViewTreeObserver observer = getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDragPopup();
                            }
                        });
                        if (touchedPosition < getFirstVisiblePosition()
                                || touchedPosition > getLastVisiblePosition()) {
                            return true;
                        }
                        int currPosition = getLastVisiblePosition();
                        if (currPosition == getAdapter().getCount()) {
                            currPosition--;
                        }
                        currPosition++;
                        animateItemMove(touchedPosition, currPosition);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Puts the returned item into the edit selection and reloads. The drag view is recycled 250 ms
     * later, after the drop animation has had time to finish.
     */
    private void endMoveToShelf() {
        if (bookShelfItem != null) {
            BookShelfSelection.getInstance().addBookShelfEidtItem(bookShelfItem);
        }
        notifyShelfChange();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dragView != null) {
                    dragView.doRecyle();
                    dragView = null;
                }
            }
        }, 250L);
    }

    /**
     * Shows the original item again and dismisses the popup in two ways: when the item view
     * reports mode 1, and after 250 ms. dismissDragPopup clears its reference, so whichever runs
     * second does nothing.
     */
    private void restoreStartView() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDragPopup();
            }
        }, 250L);
        final BookImageView startDragItemView = (BookImageView) getChildAt(touchedPosition - getFirstVisiblePosition());
        if (startDragItemView != null) {
            startDragItemView.setmIStartViewVisibleListener(new app.bookshelf.ViewVisibleListener() {
                @Override
                public void onStartViewVisibleChange(int mode) {
                    switch (mode) {
                        case 1:
                            BookImageView startDragItemView = (BookImageView) getChildAt(touchedPosition - getFirstVisiblePosition());
                            if (startDragItemView != null) {
                                startDragItemView.setmIStartViewVisibleListener(null);
                            }
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDragPopup();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
            startDragItemView.setVisibility(View.VISIBLE);
            startDragItemView.invalidate();
        }

    }

    /**
     * Folder-origin counterpart of finishMergeIntoFolder. After layout it recycles the drag view
     * rather than dismissing a popup. It skips the animation when touchedPosition is at or past
     * the last visible slot, and otherwise animates up to the last visible slot.
     */
    private void finishMergeFromFolder(final BookImageView bookView) {
        BEvent.event("newfile");
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                bookView.isSingleBookMerge = false;
                bookView.isActionUp = false;
                if (shelfDataListener != null) {
                    shelfDataListener.setInVisible(-100);
                }
                notifyShelfChange();
                final ViewTreeObserver observer = getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (dragView != null) {
                                    dragView.doRecyle();
                                    dragView.mIsActionUp = false;
                                    dragView = null;
                                }
                            }
                        });
                        if (touchedPosition < getFirstVisiblePosition()
                                || touchedPosition >= getLastVisiblePosition()) {
                            return true;
                        }
                        int currPosition = getLastVisiblePosition();
                        if (currPosition == getAdapter().getCount()) {
                            currPosition--;
                        }
                        animateItemMove(touchedPosition, currPosition);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Flies the copy back to where it was lifted over 300 ms, ending at scale 1.0. If that slot is
     * below the visible rows, it aims at the visible child at index touchedPosition % columns and
     * ends below the screen at 1.1 × display height (type 15). Example: 3 columns, slot 14, height
     * 2000 gives child 2 and y 2200. Above the rows it ends at −0.1 × height. A visible slot gets
     * its exact image center (type 12).
     */
    private void animateDragBack() {
        if (dragView != null) {
            dragView.mIsActionUp = true;
            if (touchedPosition > getLastVisiblePosition()) {
                View view = getChildAt(touchedPosition % getNumColumns());
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    dragView.startDragAnimation(lastTouchX, location[0]
                                                + BookImageView.mCenterImageviewWidth, getAdjustedRawY(),
                            (int) (DeviceInfor.DisplayHeight() * 1.1),
                            dragScale, 1.0f,
                            300L, 15, -1);
                }
            } else if (touchedPosition < getFirstVisiblePosition()) {
                View view = getChildAt(touchedPosition % getNumColumns());
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    dragView.startDragAnimation(lastTouchX, location[0]
                                                + BookImageView.mCenterImageviewWidth, getAdjustedRawY(),
                            (int) (-DeviceInfor.DisplayHeight() * 0.1),
                            dragScale, 1.0f,
                            300L, 15, -1);
                }
            } else {
                int[] location = new int[2];
                final BookImageView startDragItemView = (BookImageView) getChildAt(
                        touchedPosition - getFirstVisiblePosition());
                if (startDragItemView != null) {
                    startDragItemView.getLocationInWindow(location);
                    dragView.startDragAnimation(lastTouchX, location[0]
                                                + BookImageView.mCenterImageviewWidth, getAdjustedRawY(),
                            location[1] - IMenu.getDetaStatusBar()
                                    + BookImageView.BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP,
                            dragScale, 1.0f,
                            300L, 12, -1);
                }
            }
        }

    }

    /**
     * Drops an item from a folder onto the shelf. If the item already has a visible slot from an
     * earlier placement, the copy flies there and passes that slot's current order with type 31.
     * Otherwise the item takes the first child's order, which is 1000000 for type 13. Later orders
     * shift up, and the class and order are written in one transaction. touchedPosition then moves
     * to the first visible slot before the copy flies to it.
     */
    private void animateDragDrop() {
        if (dragView != null) {
            dragView.mIsActionUp = true;
            if (touchedPosition != AdapterView.INVALID_POSITION
                    && touchedPosition <= getLastVisiblePosition()
                    && touchedPosition >= getFirstVisiblePosition()) {
                int[] location = new int[2];
                final BookImageView bookView = (BookImageView) getChildAt(
                        touchedPosition - getFirstVisiblePosition());
                if (bookView != null) {
                    bookView.getLocationInWindow(location);
                    int dragOrder;
                    if (bookView.isFolder) {
                        dragOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                                bookView.getChildHolderAt(0).mBookClass);
                    } else {
                        dragOrder = DBAdapter.getInstance()
                                .queryShelfOrderById(bookView.getChildHolderAt(0).mID);
                    }
                    int endX = location[0] + BookImageView.mCenterImageviewWidth;
                    int endY = location[1] - IMenu.getDetaStatusBar()
                            + BookImageView.BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP;
                    dragView.startDragAnimation(lastTouchX, endX, lastRawTouchY, endY, 1.1f,
                            1.0f,
                            300L, 31,
                            dragOrder);
                }
            } else {
                BookImageView bookView = (BookImageView) getChildAt(0);
                if (bookView != null) {
                    BookHolder bookHolder = bookView.getChildHolderAt(0);
                    if (bookHolder != null) {
                        int bookOrder;
                        if (bookView.isFolder) {
                            bookOrder = DBAdapter.getInstance().queryShelfOrderByClass(bookHolder.mBookClass);
                        } else if (bookHolder.mBookType == 13) {
                            bookOrder = 100000 * 10;
                        } else {
                            bookOrder = DBAdapter.getInstance().queryShelfOrderById(bookHolder.mID);
                        }
                        int lastOrder = DBAdapter.getInstance().queryLastOrder();
                        DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(bookOrder, lastOrder);
                        long idd = bookShelfItem.mID;
                        synchronized (DBAdapter.getInstance()) {
                            DBAdapter.getInstance().beginTransaction();
                            DBAdapter.getInstance().updateBookClass(idd, "\u4e66\u67b6");
                            DBAdapter.getInstance().updateShelfItemAll(idd, "\u4e66\u67b6",
                                    -1, bookOrder, 1);
                            DBAdapter.getInstance().setTransactionSuccessful();
                            DBAdapter.getInstance().endTransaction();
                        }
                        shelfDataListener = (app.bookshelf.VisibilityHolder) getAdapter();
                        shelfDataListener.setInVisible(getFirstVisiblePosition());
                        touchedPosition = getFirstVisiblePosition();
                        notifyShelfChange();
                        final ViewTreeObserver observer = getViewTreeObserver();
                        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                observer.removeOnPreDrawListener(this);
                                int currPosition = getLastVisiblePosition();
                                animateItemMove(currPosition, getFirstVisiblePosition());
                                return true;
                            }
                        });
                        int[] location = new int[2];
                        bookView.getLocationInWindow(location);
                        int endX = location[0] + BookImageView.mCenterImageviewWidth;
                        int endY = location[1] - IMenu.getDetaStatusBar()
                                + BookImageView.BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP;
                        dragView.startDragAnimation(lastTouchX, endX, lastRawTouchY, endY, 1.1f,
                                1.0f,
                                300L, 31,
                                bookOrder);
                    }
                }
            }
        }
    }

    /**
     * Public so the fragment can stop edge scrolling. Clearing animating lets the move handlers
     * run again.
     */
    public void cancelScrollTopBottomRunnable() {
        removeCallbacks(autoScrollRunnable);
        animating = false;
    }

    /**
     * Clears the cover's color filter and reports the long click on the view at touchedPosition,
     * only when a long-click listener has been set.
     */
    private void notifyLongClickDrag() {
        BookImageView startDragItemView = (BookImageView) getChildAt(touchedPosition - getFirstVisiblePosition());
        if (shelfDataManager != null && startDragItemView != null) {
            BookCoverDrawable d = startDragItemView.getBookCoverDrawable();
            if (d != null) {
                d.setColorFilter(null);
            }
            shelfDataManager.onLongClick(startDragItemView, 0);
        }
    }

    /**
     * Starts the return animation, then immediately clears the target state and highlight.
     */
    private void dragBackAndReset() {
        animateDragBack();
        dragState = -1;
        resetEnlargedBg();
    }

    /**
     * Same clean-up as dragBackAndReset, but starts the drop onto the shelf instead.
     */
    private void dragDropAndReset() {
        animateDragDrop();
        dragState = -1;
        resetEnlargedBg();
    }

    /**
     * Item tops are offset by the shared BKSH_PADDING_TOP.
     */
    @Override
    protected int getItemTopOffset() {
        return BookImageView.BKSH_PADDING_TOP;
    }

    /**
     * True stops updateFirstPosition and recordFirstChild from recording positions; reset sets it
     * back to false.
     */
    public void setGuideMode(boolean guideMode) {
        this.guideMode = guideMode;
    }

    public void setIdrawCompleteListener(DrawCompleteListener drawCompleteListener) {
        this.drawCompleteListener = drawCompleteListener;
    }

    @Override
    protected int getTopOffset() {
        return paddingTop;
    }

    /**
     * Sum of the sign layout height and the title bar height, plus the status bar height when the
     * activity supports a transparent status bar. Example: 60 + 48 + 24 = 132 px. It needs
     * activity to be set already.
     */
    public int getDefPaddingTop() {
        int statusHeight = (activity.isTransparentStatusBarAble() ? Util
                .getStatusBarHeight() : 0);
        return getResources().getDimensionPixelSize(R.dimen.sign_layout_height) + getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height) + statusHeight;
    }

    /**
     * Updates the field and the real padding together, so touch conversion and the edge scroll
     * limits stay consistent.
     */
    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
    }

    /**
     * The header is consulted on each folder drag event for whether its head is shown.
     */
    public void setHeadParent(ViewShelfHeadParent mHeaderParent) {
        this.headParent = mHeaderParent;
    }
}
