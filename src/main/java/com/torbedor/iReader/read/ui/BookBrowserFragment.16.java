package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbedor.ad.AdManager;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import report.EpubFileChecker;
import java.lang.reflect.Field;

/**
 * Reading screen that receives link, media and chapter-load events from the layout core and routes
 * them to presenters, players and the chapter downloader. Routing reads mBook and its book item,
 * so most handlers return early or skip work when these are null.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    private static final String IREADER_DZ_SCHEME = "iReaderDianZhan://";
    private static final String IREADER_CHAP_ADV = "iReaderChapAdv://";
    private static final String VIDEO_AD_TAG = "iReaderAdVideo://";
    private static final String INSERT_AD_TAG = "iReaderAdInsert://";
    private static final String CHAPTER_END_AD_TAG = "iReaderAdChapterEnd://";

    public LayoutCore mCore;
    public AbstractBook mBook;

    private com.torbedor.iReader.cloud3.vo.NoteRestoreResponse cloudBook;
    private boolean isPaused;
    private FrameLayout frameLayout;
    private PageSwitcher videoPlayer;
    private AudioPlayer audioPlayer;
    private BookDataHolder linkHandler;

    private JNIDividePageCallback dividePageCallback;
    private ReadMenu_Bar readMenuBar;
    private IReadWidget readWidget;

    private boolean isFineBookFlag;
    private String adId;
    private int chapterIndex;
    private boolean freeInsertAd;
    private boolean hasChapterEndAd;
    private IAdView insertAdView;
    private IAdView chapterEndAdView;
    private float brightness;
    public String mPath;
    private boolean bottomAdjustEnabled;
    private Rect contentRect;
    private com.torbedor.iReader.read.Tts.TTSController ttsController;
    private Activity_BookBrowser_TXT activity;
    boolean hasPendingAction = false;
    private boolean isLayoutChanged;
    private boolean isMenuShowing;
    private boolean batchOrderPending;

    /**
     * Cancelling the blocking dialog abandons opening. It fails with code 2 and closes the
     * activity.
     */
    class CancelExitListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object obj) {
            failWithCode(2);
            getActivity().finish();
        }
    }

    /**
     * The dialog argument must be the chapter path passed to showProgressDialog. After cancelling
     * that task, the core is told the chapter failed so it stops waiting, and auto scroll is
     * stopped.
     */
    class CancelDownloadCallback implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object obj) {
            String pathName = (String) obj;
            ChapDownloadManager.getInstance().cancelTask(pathName);
            mCore.onStopAutoScroll();
            mCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection and caches the Field in a
     * static.
     */
    static class ButtonBrightnessHelper {
        private static Field sButtonBrightness;

        /**
         * After a successful lookup this returns true without looking again. A failed lookup
         * leaves the field null, so each later call retries and returns false.
         */
        static boolean isButtonBrightnessSupported() {
            boolean isSuppurted = true;
            if (sButtonBrightness == null) {
                try {
                    Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                    if (layoutParamsClass != null) {
                        sButtonBrightness = layoutParamsClass.getField("buttonBrightness");
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    isSuppurted = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    isSuppurted = false;
                }
            }
            return isSuppurted;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field. Reflection errors
         * are logged and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (sButtonBrightness != null) {
                try {
                    sButtonBrightness.setFloat(params, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    private final void handleMessageLink(JNIMessageStrs msg) {
        if (linkHandler == null || mBook == null || mBook.getBookItem() == null) {
            return;
        }
        // Keyword links are matched exactly and each one returns. Anything else drops to the
        // scheme-prefix dispatch below.
        if (!TextUtils.isEmpty(msg.str1)) {
            int index = mBook.getCurrChapIndex();
            // In effect mode 3 the book's current chapter is not used. The index last stored by a
            // download request (this.chapterIndex) is used instead, so both paths must keep that
            // field current.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                index = chapterIndex;
            }
            if ("fee_reload".equals(msg.str1)) {
                mPresenter.reloadFeeData(String.valueOf(mBook.getBookItem().mBookID), index);
                return;
            }

            if ("chapter_order".equals(msg.str1)) {
                ArrayMap<String, String> map;
                downloadOrOpenChapter(mBook.getBookItem().mBookID, index);
                map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", mBook.getBookItem().mName + "");
                map.put("page_key", mBook.getBookItem().mBookID + "");
                map.put("cli_res_type", "buy_chapter");
                map.put("cli_res_name", "购买本章");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }
            if ("batch_order".equals(msg.str1)) {
                // The pending flag is cleared only after the pack order is started.
                onPackOrder(0);
                batchOrderPending = false;
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", mBook.getBookItem().mName + "");
                map.put("page_key", mBook.getBookItem().mBookID + "");
                map.put("cli_res_type", "buy_batch");
                map.put("cli_res_name", "批量购买");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }

            if ("ad_button_href".equals(msg.str1)) {
                if (BookBrowserPresenter.mCacheReadOrders != null && BookBrowserPresenter.mCacheReadOrders.size() > 0) {
                    // The cache key is the book id joined, as text, to the 1-based chapter number.
                    // For example, book 123 at index 4 gives "1235". When there is no cached order
                    // or no ad URL, the link is consumed without action.
                    ReadOrder readOrder = BookBrowserPresenter.mCacheReadOrders.get(mBook.getBookItem().mBookID + String.valueOf(index + 1));
                    if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)) {
                        OnlineUrlLauncher.startURL(readOrder.mAdInfo.mUrl, "");
                        return;
                    }
                }
                return;
            }
        }

        // Prefix dispatch for link schemes. Only the iReaderGiftSend variants 1 and 2 are handled
        // here; other gift links, and any scheme not listed, fall through to gotoLink.
        if (msg.str1.startsWith(IREADER_CHAP_ADV)) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
            params.put("p1", Account.getInstance().getUserID());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(2));
            // Reported as type 2 before the link is handled. The position id has the form
            // bookId_pos_chapter, for example "123_pos_4".
            params.put("adid", adId);
            params.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            AdManager.getInstance().reportAdLog(getActivity(), 1, params);
            linkHandler.doLinkChapAdvertise(getActivity(), msg.str1);
        } else if (msg.str1.startsWith("iReaderGiftSend://1") || msg.str1.startsWith("iReaderGiftSend://2")) {
            linkHandler.handleGiftLink(getActivity(), msg.str1, mBook.getBookItem().mBookID, mBook.getBookItem().mName, mBook.getCurrChapIndex());
        } else if (msg.str1.startsWith(IREADER_DZ_SCHEME)) {
            if (mBook instanceof ChapAdvBook) {
                // updateChapterVoted takes a 1-based chapter number. The patch is reloaded and a
                // refresh scheduled so the new vote state is redrawn.
                int chapIndex = mBook.getCurrChapIndex() + 1;
                ((ChapAdvBook) mBook).updateChapterVoted(chapIndex);
                mCore.reloadChapterPatchItem(false);
                scheduleRefresh();
            }
        } else if (msg.str1.startsWith("iReaderComment://")) {
            openOnlineBbs();
        } else if (msg.str1.startsWith(INSERT_AD_TAG)) {
            // Clicks on the insert ad are forwarded only while freeInsertAd is false.
            if (!freeInsertAd) {
                mPresenter.clickAd(insertAdView, msg.str1);
            }
        } else if (msg.str1.startsWith(CHAPTER_END_AD_TAG)) {
            if (!hasChapterEndAd) {
                mPresenter.clickAd(chapterEndAdView, msg.str1);
            }
        } else {
            linkHandler.gotoLink(getActivity(), mBook, msg.str1);

            // Video ad links are opened first and reported afterwards as type 1, with the same
            // position id format as chapter ads.
            if (msg.str1.startsWith(VIDEO_AD_TAG)) {
                ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
                params.put("p1", Account.getInstance().getUserID());
                params.put("user", Account.getInstance().getUserName());
                params.put("type", String.valueOf(1));
                params.put("adid", adId);
                params.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
                AdManager.getInstance().reportAdLog(getActivity(), 1, params);
            }
        }
    }

    private final void startAudioPlayback(JNIMessageStrs msg, Rect rect) {
        // audioPlayer is cleared on dismiss so the fragment does not hold a closed player.
        audioPlayer = new AudioPlayer(getActivity(), frameLayout, mBook);
        audioPlayer.setonAudioViewStateChangeListener(new AudioPlayer.AudioViewStateListener() {
            @Override
            public void onAudioViewDismiss() {
                audioPlayer = null;
            }

            @Override
            public void onAudioViewShow() {
            }
        });
        audioPlayer.playAudioAsync(msg.str1);
    }

    private final void startVideoPlayback(JNIMessageStrs msg, Rect rect) {
        // Any running player is stopped first, so at most one video player overlays the page.
        stopVideoPlayer();
        videoPlayer = new PageSwitcher(getActivity(), mBook, frameLayout, rect);
        videoPlayer.setVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onPlayStart() {
            }

            @Override
            public void onPlayPause() {
            }

            @Override
            public void onPlayExit() {
                videoPlayer = null;
                if (readWidget != null) {
                    readWidget.showReadingPendantView();
                }
            }
        });
        // The reading pendant is hidden while video plays and shown again from onPlayExit.
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        videoPlayer.showVideo(msg.str1);
    }

    private final void showActionDetail(JNIMessageStrs msg, Rect rect) {
        if (msg != null) {
            showTaggingView(msg.str1, rect, null);
        }
    }

    private final void showAction(JNIMessageStrs msg, Rect rect) {
        showLinkTag(msg.str1, rect);
    }

    private final void handleImageMessage(JNIMessageStrs msg, Rect rect) {
    }

    /**
     * Reuses one lazily created Rect rather than allocating a new one per call.
     */
    private final void setMarginRect(int left, int top, int right, int bottom) {
        if (contentRect == null) {
            contentRect = new Rect();
        }
        contentRect.left = left;
        contentRect.top = top;
        contentRect.right = right;
        contentRect.bottom = bottom;
    }

    private final void keepScreenOn() {
        activity.mForceScreenOn = true;
        // Removes the pending screen-off runnable so an earlier timeout cannot turn the screen off
        // after it has been forced on.
        if (getHandler() != null) {
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
    }

    private final void stopAutoRead() {
        mCore.mIsAutoScrolling = false;
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(com.vellelor.xincao.midu.R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        activity.offScreenOn();
        // Analytics errors are swallowed so they cannot interrupt leaving auto read.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(0));
            // Logged value is 101 minus the configured speed. For example, speed 30 is logged as
            // 71.
            map.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", map);
        } catch (Exception e) {

        }
        // The navigation bar is closed after 300 ms rather than immediately.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
            }
        }, 300);
    }

    private final void stopAutoScroll() {
        mCore.onStopAutoScroll();
    }

    private final void gotoTtsPosition(JNIMessageStrs msg, int type, int yHole) {
        ttsController.onGoto(msg, type, yHole);
    }

    private final void loadChapterListAsync(int bookId) {
        // A book id of 0 keeps the id already on the book item.
        if (bookId != 0)
            mBook.getBookItem().mBookID = bookId;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread, because the fragment may be closing by the
                // time this runs.
                if (mBook != null && !isFinishing())
                    mBook.getChapterList(false);
            }
        });
    }

    /**
     * Online books are opened through turnToChapter. For local books, a chapter file already on
     * disk is appended to the core synchronously; otherwise a download is started behind a
     * cancellable progress dialog.
     */
    private final void downloadOrOpenChapter(int bookId, int chapterIndex) {
        if (isOnlineBook()) {
            turnToChapter(bookId, chapterIndex);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError zlError = new ZLError();
                boolean appendChapResult = mCore.appendChap(chapPathName, mBook.getBookItem().mType, zlError);
                mCore.notifyDownLoadChapFinish(appendChapResult);
                if (EpubFileChecker.shouldCollect(mPath)) {
                    // Error code 205 is excluded from the open-book report.
                    if (!appendChapResult && zlError.code != 205) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("book_id", getBookId());
                        map.put("bookPath", mPath);
                        String tempPath = chapPathName;
                        // When a sibling ".error" file exists, its path is reported instead of the
                        // chapter path.
                        if (FILE.isExist(tempPath + ".error"))
                            tempPath += ".error";
                        map.put("chapPath", tempPath);
                        map.put("scene_reason_code", String.valueOf(zlError.code));
                        map.put("error_msg", "on onJNIEventDownChapByTurn::" + zlError.toString());
                        map.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else {
                // Stored for the effect-mode-3 index lookup in handleMessageLink.
                this.chapterIndex = chapterIndex;
                // Any task for the same path is cancelled before a new one starts, so the chapter
                // is not downloaded twice.
                ChapDownloadManager.getInstance().cancelTask(chapPathName);
                ChapDownloadManager.getInstance().startTask(bookId, chapterIndex, 0);
                showProgressDialog(APP.getString(com.vellelor.xincao.midu.R.string.tip_book_chap_loading), new CancelDownloadCallback(), chapPathName);
            }
        }
    }

    /**
     * Same as downloadOrOpenChapter, except that without a network the download is not attempted,
     * and queued downloads for the book are cleared before a new one starts.
     */
    private final void loadChapterOnScroll(int bookId, int chapterIndex) {
        LOG.E("LOG", "CHapID:" + chapterIndex);
        if (isOnlineBook()) {
            turnToChapter(bookId, chapterIndex);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError zlError = new ZLError();
                boolean appendChapResult = mCore.appendChap(chapPathName, mBook.getBookItem().mType, zlError);
                mCore.notifyDownLoadChapFinish(appendChapResult);
                if (EpubFileChecker.shouldCollect(mPath)) {
                    if (!appendChapResult && zlError.code != 205) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("book_id", getBookId());
                        map.put("bookPath", mPath);
                        String tempPath = chapPathName;
                        if (FILE.isExist(tempPath + ".error"))
                            tempPath += ".error";
                        map.put("chapPath", tempPath);
                        map.put("scene_reason_code", String.valueOf(zlError.code));
                        map.put("error_msg", "on onJNIEventDownChapByScroll::" + zlError.toString());
                        map.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(com.vellelor.xincao.midu.R.string.chapter_accept_fail);
                    // Auto scroll is stopped and the core is told the chapter failed, so the
                    // scroll does not wait on a download that never starts.
                    mCore.onStopAutoScroll();
                    mCore.notifyDownLoadChapFinish(false);
                } else {
                    this.chapterIndex = chapterIndex;
                    ChapDownloadManager.getInstance().clearWaitingTasks(bookId, 1);
                    ChapDownloadManager.getInstance().cancelTask(chapPathName);
                    // The dialog receives the path returned by startTask, so a cancel targets the
                    // task actually started.
                    chapPathName = ChapDownloadManager.getInstance().startTask(bookId, chapterIndex, 0);
                    showProgressDialog(APP.getString(com.vellelor.xincao.midu.R.string.tip_book_chap_loading), new CancelDownloadCallback(), chapPathName);
                }
            }
        }
    }

    /**
     * Same as loadChapterOnScroll, except that without a network TTS is paused instead of stopping
     * auto scroll.
     */
    private final void loadChapterOnTts(int bookId, int chapterIndex) {
        LOG.E("LOG", "CHapID:" + chapterIndex);
        if (isOnlineBook()) {
            turnToChapter(bookId, chapterIndex);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError zlError = new ZLError();
                boolean appendChapResult = mCore.appendChap(chapPathName, mBook.getBookItem().mType, zlError);
                mCore.notifyDownLoadChapFinish(appendChapResult);
                if (EpubFileChecker.shouldCollect(mPath)) {
                    if (!appendChapResult && zlError.code != 205) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("book_id", getBookId());
                        map.put("bookPath", mPath);
                        String tempPath = chapPathName;
                        if (FILE.isExist(tempPath + ".error"))
                            tempPath += ".error";
                        map.put("chapPath", tempPath);
                        map.put("scene_reason_code", String.valueOf(zlError.code));
                        map.put("error_msg", "on onJNIEventDownChapByTTS::" + zlError.toString());
                        map.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(com.vellelor.xincao.midu.R.string.chapter_accept_fail);
                    ttsController.pause();
                } else {
                    this.chapterIndex = chapterIndex;
                    ChapDownloadManager.getInstance().clearWaitingTasks(bookId, 1);
                    ChapDownloadManager.getInstance().cancelTask(chapPathName);
                    chapPathName = ChapDownloadManager.getInstance().startTask(bookId, chapterIndex, 0);
                    showProgressDialog(APP.getString(com.vellelor.xincao.midu.R.string.tip_book_chap_loading), new CancelDownloadCallback(), chapPathName);
                }
            }
        }
    }

}
