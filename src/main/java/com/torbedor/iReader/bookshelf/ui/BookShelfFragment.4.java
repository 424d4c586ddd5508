package com.torbedor.iReader.bookshelf.ui;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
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
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import app.bookshelf.FolderChangeListener;
import app.bookshelf.RootViewProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {

    private final static Object lock = new Object();
    /**
     * 5 dp converted to pixels once, when the class loads.
     */
    private static final int DEFAULT_GAP_PX = Util.dipToPixel2(APP.getAppContext(), 5);

    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridBookShelf;

    ////////////////////////////文件夹页面
    private LinearLayout folderEditLayout;
    private LinearLayout folderNameLayout;
    protected WindowControl windowControl;
    private EditText searchEdit;
    private View clearSearchView;
    private ProgressDialogHelper progressDialogHelper;
    ////////////////////////////底部编辑栏
    private BottomRelativeLayout bottomLayout;
    private RelativeLayout dragBarLayout;
    private LinearLayout bottomLayout2;
    private LinearLayout bottomBarLayout;

    private View dragBarView;
    FolderPagerAdapter folderPagerAdapter;
    
    private TextView confirmTextView;
    private TextView cancelTextView;
    private View folderBgView;
    private TextView selectAllText;
    private TextView deleteButton;
    /**
     * Milliseconds for every fade and slide of the folder and move-to-folder panels.
     */
    private long animDuration = 250;

    protected ZYDialog dialog;
    protected ZYDialog mSecondDialog;
    private FolderViewPager folderPager;

    private TextView mFoldOnlyCountText;
    private BookShelfFrameLayout folderFrame;
    private RelativeLayout bottomLayout3;

    private OpenBookView openBookView;

    private ZYToolbar toolbar;

    private ArrayList<String> classNames;
    private RootViewProvider folderDataListener;
    private BookShelfFrameLayout folderCoverFrame;
    private String currentFolderId;
    private ImageView blurView;
    private boolean isEditing;
    private boolean isFolderBusy;

    private int editBarHeight;

    private android.view.MenuItem editMenuItem;

    private SignController mSignManager;

    interface FolderDismissCallback {
        void doDismissPost();

        void doDismissPrev();
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal, //编辑模式
        Eidt_Drag,   //编辑模式拖拽状态
    }

    public ShelfMode mShelfMode = ShelfMode.Normal;

    private boolean isAnimating2 = false;

    private FolderChangeListener folderChangeListener = new FolderChangeListener() {
        @Override
        public void onFolderChange(String className) {
            refreshFolderView(className);
        }
    };

    private void adjustFoldOnlyTopMargin() {
        if (bottomLayout3 != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomLayout3.getLayoutParams();
            // 60 dp in multi-window mode, 120 dp otherwise. This matches
            // updateFolderContainerLayout, so keep the two values together.
            params.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            bottomLayout3.setLayoutParams(params);
        }
    }

    /**
     * Also refreshes the folder and move-to-folder titles, so every open panel shows the same
     * count.
     */
    public void updateBottomBarStatus() {
        if (bottomLayout != null) {
            int count = BookShelfManager.getInstance().getEditSize();
            // All books count as selected when the selection size equals the total book count,
            // which includes zero of zero.
            boolean isAllselect = count == ShelfSyncManager.getInstance().getTotalBooksCount();
            updateSelectAllTitle(isAllselect);
            boolean isSelectVoiceOrLocal = BookShelfManager.getInstance().isSelectVoiceOrLocal();

            updateFolderSelectedCount(count);
            updateFoldOnlySelectedCount(count);

            bottomLayout.setDeleteCount(count);
            if (cancelTextView != null) {
                cancelTextView.setText(count > 0 ? getResources().
                        getString(R.string.fold_selected_num, count) : getResources().getString(R.string.selected_book));
            }
            bottomLayout.setChildViewEnable(bottomLayout, count > 0);
            // The booklist action is disabled while any voice or local item is selected.
            bottomLayout.setBooklistEnable(isSelectVoiceOrLocal ? false : true);

            bottomLayout.setMoreLayoutEnable();
        }
    }

    /**
     * The rename reads searchEdit, so it runs after the editor is hidden. The cursor is refreshed
     * last, so the grid shows the stored name.
     */
    private void refreshFolderState() {
        hideFolderNameEdit();
        renameFolder();
        if (mShelfMode == ShelfMode.Edit_Normal || mShelfMode == ShelfMode.Eidt_Drag)
            selectAllText.setVisibility(View.VISIBLE);
        changeCursor();
    }

    private void removeEditItem(BookHolder bookHolder) {
        BookShelfManager.getInstance().removeItem(bookHolder);
    }

    private void addEditItem(BookHolder bookHolder) {
        BookShelfManager.getInstance().addItem(bookHolder);
    }
    
    /**
     * The first opening builds the overlay and its search listeners. Later openings only re-apply
     * the container margin, which can change with multi-window mode.
     */
    private void openFolder(BookImageView bookView) {
        if (bookView != null) {
            if (folderFrame == null) {
                createFolderView();
                initSearchListeners();
            } else {
                updateFolderContainerLayout();
            }
            notifyFolderViewPager(bookView.getFolderName());
            showFolderView();
        }
    }

    /**
     * Points the current page's grid at this fragment's listeners and remembers its class as
     * currentFolderId. In Edit_Normal drag-select is turned on and the adapter redrawn so the
     * selection marks show.
     */
    private void bindFolderGrid() {
        ViewGridFolder viewGridFolder = getCurrentFolder();
        if (viewGridFolder != null) {
            currentFolderId = viewGridFolder.getmClassName();

            viewGridFolder.setiNotifyListener(folderChangeListener);
            viewGridFolder.setIDismissFolderLitener(dismissFolderListener);
            viewGridFolder.setmILongClickListener(longClickListener);
            viewGridFolder.setOnBookItemClickListener(bookClickListener);
            BookShelfAdapter adapter = (BookShelfAdapter) viewGridFolder.getAdapter();
            adapter.setISelectedRefresh(mSelectionListener);
            if (BookShelfManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
                viewGridFolder.setDragSelectActive(true);
                adapter.notifyDataSetChanged();
            } else {
                viewGridFolder.setDragSelectActive(false);
            }
        }
        updateSelectAllText();
    }

    private void updateFolderSelectedCount(int count) {
        if (confirmTextView != null) {
            // In normal mode the selected-count title is hidden.
            if (mShelfMode == ShelfMode.Normal) {
                confirmTextView.setVisibility(View.GONE);
            } else {
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(count > 0 ? getResources().
                        getString(R.string.fold_selected_num, count) : getResources().getString(R.string.selected_book));
            }
        }
        updateSelectAllText();
    }

    /**
     * Updates only while the move-to-folder cover is visible.
     */
    private void updateFoldOnlySelectedCount(int count) {
        if (folderCoverFrame != null && folderCoverFrame.getVisibility() == View.VISIBLE
                && mFoldOnlyCountText != null) {
            mFoldOnlyCountText.setText(count > 0 ? getResources().
                    getString(R.string.fold_selected_num, count) : getResources().getString(R.string.selected_book));
        }
    }

    /**
     * Needs folderFrame from createFolderView and a non-empty class list; with a null name it
     * opens the first class. It also sets folderBgView, which showFolderView relies on, so call
     * this first.
     */
    public void notifyFolderViewPager(String classname){
        folderBgView = folderFrame.findViewById(R.id.view_bg);
        gridBookShelf.setIGridFolderDismissListener();
        gridBookShelf.u = -1;
        gridBookShelf.reset();
        int item = 0;
        classNames = DBAdapter.getInstance().queryShelfItemAllClass();
        if (classname ==null){
            currentFolderId = classNames.get(0);
        }else {
            currentFolderId = classname;
            item = classNames.indexOf(currentFolderId);
        }
        deleteButton.setText(currentFolderId);
        folderPager = (FolderViewPager) folderFrame.findViewById(R.id.folder_view_pager);
        folderPager.setBookShelfFragment(this);
        // The adapter is kept across openings and only its data is swapped, so existing pages
        // reuse it.
        if (folderPagerAdapter==null){
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), classNames );
        }else {
            folderPagerAdapter.changeData(classNames);
        }
        folderPager.setAdapter(folderPagerAdapter);
        // Page 0 is already current on a fresh adapter, so setCurrentItem(0) raises no page change
        // and the grid must be bound here directly.
        if (item ==0){
            bindFolderGrid();
        }
        folderPager.setCurrentItem(item);
        // Each page change retitles the folder and moves the listeners and drag-select state onto
        // the newly current grid.
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                deleteButton.setText(classNames.get(position));
                bindFolderGrid();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 刷新文件夹匹配的书籍
     */
    private void refreshFolderIfTimeSort() {
        // Only under time sort and only while the folder overlay is showing. It reopens at the
        // first class, because the order may have changed.
        if (BookSHUtil.isTimeSort() && folderFrame != null && folderFrame.getVisibility() == View.VISIBLE) {
            notifyFolderViewPager(null);
        }
    }

    /**
     * Does nothing for a blank or unchanged name, and nothing beyond a toast for a taken one. Both
     * database renames use the old currentFolderId, so they must run before it is reassigned.
     */
    private void renameFolder() {
        String className = searchEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(className) && !className.equals(currentFolderId)) {
            if (!checkFolderNameExists(className)) {
                int folderIndex = classNames.indexOf(currentFolderId);
                classNames.set(folderIndex, className);
                deleteButton.setText(className);
                DBAdapter.getInstance().updateShelfClassByClass(currentFolderId, className);
                DBAdapter.getInstance().updateClass(currentFolderId, className);
                currentFolderId = className;
                ViewGridFolder foldView = getCurrentFolder();
                foldView.setmClassName(className);
                refreshFolderView(currentFolderId);
            }
        }
    }

    /**
     * Returns true and shows a toast as a side effect. Reserved shelf-type names, the "without
     * category" label and every existing class, compared exactly and case-sensitively, count as
     * taken.
     */
    private boolean checkFolderNameExists(String className) {
        String storageInfo = getResources().getString(R.string.bookshelf__general__without_category);
        if (DBAdapter.isFolderTypeBookShelf(className) || className.equals(storageInfo)) {
            APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
            return true;
        }
        LinkedList<String> folders = DBAdapter.getInstance().queryAllClassfy();
        for (int i = 0; i < folders.size(); i++) {
            if (className.equals(folders.get(i))) {
                APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                return true;
            }
        }
        return false;
    }

    /**
     * The main grid is scrolled back only under time sort; the open folder grid is always scrolled
     * back.
     */
    private void scrollToTopDelayed(long timeMillis) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BookSHUtil.isTimeSort()) {
                    gridBookShelf.smoothScrollToPosition(0);
                }
                ViewGridFolder foldView = getCurrentFolder();
                if (foldView != null) {
                    foldView.smoothScrollToPosition(0);
                }

            }
        }, timeMillis);
    }

    /**
     * Lists folder rows (shelfItemType 2) in shelf order. It leaves out the folder the whole
     * selection already sits in. A mixed selection sees every folder, and a shelf-type selection
     * sees the folders other than the fixed built-in classes.
     */
    private void showMoveToFolderView(int size) {
        initFolderOnlyView();
        adjustFoldOnlyTopMargin();

        Cursor cursor = null;
        String bookClass = getCommonBookClass();
        String str;
        if (TextUtils.isEmpty(bookClass)) {
            str = "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder";
        } else if (DBAdapter.isFolderTypeBookShelf(bookClass)) {
            str = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder";
        } else {
            // folder names are user input, so quotes are escaped for the SQL literal
            str = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '" + bookClass.replace("'", "''") + "' order by shelfItemOrder";
        }
        cursor = DBAdapter.getInstance().execRawQuery(str);
        if (cursor != null) {
            ViewGridMoveToFolder foldOnlyGridView = (ViewGridMoveToFolder) bottomLayout3.findViewById(R.id.floder_only_grid_view);
            boolean isShowCreateFolder = true;

            // When the selection already sits in a shelf-type class, the create-folder entry is
            // not offered.
            if (!TextUtils.isEmpty(bookClass) && DBAdapter.isFolderTypeBookShelf(bookClass)) {
                isShowCreateFolder = false;
            }
            FolderGridAdapter folderGridAdapter = new FolderGridAdapter(APP.getAppContext(), foldOnlyGridView, cursor, isShowCreateFolder);
            foldOnlyGridView.setAdapter(folderGridAdapter);
            // The cover frame is added to the activity content only once; later calls reuse it in
            // place.
            if (folderCoverFrame.getParent() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
                getActivity().addContentView(folderCoverFrame, params);
            }
            foldOnlyGridView.setOnItemClickListener(folderItemClickListener);
            showFoldOnlyView(isShowCreateFolder, cursor.getCount());
        }
    }

    /**
     * Removal and nulling of openBookView are posted, so they run after the current callback
     * finishes. The cache is cleared right away.
     */
    private void clearFolderView() {
        isAnimating2 = false;
        if (openBookView != null) {
            openBookView.clearCache();
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookSHUtil.removeView(openBookView);
                openBookView = null;
            }
        });
    }

    /**
     * Gives the class shared by every selected book, or null for an empty or mixed selection. For
     * example, {A, A} gives A and {A, B} gives null. Once the first class is a shelf type, any
     * other shelf type counts as matching, and the first one's class is returned.
     */
    private String getCommonBookClass() {
        String bookClass = null;
        Collection<BookHolder> values = BookShelfManager.getInstance().getEditList().values();
        for (BookHolder bookHolder : values) {
            if (bookClass == null) {
                bookClass = bookHolder.mBookClass;
            } else {
                if (DBAdapter.isFolderTypeBookShelf(bookClass)) {
                    if (!DBAdapter.isFolderTypeBookShelf(bookHolder.mBookClass)) {
                        bookClass = null;
                        break;
                    }
                } else {
                    if (DBAdapter.isFolderTypeBookShelf(bookHolder.mBookClass)) {
                        bookClass = null;
                        break;
                    }
                    if (!bookClass.equals(bookHolder.mBookClass)) {
                        bookClass = null;
                        break;
                    }
                }
            }
        }
        return bookClass;
    }

    /**
     * isFolderBusy is cleared at the start, so anything that sets it during the slide-in
     * suppresses the create-folder dialog.
     */
    private void showFoldOnlyView(final boolean isShowCreateFolder, final int count) {
        ensureBlurView();
        isFolderBusy = false;
        folderCoverFrame.setVisibility(View.VISIBLE);
        dragBarView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        setBlurBackgroundVisible(true);
        AnimUtil.alphaView(dragBarView, 0, 1, animDuration, false, null);
        AnimUtil.alphaView(blurView, 0, 1, animDuration, false, null);
        AnimUtil.translateView(bottomLayout3, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                animDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // This local count shadows the parameter. It holds the selection size
                        // re-read when the animation starts, not the number of folder rows.
                        int count = BookShelfManager.getInstance().getEditSize();
                        updateFoldOnlySelectedCount(count);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 没有文件夹时,弹出dialog
                        if (count == 0 && !isShowCreateFolder && !isEditing && !isFolderBusy) {
                            showCreateFolderDialog(getActivity());
                        }
                    }
                });
    }

    /**
     * Inflates the folder overlay once and attaches it to the provider's root view, or to the
     * window decor view when there is none. The activity must be an ActivityBase.
     */
    @SuppressLint("InflateParams")
    private void createFolderView() {
        ensureBlurView();
        // 初始化状态
        if (getActivity() != null) {
            ViewGroup root = folderDataListener == null ? null : folderDataListener.getRootView();
            if (root == null) {
                root = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            folderFrame = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.bookshelf_folder_layout, null);
            folderFrame.setClipToPadding(false);
            selectAllText = (TextView) folderFrame.findViewById(R.id.tv_folder_select_all);
            selectAllText.setOnClickListener(barClickListener);
            selectAllText.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));
            deleteButton = (TextView) folderFrame.findViewById(R.id.tv_folder_name);
            deleteButton.setOnClickListener(barClickListener);
            searchEdit = (EditText) folderFrame.findViewById(R.id.etv_folder_name);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);//设置软键盘回车键显示文本为“完成”
            folderNameLayout = (LinearLayout) folderFrame.findViewById(R.id.ll_folder_name);
            clearSearchView = (View) folderFrame.findViewById(R.id.iv_folder_name);
            folderFrame.setmIClickShadowAreaListener(shadowClickListener);
            confirmTextView = (TextView) folderFrame.findViewById(R.id.title_selected_books);
            confirmTextView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));
            // With a transparent status bar, top padding equal to its height keeps the title out
            // from under the bar.
            if (((ActivityBase)getActivity()).isTransparentStatusBarAble()) {
                confirmTextView.setPadding(confirmTextView.getPaddingLeft(), Util.getStatusBarHeight(),
                        confirmTextView.getPaddingRight(), confirmTextView.getPaddingBottom());
            }
            folderEditLayout = (LinearLayout) folderFrame.findViewById(R.id.bookshelf_folder_ll);
            updateFolderContainerLayout();
            root.addView(folderFrame);
            updateFolderSelectedCount(BookShelfManager.getInstance().getEditSize());
        }
    }

    private void updateFolderContainerLayout() {
        if (folderEditLayout != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            folderEditLayout.setLayoutParams(params);
        }
    }

    /**
     * Fades in the background and blur and slides the folder panel up over animDuration.
     */
    private void showFolderView() {
        folderFrame.setVisibility(View.VISIBLE);
        folderBgView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        setBlurBackgroundVisible(true);
        AnimUtil.alphaView(folderBgView, 0, 1, animDuration, false, null);
        AnimUtil.alphaView(blurView, 0, 1, animDuration, false, null);
        AnimUtil.translateView(folderEditLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                animDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        updateSelectAllText();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The page is looked up by a view id equal to the current position.
                        // Listeners are bound again once the slide ends, in case the page did not
                        // exist before.
                        ViewGridFolder viewGridFolder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
                        if (viewGridFolder != null) {
                            viewGridFolder.setBookShelfFragment(BookShelfFragment.this);
                            viewGridFolder.setiNotifyListener(folderChangeListener);
                            viewGridFolder.setIDismissFolderLitener(dismissFolderListener);
                            viewGridFolder.setmILongClickListener(longClickListener);
                            viewGridFolder.setOnBookItemClickListener(bookClickListener);
                            viewGridFolder.setDragSelectActive(BookShelfManager.getInstance().
                                    getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal);
                            BookShelfAdapter adapter = (BookShelfAdapter) viewGridFolder.getAdapter();
                            adapter.setISelectedRefresh(mSelectionListener);
                        }
                    }
                });
        updateSelectAllText();
    }

    /**
     * Ignored while a folder drag is in progress. The title is swapped for an editor holding the
     * current name.
     */
    private void enterFolderNameEdit() {
        if (isFoldDraging())
            return;
        final String currentName = deleteButton.getText().toString();
        searchEdit.setText(currentName);
        selectAllText.setVisibility(View.GONE);
        deleteButton.setVisibility(View.INVISIBLE);
        folderNameLayout.setVisibility(View.VISIBLE);
        AnimUtil.scaleView(folderNameLayout, 0, 1, 1, 1, 200, true, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        folderEditLayout.setOnClickListener(barClickListener);
                        searchEdit.setFocusableInTouchMode(true);
                        searchEdit.requestFocus();
                        final String currentName = searchEdit.getText() == null ? "" : searchEdit
                                .getText().toString();
                        // Names are capped at 10 characters. A 12-character name keeps its first
                        // 10, and the input limit then stops longer typing.
                        if (currentName.length() > 10) {
                            searchEdit.setText(currentName.substring(0, 10));
                        }
                        // Failures while setting the limit or selection are only logged; the
                        // editor still gets its highlight and keyboard.
                        try {
                            Util.limitInputLength(searchEdit, 10);
                            searchEdit.setSelection(searchEdit.getText().length());
                            searchEdit.selectAll();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        searchEdit.setHighlightColor(ThemeManager.getInstance().getColor(
                                R.color.theme_red_font_color));
                        // The keyboard is requested one more message later, after the focus
                        // request has been handled.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.requestVirtualKeyboard(getActivity(), searchEdit);
                            }
                        });

                    }
                });
            }
        });
    }
}
