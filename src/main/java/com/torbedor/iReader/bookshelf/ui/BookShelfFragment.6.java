package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.CloudActivityLauncher;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger2;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookShelfAddWindow;
import com.torbedor.iReader.ui.view.widget.BSCircleTagTextView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import app.bookshelf.MenuClickListener;
import java.util.ArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {

    public enum ShelfMode {
        Normal, // 正常模式
        Edit_Normal, // 编辑模式
        Eidt_Drag, // 编辑模式可拖动
    }

    private final static Object lock = new Object();
    // 打开书动画
    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialogHelper;

    //搜索框
    private EditText searchEdit;
    private View searchBarView;
    private View clearSearchView;
    private TextView deleteButton;
    private TextView confirmTextView;
    private TextView cancelTextView;
    private BookShelfMenuHelper menuHelper;
    private BookShelfAddWindow bookCityDialog;
    protected WindowControl windowControl;
    private FrameLayout rootLayout;
    private View decorationView;
    private BookShelfGridAdapter shelfAdapter;
    private ShelfBookItem bookItemFactory;
    protected ZYDialog dialog;
    protected ZYDialog mSecondDialog;
    FolderPagerAdapter folderPagerAdapter;
    private BookShelfFrameLayout folderFrame;
    private BookShelfFrameLayout folderCoverFrame;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridBookShelf;
    private LinearLayout folderNameLayout;
    private GuidePopupManager guideHelper;

    private RelativeLayout dragBarLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomLayout2;
    private RelativeLayout bottomLayout3;
    private TextView selectAllText;

    public boolean isPullingHead() {
        int scrolly = headParent.getScrollY();
        // A scroll of exactly -UNIT is the settled open header and does not count as pulling; any
        // other negative scroll does.
        return scrolly < 0 && scrolly != -ViewShelfHeadParent.UNIT;
    }

    private void endExitAnim(final boolean fromExitBook, final boolean isOverStatus) {
        if (openBookView != null) {
            // Without a start point there is nothing to animate back to, so the folder view is
            // cleared at once and no notification dialog is offered.
            if (!openBookView.isFirstPointSetted()) {
                clearFolderView();
            } else {
                openBookView.endAnim(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        clearFolderView();
                        // The notification dialog is offered only after the closing animation ends
                        // and only when leaving a book.
                        if (fromExitBook) {
                            NotificationSwitchManager.tryShowDialog(getActivity(), isOverStatus);

                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }, bookItemFactory);
            }
        }
    }

    private ArrayList<MenuItem> sortMenuItems = null;
    // 已选择排序时忽略后续点击
    private boolean isSortShowing = false;


    private void showSortMenu() {
        if (sortMenuItems == null) {
            sortMenuItems = IMenu.initBookShelSortfMenu();
        }
        // The dialog is reused while it exists. Dismissing it clears the field, so the next call
        // rebuilds it with the current sort mode and night setting.
        if (mSecondDialog == null) {
            View sortRootView = View.inflate(getActivity(), R.layout.bookshelf_menu_sort, null);

            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                sortRootView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
            } else {
                sortRootView.setBackgroundResource(R.drawable.pop_list_shadow);
            }
            BSCircleTagTextView sortByTime = (BSCircleTagTextView) sortRootView.findViewById(R.id.bookshelf_sort_by_time);
            BSCircleTagTextView sortByName = (BSCircleTagTextView) sortRootView.findViewById(R.id.bookshelf_sort_by_name);
            BSCircleTagTextView sortByFolder = (BSCircleTagTextView) sortRootView.findViewById(R.id.bookshelf_sort_by_folder);
            BSCircleTagTextView sortByLocal = (BSCircleTagTextView) sortRootView.findViewById(R.id.bookshelf_sort_by_local);

            // Tags carry the sort mode each option stands for (time 3, name 1, folder 2, local 4);
            // setSortMode compares against the saved mode to mark the current choice.
            sortByTime.setTag(Integer.valueOf(3));
            sortByName.setTag(Integer.valueOf(1));
            sortByFolder.setTag(Integer.valueOf(2));
            sortByLocal.setTag(Integer.valueOf(4));

            int mode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            int color = Util.getNightColor(ThemeManager.getInstance().getColor(R.color.color_A6222222));

            sortByTime.setTextColor(color);
            sortByName.setTextColor(color);
            sortByFolder.setTextColor(color);
            sortByLocal.setTextColor(color);

            sortByTime.setSortMode(mode);
            sortByName.setSortMode(mode);
            sortByFolder.setSortMode(mode);
            sortByLocal.setSortMode(mode);

            sortByTime.setOnClickListener(sortClickListener);
            sortByName.setOnClickListener(sortClickListener);
            sortByFolder.setOnClickListener(sortClickListener);
            sortByLocal.setOnClickListener(sortClickListener);

            mSecondDialog = ZYDialog.newDialog(getActivity()).setGravity(Gravity.CENTER)
                    .setWindowWidth(PluginRely.getDisplayWidth() - Util.dipToPixel(getResources(), 20) * 2)
                    .setRootView(sortRootView)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            // Menu key release closes the dialog, matching the key that opened it.
                            if (mSecondDialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                    && KeyEvent.ACTION_UP == event.getAction()) {
                                mSecondDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            mSecondDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mSecondDialog = null;
                }
            });
        }
        mSecondDialog.show();

    }

    private void onMenuItemSelected(final MenuItem item) {
        // While the flag is set, every later selection is ignored. The flag is set before the
        // progress dialog and the sort, so a second tap cannot start a second sort.
        if (isSortShowing) {
            return;
        }
        if (!isSortShowing) {
            isSortShowing = true;
            progressDialogHelper.showDialog(APP.getString(R.string.barcode_processing), false, null);

            ArrayMap<String, String> map = new ArrayMap<String, String>();

            // Menu ids map to a different stored sort mode and a different "tg" value: 1 sorts by
            // 1 and logs tg 2, 2 sorts by 2 and logs tg 3, 3 sorts by 4 and logs tg 4, 4 sorts by
            // 3 and logs tg 1. Keep the sort mode and the saved config value equal in each case.
            switch (item.mId) {
                case 1:
                    map.put("tg", "2");
                    changeSortType(1);
                    ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
                    break;

                case 2:
                    map.put("tg", "3");
                    changeSortType(2);
                    ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(2);
                    break;
                case 3:
                    map.put("tg", "4");
                    changeSortType(4);
                    ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(4);
                    break;
                case 4:
                    map.put("tg", "1");
                    changeSortType(3);
                    ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
                    break;
                default:
                    break;
            }
            BEvent.event("mu04", map);
        }
    }


    @Override
    public boolean onMenuOpened() {
        // The add menu only toggles when no folder, folder cover or bottom edit bar is showing.
        // The method returns true in every case, so the menu key is always consumed.
        if ((folderCoverFrame == null || !folderCoverFrame.isShown()) && (folderFrame == null || !folderFrame.isShown())
                && (bottomLayout == null || !bottomLayout.isShown())) {

            // While a guide popup shows, the menu key is consumed without opening the add menu.
            if (guideHelper != null && guideHelper.isShowing()) {
                return true;
            }

            // An open header is scrolled back to 0 before the add menu is shown or hidden.
            if (headParent.getScrollY() == -ViewShelfHeadParent.UNIT) {
                headParent.smoothScrollTo(0);
            }
            if (dialog != null && dialog.isShowing()) {
                dismissAddMenu(null);
            } else {
                showAddMenu();
            }
        }
        return true;
    }

    @SuppressLint("RtlHardcoded")
    private void showAddMenu() {
        // A new helper and click listener are made on every call, but the dialog is built only
        // when none exists.
        menuHelper = new BookShelfMenuHelper(getActivity());
        menuHelper.setIBottomClickListener(new MenuClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated quick taps are dropped so one action runs once.
                if (Util.inQuickClick()) {
                    return;
                }
                Runnable doRun = null;
                int id = ((Integer) v.getTag()).intValue();
                // Tags 7, 10, 9 and 8 pick the action. Any other tag leaves doRun null, and the
                // tap only closes the menu.
                switch (id) {

                    case 7:
                        doRun = new Runnable() {
                            public void run() {
                                BEvent.event("bkRec");
                                String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK) + "&pk=bkRec";
                                OnlineUrlLauncher.startOnlineURL(getActivity(), url, false);
                            }
                        };
                        break;
                    case 10:
                        doRun = new Runnable() {
                            public void run() {
                                BehaviorLogger2.clickBookshelfEvent("button", "", "我的书籍", "add", "添加", "");
                                CloudActivityLauncher.startCloudShelf(getActivity());
                            }
                        };
                        break;
                    case 9:
                        doRun = new Runnable() {
                            public void run() {
                                BehaviorLogger2.clickBookshelfEvent("button", "", "本机导入", "add", "添加", "");
                                showLocalBookFragment();
                            }
                        };
                        break;
                    case 8:
                        doRun = new Runnable() {
                            public void run() {
                                BehaviorLogger2.clickBookshelfEvent("button", "", "WLAN传书", "add", "添加", "");
                                openWifiSend();
                            }
                        };
                        break;

                    default:
                        break;
                }
                dismissAddMenu(doRun);
            }
        });
        if (dialog == null) {
            dialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.Animation_bookshelfAddAnim)
                    .setGravity(Gravity.TOP | Gravity.RIGHT)
                    .setTransparent(true)
                    .setDimAmount(0)
                    .setWindowWidth(LayoutParams.WRAP_CONTENT)
                    .setRootView(menuHelper.getRootView())
                    .setOffsetX(Util.dipToPixel2(getActivity(), 3))
                    .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            if (BookShelfFragment.this.dialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                    && KeyEvent.ACTION_UP == event.getAction()) {
                                BookShelfFragment.this.dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            // Dismissal clears both the dialog and the helper so the next showAddMenu starts
            // fresh.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    menuHelper = null;
                    BookShelfFragment.this.dialog = null;
                }
            });
        }
        dialog.show();
    }

    /**
     * The menu is dismissed before the action runs, so the action opens its screen with the menu
     * already gone. A null action only closes the menu.
     */
    private void dismissAddMenu(Runnable doRun) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (doRun != null) {
            doRun.run();
        }
    }

    private void showLocalBookFragment() {
        LocalBookFragment localBookFragment = new LocalBookFragment();
        getCoverFragmentManager().startFragment(localBookFragment);
    }

    private void openWifiSend() {
        Intent intent = new Intent(getActivity(), WifiSendActivity.class);
        startActivity(intent);
        // The transition is set after startActivity so it applies to this launch.
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    private void initSearchListeners() {
        clearSearchView.setOnClickListener(barClickListener);
        //监听是否处于编辑模式下
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus while the folder name bar shows commits the rename: hide the
                // keyboard, rename, then refresh the shelf.
                if (!hasFocus) {
                    if (folderNameLayout != null && folderNameLayout.isShown()) {
                        UiUtil.hideVirtualKeyboard(getActivity(), searchEdit);
                        renameFolder();
                        changeCursor();
                    }
                }

                // The folder frame's edit state follows the search field's focus in both
                // directions.
                if (folderFrame != null) {
                    folderFrame.setEditState(hasFocus);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Go, Done and unspecified actions refresh the folder state; every action is
                // consumed because true is always returned.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    refreshFolderState();
                }
                return true;
            }
        });
    }

    public void initTheme() {
        gridBookShelf.initTheme();
        headParent.initTheme();

        if (ThemeManager.getInstance().getBoolean(R.bool.has_shelf_decoration)) {
            // The decoration is rebuilt only when it is missing or detached, so calling initTheme
            // again on the same theme adds no second copy.
            if (decorationView == null || decorationView.getParent() == null) {
                decorationView = new View(getContext());
                decorationView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_shelf_header_decoration));
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                        ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_width),
                        ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                flp.gravity = Gravity.LEFT;
                flp.leftMargin = Util.dipToPixel(getResources(), 100);
                // With a transparent status bar the decoration is pushed below it.
                if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                    flp.topMargin = Util.getStatusBarHeight();
                }

                rootLayout.addView(decorationView, flp);

                // 装饰图随书架滚动偏移
                if (gridBookShelf != null) {
                    // Pixel distance the shelf has scrolled: rows above the first visible one
                    // times the row height, plus how far the first child is pushed up, plus the
                    // top offset. Example: first visible 2, row height 300, child top -50, offset
                    // 20 gives 600 + 50 + 20 = 670, so the decoration moves up by 670.
                    int scroll = -(gridBookShelf.getChildAt(0) != null ? gridBookShelf.getChildAt(0).getTop() : 0)
                            + gridBookShelf.getFirstVisiblePosition() * BookImageView.BKSH_IMAGE_VIEW_HEIGHT
                            + gridBookShelf.getTopOffset();
                    // A negative total (content pulled down past the top) is clamped so the
                    // decoration never moves below its resting place.
                    if (scroll < 0) {
                        scroll = 0;
                    }
                    decorationView.setTranslationY(-scroll);
                }
            }
        } else if (decorationView != null && decorationView.getParent() != null) {
            rootLayout.removeView(decorationView);
            decorationView = null;
        }
    }

    /**
     * Acts only in Edit_Normal mode. An empty holder or book type 13 is ignored. A folder opens
     * unless the tap is a quick repeat; any other book toggles between Selected and Edit.
     */
    private void handleEditModeClick(int from, BookImageView bookView) {
        // 辅助的处理底部按钮、title根据是否全选的一些处理
        if (BookShelfManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
            BookHolder holder = bookView.getChildHolderAt(0);

            if (holder == null || holder.mBookType == 13) {
                return;
            }

            if (bookView.isFolder) {
                if (!Util.inQuickClick()) {
                    openFolder(bookView);
                }
            } else {
                if (bookView.isFolder) {
                    // 处理对选中的文件夹的处理事件
                    toggleSelectAllInFolder();
                } else {
                    BookImageView.ImageStatus status = bookView.getmImageStatus();
                    if (status == BookImageView.ImageStatus.Selected) {// 如果选中了
                        ArrayMap<String, String> ArrayMap = new ArrayMap<String, String>();
                        // The logged id is the resource id for resource type 1, otherwise the book
                        // id.
                        if (holder.mResourceType == 1) {
                            ArrayMap.put("bid", String.valueOf(holder.mResourceId));
                        } else {
                            ArrayMap.put("bid", String.valueOf(holder.mBookId));
                        }
                        // tg 0 logs a deselection; tg 1 below logs a selection.
                        ArrayMap.put("tg", String.valueOf(0));
                        BEvent.event("mu020101", ArrayMap);

                        bookView.setmImageStatus(BookImageView.ImageStatus.Edit);
                        bookView.scaleView(0f, 1f, 0f, 1f, 255f, 255f, null);
                        removeEditItem(bookView.getChildHolderAt(0));
                    } else if (status == BookImageView.ImageStatus.Edit) {// 如果之前是编辑状态且之前没有选中
                        ArrayMap<String, String> ArrayMap = new ArrayMap<String, String>();
                        if (holder.mResourceType == 1) {
                            ArrayMap.put("bid", String.valueOf(holder.mResourceId));
                        } else {
                            ArrayMap.put("bid", String.valueOf(holder.mBookId));
                        }
                        ArrayMap.put("tg", String.valueOf(1));
                        BEvent.event("mu020101", ArrayMap);

                        bookView.setmImageStatus(BookImageView.ImageStatus.Selected);
                        bookView.scaleView(0f, 1f, 0f, 1f, 255f, 255f, null);
                        addEditItem(bookView.getChildHolderAt(0));
                    }
                }
                // 底部栏按钮是否可用
                updateBottomBarStatus();

            // from 1 means the tap came inside a folder: the folder's selected count goes down
            // when the book just became Edit and up when it just became Selected.
            if (from == 1) {
                BookImageView folderView = gridBookShelf.getDesignatedFolder(bookView.getFolderName());
                if (folderView != null) {
                    if (bookView.getmImageStatus() == BookImageView.ImageStatus.Edit) {
                        folderView.decFolderSelectedBookCounts();
                    } else {
                        folderView.incFolderSelectedBookCounts();
                    }
                    folderView.invalidate();
                }
                updateSelectAllText();
            }
            // 全选按钮是否可用
            if (from == 0) {
                updateEditBarState();
            }
        }
        }
    }

    public void changeCursor() {
        changeCursor(false);
    }

    /**
     * Any Throwable from the refresh is logged and swallowed, so a failed refresh never reaches
     * the caller.
     */
    public void changeCursor(boolean refreshOnUi) {
        try {
            updateEditBarState();
            notifyShelfChanged(refreshOnUi);
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void refreshShelfData() {
        notifyShelfChanged(false);
    }

    /**
     * refreshOnUi recomputes shelf data on the calling thread. Otherwise changed data is
     * recomputed on a new thread and the adapter is told on the handler's thread. Unchanged data
     * only refreshes the adapter. Nothing happens before the grid exists.
     */
    private void notifyShelfChanged(boolean refreshOnUi) {
        if (gridBookShelf != null) {
            if (refreshOnUi) {
                ShelfSyncManager.getInstance().notifyDataSetChanged();
                shelfAdapter.notifyDataSetChanged();
            } else if (ShelfSyncManager.getInstance().isDataChanged()) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        ShelfSyncManager.getInstance().notifyDataSetChanged();
                        // The adapter must be notified through the handler, not from the worker
                        // thread that rebuilt the data.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                shelfAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }.start();
            } else if (shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
        }
    }

    // 按排序方式刷新书架
    private void changeSortType(final int sortType) {
        try {
            updateEditBarState();
            sortShelf(sortType);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }
}
