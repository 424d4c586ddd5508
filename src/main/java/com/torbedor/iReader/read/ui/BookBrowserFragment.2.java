package com.torbedor.iReader.read.ui;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreStateManager;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import app.color.BookUtils;
import app.valvivio.task.ReadOrderDispatcher;
import report.OpenBookSilentUploader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reader fragment for one opened book. It receives chapter-patch, event and token callbacks from
 * the layout core and EPUB font-switch notices, and owns the ad views, TTS controller and
 * reading-duration trackers for that book.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
        JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        BookBrowserCallback {

    private TTSController ttsController;
    private BookUpdater bookMenuWindow;
    private BookDataHolder linkHandler;
    private boolean hasNewChapter;
    private FrameLayout frameLayout;
    private LayoutInflater layoutInflater;
    private boolean isPaused;
    private IdeaDialog ideaDialog;
    private NumLoadedListener numLoadedListener;
    private boolean isVipPending;
    private boolean isCloseDeferred;
    private int lastPageIndex;
    private Activity_BookBrowser_TXT activity;
    private View mContentView;
    private String chapterTitleStr;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private BookPageController bookViewAnimator;
    private String adId;
    private int gotoChapterIndex;
    private ReadMenu_Bar readMenuBar;
    private int autoScrollState;
    private IdeaManager ideaManager;
    private boolean isExiting;
    private ReadDuration readTask;
    private ReadDuration taskHelperBackup;
    private AdProxy adProxy;
    private IAdView adView;
    private FrameLayout adContainer;
    private IAdView insertAdView;
    private IAdView chapterEndAdView;
    private boolean readEndAdFree;
    private boolean freeInsertAd;
    private boolean chapterEndAdFree;
    private FrameLayout adContainer2;
    private InsertPageAdContainerFrameLayout insertAdContainer;
    private boolean isFromWeb;
    private float brightness;
    private long highLightId;
    public AbstractBook mBook;
    public BookView mBookView;
    public LayoutCore mCore;
    public boolean mIsCurrFee;
    public String mPath;
    private boolean isDrmChecked;
    private String bookNameStr;
    private String bookId2;
    private boolean autoTurnEnabled;
    private boolean guideIdeaCircle;
    private boolean guideIdeaCircleInit;
    private int lastChapterId = -1;
    private boolean isAutoOrderChecked = false;
    public String mBookTypeString = "";
    private boolean isAdLoaded = false;
    private int drmChapterId = -1;
    boolean needRefresh = false;

    /**
     * Holds the fragment only weakly, so a pending idea-count load does not keep a closed reader
     * alive. Once the fragment is collected, results are dropped.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapters) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().mCore != null) {
                    // Layout is redone only when the current chapter is among those whose counts
                    // arrived. Loads for other chapters change nothing on screen.
                    if (chapters.contains(fragmentRef.get().currentChapterId)) {
                        fragmentRef.get().mCore.applyConfigChange();
                        fragmentRef.get().scheduleRefresh();
                    }
                }
            }
        }
    }

    /**
     * Key names shared by the callback payloads this reader builds and reads.
     */
    class CallbackKeys {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";

        CallbackKeys() {
        }
    }

    // Reflective access to the hidden WindowManager.LayoutParams.buttonBrightness field.
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * The field is looked up once and cached. After a hit, later calls return true without
         * reflection. After a miss the field stays null, so every later call repeats the lookup
         * and returns false.
         */
        static boolean hasButtonBrightness() {
            boolean supported = true;
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                            .getField("buttonBrightness");
                    return supported;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                supported = false;
            }
            return supported;
        }

        /**
         * Does nothing until hasButtonBrightness() has found the field. Reflection errors are
         * printed and ignored, so the window keeps its previous button brightness.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be Activity_BookBrowser_TXT. Any other activity fails this cast.
        activity = (Activity_BookBrowser_TXT) getActivity();

        // Per-open state is reset every time the view is created, even when the book below is
        // reused.
        isFromWeb = false;
        mIsCurrFee = false;
        isCloseDeferred = false;
        lastPageIndex = 0;

        OpenBookSilentUploader.getInstance().clearErrorRecord();

        // Arguments are read only when no book exists yet. A recreated view keeps the existing
        // book and ignores the arguments.
        if (mBook == null) {

            Bundle bundle = getArguments();
            mPath = bundle.getString(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH);
            bookId2 = bundle.getString(Activity_BookBrowser_TXT.INTENT_EXTRA_BOOK_ID, "");
            int gotoChapterId = bundle.getInt(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, -1);
            boolean isOnlineRead = bundle.getBoolean(Activity_BookBrowser_TXT.INTENT_EXTRA_ONLINE_READ, false);
            boolean shelfHide = bundle.getBoolean(Activity_BookBrowser_TXT.INTENT_EXTRA_SHELF_HIDE, false);
            isFromWeb = bundle.getBoolean(Activity_BookBrowser_TXT.INTENT_EXTRA_FROM_WEB, false);
            gotoChapterIndex = bundle.getInt(Activity_BookBrowser_TXT.INTENT_EXTRA_GOTO_CHAPTER, 0);

            // With no path, the static chapter-loading flag is cleared so it cannot carry over to
            // the next open. The open is reported with code 5, and no view is returned.
            if (mPath == null || "".equals(mPath)) {
                Activity_BookBrowser_TXT.mLoadChaping = false;
                failWithCode(5);
                getActivity().finish();
                return null;
            }
            mBook = AbstractBook.createBookByPath(mPath);
            if (mBook != null) {
                mBook.setOpenByOnlineRead(isFromWeb);
                if (mBook.getBookItem() != null && TextUtils.isEmpty(bookId2)) {
                    bookId2 = String.valueOf(mBook.getBookItem().mBookID);
                    PriceRemindManager.getInstance().hideRemindTag(mBook.getBookItem().mBookID);
                }
            }
            // A requested chapter is honoured only when it is 0 or more, the book is not read
            // online, and the static flag is set. It opens at offset 0 of that chapter. A null
            // position keeps the stored one.
            if (mBook != null && gotoChapterId >= 0 && !isOnlineRead && Activity_BookBrowser_TXT.mLoadChaping) {
                String position = core.createPosition(gotoChapterId, 0, false);
                if (position != null)
                    mBook.setOpenBookPosition(position);
            }
            if (mBook != null && shelfHide) {
                mBook.getBookItem().mShelfHide = true;
            }
            // The flag is single-use: it is cleared on every pass through this branch, whether or
            // not it was used.
            Activity_BookBrowser_TXT.mLoadChaping = false;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mContentView = View.inflate(getActivity(), R.layout.browser_txt, null);
        frameLayout = (FrameLayout) mContentView.findViewById(R.id.brower_txt_id);
        adContainer = (FrameLayout) mContentView.findViewById(R.id.ad_read_end);
        adContainer2 = (FrameLayout) mContentView.findViewById(R.id.fl_insert_page);
        insertAdContainer = (InsertPageAdContainerFrameLayout) mContentView.findViewById(R.id.fl_insert_ad_container);
        insertAdContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;

        CoreStateManager.getInstance().setBookNameStr("");
        // The storage check runs before the null-book check. A storage failure closes the reader
        // silently, while a missing book shows a toast and reports code 4.
        if (checkSdcardAndFinish()) {
            finish();
            return null;
        } else if (mBook == null) {
            APP.showToast(R.string.tip_openbook_fail);
            failWithCode(4);
            finish();
            return null;
        }


        FileDownloadManager.getInstance().removeRecommedDb(mPath, mBook.getBookItem().mType, getBookIdValue());
        String postion = mBook.getOpenBookPosition();
        int chapIndex = 0;
        // With no stored position, the open event is reported for chapter 0.
        if (StringChecks.isEmpty(postion)) {
            chapIndex = 0;
        } else {
            chapIndex = core.getPositionChapIndex(postion);
        }
        mBookTypeString = BookUtils.getBookTypeString(mBook.getBookItem().mType);
        mPresenter.eventBK(mBook.getBookItem(), chapIndex, mBookTypeString);

        hasNewChapter = mBook.getBookItem().mNewChapCount > 0 ? true : false;

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        isExiting = false;
        linkHandler = new BookDataHolder();
        linkHandler.setBook(mBook);
        ttsController = new TTSController(APP.getAppContext(), mCore, mBook);
        initTtsListener();

        OnlineBookManager.getInstance().setOpenBookId(mBook.getBookItem().mID);

        // Only on API 14 to 22, and only for the brand named here, the navigation bar is hidden on
        // the reading frame.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!TextUtils.isEmpty(android.os.Build.BRAND)) {
                if ("Meizu".equalsIgnoreCase(android.os.Build.BRAND)) {
                    frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }

        // These statics are shared by all readers. Resetting them makes each book open its chapter
        // list on the chapter tab, with bookmark, note and font lists at the top.
        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;

        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        numLoadedListener = new NumLoadedListener(this);

        // The fragment holds the only strong reference shown here. The book gets a weak one, so
        // the manager's lifetime follows this fragment.
        ideaManager = new IdeaManager(mBook.getBookItem());
        mBook.setIdeaManager(new WeakReference<IdeaManager>(ideaManager));

        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(highlightReceiver, filter);

        guideIdeaCircle = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        // Keeps the flag as read at open, separate from later changes to guideIdeaCircle.
        guideIdeaCircleInit = guideIdeaCircle;

        // Two separate duration trackers: one for normal reading and one for TTS.
        readTask = ReadDuration.create().setReadType(
                "read");
        taskHelperBackup = ReadDuration.create().setReadType(
                "TTS");
        // isAdFree() creates the ad proxy on first use, so the null check below normally finds it
        // already set.
        chapterEndAdFree = isAdFree("CHAPTEREND");
        freeInsertAd = isAdFree("PAGES");
        readEndAdFree = isAdFree("READEND");
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }

        // The read-end ad is created and loaded only when that position is not ad-free. Otherwise
        // its container is hidden.
        if (!readEndAdFree) {
            adContainer.setVisibility(View.VISIBLE);
            adView = adProxy.getAdView(getActivity(),
                    getHandler(), "READEND");
            if (adView != null) {
                adContainer.removeAllViews();
                adContainer.addView((View) adView);
                Bundle extra = new Bundle();
                extra.putString("book_id", String.valueOf(getBookIdValue()));
                extra.putString("book_name", getBookName());
                adView.setExtras(extra);
                adView.loadAd();
            }
        } else {
            adContainer.setVisibility(View.GONE);
        }

        // The page-insert ad view is requested regardless of freeInsertAd. That flag is exposed
        // through isFreeInsertAd() instead.
        insertAdView = adProxy.getAdView(getActivity(),
                getHandler(), "PAGES");
        if (insertAdView != null) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adContainer2.removeAllViews();
            adContainer2.addView((View) insertAdView, p);
        }
        if (!chapterEndAdFree)
            chapterEndAdView = adProxy.getAdView(getActivity(),
                    getHandler(), "CHAPTEREND");

        // Only ChapAdvBook books deliver chapter-patch loads to this fragment.
        if (mBook instanceof ChapAdvBook) {
            ((ChapAdvBook) mBook).setJNIChapterPatchLoadCallback(this);
        }
        scheduleRestReminder();
        return mContentView;
    }

    public boolean isFreeInsertAd() {
        return freeInsertAd;
    }

    /**
     * Fetches the circle's recent count at most once per 12 hours per book (12 * 3600 * 1000 =
     * 43,200,000 ms).
     */
    private void fetchCircleRecentCount() {
        final long updateTime = SPHelper.getInstance().getLong(
                "circle_update_time" + mBook.getBookItem().mBookID, 0L);
        final long nowTime = System.currentTimeMillis();
        if (nowTime - updateTime > 12 * 3600 * 1000) {
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int event,
                                        Object data) {
                    switch (event) {
                        // The timestamp is saved only when data arrives. A request without data is
                        // retried on the next call, but a response that fails to parse still
                        // blocks retries for 12 hours.
                        case 5:
                            if (data != null) {
                                SPHelper.getInstance().setLong(
                                        "circle_update_time"
                                                + mBook.getBookItem().mBookID, nowTime);
                                String result = (String) data;
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    int count = obj.optInt("recentCount");
                                    SPHelper.getInstance().setInt(
                                            "circle_recent_count" + mBook.getBookItem().mBookID,
                                            count);
                                    // The count is stored for every book type. The chapter-end
                                    // text is updated only for Ebk3Book, and other types leave the
                                    // previously stored text as it was.
                                    if (mBook == null
                                            || !(mBook instanceof Ebk3Book)) {
                                        return;
                                    }
                                    JSONArray chapterDiscussionJSONArray = obj
                                            .optJSONArray("chapterDiscussion");
                                    if (chapterDiscussionJSONArray == null
                                            || chapterDiscussionJSONArray
                                            .length() <= 0) {
                                        // This key carries no book id, so it is shared by all
                                        // books. Each Ebk3 response overwrites or clears it.
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", null);
                                        return;
                                    }
                                    JSONObject chapterDiscussionObject = (JSONObject) chapterDiscussionJSONArray
                                            .get(0);
                                    if (chapterDiscussionObject == null) {
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", null);
                                        return;
                                    }
                                    String chapObjText = chapterDiscussionObject
                                            .optString("text");
                                    SPHelper.getInstance().setString(
                                            "circle_read_chap_end_text",
                                            chapObjText);
                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                }

            });
            channel.getUrlString(URL
                    .appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid="
                            + mBook.getBookItem().mBookID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from view or highlighter setup closes the activity instead of propagating.
        try {
            initBookView();
            initHighLighter();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    /**
     * Returns true when the ad proxy says no ad should be shown at this position. The proxy is
     * created lazily, because this method runs before the proxy is set in onCreateView.
     */
    private boolean isAdFree(String pointId) {
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }

        Bundle extras = new Bundle();
        extras.putString("position_id", pointId);
        extras.putString("init", "BOOK_BROWSER");
        boolean v = !adProxy.isShowAd(extras);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A closing reader skips all resume work.
        if (isFinishing()) {
            return;
        }

        isPaused = false;
        syncAutoOrderStatus();

        initDictPlugins();

        if (checkSdcardAndFinish()) {
            return;
        }

        // When an online read has finished and the book is not Ebk3, the local book is deleted and
        // the reader closed before the manager submits.
        if (OnlineBookManager.getInstance().isFinish()) {
            isFromWeb = false;

            if (!OnlineBookManager.getInstance().isEbk3()) {
                AbstractBook.deleteBookByBookItem(mBook.getBookItem());
                finish();
                OnlineBookManager.getInstance().submit();
                return;
            }
        }

        if (FeeManager.getInstance().isCurrFeeSuccess()) {
            mIsCurrFee = true;
            if (FeeManager.getInstance().isCurrAutoOrder()) {
                if (mBook.getBookItem() != null) {
                    mBook.getBookItem().mAutoOrder = 1;
                }
            }
            boolean isEBK3Downlaod = FeeManager.getInstance()
                    .isCurrEBK3Download();
            String currDownloadPath = FeeManager.getInstance()
                    .getCurrEBK3DownloadPath();

            // With isAdLoaded set, the pending download is cancelled and an error record is
            // written before jumping to chapter -9527. Without it, the download is started.
            if (isAdLoaded) {
                FeeManager.getInstance().cancelCurrDownloadTask();
                OpenBookSilentUploader.getInstance().clearErrorRecord();
                OpenBookSilentUploader
                        .getInstance()
                        .addErrorRecord(
                                "chapFee,onResume,bookId="
                                        + mBook.getBookItem().mBookID
                                        + ",chapter=-9527");
                jumpToChapter(mBook.getBookItem().mBookID, -9527);
            } else {
                if (isEBK3Downlaod) {
                    // The download status and URL are applied unless this is a resource-type-1
                    // book downloading some other file.
                    if (mBook.getBookItem().mResourceType != 1
                            || mBook.getBookItem().mFile
                            .equals(currDownloadPath)) {
                        mBook.getBookItem().mDownStatus = 3;
                        mBook.getBookItem().mDownUrl = FeeManager.getInstance()
                                .currEBK3DownLoadURL();
                    }
                }

                FeeManager.getInstance().startCurrDownloadTask();
            }

            // After a purchase with an EBK3 download, the reader stays open only when a
            // resource-type-1 book is downloading a different file (its list is refreshed) or when
            // the isAdLoaded path ran. Otherwise it closes.
            if (isEBK3Downlaod) {
                if (mBook.getBookItem().mResourceType == 1
                        && !mBook.getBookItem().mFile.equals(currDownloadPath)) {
                    if (bookMenuWindow != null) {
                        bookMenuWindow.notifyList();
                    }
                } else {
                    if (!isAdLoaded) {
                        finish();
                        return;
                    }
                }
            }
            // isAdLoaded is single-use, consumed by one fee-success resume.
            isAdLoaded = false;
        } else if (EbookDownloadManager.getInstance().isOrderPack()) {
            // 全文包月阅读器付费之后退出
            isFromWeb = false;
            EbookDownloadManager.getInstance().setOrderPack(false);
            finish();
            return;
        }

        // The success flag is cleared so a single purchase marks this reader as paid only once.
        if (ReadOrderDispatcher.getInstance().isCurrFeeSuccess()) {
            mIsCurrFee = true;
            ReadOrderDispatcher.getInstance().setCurrFeeSuccess(false);
        }

        refreshMenuEyeProtect();
        applySystemBarMode();
        registerTimeBatteryReceiver();

        restoreScreenTimeout();

        mBookView.setEnabled(true);
        ExperienceOpenBookManager.getInstance().openBook(mBook.getBookItem());
        closeNavigationBarExt();

        activity.setBrightnessToConfig();

        if (bookMenuWindow != null) {
            bookMenuWindow.notifyList();
        }

        if (bookMenuWindow != null && bookMenuWindow.mMagazineOrder != null) {
            bookMenuWindow.mMagazineOrder.setEnabled(true);
        }

        // 如果之前自动滚屏，进入阅读器恢复自动滚屏
        if (mCore != null && mControl != null) {
            // Auto-scroll resumes unless window 900000001 is showing.
            if (!mControl.isShowing(900000001)) {
                mCore.onResumeAutoScroll();

            }

        }

        // When the book view is still shifted vertically and message 910038 is not pending,
        // animation 1 is run.
        if (Build.VERSION.SDK_INT >= 14 && bookViewAnimator != null) {
            if (!getHandler().hasMessages(910038))
                if (mBookView != null) {
                    if (mBookView.getTranslationY() != 0) {
                        bookViewAnimator.onBookViewAnimation(1);
                    }
                }
        }


        // Reading time is tracked only while TTS is not valid. The book id falls back to the
        // item's numeric mBookID when bookId2 is empty.
        if (ttsController == null || !ttsController.isTTSVaild()) {
            String bookId = TextUtils.isEmpty(bookId2) ? String.valueOf(mBook.getBookItem().mBookID) : bookId2;
            readTask.setBookId(bookId).setBookType(mBookTypeString).setBookSrc(mBook.getBookItem().mBookSrc);
            readTask.start();
        }

        // A pending DRM check is resumed once, then its flag and chapter id are reset.
        if (isVipPending) {
            resumeDrm();
            isVipPending = false;
            drmChapterId = -1;
        }

        loadSerialNotifyState();

        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onResume();
        }

        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }

    }

}
