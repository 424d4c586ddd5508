package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import anim.AnimUtil;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger2;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {

    private static final Object lock = new Object();
    private static final int folderPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int DEFAULT_GAP_PX = Util.dipToPixel2(APP.getAppContext(), 5);

    private FrameLayout rootLayout;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridBookShelf;
    private BookShelfGridAdapter shelfAdapter;
    private View headerView;
    private ZYToolbar mToolbar;

    private FrameLayout backgroundLayout;

    private LinearLayout bottomLayout2, bottomBarLayout;

    private View clearSearchView;
    private View editBarMask;
    private BookImageView animCover;
    private TextView confirmTextView;
    private TextView cancelTextView;
    protected WindowControl windowControl;
    private PlayTrendsView playTrendsView;
    private View cloudSlidBarView;
    private TitleBar titleBar;
    private View decorationView;

    private int editBarHeight;

    protected ZYDialog dialog;

    private ProgressDialogHelper progressDialogHelper;


    interface DismissListener {
        void doDismissPrev();

        void doDismissPost();
    }

    private long animDuration = 250;
    private long shortAnimDuration = 150;

    private int gridColumnCount;
    private int mTopOffset;

    /**
     * Rewrites the stored shelf order on a background thread, then refreshes the grid on the UI
     * thread. sortType 1 orders by sortpinyin, 2 puts folders first, 3 orders by most recent
     * reading, and 4 puts books with bookid 0 first. Each row gets the next number counting up
     * from 1000000.
     */
    private void sortShelf(final int sortType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = "";
                // Starting value for top-level order numbers. Case 4 replaces it with the next
                // free number after the books with bookid 0.
                int index = 1000000;
                switch (sortType) {
                    case 1:
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id order by  sortpinyin ";

                        break;
                    // shelfItemType desc puts folders (type 2) ahead of books (type 1); within
                    // each group the order is by sortpinyin.
                    case 2:
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id order by shelfItemType desc  ,  sortpinyin ";
                        break;
                    case 3:
                        // A folder's time is the latest readlasttime of any book in its class, so
                        // a folder ranks by its most recently read book.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin , case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time  from " +
                                " (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  time desc , sortpinyin";
                        break;
                    case 4:
                        // Books with bookid 0 are numbered first, from 1000000 upward. The query
                        // below skips them and carries on from the returned number, so they stay
                        // ahead of everything else.
                        index = updateUnlinkedBookOrder();
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from " +
                                " (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  order by  sortpinyin ";
                        break;
                }
                // Holding the DBAdapter instance's lock across the transaction keeps other code
                // that locks on it from interleaving writes with the renumbering.
                synchronized (DBAdapter.getInstance()) {

                    DBAdapter.getInstance().beginTransaction();

                    applySortOrder(sql, index);

                    sortFolderBooks(sortType);

                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();

                }
                // Runs only after the transaction ends, so the refresh reads the new order.
                // isSortShowing is cleared here, once the sort has finished.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshShelfData();
                        progressDialogHelper.dismissDialog();
                        gridBookShelf.smoothScrollToPosition(0);
                        isSortShowing = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Numbers rows in the order the query returns them, starting at index. Type 1 rows update a
     * single book by id; type 2 rows update a folder by its class name. A null or empty cursor
     * changes nothing, but the cursor is still closed.
     */
    private void applySortOrder(String sql, int index) {
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            int item_id = -1, item_type = -1, item_class = -1;
            while (cursor.moveToNext()) {
                // Column indexes are looked up once, on the first row, and reused for the rest.
                if (item_id == -1) {
                    item_id = cursor.getColumnIndex("shelfItemId");
                }
                if (item_type == -1) {
                    item_type = cursor.getColumnIndex("shelfItemType");
                }

                if (item_class == -1) {
                    item_class = cursor.getColumnIndex("shelfItemClass");
                }

                int id = cursor.getInt(item_id);
                int type = cursor.getInt(item_type);
                String name = cursor.getString(item_class);

                if (type == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(id, index);
                } else if (type == 2) {
                    DBAdapter.getInstance().updateShelfOrderByClass(name, index);
                }
                index++;
            }
        }
        Util.close(cursor);
    }

    /**
     * Numbers top-level books whose bookid is 0 by ext_txt3, starting at 1000000, and returns the
     * next unused number. For example, three such books get 1000000 to 1000002 and the method
     * returns 1000003. With no such books it returns 1000000.
     */
    protected int updateUnlinkedBookOrder() {
        String sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  " +
                "(select * from shelfitem where shelfItemType == 1 )  a  " +
                "left join booklist b  on shelfItemId == id where bookid == 0 order by ext_txt3";

        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        int index = 1000000;
        if (cursor != null && cursor.getCount() > 0) {
            int item_id = -1;
            while (cursor.moveToNext()) {
                if (item_id == -1) {
                    item_id = cursor.getColumnIndex("shelfItemId");
                }

                int id = cursor.getInt(item_id);
                DBAdapter.getInstance().updateShelfOrderById(id, index);
                index++;
            }
        }
        Util.close(cursor);
        return index;
    }

    /**
     * Renumbers the books inside every folder, starting each folder again at 1000000. Types 1 and
     * 2 share one order: ext_txt3, then most recently read. In case 4, books with bookid 0 (except
     * type 13) come first, and books with bookid != 0 continue from the next number. Type 13 books
     * with bookid 0 match neither query and keep their old in-folder order.
     */
    private void sortFolderBooks(int sortType) {
        String sql = "";
        String sql_no_local = "";
        switch (sortType) {
            case 1:
            case 2:
                sql = "select id , name , ext_txt3 from booklist where class == ? " +
                        " order by ext_txt3 , readlasttime desc ";
                break;
            case 3:
                sql = "select id , name , readlasttime from booklist where class == ? " +
                        " order by readlasttime desc  , ext_txt3";
                break;
            case 4:
                sql = "select id , name , bookid from booklist where class == ? " +
                        " and bookid == 0  and type != 13 order by ext_txt3";
                sql_no_local = "select id , name , bookid from booklist where class == ? " +
                        " and bookid != 0  order by ext_txt3";
                break;
        }
        ArrayList<String> allClass = DBAdapter.getInstance().queryShelfItemAllClass();
        // No folders means there is nothing to renumber inside folders.
        if (null == allClass || allClass.isEmpty()) return;
        for (String className : allClass) {
            int index = 1000000;
            // local book
            index = updateFolderBookOrder(sql, className, index);
            // netbook
            if (sortType == 4)
                updateFolderBookOrder(sql_no_local, className, index);
        }
    }

    /**
     * Numbers the books returned for one folder in query order and returns the next unused number,
     * so a second query can continue the sequence.
     */
    private int updateFolderBookOrder(String sql, String className, int index) {
        Cursor cursor = DBAdapter.getInstance().queryShelfFolderBooks(sql,
                new String[]{className});
        int key_id = -1;
        while (cursor.moveToNext()) {
            if (key_id == -1) {
                key_id = cursor.getColumnIndex("id");
            }
            int id = cursor.getInt(key_id);
            DBAdapter.getInstance().updateShelfOrderInFolderById(id, index);
            index++;
        }
        Util.close(cursor);
        return index;
    }

    private boolean isBlocking = false;
    private boolean isAnimating = false;
    private boolean isSortShowing = false;

    /**
     * Only in edit modes. The title, which acts as the select-all button, is disabled when the
     * shelf has no books. It switches to "cancel select all" only when every book is selected and
     * there is at least one book.
     */
    private void updateEditBarState() {
        if (mShelfMode == ShelfMode.Normal || titleBar == null) {
            return;
        }
        int booksCount = ShelfSyncManager.getInstance().getTotalBooksCount();
        if (booksCount == 0) {
            if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(false);
            }
        } else {
            if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(true);
            }
        }
        if (booksCount != 0 && BookShelfManager.getInstance().getBooksEditSize() == booksCount) {
            updateSelectAllTitle(true);
        } else {
            updateSelectAllTitle(false);
        }
    }

    /**
     * isAnimating doubles as the "everything is selected" flag that toggleSelectAll reads to pick
     * a direction. The title is set only when its text actually changes.
     */
    private void updateSelectAllTitle(boolean flag) {
        isAnimating = flag;
        if (flag) {
            if (titleBar != null && !getResources().getString(R.string.public_cancel_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_cancel_select_all);
            }
        } else {
            if (titleBar != null && !getResources().getString(R.string.public_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_select_all);
            }
        }
    }

    private void refreshFolderView(String className) {
        refreshFolder2(className, false);
    }

    /**
     * With dismissIfNoBook set, an empty or null folder result closes the folder instead of
     * showing an empty list.
     */
    private void refreshFolder2(String className, boolean dismissIfNoBook) {
        BookShelfAdapter adapter = getCurrentFolderAdapter();
        if (adapter != null) {
            CopyOnWriteArrayList<BookHolder> holders = ShelfSyncManager.getInstance().refreshFolder(className);
            if (dismissIfNoBook && (holders == null || holders.size() == 0)) {// 结束书架编辑 返回到第一层的状态
                dismissFolder(null, null);
            } else {
                adapter.changeCursor(holders);
            }
        }
    }

    private int mSelectedCount = 0;

    public enum ShelfMode {Normal, Edit_Normal, Eidt_Drag}

    public ShelfMode mShelfMode = ShelfMode.Normal;

    /**
     * 全选 取消全选切换
     */
    private void toggleSelectAll() {
        // Ignored while dragging, while the header is being pulled, while blocked, or outside
        // Edit_Normal.
        if (isDragShow() || isPullingHead() || isBlocking || mShelfMode != ShelfMode.Edit_Normal) {
            return;
        }
        ShelfSyncManager dataManager = ShelfSyncManager.getInstance();
        // mSelectedCount counts the books touched in either direction. A folder adds the number of
        // books inside it, not 1.
        mSelectedCount = 0;
        // isAnimating true means everything is currently selected, so this branch deselects
        // everything.
        if (isAnimating) {//cancel_all
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", "0");
            BEvent.event("mu0201", map);
            for (int i = 0; i < dataManager.getCount(); i++) {
                ShelfSyncManager.ShelfBean bean = dataManager.getBean(i);
                if (bean != null && bean.item != null && bean.bookHolder != null
                        && bean.item.shelfItemType == 1) {
                    mSelectedCount++;
                    removeEditItem(bean.bookHolder);
                } else if (ShelfSyncManager.isShelfBeanFolder(bean)) {
                    CopyOnWriteArrayList<BookHolder> folderList = ShelfSyncManager.getInstance().getFolderBook(bean.item.shelfItemClass);
                    int totalSize = folderList == null ? 0 : folderList.size();
                    for (int j = 0; j < totalSize; j++) {
                        removeEditItem(folderList.get(j));
                    }
                    mSelectedCount += totalSize;
                }
            }
            updateSelectAllTitle(false);
        } else {// select_all
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", "1");
            BEvent.event("mu0201", map);
            for (int i = 0; i < dataManager.getCount(); i++) {
                ShelfSyncManager.ShelfBean bean = dataManager.getBean(i);
                if (bean != null && bean.item != null && bean.bookHolder != null
                        && bean.item.shelfItemType == 1) {
                    mSelectedCount++;
                    addEditItem(bean.bookHolder);
                } else if (ShelfSyncManager.isShelfBeanFolder(bean)) {
                    CopyOnWriteArrayList<BookHolder> folderList = ShelfSyncManager.getInstance().getFolderBook(bean.item.shelfItemClass);
                    int totalSize = folderList == null ? 0 : folderList.size();
                    for (int j = 0; j < totalSize; j++) {
                        addEditItem(folderList.get(j));
                    }
                    mSelectedCount += totalSize;
                }
            }
            updateSelectAllTitle(true);
        }
        shelfAdapter.notifyDataSetChanged();
    }

    private void onDoneClick() {
        // Leaving edit mode is ignored while a drag is showing.
        if ((mShelfMode == ShelfMode.Edit_Normal || mShelfMode == ShelfMode.Eidt_Drag) && !isDragShow()) {
            BEvent.event("edit_finish");
            hideAllBars(null, false);
        }
    }

    private void onAddBookClick() {
        if (isPullingHead() || isBlocking) {
            return;
        }
        BehaviorLogger2.clickBookshelfEvent("add", "", "", "", "", "");
        onMenuOpened();
    }

    private void onSearchClick() {
        // The flag is set before the mode check, so it is recorded even when the button only exits
        // edit mode.
        SPHelperTemp.getInstance().setBoolean("book_shelf_search", true);
        // Outside edit mode this opens search. In either edit mode the same button exits edit mode
        // instead, unless a drag is showing.
        if (mShelfMode != ShelfMode.Edit_Normal
                && mShelfMode != ShelfMode.Eidt_Drag) {
            BehaviorLogger2.clickBookshelfEvent("search", "", "", "", "", "");
            PluginFactory.launchSearchPlugin(getActivity(), 1);
        } else {
            if (!isDragShow()) {
                hideAllBars(null, false);
            }
        }
    }

    /**
     * The edit title bar is built once and kept. Later calls only show it again, with the same
     * slide-in, if it was left INVISIBLE.
     */
    public void showEditTitleBar() {
        if (bottomLayout2 == null) {
            bottomLayout2 = new LinearLayout(APP.getAppContext());
            bottomLayout2.setOrientation(LinearLayout.VERTICAL);
            titleBar = new TitleBar(APP.getAppContext());
            // With a transparent status bar, the bar grows by the status bar height and its
            // content is padded down by that amount, so the title sits below the status bar.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height) + Util.getStatusBarHeight();
                titleBar.setPadding(titleBar.getPaddingLeft(), Util.getStatusBarHeight(), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }

            // Consumes every touch so taps on the bar never reach the shelf underneath.
            bottomLayout2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleBar.setTitlePadding(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitle(R.string.public_select_all);
            titleBar.setTitleSize(16.0f);
            titleBar.setTitleColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
            titleBar.setContentInsetLeft(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitleOnClickListenerWithoutWaterWave(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });
            TextMenu doneMenu = new TextMenu.Builder().text(APP.getString(R.string.plugin_finish)).marginRight(Util.dipToPixel(APP.getAppContext(), 10)).textSize(16.0f)
                    .textColor(getResources().getColorStateList(R.color.bookshelf_select_all_selector)).menuItemClick(new Menu.MenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(View v) {
                            onDoneClick();
                        }
                    }).build();
            titleBar.addMenu(doneMenu);
            ThemeUtil.setViewBackground(titleBar);
            addThemeView(titleBar.getTitleView(), "textColor", R.color.theme_big_title_color);
            addThemeView(doneMenu.getMenuView(), "textColor", R.color.theme_big_title_color);
            cancelTextView = new TextView(APP.getAppContext());
            cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            cancelTextView.setSingleLine();
            cancelTextView.setTextColor(getResources().getColor(R.color.color_FF4A4A4A));
            cancelTextView.setGravity(Gravity.CENTER);
            int size = BookShelfManager.getInstance().getEditSize();
            cancelTextView.setText(size > 0 ? getResources().getString(R.string.fold_selected_num, size) : getResources().getString(R.string.selected_book));
            updateFolderSelectedCount(size);

            titleBar.addView(cancelTextView, new TitleBar.LayoutParams(Gravity.CENTER));

            bottomLayout2.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));
            /**阴影效果**/
            cloudSlidBarView = new View(APP.getAppContext());
            cloudSlidBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
            bottomLayout2.addView(cloudSlidBarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));
            // Inserted directly above mToolbar in child order, so it draws over the toolbar.
            int index = rootLayout.indexOfChild(mToolbar);
            // The extra 6dp beyond editBarHeight leaves room below the title bar for the shadow
            // strip.
            rootLayout.addView(bottomLayout2, index + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight + Util.dipToPixel2(APP.getAppContext(), 6)));
            // Slides in from one full bar height above its resting place (Y from -1 to 0 of its
            // own height).
            AnimUtil.translateView(bottomLayout2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, shortAnimDuration, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The background fades out only while it is still attached to rootLayout.
            if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                AnimUtil.alphaView(backgroundLayout, 1f, 0f, shortAnimDuration, true, null);
            }
        } else {
            if (bottomLayout2.getVisibility() == View.INVISIBLE) {
                bottomLayout2.setVisibility(View.VISIBLE);
                AnimUtil.translateView(bottomLayout2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, shortAnimDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                    AnimUtil.alphaView(backgroundLayout, 1f, 0f, shortAnimDuration, true, null);
                }
            }
        }

        // The decoration view is always hidden while the edit bar is up, whether or not the bar
        // was just built.
        if (decorationView != null) {
            decorationView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the empty-shelf hint once and adds it to headParent. Later calls only make it visible
     * again if it was left INVISIBLE.
     */
    private void showNoBookView() {
        if (bottomBarLayout == null) {
            bottomBarLayout = new LinearLayout(APP.getAppContext());
            bottomBarLayout.setOrientation(LinearLayout.VERTICAL);
            bottomBarLayout.setGravity(Gravity.CENTER);
            // The top gap scales 300 px against a 1920 px display height. For example, a 1280 px
            // display gives 1280 * 300 / 1920 = 200 px. The multiplication comes before the
            // division so integer division does not lose precision.
            bottomBarLayout.setPadding(0, mTopOffset + gridColumnCount + DeviceInfor.DisplayHeight() * 300 / 1920, 0, 0);
            /**中间icon**/
            ImageView imageView = new ImageView(APP.getAppContext());
            imageView.setImageResource(R.drawable.bookshelf_no_book_img);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(Util.dipToPixel2(APP.getAppContext(), 150), Util.dipToPixel2(APP.getAppContext(), 100));
            imgParams.gravity = Gravity.CENTER_HORIZONTAL;
            bottomBarLayout.addView(imageView, imgParams);
            /**下方的textView**/
            TextView tipText = new TextView(APP.getAppContext());
            tipText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tipText.setText(getResources().getString(R.string.bookshelf_none_book_tip));
            tipText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams imgParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imgParams1.topMargin = Util.dipToPixel2(APP.getAppContext(), 3);
            bottomBarLayout.addView(tipText, imgParams1);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.CENTER_HORIZONTAL;
            headParent.addView(bottomBarLayout, fl);
        } else {
            if (bottomBarLayout.getVisibility() == View.INVISIBLE) {
                bottomBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
