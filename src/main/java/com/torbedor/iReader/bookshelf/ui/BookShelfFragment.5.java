package com.torbedor.iReader.bookshelf.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anim.AnimUtil;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {
    private static final Object LOCK = new Object();
    /**
     * Five dp converted to pixels once, with the application context, when the class loads.
     */
    private static final int SPACE_5DP = Util.dipToPixel2(APP.getAppContext(), 5);
    private OpenBookView openBookView;
    private PlayTrendsView playTrendsView;
    private GuidePopupManager guideHelper;
    private ImageView blurView;
    private android.view.MenuItem editMenuItem;
    private FolderViewPager folderPager;
    protected ZYDialog dialog;
    protected ZYDialog mSecondDialog;
    protected WindowControl windowControl;
    //书架列表
    private ViewGridBookShelf gridBookShelf;
    //书架头
    private ViewShelfHeadParent headParent;
    //底部菜单栏
    private BottomRelativeLayout bottomLayout;
    private ArrayList<MenuItem> sortMenuItems = null;
    private boolean isEditing;
    private boolean isBottomAnimating = false;
    private FrameLayout rootLayout;
    private LinearLayout folderNameLayout;
    private View folderMaskView;
    private BookShelfFrameLayout folderFrame;
    private boolean isFolderDismissing;
    private LinearLayout folderEditLayout;
    private FrameLayout backgroundLayout;
    //创建书屋名称编辑
    private EditText searchEdit;
    private TextView deleteButton;
    private View decorationView;
    private TextView cancelTextView;
    private TextView selectAllText;
    private BookShelfFrameLayout folderCoverFrame;
    private View dragBarView;
    private View editBarView;
    private RelativeLayout bottomLayout3;
    private BookListAdapter shelfAdapter;
    private shelfdata.ShelfDataSource shelfDataSource;
    FolderPagerAdapter folderPagerAdapter;
    /**
     * The folder window and folder animations use animDuration, and the bars use the shorter
     * duration.
     */
    private long animDuration = 250;
    private long shortAnimDuration = 150;
    private ProgressDialogHelper progressDialogHelper;
    private TitleBar titleBar;
    private LinearLayout bottomLayout2;
    private LinearLayout selectLayout;
    // 1. Normal
    // 2. Edit_Normal
    // 3. Eidt_Drag
    public ShelfMode mShelfMode = ShelfMode.Normal;
    private boolean isAnimating = false;
    /**
     * Refreshes the bottom bar on every change in the selection count. It is registered in
     * beginEditMode and removed in finishEdit.
     */
    private BookShelfSelection.SelectCountListener selectCountListener = new BookShelfSelection.SelectCountListener() {

        @Override
        public void notifySelectCountChanged(int count) {
            updateBottomBarStatus();
        }
    };
    private app.bookshelf.AnimationCallback bookshelfDataListener;
    /**
     * Normal is browsing. The two edit modes differ only in whether books are being dragged.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    /**
     * 隐藏底部条
     */
    private void hideBottomBar(final DismissListener listener, final boolean isJustHide) {
        if (bottomLayout != null && bottomLayout.isShown()) {
            // A second request while the bar is already sliding out is dropped, and its listener
            // never runs.
            if (!isBottomAnimating) {
                AnimUtil.translateView(bottomLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF
                        , 1, shortAnimDuration, new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                isBottomAnimating = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isBottomAnimating = false;
                                // Posted rather than run inline, so the bar is hidden or torn down
                                // after the animation callback has returned. isJustHide keeps the
                                // bar attached but INVISIBLE, so showBottomBar can slide it back
                                // in. Otherwise finishEdit removes it and leaves edit mode.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isJustHide) {
                                            bottomLayout.setVisibility(View.INVISIBLE);
                                        } else {
                                            finishEdit(listener);
                                        }
                                    }
                                });
                            }

                        });
            }
        } else {
            // When the bar is not shown, only the cursor is refreshed, and the listener is not
            // called.
            changeCursor();
        }
    }

    /**
     * 隐藏所有bar
     */
    private void hideAllBars(final DismissListener listener, final boolean isJustHide) {
        hideTitleBar(listener, isJustHide);
        hideBottomBar(listener, isJustHide);
    }

    /**
     * 隐藏表头
     */
    private void hideTitleBar(final DismissListener listener, final boolean isJustHide) {
        if (bottomLayout2 != null && bottomLayout2.isShown()) {
            if (!isBottomAnimating) {
                AnimUtil.translateView(bottomLayout2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF
                        , -1, shortAnimDuration, new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removing the title bar also drops sortMenuItems,
                                        // bottomLayout2 and titleBar, so the next edit session has
                                        // to build them again.
                                        if (isJustHide) {
                                            bottomLayout2.setVisibility(View.INVISIBLE);
                                        } else {
                                            BookSHUtil.removeView(bottomLayout2);
                                            sortMenuItems = null;
                                            bottomLayout2 = null;
                                            titleBar = null;
                                        }
                                    }
                                });
                            }

                        });
                // The background fades back in only while it is still a direct child of
                // rootLayout.
                if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                    AnimUtil.alphaView(backgroundLayout, 0, 1f, shortAnimDuration, true, null);
                }
                if (decorationView != null) {
                    decorationView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            changeCursor();
        }
    }

    /**
     * 隐藏创建书屋
     */
    private void hideFolderWindow(boolean isForbidNotify, final DismissListener listener) {
        if (folderCoverFrame != null && folderCoverFrame.isShown()) {
            dragBarView.setVisibility(View.INVISIBLE);
            AnimUtil.alphaView(dragBarView, 1f, 0, animDuration, false, null);
            AnimUtil.translateView(bottomLayout3, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF
                    , 1, animDuration, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // isEditing is true only while the folder window is sliding out.
                            isEditing = true;
                            setBlurBackgroundVisible(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isEditing = false;

                            // The frame is removed before doDismissPost runs, so the listener sees
                            // the folder window already gone. When the frame is not shown, nothing
                            // happens and the listener is not called.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    folderCoverFrame.setVisibility(View.INVISIBLE);
                                    BookSHUtil.removeView(folderCoverFrame);
                                    if (listener != null) {
                                        listener.doDismissPost();
                                    }
                                }
                            });
                        }

                    });
        }
    }

    private void removeSelectLayout() {
        if (selectLayout != null) {
            BookSHUtil.removeView(selectLayout);
            selectLayout = null;
        }
    }

    private void removeFolderFrame() {
        if (folderFrame != null) {
            BookSHUtil.removeView(folderFrame);
            folderFrame = null;
        }
    }

    /**
     * 移除创建书屋
     */
    private void dismissFolder(BookHolder holder, BookDragView dragView) {
        dismissFolder(holder, dragView, true);
    }

    /**
     * 移除创建书屋
     */
    private void dismissFolder(final BookHolder holder, final BookDragView dragView, final boolean needRemoveView) {
        if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE) {
            hideFolderNameEdit();
            folderMaskView.setVisibility(View.INVISIBLE);
            // This runs before the slide-out, while the holder and drag view are still current. A
            // null holder or view skips it, as exitEditMode passes.
            attachFolderDrag(holder, dragView);
            AnimUtil.alphaView(folderMaskView, 1f, 0, animDuration, false, null);
            AnimUtil.translateView(folderEditLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                    animDuration, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            isFolderDismissing = true;
                            BookShelfSelection.getInstance().setShelfMode(mShelfMode);
                            setBlurBackgroundVisible(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // The order here matters. The frame is hidden, the dismissing flag is
                        // cleared, an emptied folder is deleted, and the data is refreshed. The
                        // frame is detached last, on a posted runnable. With needRemoveView false,
                        // the frame stays attached but INVISIBLE.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            folderFrame.setVisibility(View.INVISIBLE);
                            isFolderDismissing = false;
                            onFolderDismissed(holder);
                            refreshShelfData();
                            if (needRemoveView == true) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeFolderFrame();
                                    }
                                });
                            }
                        }

                    });

        }
    }

    private void hideFolderNameEdit() {
        if ((folderNameLayout != null) && (folderNameLayout.getVisibility() == View.VISIBLE)) {
            folderEditLayout.setOnClickListener(null);
            searchEdit.removeTextChangedListener(searchTextWatcher);
            deleteButton.setVisibility(View.VISIBLE);

            folderNameLayout.setVisibility(View.INVISIBLE);
            AnimUtil.scaleView(folderNameLayout, 1.0f, 0, 1, 1.0f, 200, false, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The keyboard is hidden on a post to the edit field, after the name layout
                    // has finished scaling out.
                    searchEdit.post(new Runnable() {
                        public void run() {
                            UiUtil.hideVirtualKeyboard(getActivity(), searchEdit);
                        }
                    });

                }
            });

        }
    }

    /**
     * 改变书籍编辑状态
     */
    public void changeStatus(ShelfMode changedShelfMode, BookImageView currView, DismissListener listener) {
        Util.resetLastClickTime();
        // Entering Normal leaves edit mode. Eidt_Drag from Edit_Normal only switches the mode.
        // From Normal it needs a view, and starts editing with that book selected. Edit_Normal
        // always goes through enterEditMode, then redraws the grid.
        if (changedShelfMode == ShelfMode.Normal) {
            exitEditMode(listener);
        } else if (changedShelfMode == ShelfMode.Eidt_Drag) {
            if (mShelfMode == ShelfMode.Edit_Normal) {
                enterDragMode();
            } else if (mShelfMode == ShelfMode.Normal) {
                startDragMode(currView);
            }
            enableHeadByShelfMode();
        } else if (changedShelfMode == ShelfMode.Edit_Normal) {
            enterEditMode(currView);
            if (shelfDataSource != null && shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
            enableHeadByShelfMode();
        }
        Util.resetLastClickTime();
    }

    private void enterDragMode() {
        setShelfMode2(ShelfMode.Eidt_Drag);
    }

    private void exitEditMode(DismissListener listener) {
        hideFolderWindow(true, listener);
        dismissFolder(null, null);
        changeCursor();
        // With an empty shelf, both bars are fully removed (isJustHide false). The bottom bar's
        // removal goes through finishEdit, which resets the mode to Normal.
        if (ShelfSyncManager.getInstance().getCount() == 0) {//书架上没有书时,隐藏顶部和底部栏
            hideAllBars(null, false);
        }
    }

    private void startDragMode(BookImageView currView) {
        if (currView != null) {
            setShelfMode2(ShelfMode.Eidt_Drag);
            addSelectedBooks(currView);
            beginEditMode();
        }
    }

    private void enterEditMode(BookImageView currView) {
        if (mShelfMode == ShelfMode.Normal) {
            // Returns before drag-select is enabled, so a null view leaves the shelf untouched in
            // Normal mode.
            if (currView == null) {
                return;
            }
            setShelfMode2(ShelfMode.Edit_Normal);
            addSelectedBooks(currView);
            beginEditMode();
        } else if (mShelfMode == ShelfMode.Eidt_Drag) {
            setShelfMode2(ShelfMode.Edit_Normal);
        }
        gridBookShelf.setDragSelectActive(true);
        // Folder pages are looked up by a view id equal to the page index.
        if (folderPager != null && folderPager.getVisibility() == View.VISIBLE && folderPager.findViewById(folderPager.getCurrentItem()) != null) {
            ViewGridFolder view = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
            view.setDragSelectActive(true);
        }
    }

    private void updateSelectAllText() {
        if (selectAllText != null) {
            if (mShelfMode == ShelfMode.Edit_Normal || mShelfMode == ShelfMode.Eidt_Drag) {
                selectAllText.setVisibility(View.VISIBLE);
                BookShelfAdapter adapter = getCurrentFolderAdapter();
                // Without a folder adapter, the text is left as it was and only its visibility
                // changes.
                if (adapter != null) {
                    if (adapter.isSelectedAll()) {
                        selectAllText.setText(R.string.public_cancel_select_all);
                    } else {
                        selectAllText.setText(R.string.public_select_all);
                    }
                }
            } else {
                selectAllText.setVisibility(View.GONE);
            }
        }
    }

    private void refreshFolderTitle() {
        ViewGridFolder shelf = getCurrentFolder();
        if (shelf != null && shelf != null && shelf.isShown()) {
            updateSelectAllText();
            refreshFolderView(shelf.getmClassName());
        }
    }

    /**
     * 更新章节状态
     */
    private void updateChapterStatus(String key, boolean isNewChap) {
        // A null or empty key matches nothing, so it returns at once.
        if (key == null || key.equals("")) {
            return;
        }
        // 更新第一层
        if (gridBookShelf != null && gridBookShelf.isShown()) {
            int heade = gridBookShelf.getFirstVisiblePosition();
            int last = gridBookShelf.getLastVisiblePosition();
            // The visible children are indexed from 0, so the count is last - first + 1. For
            // example, first 6 and last 17 gives 12 children, indices 0 to 11. A match here only
            // ends this loop; the open folder below is still checked.
            for (int i = 0; i <= last - heade; i++) {
                BookImageView view = (BookImageView) gridBookShelf.getChildAt(i);
                if (updateBookView(view, key, isNewChap)) {
                    break;
                }
            }
        }
        // 更新第二层
        if (folderFrame != null && folderFrame.isShown()) {
            ViewGridFolder shelf = getCurrentFolder();
            if (shelf != null) {
                int heade = shelf.getFirstVisiblePosition();
                int last = shelf.getLastVisiblePosition();
                for (int i = 0; i <= last - heade; i++) {
                    BookImageView view = (BookImageView) shelf.getChildAt(i);
                    if (updateBookView(view, key, isNewChap)) {
                        return;
                    }
                }
            }
        }
    }

    private boolean updateBookView(BookImageView view, String key, boolean isNewChap) {
        if (view != null) {
            if (view.isFolder) {
                // Only the first four holders of a folder are checked. A folder with 7 books
                // checks indices 0 to 3, and a book at index 4 or later is not updated here. A
                // folder with 2 books checks only 0 and 1.
                int count = 4;
                if (view.getChildHolderCount() <= 4) {
                    count = view.getChildHolderCount();
                }
                for (int i = 0; i < count; i++) {
                    if (updateHolderChapter(view, key, isNewChap, i)) {
                        return true;
                    }
                }
                return false;
            } else {
                return updateHolderChapter(view, key, isNewChap, 0);
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true on the first holder whose path equals the key, so callers stop searching. The
     * download percent and status are reloaded from the database, and the online flag is only ever
     * set, never cleared.
     */
    private boolean updateHolderChapter(BookImageView view, String key, boolean isNewChap, int i) {
        BookHolder holder = view.getChildHolderAt(i);
        if (holder != null && !TextUtils.isEmpty(holder.mBookPath) && holder.mBookPath.equals(key)) {
            DownloadState state = DBAdapter.getInstance().initState(holder.mBookPath);
            holder.bookStatus.mPercent = state.mPercent;
            holder.bookStatus.mStatus = state.mStatus;
            BookCoverDrawable drawable = view.getPostionDrawable(i);
            if (drawable == null) {
                drawable = view.getPostionDrawable(10);
            }
            if (drawable != null && isNewChap) {
                drawable.setOnline(true);
            }
            // postInvalidate rather than invalidate, so this redraw request is also valid when
            // called off the UI thread.
            view.postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * 是否显示创建书屋
     */
    public boolean isFolderShow() {
        if (folderFrame != null && folderFrame.isShown()) {
            return true;
        }
        return false;
    }

    /**
     * 文件夹内容是否正在拖拽
     */
    public boolean isFoldDraging() {
        ViewGridFolder view = getCurrentFolder();
        if (view != null && view.dragView != null && view.dragView.isShown()) {
            return true;
        }
        return false;
    }

    /**
     * 是否正在编辑创建
     */
    public boolean isEditingFolderName() {
        if ((folderNameLayout != null) && (folderNameLayout.getVisibility() == View.VISIBLE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否书架正在拖拽
     */
    public boolean isDragShow() {
        // The main grid's drag view is checked first, then the open folder's.
        if (this.gridBookShelf != null && this.gridBookShelf.dragView != null && this.gridBookShelf.dragView.isShown()) {
            return true;
        } else {
            ViewGridFolder view = getCurrentFolder();
            if (view != null && view.dragView != null && view.dragView.isShown()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void setmIGridFolderDismissListener(app.bookshelf.AnimationCallback mIGridFolderDismissListener) {
        this.bookshelfDataListener = mIGridFolderDismissListener;
    }

    /**
     * hideFolderWindow and finishEdit call doDismissPost only after their views have been removed.
     */
    interface DismissListener {
        void doDismissPost();
        void doDismissPrev();
    }

    /**
     * Every mode change goes through here, so the fragment's mode and the shared selection's mode
     * stay in step.
     */
    private void setShelfMode2(ShelfMode shelfMode) {
        mShelfMode = shelfMode;
        BookShelfSelection.getInstance().setShelfMode(mShelfMode);
    }

    /**
     * A null holder, as from exitEditMode, skips all of this. The pre-draw listener removes
     * itself, so it fires once, on the first frame after the cursor change.
     */
    private void onFolderDismissed(BookHolder holder) {
        if (holder != null) {
            DBAdapter.getInstance().deleteFolderIfIsEmpty(holder.mBookClass);
            changeCursor();
            final ViewTreeObserver observer = gridBookShelf.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    gridBookShelf.mIsFolderDismissing = false;
                    if (bookshelfDataListener != null) {
                        bookshelfDataListener.onAnimation(2);
                    }
                    return true;
                }
            });
        }
    }

    private void attachFolderDrag(BookHolder holder, BookDragView view) {
        if (holder != null && view != null) {
            // Both the shelf type update and the grid's folder info are set before the drag view
            // is marked as dismissed.
            DBAdapter.getInstance().updateShelftype(holder.mID, 4);
            gridBookShelf.setFolderInfo(holder, view);
            view.mIsDismiss = true;
        }
    }

    /**
     * For a folder, every book in it is selected, and a missing list selects nothing. For a single
     * book, only the holder at index 0 is added.
     */
    private void addSelectedBooks(BookImageView view) {
        if (view != null) {
            if (view.isFolder) {
                CopyOnWriteArrayList<BookHolder> holders = ShelfSyncManager.getInstance().getFolderBook(view.folderName);
                int size = 0;
                if (holders != null) {
                    size = holders.size();
                }
                for (int i = 0; i < size; i++) {
                    BookHolder holder = holders.get(i);
                    if (holder != null) {
                        BookShelfSelection.getInstance().addItem(holder);
                    }
                }
            } else {
                BookHolder holder = view.getChildHolderAt(0);
                if (holder != null) {
                    BookShelfSelection.getInstance().addItem(holder);
                }
            }
        }
    }

    //完成编辑
    private void finishEdit(DismissListener listener) {
        isAnimating = false;
        updateSelectAllTitle(isAnimating);
        // The count listener is detached before the selection is cleared, so a notification from
        // clear() cannot reach updateBottomBarStatus after the bar is gone.
        BookShelfSelection.getInstance().removeSelectCountChangeListener(selectCountListener);
        if (bottomLayout != null) {
            BookSHUtil.removeView(bottomLayout);
            bottomLayout = null;
        }
        removeFolderFrame();
        // The mode is reset before clearing the selection and refreshing the cursor, so both see
        // Normal. The listener runs after all state is reset.
        setShelfMode2(ShelfMode.Normal);
        gridBookShelf.setDragSelectActive(false);
        BookShelfSelection.getInstance().clear();
        changeCursor();
        if (listener != null) {
            listener.doDismissPost();
        }
        enableHeadByShelfMode();
    }

    private void beginEditMode() {
        // The listener is registered before the bar is created, so selection changes from here on
        // update the bar.
        BookShelfSelection.getInstance().addSelectCountChangeListener(selectCountListener);
        showBottomBar();
        showEditTitleBar();
        refreshFolderTitle();
        changeCursor();
    }

    //显示底部编辑界面
    private void showBottomBar() {
        // The bar is inflated once and added to the activity content, pinned to the bottom at the
        // menu height. On later calls it is reused: only an INVISIBLE bar slides back in, and a
        // VISIBLE one is left alone.
        if (bottomLayout == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.bookshelf_bottom_linearlayout, null, false);
            bottomLayout = (BottomRelativeLayout) view.findViewById(R.id.bottom_ll);
            bottomLayout.setIBottomClickListener(mEditClickListener);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_menu_height),
                    Gravity.BOTTOM);
            getActivity().addContentView(view, lp);
            updateBottomBarStatus();

            // The bar slides up from one full height of itself below (1) to its place (0).
            AnimUtil.translateView(bottomLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, shortAnimDuration, null);
        } else {
            if (bottomLayout.getVisibility() == View.INVISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                AnimUtil.translateView(bottomLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, shortAnimDuration, null);
            }
        }
    }

    /**
     * Returns null when there is no pager or no page with the current index as id. Each lookup
     * also hands this fragment to the page.
     */
    private ViewGridFolder getCurrentFolder() {
        ViewGridFolder view = null;
        if (folderPager != null) {
            view = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
            if (view != null) {
                view.setBookShelfFragment(this);
            }
        }
        return view;
    }

    private BookShelfAdapter getCurrentFolderAdapter() {
        ViewGridFolder view = getCurrentFolder();
        BookShelfAdapter adapter = null;
        if (view != null) {
            adapter = (BookShelfAdapter) view.getAdapter();
        }
        return adapter;
    }

    public void doDownRecommendAnimation() {
        // The shift runs from the last child back to index 0.
        gridBookShelf.animateReverseShift(gridBookShelf.getChildCount() - 1, 0);
    }

    public int getHeadHeight() {
        return headParent.getHeaderHeight();
    }

    /**
     * 书架头处于原位时返回true；若书架头已展开，则平滑滚回原位并返回false
     */
    public boolean smoothToOriginal() {
        // There are three outcomes. Scroll -UNIT scrolls back and returns false. Scroll 0 returns
        // true. Any other offset returns false without scrolling.
        if (headParent.getScrollY() == -ViewShelfHeadParent.UNIT) {
            headParent.smoothScrollTo(0);
            return false;
        }
        return headParent.getScrollY() == 0;
    }
}
