package com.torbedor.iReader.bookshelf.ui;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.bookshelf.manager.BookshelfRemoveTask;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.search.LocalBookSearcher;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.core.ebk3.ChapCacheTaskManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.ReadTimeHelper;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.NetUtil;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookShelfAddWindow;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayStateCallback;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.widget.ImageBlur;
import app.talrerio.TalreRioDB;
import java.util.ArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {
    private static final Object lock = new Object();
    private ProgressDialogHelper progressDialogHelper;
    private GuidePopupManager guideHelper;
    private View bottomView;
    private BookShelfAddWindow bookCityDialog;
    protected WindowControl windowControl;
    private PlayStateCallback playStateCallback;
    private ReadTimeLayout readTimeLayout;
    private Bitmap blurBitmap;//模糊背景图
    private TextView confirmTextView;
    private BookShelfGridAdapter shelfAdapter;
    private ArrayList<String> classNames;
    private BookHolder clickedHolder = null;
    private ShelfBookItem bookItemFactory;
    private BookshelfRemoveTask bookDeleteManager;
    private SignController mSignManager; // 签到管理器
    private String currentFolderId;
    private boolean isEditing;
    private int openFailCode;//书籍打开失败的错误码
    private String openFailMessage;
    protected ZYDialog dialog;
    FolderPagerAdapter folderPagerAdapter;

    private OpenBookView openBookView;
    // 模糊背景View
    private ImageView blurView;
    private RelativeLayout dragBarLayout;
    private FrameLayout rootLayout;
    private LinearLayout bottomBarLayout;
    private LinearLayout folderEditLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomLayout2, folderNameLayout;
    private RelativeLayout bottomLayout3;
    private View placeholderView;
    private View cloudSlidBarView;
    private BookShelfFrameLayout folderFrame, folderCoverFrame;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridBookShelf;
    private boolean isBlocking = false;
    private boolean isAnimating2 = false;
    private int animDelay = 0;
    private boolean isDialogShowing = false;

    private void showProgressDialog(String text) {
        // The listener only clears isDialogShowing when the dialog closes; this method does not
        // set it.
        progressDialogHelper.showDialog(text, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogShowing = false;
            }
        });
    }

    private void dismissProgressDialog() {
        // Posted instead of called directly, so the dismissal goes through the fragment's handler
        // after anything already queued.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                progressDialogHelper.dismissDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception below only clears isAnimating2, so onBackPress is not left swallowing
        // every back press; the finally block sets the run state back to 1 whichever branch ran.
        try {
            if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
                openBookView.clearAnimation();
                openBookView.setVisibility(View.INVISIBLE);
            }
            // Without result data, isOverStatus is true, the same default used when the extra is
            // absent.
            boolean isOverStatus = true;
            if (data != null) {
                isOverStatus = data.getBooleanExtra("isOverStatus", true);
            }
            switch (requestCode) {
                case 4:
                    if (openBookView != null) {
                        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                                && (bookItemFactory == null || !bookItemFactory.isOnBookshlef)) {
                            isAnimating2 = false;
                            if (data != null) {
                                openFailCode = data.getIntExtra("OpenFailCode", 0);
                            } else {
                                openFailCode = 0;
                                openFailMessage = null;
                            }
                            NotificationSwitchManager.tryShowDialog(
                                    getActivity(), isOverStatus);
                        } else {
                            if (data != null) {
                                openFailCode = data.getIntExtra("OpenFailCode", 0);
                                openFailMessage = data.getStringExtra("OpenFailMessage");
                            } else {
                                openFailCode = 0;
                                openFailMessage = null;
                            }
                            // The exit animation runs only when the bookshelf tab is current, the
                            // app is not in multi-window mode and the run state is 2; otherwise
                            // the folder view is cleared at once.
                            if (MainTabConfig.isInBookShelf()
                                    && !APP.isInMultiWindowMode
                                    && AppRunState.getCurrentState() == 2) {

                                // isAnimating2 stays true from here, so back presses are consumed
                                // while the exit animation plays; animDelay is set to 850 before
                                // it starts.
                                isAnimating2 = true;
                                animDelay = 850;
                                endExitAnim(true, isOverStatus);
                            } else {
                                if (MainTabConfig.isInBookShelf()) {
                                    NotificationSwitchManager.tryShowDialog(getActivity(),
                                            isOverStatus);
                                }
                                clearFolderView();
                            }
                        }

                    } else {
                        NotificationSwitchManager.tryShowDialog(getActivity(), isOverStatus);
                    }
                    showNewUserGuide();
                    // 刷新时间排序
                    refreshFolderIfTimeSort();
                    refreshSignBlock();
                    break;
                case 6:
                    if (data != null) {
                        openFailCode = data.getIntExtra("OpenFailCode", 0);
                        openFailMessage = data.getStringExtra("OpenFailMessage");
                    } else {
                        openFailCode = 0;
                        openFailMessage = null;
                    }
                    refreshFolderIfTimeSort();
                    if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                            && bookItemFactory != null && bookItemFactory.isOnBookshlef
                            && !APP.isInMultiWindowMode) {
                        isAnimating2 = true;
                        animDelay = 850;
                        endExitAnim(false, false);
                        this.dismissFolder(null, null);// 关闭文件夹
                    }
                    refreshSignBlock();
                    NotificationSwitchManager.tryShowDialog(getActivity(), isOverStatus);
                    break;
                case 19:
                    refreshFolderIfTimeSort();
                    break;
                case 28672: // 登录成功返回
                    // Only a successful login, RESULT_OK, is passed to the sign manager.
                    if (resultCode == Activity.RESULT_OK) {
                        mSignManager.onLoginAccount();
                    }
                    break;
                case 8448:
                    MsgCenterManager.getInstance().saveMsgNum(0);
                    break;
                case 8453:
                    // Read time is requested only when the network is usable.
                    if (!NetUtil.isNetInvalid()) {
                        mSignManager.requestReadTime(true);
                    }
                    break;
                case 8464:
                    NotificationSwitchManager.tryShowDialog(getActivity(), true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            isAnimating2 = false;
        } finally {
            AppRunState.setCurrentState(1);
        }
        // super runs after the finally block, even when handling threw.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshSignBlock() {
        if (isShowingSignBlock()) {
            // Runs only while the sign block is pulled open, one second later; offline it redraws
            // the read time view instead of requesting it.
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (NetUtil.isNetInvalid()) {
                        ReadTimeHelper.refreshReadTimeView(readTimeLayout);
                    } else {
                        mSignManager.requestReadTime(true);
                    }
                }
            }, 1000);
        }
    }

    private void recordNewUserFirstLoad() {
        // The new-user event is sent at most once: only when the account has no first-load record
        // and the stored flag is still unset, after which the flag is saved.
        if (!Account.getInstance().hasAccountFirstLoad()) {
            boolean ret = SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false);
            if (!ret) {
                BEvent.event("newuser_bkshelf");
                SPHelper.getInstance().setBoolean("newuser_first_loadshelf", true);
            }
        }
    }

    private void showDeleteBookDialog(final String path, final String bookName,
                                      final int bookId) {
        // The confirm button offers re-download only for books with a positive id.
        String secondTitle = bookId > 0 ? APP
                .getString(R.string.dialog_bookshelf_del_redownload) : APP
                .getString(R.string.btn_ok);
        DeleteBookDialogHelper.alertDeleteBook(getActivity(), APP
                        .getString(R.string.clear_book_byBookshelf),
                APP.getString(R.string.clear_other_book), APP.getString(R.string.btn_cancel),
                secondTitle, new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int key, Object value) {
                        // Key 1 and a null value return without deleting; any other key must carry
                        // a Boolean checkbox state, or the cast below throws ClassCastException.
                        if (key == 1 || value == null)
                            return;
                        boolean isChecked = (Boolean) value;
                        // For key 11 the detail page opens only for a positive book id; a checked
                        // box clears every invalid book, otherwise only this path is removed from
                        // the database and the search index.
                        if (key == 11) {
                            if (bookId > 0) {
                                UrlRouter.startActivityOrFragment(getActivity(), URL.URL_BOOK_ONLINE_DETAIL
                                        + bookId, null);
                            }
                            if (isChecked) {
                                deleteInvalidBooks();
                            } else {
                                // The folder name is read before the row is deleted, so the lookup
                                // still finds it; the folder is removed only if this deletion left
                                // it empty.
                                String classNameString = DBAdapter.getInstance()
                                        .queryBookListClassById(path);
                                DBAdapter.getInstance().deleteBook(path);
                                LocalBookSearcher.getInstance().removeByPath(path);
                                if (!TextUtils.isEmpty(classNameString)) {
                                    DBAdapter.getInstance().deleteFolderIfIsEmpty(classNameString);
                                }
                                changeStatus(ShelfMode.Normal, null, null);
                            }
                        }

                    }
                });

    }

    private void deleteInvalidBooks() {
        try {
            int cartoontype = 0;
            int bookType;
            VisibleBookCursor cursorManager = new VisibleBookCursor();
            Cursor cursor = cursorManager.getCursor();
            while (cursor != null && cursor.moveToNext()) {
                // The cartoon type is stored in the downtotalsize column; cartoon rows and types
                // 26 and 27 are never deleted here.
                cartoontype = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
                bookType = cursor.getInt(cursor.getColumnIndex("type"));
                if (CartoonUtil.isDBCartoon(cartoontype) || bookType == 26 || bookType == 27) {
                    continue;
                }
                String mBookPath = cursor.getString(cursor.getColumnIndex("path"));
                // A row is deleted only when its file is missing, its path is not Net_Book_Path
                // and no ebook download or chapter cache task exists for it, so books still
                // downloading survive.
                if (!FILE.isExist(mBookPath)) {
                    if (!mBookPath.equals("Net_Book_Path")) {
                        if (!EbookDownloadManager.getInstance().isHaveTask(mBookPath)
                                && !ChapCacheTaskManager.getInstance().isHaveTask(mBookPath)) {
                            LocalBookSearcher.getInstance().removeByPath(mBookPath);
                            // Cover path and book id are read from the cursor row, then every
                            // file, cache, vote record, open mode and preference keyed by that id
                            // is removed.
                            String mBookCoverPath = cursor.getString(cursor
                                    .getColumnIndex("coverpath"));
                            int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                            DBAdapter.getInstance().deleteBook(mBookPath);
                            FILE.delete(mBookPath);
                            FILE.delete(mBookCoverPath);
                            FILE.delete(PATH.getChapListPathName_New(bookId));
                            FILE.clearChapCache(bookId);
                            ChapterAdvHelper.clearChapAdvDir(String.valueOf(bookId));
                            TalreRioDB.clearBookTalreRio(String.valueOf(bookId));
                            OpenModeManager.getInstance().clearOpenMode(String.valueOf(bookId));
                            BookSpHelper.getInstance().removeKey(String.valueOf(bookId));
                        }
                    }
                }
            }
            changeStatus(ShelfMode.Normal, null, null);
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onBackPress() {
        if (isBlocking) {
            return true;
        }
        if (mPresenter.isShowCloudWindow()) {
            mPresenter.dismissCloudWindow();
            return true;
        }
        if (guideHelper != null && guideHelper.isShowing()) {
            guideHelper.dismiss();
            return true;
        }
        if (bookCityDialog != null) {
            if (bookCityDialog.goBack())
                return true;
        }

        if (isDragShow()) {
            return true;
        }
        if (isPullingHead()) {
            return true;
        }
        if (isBlocking) {
            return true;
        }
        // While editing, back is consumed without leaving edit mode.
        if (isEditing) {
            return true;
        }
        if (folderCoverFrame != null && folderCoverFrame.isShown()) {
            hideFolderWindow(false, null);
            return true;
        }

        // 改名状态回到文件夹状态
        if (folderNameLayout != null && folderNameLayout.isShown()) {
            refreshFolderState();
            return true;
        }

        // 文件夹状态返回书架
        if (folderFrame != null && folderFrame.isShown()) {
            dismissFolder(null, null);
            return true;
        }

        // 底部显示状态取消显示
        if ((bottomLayout != null && bottomLayout.isShown())
                || (bottomLayout2 != null && bottomLayout2.isShown())) {
            hideAllBars(null, false);
            return true;
        }

        if (dialog != null && dialog.isShowing()) {
            dismissAddMenu(null);
            return true;
        }

        if (isAnimating2) {// 执行动画时返回无效
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // 停止签到相关
        mSignManager.onDestory(getActivity());
        // Unregistered so the shared player no longer calls back into this destroyed fragment.
        VoicePlayer.getInstance().removePlayStateCallback(playStateCallback);

        PriceRemindManager.getInstance().clear();
        super.onDestroy();
    }

    /************************ 签到 相关 **************************************************/
    @Override
    public void showSignBlock() {
        if (headParent != null) {
            // The grid scrolls to its first row before the header above it is revealed.
            gridBookShelf.smoothScrollToPosition(0);
            headParent.setGuideMode(true);
            headParent.showHeaderLayout();
        }
    }

    @Override
    public void dismissSignBlock() {
        if (headParent != null) {
            headParent.smoothScrollTo(0);
        }
    }

    @Override
    public void onDataChanged(int sign) {
        // 阅读时长变化时刷新
        if ((sign & 2) == 2) {
            ReadTimeHelper.refreshReadTimeView(readTimeLayout);
        }
    }

    @Override
    public boolean isShowingSignBlock() {
        // Pulling the header down gives a negative scroll, so any scrollY below 0 counts as
        // showing.
        return headParent != null && headParent.getScrollY() < 0;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        updateFolderContainerLayout();
        adjustFoldOnlyTopMargin();
    }

    private boolean onMenuItemSelected(android.view.MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.actionbar_bookshelf_search:
                onSearchClick();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void updateFolderSelectedCount(int count, boolean add) {
        // Counts change only while the folder is open and the confirm text exists; the grid's view
        // for currentFolderId is redrawn after the change.
        if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE && confirmTextView != null) {
            BookImageView bookImageView = gridBookShelf.getDesignatedFolder(currentFolderId);
            if (bookImageView != null) {
                if (add) {
                    bookImageView.incFolderSelectedBookCounts();
                } else {
                    bookImageView.decFolderSelectedBookCounts();
                }
                bookImageView.invalidate();
            }
        }
    }

    private void captureBlurBackground() {
        // Only the top third of the root is captured: a 1080 x 1920 root gives a 1080 x 640
        // ARGB_8888 bitmap of 2,764,800 bytes, then blurred with radius 20. The root must already
        // be measured, since a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        int width = rootLayout.getMeasuredWidth();
        int height = rootLayout.getMeasuredHeight() / 3;
        // The previous blurred bitmap is recycled first, so at most one is held.
        recycleBlurBitmap();
        Bitmap capBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capBitmap);
        rootLayout.draw(canvas);
        blurBitmap = ImageBlur.doBlurJniBitMap(getActivity(), capBitmap, 20);
    }

    private void setBlurBackgroundVisible(boolean show) {
        if (show) {
            // Showing needs a live bitmap from captureBlurBackground and does nothing when the
            // view is already visible.
            if (blurBitmap != null && !blurBitmap.isRecycled() && blurView.getVisibility() != View.VISIBLE) {
                blurView.setImageBitmap(blurBitmap);
                blurView.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding also detaches the view from the root; ensureBlurView adds it again on the
            // next use.
            recycleBlurBitmap();
            blurView.setVisibility(View.GONE);
            if (blurView.getParent() != null && blurView.getParent() == rootLayout) {
                rootLayout.removeView(blurView);
            }
        }
    }


    private void recycleBlurBitmap() {
        // The view drops its reference before recycling, so it never draws a recycled bitmap.
        blurView.setImageBitmap(null);
        if (blurBitmap != null) {
            if (!blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            blurBitmap = null;
        }
    }

    /**
     * The view is created once and reused; it is added last, so it draws above the root's other
     * children, filling the root while FIT_START keeps the image at the top.
     */
    private void ensureBlurView() {
        if (blurView == null) {
            blurView = new ImageView(getActivity());
            blurView.setScaleType(ImageView.ScaleType.FIT_START);
            blurView.setVisibility(View.GONE);
        }
        // Re-added whenever it was detached, as setBlurBackgroundVisible(false) does.
        if (blurView.getParent() == null) {
            rootLayout.addView(blurView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 监听语音播放器状态回调
     */
    private class ListenPlayStateListener extends PlayStateCallback {
        ReadDuration readTask;

        public ListenPlayStateListener() {
            readTask = ReadDuration.create();
        }

        @Override
        public void onPlayerStateChanged(ChapterBean tasker, String packPath, int playerState) {
            super.onPlayerStateChanged(tasker, packPath, playerState);
            // State 3 starts or resumes listening time; states 0 and 4 stop it. When tasker is
            // present, the playing mark is then set from whether the state is 3.
            switch (playerState) {
                case 3:
                    startDuration(tasker);
                    break;
                case 0:
                case 4:
                    readTask.event(false);
                    updatePlayingState(tasker.mBookId, false);
                    break;
                default:
                    break;
            }
            if (tasker != null)
                updatePlayingState(tasker.mBookId, playerState == 3);
        }

        @Override
        public void onMediaError(int bookId, int chapterId, Exception e) {
            super.onMediaError(bookId, chapterId, e);
            updatePlayingState(bookId, false);
        }

        @Override
        public void cancel(int bookId, int chapterId) {
            super.cancel(bookId, chapterId);
            updatePlayingState(bookId, false);
        }

        /**
         * 开始(继续)听书阅读计时
         */
        public void startDuration(ChapterBean tasker) {
            // A book id of 0 is sent as an empty string; type 27 is reported as club, others as
            // listen, and a chapter whose file exists locally as local playback.
            String bookId = tasker.mBookId == 0 ? "" : String.valueOf(tasker.mBookId);
            String chapterId = String.valueOf(tasker.mChapterId);
            String readType = tasker.mType == 27 ? "club" : "listen";
            String listenType = FILE.isExist(tasker.mFilePath) ? "local" : "online";
            readTask.setReadType(readType).setBookId(bookId).setBookType("abk")
                    .appendPlayParam(listenType, chapterId);
            readTask.start();
        }
    }

    interface DismissListener {
        void doDismissPrev();

        void doDismissPost();
    }

    public enum OpenMode {
        NONE,
        Animation
    }

    /**
     * 书架状态 Normal:正常状态 Edit_Normal：编辑状态
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }
}
