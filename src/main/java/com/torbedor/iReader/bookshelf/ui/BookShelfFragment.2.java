package com.torbedor.iReader.bookshelf.ui;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookShelfBehavior;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailWindow;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.chap.BookUpdateChecker;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookShelfAddWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.IRecyleBkWDCListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BookshelfMoreHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.widget.ShortcutHelper;
import java.util.HashSet;
import java.util.Map;

/**
 * 书架页面
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {
    /**
     * These pixel sizes are computed once when the class loads, so the app context must already
     * exist by then.
     */
    private static final int folderPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int folderPaddingLarge = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int bottomBarHeight = Util.dipToPixel2(APP.getAppContext(), 52);

    private static final int DEFAULT_GAP_PX = Util.dipToPixel2(APP.getAppContext(), 5);

    private TextView cancelTextView;
    private TextView deleteButton;

    private ViewShelfHeadParent headParent;
    private BookShelfFrameLayout folderFrame;
    private ViewGridBookShelf gridBookShelf;
    private String currentFolderId;

    private BookShelfMenuHelper menuHelper;
    private BookshelfMoreHelper mMoreHelper;

    private BookDetailWindow bookDetailPresenter = null;
    private Dialog bookDetailDialog = null;

    /**
     * 打开正在读书籍的动画
     */
    private OpenBookView openBookView;
    private Point firstPoint;

    private BookHolder clickedHolder = null;
    private ShelfBookItem bookItemFactory;

    private boolean isBlocking = false;
    private ReadTimeLayout readTimeLayout;

    private TextView titleText;
    private View bottomView;
    private View headerView;
    private View editBarView;

    private BookShelfAddWindow bookCityDialog;

    private ProgressDialogHelper progressDialogHelper;

    protected WindowControl windowControl;
    protected ZYDialog mainDialog;
    protected ZYDialog subDialog;

    private static final Object lock = new Object();
    private ZYToolbar mToolbar;

    /**
     * 是否显示进度状态中
     */
    private boolean isSortDialogShown = false;

    /**
     * 保存插件添加的长按事件的点击事件
     */
    private static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners = new HashSet<PluginRely.IPluginShelfLongClickListener>();

    interface DismissListener {
        void doDismissPrev();

        void doDismissPost();
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    private ShelfCallback.OnEditClickListener editClickListener = new ShelfCallback.OnEditClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while dragging or when repeated within 100 ms.
            if (!isDragShow() && !Util.inQuickClick(100L)) {
                // An edit-mode folder takes the click as a tap on its shadow area, closing it
                // instead of running the action.
                if (folderFrame != null && folderFrame.isEditState()) {
                    shadowClickListener.onClickShadowArea(folderFrame);
                } else {
                    int size = ShelfEditManager.getInstance().getEditSize();
                    int id = (Integer) v.getTag();
                    // 操作 5 和 12 不需要已选中的书籍
                    if (size == 0 && id != 5 && id != 12) {
                        APP.showToast(getResources().getString(R.string.bookshelf__toast__request_select_book));
                    } else {
                        ArrayMap<String, String> eventHashMap = new ArrayMap<>();
                        switch (id) {
                            case 1:
                                showDeleteDialog(getActivity(), true, R.string.bookshelf_dialog_delete_book);
                                break;
                            case 2: {
                                eventHashMap.put("num", String.valueOf(size));
                                BEvent.event("ps0601", eventHashMap);
                                moveSelectedBooks(size);
                                break;
                            }
                            case 3: {
                                BEvent.event("mu0204");
                                // This relies on size being non-zero, which the check above
                                // guarantees for id 3. With several selected books, whichever
                                // entry the map iterates first is used.
                                BookHolder bookHolder = (BookHolder) ((Map.Entry) ShelfEditManager.getInstance()
                                        .getEditList().entrySet().iterator().next()).getValue();
                                if (bookHolder != null) {
                                    showBookDetail(bookHolder);
                                }
                                break;
                            }
                            case 4:
                                handleSelectedBooks(size, eventHashMap);
                                break;
                            case 5:
                                // Created once and reused. It gets this same listener, so its
                                // choices come back through this method with their own ids.
                                if (mMoreHelper == null) {
                                    mMoreHelper = new BookshelfMoreHelper(getActivity(),
                                            BookShelfFragment.this.editClickListener);
                                }
                                mMoreHelper.show();
                                BookShelfBehavior.clickBookshelfEvent("more", "", "", "", "", "edit");
                                break;
                            case 6:
                                handleEditEvent(eventHashMap);
                                break;
                            case 11: {
                                // Same rule as id 3: only the first entry of the selection is
                                // turned into a shortcut.
                                BookHolder holder = (BookHolder) ((Map.Entry) ShelfEditManager.getInstance()
                                        .getEditList().entrySet().iterator().next()).getValue();
                                if (holder != null) {
                                    ShortcutHelper.createShortcut(holder);
                                    BookShelfBehavior.clickBookshelfEvent("join_table", "", "", "", "", "edit");
                                }
                                break;
                            }
                            case 12:
                                onSelectAll();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

    private IRecyleBkWDCListener recycleListener = new IRecyleBkWDCListener() {
        @Override
        public void onRecyle() {
            // The listener is detached from the dialog before the dialog is dropped, then the
            // shelf is requeried.
            if (bookCityDialog != null) {
                bookCityDialog.setIRecyleBkWDCListener(null);
                bookCityDialog = null;
            }
            changeCursor();
        }
    };

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both an account and a token are needed for the account page; otherwise the login
            // screen opens.
            if (Account.getInstance().hasAccount() && Account.getInstance().hasToken()) {
                OnlineUrlLauncher.startOnlineURL(getActivity(),
                        URL.appendURLParamNoSign(URL.URL_ONLINE_ACCOUNT + "&to=login"), "");
            } else {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("LauncherBy", LauncherByType.Person);
                startActivityForResult(intent, 28672);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.options_panel_out);
            }
        }
    };

    private ShelfSelectAdapter.OnSelectedRefreshListener selectedRefreshListener = new ShelfSelectAdapter.OnSelectedRefreshListener() {
        @Override
        public void onSelectedRefresh(int index, boolean selected) {
            refreshSelectedItem(index, selected);
        }
    };

    public BookShelfFragment() {
        super();
        // The presenter is set in the constructor, so it exists before any lifecycle callback.
        setPresenter(new BookShelfPresenter(BookShelfFragment.this));
    }

    /**
     * 添加长按弹出事件，给插件用的
     */
    public static void addShelfLongClickListener(PluginRely.IPluginShelfLongClickListener l) {
        // Null is ignored. The set is static, so listeners are shared by all instances and a
        // listener added twice is kept once.
        if (l == null) {
            return;
        }

        pluginLongClickListeners.add(l);
    }

    @Override
    public boolean handleMessage(Message m) {
        boolean result = true;
        switch (m.what) {
            case 25:
                refreshAndScrollTop();
                break;
            case 116:
                handleRefreshResult(m);
                break;
            case 121:
            // Both codes carry a DOWNLOAD_INFO under "downloadInfo" and are handled the same way.
            case 920021: {
                DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO) m.getData().getSerializable("downloadInfo");
                updateChapterStatus(downloadInfo.filePathName, false);
                break;
            }
            case 122:
            case 920022:
                handleCloudDownloadMessage(m);
                break;
            case 123:
            case 920026:
                // obj must be the downloaded file path as a String.
                APP.showToast(FILE.getNameNoPostfix((String) m.obj) + getResources().getString(R.string.download_complete));
                break;
            case 124:
            case 920024:
                ShelfSyncManager.getInstance().onDataChanged();
                refreshShelfData();
                break;
            case 201:
                showProgressDialog(APP.getString(R.string.tip_bookshelf_removeAll_book), null);
                break;
            case 202:
                changeStatus(ShelfMode.Normal, null, null);
                progressDialogHelper.dismissDialog();
                break;
            case 203:
                checkPluginAndOpen();
                break;
            case 204:
            case 3003:
            // These codes are swallowed on purpose: they return true without doing anything, so
            // super never sees them.
            case 910030:
                break;
            case 207:
                changeCursor();
                progressDialogHelper.dismissDialog();
                break;
            case 208:
                showProgressDialog((String) m.obj, null);
                break;
            case 3002:
                changeCursor();
                break;
            case 3004:
                changeCursor();
                break;
            case 8005:
                // The open folder is reloaded before the main shelf.
                if (folderFrame != null && folderFrame.isShown()) {
                    refreshFolder2(currentFolderId, true);
                }
                changeCursor();
                break;
            case 10010:
                if (folderFrame != null && folderFrame.isShown()) {
                    refreshFolder2(currentFolderId, true);
                }
                changeCursor();
                break;
            case 920006:
                APP.showToast(getString(R.string.add_bookshelf_succ));
                // fall through
            case 10110:
            case 10111:
            case 10112:
                changeCursor();
                break;
            case 70100:
                checkGuideScroll();
                break;
            case 920045:
                endExitAnim(true, false);
                break;
            case 1111113:
                SoftUpdateManager.showUpdate(this);
                break;
            case 1111115:
                updateBookPosition(m);
                break;
            default:
                result = false;
                break;
        }
        // Super only sees a message when no case above matched, because every handled case leaves
        // result true and the || short-circuits.
        return result || super.handleMessage(m);
    }

    // 刷新并将书架滚动到顶部
    private void refreshAndScrollTop() {
        changeCursor();
        hideFolderWindow(true, null);

        // The scroll runs 300 ms later on the handler, after the folder close has started.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridBookShelf.smoothScrollToPosition(0);
            }
        }, 300);
    }

    // 关闭推荐位的判断 动画实现
    private void checkGuideScroll() {
        // The header is pulled back one folderPaddingSmall step every 10 ms until it is within one
        // step of 0, then snapped exactly to 0. With a 24 px step, -60 becomes -36, then -12, then
        // snaps to 0. A scrollY of 0 or more stops the loop without saving the flag.
        int scrolly = headParent.getScrollY();
        if (scrolly < 0) {
            if (scrolly >= -folderPaddingSmall) {
                headParent.scrollTo(0, 0);
                isBlocking = false;
                headParent.setGuideMode(false);
                SPHelper.getInstance().setBoolean("guideHeadRecommend", true);
            } else {
                headParent.scrollBy(0, folderPaddingSmall);
                getHandler().sendEmptyMessageDelayed(70100, 10);
            }
        }
    }

    // 检查插件并且打开书籍的调用
    private void checkPluginAndOpen() {
        // Type 12 needs the PDF plugin and office types need the office plugin. A missing plugin
        // leads to its install flow instead of opening. A null holder skips both checks and opens
        // directly.
        if (clickedHolder != null && clickedHolder.mBookType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
            BookshelfJumper.tryPDFPlugin();
        } else if (clickedHolder != null && FileItem.isOffice(clickedHolder.mBookType)
                && !(PluginFactory.createPlugin("plugin_office")).isInstall(0.0, false)) {
            BookshelfJumper.tryOfficePlugin();
        } else {
            startOpenBook(true);
        }
    }

    private void handleCloudDownloadMessage(Message m) {
        if (m.getData() != null) {
            String cloudTmpPath = m.getData().getString("cloudBookPathTmp");
            if (cloudTmpPath != null) {

                Download cloudDownload = EbookDownloadManager.getInstance().get(cloudTmpPath);

                if (cloudDownload != null) {
                    cloudDownload.finish();
                }
            }
        }

        // The cloud temp download is finished even when no book path comes with the message.
        String bookFilePath = (String) m.obj;
        if (StringUtil.isEmptyNull(bookFilePath)) {
            return;
        }

        refreshShelfData();
        // The open folder is refreshed too, so a book inside it shows its new state.
        if (isFolderShow()) {
            refreshFolder2(currentFolderId, true);
        }
    }

    /**
     * A non-Integer obj counts as zero updates.
     */
    private void handleRefreshResult(Message m) {
        // 更新结束
        int updateCount;
        if (m.obj instanceof Integer) {
            updateCount = (Integer) m.obj;
        } else {
            updateCount = 0;
        }

        // With no refresh bar attached there is nothing to animate, and the shelf is reloaded only
        // when something changed.
        if (editBarView == null || editBarView.getParent() == null) {
            if (updateCount > 0) {
                refreshShelfData();
            }
            return;
        }

        final int flag = updateCount;
        Animation alphaAnim = new AlphaAnimation(1f, 0f);

        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again because mHideRefreshRunnable may have removed the bar
                        // during the fade.
                        if (editBarView == null || editBarView.getParent() == null) {
                            return;
                        }
                        bottomView.clearAnimation();
                        bottomView.setVisibility(View.GONE);

                        titleText.setVisibility(View.VISIBLE);

                        AnimationSet set = new AnimationSet(false);
                        Animation translateAnimation = new TranslateAnimation(Util.dipToPixel(getContext(), 60), 0f, 0f, 0f);
                        set.addAnimation(translateAnimation);
                        Animation alphaAnimation = new AlphaAnimation(0f, 1f);
                        set.addAnimation(alphaAnimation);
                        set.setDuration(300);
                        titleText.startAnimation(set);

                        if (flag > 0) {
                            // For example, 3 updates gives "3" followed by the update suffix.
                            titleText.setText(flag + APP.getString(R.string.count_book_update));
                        } else {
                            titleText.setText(APP.getString(R.string.book_no_update));
                        }
                    }
                });
            }
        });
        alphaAnim.setDuration(300);
        bottomView.startAnimation(alphaAnim);
        // Counted from the start of the 300 ms fade, so the result text stays up for roughly 1.4 s
        // after its own 300 ms slide-in.
        getHandler().postDelayed(mHideRefreshRunnable, 2000);
    }

    private void updateBookPosition(Message m) {
        bookItemFactory = (ShelfBookItem) m.obj;
        ensureOpenBookView();

        // With time sort the start point is not recomputed, but the item and the open-book view
        // are still set up above.
        if (BookSHUtil.isTimeSort())
            return;

        if (bookItemFactory.mResourceType == 1) {
            if (bookItemFactory.isOnBookshlef && gridBookShelf != null && gridBookShelf.getChildCount() > 0) {
                firstPoint = new Point();
                boolean isInShelf = false; // 是否显示在当前屏幕范围内
                // The loop does not break, so if several visible cells share the path, the last
                // one wins.
                for (int i = 0; i < gridBookShelf.getChildCount(); i++) { // 遍历当前屏幕的书籍
                    BookImageView mBookImageView = (BookImageView) gridBookShelf.getChildAt(i);
                    // Cells without a first holder cannot be matched by path and are skipped.
                    if (mBookImageView.childHolders == null || mBookImageView.childHolders.get(0) == null) {
                        continue;
                    }

                    if (bookItemFactory.mBookPath != null && bookItemFactory.mBookPath.equals(mBookImageView.childHolders.get(0).mBookPath)) {
                        int[] pos = getBookLocation(mBookImageView);
                        firstPoint.x = pos[0];
                        firstPoint.y = pos[1];
                        openBookView.setFirstPoint(firstPoint);
                        isInShelf = true;
                    }
                }

                // The book is outside the visible rows, so only its order against the first
                // visible book is known. If the opened book sorts after it, the animation starts
                // just below the screen bottom; otherwise it starts one cover height above the
                // top. x is centred: a 1080 px wide display and a 300 px book give (1080 - 300) /
                // 2 = 390. On an empty compare result setFirstPoint is not called, and the view
                // keeps whatever start point it had.
                if (!isInShelf) {// 不在当前屏幕，获取第一屏第一本书的位置，计算出对应位置
                    String bigPath = DBAdapter.getInstance().compareOrderByBookId(bookItemFactory.mBookPath,
                            ((BookImageView) gridBookShelf.getChildAt(0)).childHolders.get(0).mBookPath);
                    if (!TextUtils.isEmpty(bigPath)) {
                        if (bigPath.equals(bookItemFactory.mBookPath)) {
                            firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.BKSH_IMAGE_VIEW_HEIGHT;
                        } else {
                            firstPoint.y = -BookImageView.BKSH_IMAGE_VIEW_HEIGHT;
                        }
                        firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.mSingleBookWidth) / 2;

                        openBookView.setFirstPoint(firstPoint);
                    }
                }
            }
        }
    }

    // 点击底栏书架标签：在顶部时刷新书籍更新，否则滚动到顶部
    private void onTabBarClick() {
        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", "tab_bar");
        eventMap.put("cli_res_type", "fn_tab");
        eventMap.put("cli_res_id", "0");
        // A refresh starts only at the top and only when no earlier refresh cycle is still
        // running. isSortDialogShown is cleared only after the bar is hidden and the read-time
        // fade ends.
        if (gridBookShelf.isTop() && !isSortDialogShown) {
            // Without network the toast is shown before the flag is set, so a later tap can retry.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            isSortDialogShown = true;
            // The bar is inflated lazily. mHideRefreshRunnable nulls it after removal, so each
            // refresh cycle inflates a fresh one.
            if (editBarView == null) {
                editBarView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                bottomView = editBarView.findViewById(R.id.bookshelf_refresh_load_container);
                titleText = (TextView) editBarView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            // Adding a view that already has a parent throws, so it is added only when detached.
            if (editBarView.getParent() == null) {
                bottomView.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                readTimeLayout.setVisibility(View.GONE);
                mToolbar.addView(editBarView);
            }
            BookUpdateChecker.getInstance().setCanRequestListenBookUpdate(true);
            BookUpdateChecker.getInstance().checkOnlineBookUpdate();
            eventMap.put("act_type", "refresh");
        } else {
            gridBookShelf.smoothScrollToPosition(0);
            eventMap.put("act_type", "top");
        }
        BEvent.clickEvent(eventMap, true, null);
    }

    private int[] getBookLocation(BookImageView imageView) {
        int[] position = new int[2];
        if (imageView != null) {
            imageView.getLocationInWindow(position);
            // The location is converted to the coordinates the open-book view uses. The status bar
            // height is subtracted unless the status bar is transparent, and the cover padding is
            // added. The cast requires the host activity to be an ActivityBase.
            int statusBarOffset = ((ActivityBase) getActivity()).isTransparentStatusBarAble() ? 0 : Util.getStatusBarHeight();
            position[1] = position[1] + BookImageView.BKSH_PADDING_TOP + BookImageView.mBookPaddingBGTop - statusBarOffset;
            position[0] += BookImageView.mBookPaddingBGLeft;
        }
        return position;
    }

    /**
     * Ends a refresh cycle: the bar is removed and dropped, and the read-time view fades back in
     * over 300 ms. Only after that fade are the shelf reloaded and the tab allowed to refresh
     * again.
     */
    private Runnable mHideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (editBarView == null || editBarView.getParent() == null) {
                return;
            }
            mToolbar.removeView(editBarView);
            editBarView = null;

            if (readTimeLayout != null) {
                readTimeLayout.setVisibility(View.VISIBLE);

                Animation tranAnim = new AlphaAnimation(0.0f, 1.0f);
                tranAnim.setDuration(300);
                tranAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Handler handler = getHandler();
                        // If the animation ends when no handler is available, the reload and the
                        // flag reset are skipped.
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    refreshShelfData();

                                    isSortDialogShown = false;
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                readTimeLayout.startAnimation(tranAnim);
            }
        }
    };
}
