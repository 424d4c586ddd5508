package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.bookshelf.manager.BookshelfRemoveTask;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.ChapDownload_Block;
import com.torbedor.iReader.core.ebk3.EbkDownloadListener;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.media.NoticeBarController;

import app.bookshelf.RootViewProvider;
import app.download2.BookDownloadManager;

import java.io.File;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {

    public ShelfMode mShelfMode = ShelfMode.Normal;

    interface DismissListener {
        void doDismissPost();

        void doDismissPrev();
    }

    public enum ShelfMode {
        Normal, //正常模式
        Edit_Normal,
        Eidt_Drag
    }

    public enum OpenMode {
        NONE, Animation
    }

    private OpenBookView openBookView;
    private boolean isAnimating2 = false;
    private BookImageView animCover;
    private ProgressDialogHelper progressDialogHelper;
    private View mShelfEditBar;
    private BookshelfRemoveTask bookDeleteManager;
    private BookShelfMenuHelper menuHelper;
    protected WindowControl windowControl;
    private ShelfBookItem mShelfBookItem;
    protected ZYDialog primaryDialog;
    protected ZYDialog secondaryDialog;
    FolderPagerAdapter folderPagerAdapter;

    private static final Object lock = new Object();
    private static final int DIP_8_PX = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int DIP_10_PX = Util.dipToPixel2(APP.getAppContext(), 10);

    private Point firstPoint;

    private TextView mFoldOnlyCountText;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridBookShelf;

    private RootViewProvider folderDataListener;

    private BookHolder clickedHolder = null;

    /**
     * @return: true打开, false不打开
     */
    private boolean checkBeforeOpen(BookHolder holder) {
        // The holder is stored before any check runs, because launchBookReader reads clickedHolder
        // later and does nothing when it is null. A holder rejected here stays stored, but nothing
        // launches from it.
        clickedHolder = holder;
        boolean isOpen = true;
        // A non-zero download status means a task already exists for this path. The click toggles
        // that task instead of opening the book. Type 29 goes to BookDownloadManager and every
        // other type to EbookDownloadManager.
        if (clickedHolder != null && clickedHolder.bookStatus.mStatus != 0) {
            if (clickedHolder.mBookType == 29) {
                BookDownloadManager.getInstance().changeTaskStatus(clickedHolder.mBookPath);
            } else {
                EbookDownloadManager.getInstance().changeTaskStatus(clickedHolder.mBookPath);
            }
            updateChapterStatus(clickedHolder.mBookPath, false);
            isOpen = false;
        } else {
            // For a type 29 file that exists on disk, the note header is parsed first. A version
            // above 1 shows a version-error dialog and stops the open.
            if (clickedHolder != null && clickedHolder.mBookType == 29 && new File(clickedHolder.mBookPath).exists()) { // 检查版本兼容
                NoteInfo info = NoteEngine.parseNoteInfo(clickedHolder.mBookPath);
                if (info == null || info.mVersion > 1) {
                    ShelfDialogs.onOpenNotebookVersionError((ActivityBase) getActivity(), clickedHolder.mBookPath, info.mBookId, info.mName);
                    return false;
                }
            }
            // If the local file is missing, the book is treated as not downloaded. Cartoons and
            // types 26/27 are exempt because launchBookReader opens them by book id, not by file
            // path.
            if (clickedHolder != null && !TextUtils.isEmpty(clickedHolder.mBookPath)
                    && !new File(clickedHolder.mBookPath).exists()
                    && !(CartoonUtil.isDBCartoon(clickedHolder.mDownTotalSize)) // 漫画除外
                    && clickedHolder.mBookType != 26
                    && clickedHolder.mBookType != 27) {
                // A missing file with book id 0 has nothing to fetch, so deletion is offered.
                // Otherwise the presenter handles the book as a cloud book. Type 29 always takes
                // the presenter path.
                if (holder.mBookId == 0 && clickedHolder.mBookType != 29) {
                    showDeleteBookDialog(clickedHolder.mBookPath, clickedHolder.mBookName, clickedHolder.mBookId);
                } else {
                    mPresenter.onClickCloudBook(holder);
                    updateChapterStatus(holder.mBookPath, false);
                }
                isOpen = false;
            } else if (clickedHolder != null && clickedHolder.mBookType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
                BookshelfJumper.tryPDFPlugin();
                isOpen = false;
            } else if (clickedHolder != null && FileItem.isOffice(clickedHolder.mBookType)
                    && !PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfJumper.tryOfficePlugin();
                isOpen = false;
            }
        }
        return isOpen;
    }

    private void openBookOrFix(final BookHolder item, View view, OpenMode mode) {
        if (item == null) return;

        // Types 9 and 10 with an open-fail marker file for this path get a repair prompt. The
        // marker is deleted only in downloadFinish, so a failed or cancelled repair prompts again
        // on the next open.
        if ((item.mBookType == 9 || item.mBookType == 10)
                && FILE.isExist(PATH.getBookNameCheckOpenFail(item.mBookPath))) {
            APP.showDialog(
                    getString(R.string.title_fix_lastopen),
                    getString(R.string.tips_lastopen_fail),
                    R.array.alert_btn_fix_openfail,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int whichButton, Object obj) {
                            // Button 11 starts the repair and any other button opens the book as
                            // usual. Repair is refused while the net type is -1.
                            if (whichButton == 11) {
                                if (Device.getNetType() == -1) {
                                    APP.showToast(R.string.tips_cannot_fix_net_invalid);
                                    return;
                                }
                                // 清除本书所有关联的文件
                                FILE.delete(PATH.getBookCachePathNamePostfix(item.mBookPath));
                                FILE.delete(item.mBookPath);
                                BookItem bk = DBAdapter.getInstance().queryBook(item.mBookPath);
                                if (bk == null || bk.mBookID <= 0) {
                                    APP.showToast(R.string.tips_cannot_fix);
                                    return;
                                }
                                // Only chapter 1 is fetched, and it is written back to the book's
                                // own path.
                                int chapIdx = 1;
                                String mPathName = PATH
                                        .getChapPathName(bk.mBookID, chapIdx);
                                String url = URL.appendURLParam(Util.getBookChapTmpDownloadURL(
                                        bk.mBookID, chapIdx));
                                final ChapDownload_Block downloader = new ChapDownload_Block(
                                        url, item.mBookPath, mPathName,
                                        bk.mBookID, chapIdx);
                                // Cancelling the progress dialog cancels the chapter download.
                                APP.ProgressCancelListener dlgListener = new APP.ProgressCancelListener() {
                                    @Override
                                    public void onCancel(Object ref) {
                                        downloader.cancel();
                                    }
                                };
                                downloader
                                        .setListener(new EbkDownloadListener() {

                                            @Override
                                            public void downloadStart() {
                                                APP.showProgressDialog(
                                                        "",
                                                        dlgListener,
                                                        downloader);
                                            }

                                            @Override
                                            public void downloadFinish() {
                                                APP.hideProgressDialog();
                                                FILE.delete(PATH
                                                        .getBookNameCheckOpenFail(item.mBookPath));
                                                APP.showToast(R.string.tips_fix_success);
                                            }

                                            @Override
                                            public void downloadError() {
                                                APP.hideProgressDialog();
                                                APP.showToast(R.string.tips_fix_fail);
                                            }
                                        });
                                downloader.start();
                            } else {
                                openBookInMode(item, view, mode);
                            }
                        }
                    }, null);
        } else {
            openBookInMode(item, view, mode);
        }
    }

    private void openBookInMode(BookHolder item, View view, OpenMode mode) {
        // Multi-window mode and types 26/27 always open without the cover animation.
        if (APP.isInMultiWindowMode || item != null && (item.mBookType == 26
                || item.mBookType == 27)) {
            mode = OpenMode.NONE;
        }

        switch (mode) {
            case NONE:
                // The target point is the top-left corner of the first cover in the grid. For
                // example, grid top 0, padding 20, header top 100, mPaddingTop 10,
                // mBookPaddingBGTop 5 and header scroll 40 give y = 95.
                firstPoint = new Point();
                if (gridBookShelf != null && gridBookShelf.getChildCount() > 0) {
                    BookImageView bookImageView = (BookImageView) gridBookShelf.getChildAt(0);
                    firstPoint.x = getCoverLeftInGrid(bookImageView);
                }
                firstPoint.y = gridBookShelf.getTop()
                        + gridBookShelf.getPaddingTop()
                        + headParent.getTop()
                        + BookImageView.mPaddingTop
                        + BookImageView.mBookPaddingBGTop
                        - headParent.getScrollY();
                if (openBookView != null) {
                    openBookView.setFirstPoint(firstPoint);
                }
                startOpenBook(false);
                break;
            case Animation:
                startOpenAnimation(item, view);
                break;
        }
    }

    /**
     * 打开书籍入口
     *
     * @param enableBackAnimation 有无返回动画
     */
    private void startOpenBook(boolean enableBackAnimation) {
        launchBookReader(enableBackAnimation, true);
    }


    /**
     * 是否允许弹窗并且打开，否则只打开
     *
     * @param enableBackAnimation 有无返回动画
     * @param showLimitFreeToast  有无弹窗提示
     */
    private void launchBookReader(boolean enableBackAnimation, boolean showLimitFreeToast) {
        if (null == clickedHolder) {
            return;
        }

        // The running state and the recovery keys are written before the reader starts. They
        // record which row (mID) was opened and when.
        AppRunState.setCurrentState(2);
        SPHelperTemp.getInstance().setLong("state_recover_key_id", clickedHolder.mID);
        SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis());
        mShelfBookItem = null;


        // Multi-window mode always uses request code 6. Otherwise code 4 is used only when the
        // back animation is enabled.
        int requestCode = APP.isInMultiWindowMode ? 6 :
                (enableBackAnimation ? 4 : 6);
        // Cartoons are recognised by download size and skip the type switch. The saved read
        // position is split into two ints and passed to openCartoon.
        if (CartoonUtil.isDBCartoon(clickedHolder.mDownTotalSize)) {
            int[] pos = CartoonUtil.getReadPaint(clickedHolder.mReadPosition);
            CartoonUtil.openCartoon(clickedHolder.mBookId, pos[0], pos[1], requestCode);
            Util.overridePendingTransition(getActivity(), 0, 0);
            if (showLimitFreeToast) {
                FreeLimitManager.getInstance().checkLimitFreeToast(String.valueOf(clickedHolder.mBookId));
            }
            scrollToTopDelayed(500L);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", String.valueOf(clickedHolder.mBookId));
            map.put("src", String.valueOf(clickedHolder.mBookSrc));
            map.put("bookname", clickedHolder.mBookName);
            BEvent.event("bkCartoon", map);
            return;
        }
        Intent intent;
        ArrayMap<String, String> map = new ArrayMap<>();
        boolean isVoice = false;

        switch (clickedHolder.mBookType) {
            case 12:
                map.put("tg", "pdf");
                try {
                    // The PDF activity is loaded by class name only after the latest diff plugin
                    // is loaded. Any failure is reported as a custom crash, closes the open
                    // animation if one exists, and opens nothing.
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    Class<?> cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                    intent = new Intent(getActivity(), cls);
                } catch (Throwable e) {
                    e.printStackTrace();
                    CrashHandler.throwCustomCrash(e);
                    if (openBookView != null) {
                        endExitAnim(false, false);
                    }
                    return;
                }
                break;
            case 4:
                intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
                map.put("tg", "htm");
                break;
            case 3:
                intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
                map.put("tg", "chm");
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // Office types 14–22 set state 1 rather than 2. They return before the analytics
                // event and before the FilePath extra is set.
                AppRunState.setCurrentState(1);
                OfficeManager.openBook(clickedHolder.mBookPath, clickedHolder.mBookSrc);
                return;
            case 26:
            case 27:
                isVoice = clickedHolder.mBookType == 26;
                intent = new Intent(getActivity(), ClubPlayerActivity.class);
                intent.putExtra("reqType", clickedHolder.mBookType);
                intent.putExtra("albumId", clickedHolder.mBookId);
                intent.putExtra("plugin_version", 0);
                break;
            case 29:
                intent = new Intent(getActivity(), ActivityBookBrowserNotebook.class);
                map.put("tg", "hwn");
                break;
            default:
                intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
        }
        // The event is sent only when a "tg" value was set (types 12, 4, 3, 29) or for type 26.
        // The default type and type 27 send nothing. For resource type 1, "bid" holds mResourceId
        // instead of mBookId.
        if ((map != null && map.size() > 0) || isVoice) {
            if (clickedHolder.mResourceType == 1) {
                map.put("bid", String.valueOf(clickedHolder.mResourceId));
            } else {
                map.put("bid", String.valueOf(clickedHolder.mBookId));
            }
            map.put("src", String.valueOf(clickedHolder.mBookSrc));
            map.put("bookname", clickedHolder.mBookName);
            BEvent.event(isVoice ? "openTing" : "bk", map);
        }
        intent.putExtra("FilePath", clickedHolder.mBookPath);
        try {
            // Types 26/27 never use startActivityForResult. Their extras are routed to the plugin
            // fragment, so the request code and the limit-free toasts do not apply to them.
            if ((clickedHolder.mBookType != 26)
                    && (clickedHolder.mBookType != 27)) {
                startActivityForResult(intent, requestCode);
                Util.overridePendingTransition(getActivity(), 0, 0);
                if (showLimitFreeToast) {
                    // TempAssetManager is asked only when FreeLimitManager returns false.
                    boolean reflectResource = FreeLimitManager.getInstance().checkLimitFreeToast(String.valueOf(clickedHolder.mBookId));
                    if (!reflectResource)
                        TempAssetManager.getInstance().checkLimitFreeToast(String.valueOf(clickedHolder.mBookId));
                }
            } else {
                UrlRouter.startActivityOrFragment(getActivity(), UrlRouter.makePluginUrl("pluginwebdiff_freebookstore")
                        + "/ClubPlayerFragment", intent.getExtras());
            }
            scrollToTopDelayed(500L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void ensureOpenBookView() {
        if (openBookView == null) {
            openBookView = new OpenBookView(APP.getAppContext());
            // The overlay is created once and attached to the provider's root view when there is
            // one, otherwise to the window decor view. Later calls only make it visible again.
            ViewGroup container = folderDataListener == null ? null
                    : folderDataListener.getRootView();
            if (container == null) {
                container = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            container.addView(openBookView,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

        } else if (openBookView.getVisibility() != View.VISIBLE) {
            openBookView.setVisibility(View.VISIBLE);
        }
    }

    private void startOpenAnimation(final BookHolder item, View view) {
        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation) {
            this.getHandler().sendEmptyMessage(203);
            return;
        }
        // isAnimating2 blocks a second open while one is running. It is cleared 200 ms after the
        // animation ends, after the reader has been launched, so taps during the transition are
        // ignored.
        if (isAnimating2) {
            return;
        }
        ensureOpenBookView();
        BookImageView bookImageView = (BookImageView) view;
        animCover = bookImageView;
        final int[] p = getBookLocation(animCover);
        // With time sort, the animation targets the first grid slot. Otherwise it targets the
        // cover's own current location.
        boolean isTImeSort = BookSHUtil.isTimeSort();
        if (isTImeSort) {
            firstPoint = new Point();
            if (gridBookShelf != null && gridBookShelf.getChildCount() > 0) {
                BookImageView bookImage = (BookImageView) gridBookShelf.getChildAt(0);
                firstPoint.x = getCoverLeftInGrid(bookImage);
            }
            firstPoint.y = gridBookShelf.getTop()
                    + gridBookShelf.getPaddingTop()
                    + headParent.getTop()
                    + BookImageView.mPaddingTop
                    + BookImageView.mBookPaddingBGTop
                    - headParent.getScrollY();
            openBookView.setFirstPoint(firstPoint);
        } else {
            firstPoint = new Point();
            firstPoint.x = p[0];
            firstPoint.y = p[1];
            openBookView.setFirstPoint(firstPoint);
        }

        isAnimating2 = true;
        BookCoverDrawable drawable = bookImageView.getBookCoverDrawable();
        openBookView.startAnim(new Animator.AnimatorListener() {
                                   @Override
                                   public void onAnimationStart(Animator animation) {

                                   }
                                   @Override
                                   public void onAnimationEnd(Animator animation) {
                                       startOpenBook(true);
                                       getHandler().postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               isAnimating2 = false;
                                           }
                                       }, 200);
                                   }
                                   @Override
                                   public void onAnimationCancel(Animator animation) {

                                   }
                                   @Override
                                   public void onAnimationRepeat(Animator animation) {

                                   }
                               },
                drawable.getCoverBitmap(),
                drawable.getCoverWidth(),
                drawable.getCoverHeight(),
                p[0],
                p[1],
                item.mCoverPath);

    }

    /**
     * For example, a grid left of 16, a cover left of 0 and mBookPaddingBGLeft of 6 give an x of
     * 22.
     */
    private int getCoverLeftInGrid(BookImageView bookImageView) {
        final int startLeftPadding = gridBookShelf.getLeft();
        return startLeftPadding + bookImageView.getLeft() + BookImageView.mBookPaddingBGLeft;
    }

    private void confirmDeleteBooks(final Activity ref, final boolean isSelected, int flag) {
        ShelfDialogs.alertShelfDeleteBook(ref, new IDefaultFooterListener() {
            @Override
            public void onEvent(int whichButton, Object ref) {
                // Only button 11 with a non-null ref deletes anything. The ref is cast to Boolean
                // and used as the cache-removal flag. When isSelected is false, nothing happens.
                boolean isConfirm = whichButton == 11;
                if (isConfirm && ref != null) {
                    if (isSelected) {
                        deleteSelectedBooks((Boolean) ref);
                    }
                }
            }
        });

    }

    private void deleteSelectedBooks(boolean needRemoveCache) {
        // Without an SD card, only a delete that also removes cache is refused. A plain removal
        // still goes ahead.
        if (!StorageUtil.hasSdcard()){
            if (needRemoveCache) {
                showOkDialog(
                        APP.getString(R.string.no_sdcard),
                        APP.getString(R.string.tip_sdcard_file_not_can), null);
                return;
            }
        }

        // Playback in the notice bar is cancelled first when the selection includes the voice or
        // album that is currently playing.
        if (BookShelfManager.getInstance().isSelectVoicePlaying()
                || BookShelfManager.getInstance()
                .isSelectAlbumPlaying()) {

            NoticeBarController.getInstance().cancel();
        }

        // The cancel listener is keyed by lock. onStop runs only when the cancelled dialog's ref
        // equals lock, while the task reference is cleared in every case. Each call replaces
        // bookDeleteManager with a new task.
        progressDialogHelper.setDialogListener(
                new APP.ProgressCancelListener() {

                    @Override
                    public void onCancel(Object ref) {
                        if (ref.equals(lock)
                                && bookDeleteManager != null) {
                            bookDeleteManager.onStop();
                        }
                        bookDeleteManager = null;
                    }
                }
                , lock);

        bookDeleteManager = new BookshelfRemoveTask(getHandler(), needRemoveCache);

        bookDeleteManager.init();
    }


    private void openBookFromShelf(final BookHolder item) {
        // The "Net_Book_Path" placeholder is never opened. checkBeforeOpen must pass before
        // anything launches.
        if (isNetBook(item) || !checkBeforeOpen(item)) {
            return;
        }
        // In the PDF update prompt, button 1 does nothing and button 11 starts the PDF plugin
        // without opening the book. Any other button opens the book normally with no view and no
        // animation.
        if (null != item && item.mBookType == 12 && SlideManager.getInstance().isPdfNeedUpdate()) {
            String text = APP.getString(R.string.tip_confirm_update_pdf);
            APP.showDialog(APP.getString(R.string.ask_tital),
                    text, R.array.alert_btn_d,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(final int whichButton,
                                            Object obj) {

                            switch (whichButton) {
                                case 1:
                                    break;
                                case 11:
                                    Plugin.startPluginPDF(APP.getCurrActivity());
                                    break;
                                default:
                                    openBookOrFix(item, null, OpenMode.NONE);
                                    break;
                            }
                        }
                    },
                    null);
        } else {
            openBookOrFix(item, null, OpenMode.NONE);
        }
    }

    private void showOkDialog(String title, String strcontent,
                              IDefaultFooterListener listener) {
        progressDialogHelper.dismissDialog();
        APP.showDialog_OK_new(title,
                strcontent, listener, true);
    }

    private void showProgressDialog(String title, DialogInterface.OnDismissListener listener) {
        progressDialogHelper.showDialog(title, listener);
    }

    private boolean isNetBook(BookHolder item) {
        return item != null &&
                item.mBookPath != null &&
                item.mBookPath.equals("Net_Book_Path");
    }

    private void onBookSelected(BookHolder item) {
        // Drag mode, a null item and the net placeholder are ignored before clickedHolder is
        // changed.
        if (mShelfMode == ShelfMode.Eidt_Drag || item == null || item.mBookPath == null ||
                item.mBookPath.equals("Net_Book_Path"))
            return;

        clickedHolder = null;
        clickedHolder = item;

        BEvent.event("mu0204");

        if (clickedHolder != null) {
            showBookDetailDialog();
        }
    }

}
