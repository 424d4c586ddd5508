package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.valvivio.task.TaskManager;
import floatview.RelationManager;

import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.idea.IdeaCache;
import com.torbedor.iReader.idea.IdeaLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Book.ValviVioBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public String mPath;
    public AbstractBook mBook;
    public LayoutCore mCore;
    public BookView mBookView;
    private TTSController ttsController;
    private IdeaManager ideaManager;
    private HighLighter highLighter;
    private BookUpdater bookMenuWindow;
    private int gotoChapterIndex;
    private BookPageController bookViewAnimator;
    private BookDataHolder linkHandler;
    private PageSwitcher pageSwitcher;
    private NumLoadedListener numLoadedListener;
    private boolean isBookOpened;
    private ReadDuration readTask;
    private ReadDuration taskHelperBackup;
    private FrameLayout frameLayout;
    private GuidePopupManager guideHelper;
    private GalleryManager galleryManager;
    private boolean isOpenCanceled;
    private boolean hasMagazineResource;
    private String bookIdString;
    private int mDrmChapterId;
    private boolean drmFailedFlag;
    private Activity_BookBrowser_TXT activity;
    private int lastPageIndex;
    /**
     * Static, so the one-second tip window is shared by every instance; -1 means no tip has run
     * yet.
     */
    private static long lastMoreBookTipTime = -1L;
    private int curChapterId = -1;
    private Time currentTime = new Time();
    private MotionEvent lastMotionEvent = null;
    private float brightness;
    private int mFontSizeLevel = 1;
    private boolean isAdLoaded = false;
    private int chapterIndex;
    private NoteRestoreResponse cloudBook;
    private View.OnKeyListener keyListener;
    private IReadWidget readWidget;
    private String lastAdMessage;
    private Rect contentRect;
    private boolean isFeePageSwitch = true;
    private int currentChapterId = -1;
    private CountDownTimer countDownTimer;
    private boolean bottomAdjustEnabled;
    private boolean readyState;
    boolean activeState = false;
    /**
     * Returns 0 when no book is loaded.
     */
    private int getCurrChapterIndex() {
        return (mBook != null) ? mBook.getCurrChapIndex() : 0;
    }
    /**
     * Runs once the core reports the book open. Fine online books load their catalog before
     * positioning and others after it. When positioning fails, some online error codes leave a
     * cancellable progress dialog up; every other failure marks the open as failed and finishes.
     */
    private final void handleBookOpened(int chapterId) {
        activity.onBookOpenSuccess();
        mDrmChapterId = -1;
        drmFailedFlag = false;
        isOpenCanceled = false;
        if (isOnlineBook()) {
            if (mBook.isFineBook() && loadCatalog()) {
                insertChapPageAdv();
                mCore.setCatalogStatus(((ValviVioBook) mBook).getIsCompleted());
                if (mBook.getBookItem() != null) {
                    mBook.getBookItem().mBookOverStatus = ((ValviVioBook) mBook).getIsCompleted() ? 1 : 0;
                }
            }
        }
        else {
            if (mBook.getBookItem() != null && mBook.getBookItem().mBookOverStatus == 1) {
                mCore.setCatalogStatus(true);
            }
        }
        // Offline fine books get chapter-page ads before positioning, matching the online branch
        // above.
        if (!isOnlineBook() && mBook.isFineBook()) {
            insertChapPageAdv();
        }
        boolean open = mBook.openPosition();
        // Read before the open result is checked, so it is refreshed even when the open fails.
        isFeePageSwitch = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        if (!open) {
            boolean loginState = isOnlineBook();
            if (loginState) {
                ZLError error = mCore.getOpenError();
                // These errors keep the opening dialog up instead of failing the open
                if (error != null && (error.code == 601 || error.code == 603 || error.code == 607 ||
                        error.code == 608 || error.code == 609 || error.code == 610 || error.code == 613)) {
                    // Only 601 and 603 advance lastPageIndex; the other listed codes only keep the
                    // dialog.
                    if (error.code == 601 || error.code == 603) {
                        lastPageIndex++;
                    }
                    showProgressDialog(getResources().getString(com.vellelor.xincao.midu.R.string.opening_tip), new APP.ProgressCancelListener() {

                        @Override
                        public void onCancel(Object tag) {
                            // Cancelling after isBookOpened is set does nothing, so an open that
                            // completed is not torn down.
                            if (!isBookOpened) {
                                isOpenCanceled = true;
                                TaskManager.getInstance().cancelFrontTask();
                                finish();
                            }
                        }
                    }, null);
                    if (error.code == 613) {
                        drmFailedFlag = true;
                    }
                    return;
                }
            }
            // Stays -1 when the core or its error is null, and is then logged as -1.
            int errorCode = -1;
            if (mCore != null && mCore.getOpenError() != null) {
                errorCode = mCore.getOpenError().code;
            }
            markOpenFailed(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + errorCode + "::");
            finish();
        }
        else {
            if (isOnlineBook() && !mBook.isFineBook() && loadCatalog()) {
                insertChapPageAdv();
                mCore.setCatalogStatus(((ValviVioBook) mBook).getIsCompleted());
                if (mBook.getBookItem() != null) {
                    mBook.getBookItem().mBookOverStatus = ((ValviVioBook) mBook).getIsCompleted() ? 1 : 0;
                }
            }
            // These are static fields, so the prefetch window set here applies to every reader in
            // the process: five chapters each side with step 20 for online non-fine books,
            // otherwise one each side with step 4.
            if (isOnlineBook() && !mBook.isFineBook()) {
                IdeaCache.sCachePre = 5;
                IdeaCache.sCacheAfter = 5;
                IdeaLoader.sFetcherPre = 5;
                IdeaLoader.sFetcherAfter = 5;
                IdeaLoader.sFetcherStep = 20;
            }
            else {
                IdeaCache.sCachePre = 1;
                IdeaCache.sCacheAfter = 1;
                IdeaLoader.sFetcherPre = 1;
                IdeaLoader.sFetcherAfter = 1;
                IdeaLoader.sFetcherStep = 4;
            }
            // This id is one more than the core's current chapter index (index 4 gives 5), and
            // NumLoadedListener compares loaded chapters against it.
            currentChapterId = mCore.getChapIndexCur() + 1;
            ideaManager.loadNumAndContent(currentChapterId, numLoadedListener);
            onJNIEventDownChapByCache(mBook.getCurrChapIndex());
            restoreFromCloud();
            initTouchListener();
            initKeyListener();
            bookViewAnimator = new BookPageController(activity, mBookView, highLighter, mCore, mBook);
            if (mBook instanceof ChapAdvBook) {
                final ChapAdvBook book = (ChapAdvBook) mBook;
                book.loadChapAdvsertise();
                book.loadTalreRio();
            }
            // Created at most once per fragment. If the proxy returns null, creation is tried
            // again on the next open.
            if (readWidget == null) {
                readWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), frameLayout);
                if (readWidget != null) {
                    readWidget.initDataManager(String.valueOf(mBook.getBookItem().mBookID), getCurrChapterIndex());
                    readWidget.setBookName(mBook.getBookItem().mName);
                    readWidget.setFileName(mPath);
                }
            }
            BookItem item = mBook.getBookItem();
            // "0" stands in when there is no book item; the cover download below also requires a
            // non-zero id.
            bookIdString = item == null ? "0" : String.valueOf(item.mBookID);
            if (item != null && item.mBookID != 0 && !FILE.isExist(item.mCoverPath)) {
                final String url = URL.URL_COVER_DOWNLOAD + bookIdString;
                final String fileName = PATH.getCoverPathName(item.mFile);
                VolleyLoader.getInstance().get(URL.appendURLParam(url), fileName, null);
            }
            if (mBook.getBookItem().mResourceType == 1) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                map.put("magazingID", String.valueOf(mBook.getBookItem().mResourceId));
                map.put("src", String.valueOf(mBook.getBookItem().mBookSrc));
                map.put("bookname", mBook.getBookItem().mName);
                BEvent.event("bk_magazine", map);
                bookMenuWindow = new BookUpdater(activity, mCore, mBook);
                // Once true, the flag is kept. A non-zero preference keyed by the resource id
                // counts, and so do pending download tasks for that resource.
                if (!hasMagazineResource) {
                    hasMagazineResource = SPHelper.getInstance().getInt(String.valueOf(mBook.getBookItem().mResourceId), 0) != 0;
                }
                if (!hasMagazineResource) {
                    hasMagazineResource = EbookDownloadManager.getInstance().getResourceTaskCount(mBook.getBookItem().mResourceId) > 0;
                }
                if (hasMagazineResource) {
                    bookMenuWindow.showMagazineWindow();
                }
            }
            // The guide shows while the preference flag is false, and the menu opens when this
            // guide is dismissed.
            if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
                if (guideHelper == null) {
                    guideHelper = new GuidePopupManager();
                }
                guideHelper.showGuideReaderCenter(getActivity(), "guideNew12");
                guideHelper.setmIDismissListener(new GuidePopupManager.GuideDismissListener() {

                    @Override
                    public void onDismiss(String dialogType) {
                        if ("guideNew12".equals(dialogType)) {
                            showMenu();
                        }
                    }
                });
            }
            galleryManager = new GalleryManager(activity, mCore);
            fetchCircleRecentCount();
            // gotoChapterIndex is 1-based with 0 meaning no jump; 3 moves to chapter index 2 at
            // offset 0.
            if (gotoChapterIndex != 0) {
                mCore.onGotoPosition(core.createPosition(gotoChapterIndex - 1, 0, false));
            }
            if (mBook.getBookItem().mBookID != 0) {
                RelationManager.getInstance().loadRelation(mBook.getBookItem().mBookID, 3, 1, relationCallback);
            }
            // Set only on the successful path; the cancel listener above reads it.
            isBookOpened = true;
            taskHelperBackup.setBookId(bookIdString);
            readTask.setBookId(bookIdString);
            String chapterItemId = String.valueOf(getCurChapterItemId());
            // Reading time goes to the backup tracker while TTS is active, otherwise to readTask.
            if (ttsController != null && ttsController.isTTSStatus()) {
                taskHelperBackup.appendChapter(chapterItemId);
            }
            else {
                readTask.appendChapter(chapterItemId);
            }
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("page_type", "reading");
            map.put("page_key", bookIdString);
            map.put("cli_res_type", "show");
            BEvent.showEvent(map, true, null);
            if (mBook != null && mBook.getBookItem() != null) {
                // Only a positive new-chapter count is passed to the core.
                if (mBook.getBookItem().mNewChapCount > 0)
                    mCore.setNetMaxChapterIndex(mBook.getBookItem().mNewChapCount);
            }
            // Push state is fetched only for non-fine books with an id whose mBookOverStatus is 0.
            if (mBook != null && mBook.getBookItem() != null
                    && !mBook.isFineBook()
                    && mBook.getBookItem().mBookID != 0
                    && mBook.getBookItem().mBookOverStatus == 0) {
                getPushState();
            }
            alertDeleteBook();
        }
    }
    private final void showFirstPageTip() {
        // TTS stops at the first page before the toast shows.
        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        APP.showToast(com.vellelor.xincao.midu.R.string.tip_already_first_page);
    }
    /**
     * Debounced by Util.inQuickClick. TTS is stopped on every accepted call, but the read-finished
     * step runs only when not on a trial, not on an HTML fee page, TTS was not playing and no tip
     * ran in the last second.
     */
    private final void onReachChapterEnd(boolean needReload) {
        if (!Util.inQuickClick()) {
            // Captured before stop() on the next line, which would otherwise change the status
            // being tested.
            boolean moreJudge = !ttsController.isTTSStatus(TTSStatus.Play);
            ttsController.stop(BID.TTSStopBy.reachEnd, true);
            if (!mBook.isZYEpubTrail()) {
                stopVideoPlayer();
                stopAudioPlayer();
                if (!mCore.isHtmlFeePageCur()) {
                    // True only when the previous tip was under 1000 ms ago; a negative or zero
                    // difference, such as after a clock change, counts as not recent.
                    boolean isMoreBook = (System.currentTimeMillis() - lastMoreBookTipTime > 0 && System.currentTimeMillis() - lastMoreBookTipTime < 1000) ? true : false;
                    if (moreJudge && !isMoreBook) {
                        // The flag is inverted here: needReload true passes false.
                        onReadFinished(needReload ? false : true);
                        lastMoreBookTipTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }
    private final void onInsertTailAdMessage(JNIMessageStrs str, int mAdId, int UrlId) {
        // Stored even when empty or null.
        lastAdMessage = str.str1;
        if (!TextUtils.isEmpty(str.str1)) {
            // The id is the text after the prefix, so "insertTailPageAD:42" yields "42". Such
            // messages are reported as chapter-page ads and skip the type 1 ad log.
            if (str.str1.startsWith("insertTailPageAD:")) {
                int length = "insertTailPageAD:".length();
                String adId = str.str1.substring(length);
                chapPageAdId = adId;
                if (linkHandler != null)
                    linkHandler.setChapPageAdId(chapPageAdId);
                reportChapAdShow(adId);
                return;
            }
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getUserID());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(1));
            map.put("adid", str.str1);
            map.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            AdManager.getInstance().reportAdLog(getActivity(), 0, map);
        }
        if (mBook != null && mBook.getBookItem() != null) {
            String name = mBook.getBookItem().mName;
            String bookId = mBook.getBookItem().mBookID + "";
        }
    }
    /**
     * Logs the ad with type 2 and, for ChapAdvBook, counts the showing against that ad id.
     */
    private final void onAdShowMessage(JNIMessageStrs str, int limit_show, int num_show) {
        String adId = str.str1;
        if (mBook instanceof ChapAdvBook && !TextUtils.isEmpty(adId)) {
            ((ChapAdvBook) mBook).updateShowTimes(adId);
        }
        if (!TextUtils.isEmpty(adId)) {
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getUserID());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(2));
            map.put("adid", adId);
            map.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            AdManager.getInstance().reportAdLog(getActivity(), 0, map);
        }
        if (mBook != null && mBook.getBookItem() != null) {
            String name = mBook.getBookItem().mName;
            String bookId = mBook.getBookItem().mBookID + "";
        }
    }
    private final void onMenuAction(int count) {
        showMenu();
        BEvent.event("bkmu");
    }
    /**
     * Nothing is shown on an HTML fee page. The rect is copied so the caller's zoom is unchanged.
     */
    private final void showImagePreview(final JNIMessageStrs str, int mImageId, Rect zoom, boolean dragging) {
        if (!mCore.isHtmlFeePageCur()) {
            Rect rectTemp = new Rect(zoom);
            // Below API 19 with the system bar shown, the rect moves down by the status bar
            // height; a 24 px bar turns top 100 into 124.
            if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                int status = Util.getStatusBarHeight();
                rectTemp.top = rectTemp.top + status;
                rectTemp.bottom = rectTemp.bottom + status;
            }
            bookMarkHelper = new ImagePreviewView(getActivity(), frameLayout, rectTemp,
                    new PinchImageView.onImageViewStateChangeListener() {
                        @Override
                        public void onImageViewShow() {
                        }
                        @Override
                        public void onImageViewDismiss() {
                            // Cleared on dismiss so a later preview creates a fresh view.
                            bookMarkHelper = null;
                        }
                        @Override
                        public void onShareShow() {
                        }
                        @Override
                        public void onShareHide() {
                        }
                    });
            bookMarkHelper.showImage(mCore, str.str1, str.str2, dragging, false);
        }
    }
    class KeyEventListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // While a window is showing, volume keys return false, so the event is not consumed
            // here.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            // Other keys are translated to core codes, and the core decides whether they are
            // consumed.
            keyCode = Util.getJNIKeyEventCode(event);
            int keyType = Util.getJNIKeyEventAction(event);
            boolean keyHandled = mCore.onKey(keyCode, keyType);
            return keyHandled;
        }
    }
    class CancelDownloadCallback implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object object) {
            // The tag must be the String task key that was passed to the progress dialog.
            ChapDownloadManager.getInstance().cancelTask((String) object);
            mCore.onStopAutoScroll();
            // The core is told the chapter download ended without success.
            mCore.notifyDownLoadChapFinish(false);
        }
    }
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        /**
         * A weak reference, so a pending idea load does not keep the fragment alive.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }
        @Override
        public void onNumLoaded(boolean fromCache, ArrayList<Integer> chapters) {
            // Callbacks that arrive after the fragment is collected or before the core exists are
            // dropped.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mCore == null) {
                return;
            }
            // Relayout and refresh only when the loaded counts include the chapter on screen.
            if (chapters.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().mCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }
    class BundleKeys {
        final static String callbackKey = "callback";
        final static String dataKey = "data";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";
    }
    private static class FloorViewHolder extends BaseViewHolder {
        public TextView tv_floor;

        private FloorViewHolder() {
        }
    }
    // Reflects the hidden buttonBrightness field of WindowManager.LayoutParams
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The field is cached only when reflection succeeds. Each failing call retries and returns
         * false.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField == null) {
                boolean reflectSuccess;
                try {
                    final Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                    reflectSuccess = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    reflectSuccess = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    reflectSuccess = false;
                }
                return reflectSuccess;
            }
            else {
                return true;
            }
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field; failures are printed
         * and ignored.
         */
        static void setButtonBrightness(final WindowManager.LayoutParams params, final float buttonBrightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, buttonBrightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
