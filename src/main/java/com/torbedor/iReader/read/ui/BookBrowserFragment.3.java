package com.torbedor.iReader.read.ui;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.OpenBookInfo;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.json.JSONObject;
import app.valvivio.task.ReadOrderDispatcher;
import app.valvivio.task.TaskManager;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean mIsNeedRefresh = false;
    private HighLighter highLighter;
    private TTSController ttsController;
    private BookUpdater bookMenuWindow;
    private boolean locked;
    private View.OnKeyListener keyListener;
    private PageSwitcher pageSwitcher;
    private ImagePreviewView bookMarkHelper;
    private AudioPlayer audioPlayer;
    private ViewHighLight viewHighLight;
    private loader.BookLoader bookLoader;
    private boolean hasPaused;
    private IdeaDialog ideaDialog;
    private NumLoadedListener numLoadedListener;
    private float lastTouchY;
    private Activity_BookBrowser_TXT activity;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private AbsWindow currentWindow;
    private GuidePopupManager guideHelper;
    private com.torbedor.iReader.cloud3.vo.NoteRestoreResponse cloudBook;
    private GalleryManager galleryManager;
    private boolean dialogShowing;
    private boolean orderChecked;
    private IdeaManager ideaManager;
    private boolean active;
    private CommonWindow cityWindow;
    private WindowWebView cityWebView;
    private ReadDuration readTask;
    private IAdView adView;
    private boolean isBookOpened;
    private String drmErrorTag;
    private boolean checkFirstOpen;
    private int mode;
    private boolean isPaused;
    private Rect contentRect;
    public AbstractBook mBook;
    public BookView mBookView;
    public LayoutCore mCore;
    public boolean mIsCurrFee;
    private boolean switched;
    private String adId;
    private String extraId;
    private boolean prepared = false;
    private OpenBookInfo coreClassData = new OpenBookInfo();
    private boolean autoRestEnabled = true;
    private int currentChapterId = -1;
    private boolean isBuyInProgress = false;
    private int drmChapterId = -1;
    boolean marked = false;

    /**
     * Listens for idea counts loaded by IdeaManager. Only a weak reference to the fragment is
     * held, so this listener does not keep a closed reader alive. A cleared reference or a null
     * core makes the callback do nothing.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragment;

        public NumLoadedListener(BookBrowserFragment host) {
            fragment = new WeakReference<BookBrowserFragment>(host);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            if (fragment != null && fragment.get() != null) {
                if (fragment.get().mCore != null) {
                    // Relayout and redraw only when the loaded ids include the chapter now shown.
                    // Counts for other chapters change nothing on screen.
                    if (chapterIds.contains(fragment.get().currentChapterId)) {
                        fragment.get().mCore.applyConfigChange();
                        fragment.get().scheduleRefresh();
                    }
                }
            }
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";

        BundleKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Reflective access to the hidden WindowManager.LayoutParams.buttonBrightness field.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * The field is looked up once and cached. After a successful lookup every later call
         * returns true without reflection. A failed lookup leaves the cache null, so the next call
         * tries again and returns false again.
         */
        static boolean isButtonBrightnessSupported() {

            boolean support = true;
            if (buttonBrightnessField == null) {
                try {

                    Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");

                } catch (ClassNotFoundException e) {
                    support = false;
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    support = false;
                    e.printStackTrace();
                }
            }

            return support;
        }

        /**
         * Does nothing unless isButtonBrightnessSupported has already found the field. Reflection
         * errors are printed, never thrown, so the caller cannot tell whether the value was
         * applied.
         */
        static void setButtonBrightness(WindowManager.LayoutParams attrs, float brightnessValue) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(attrs, brightnessValue);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog counts as a failed open with code 2 and closes the host
     * activity.
     */
    class CancelExitListener implements APP.ProgressDialogListener {

        CancelExitListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onCancel(Object param) {
            failWithCode(2);
            getActivity().finish();
        }
    }

    /**
     * Acts only for a serialized epub with an order pending. The book is marked as fee-bearing and
     * the pending order is reset before the front task starts, so the same order is not dispatched
     * twice.
     */
    private void tryStartValviVioOrderTask(final boolean isFromDrm, final int drmFailChapterId) {

        if (isValviVio() && ReadOrderDispatcher.getInstance().isOrdering()) {
            mIsCurrFee = true;
            ReadOrderDispatcher.getInstance().resetOrder();
            APP.showProgressDialog(getActivity(), AppStrings.STR_OPENING_TIP, new ReadOrderDispatcher.FrontTaskCancelListener());
            TaskManager.getInstance().startFrontTaskWithObserver(new task.TaskObserver() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void update(task.TaskObservable observable, boolean taskFinish, Object data) {
                    APP.hideProgressDialog();
                    // On success the outcome depends on state. If the book never opened, the
                    // reader exits. After a DRM failure, the chapter fee flow restarts for the
                    // failed chapter, with a fresh error record. Otherwise the chapter is reported
                    // as not downloaded and the fee page is rebuilt with -1.
                    if (taskFinish) {
                        if (!isBookOpened) {
                            exitReader();
                        } else if (isFromDrm && mBook != null && mBook.getBookItem() != null) {
                            report.OpenBookSilentUploader.getInstance().clearErrorRecord();
                            report.OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,tryStartValviVioOrderTask,bookId=" + mBook.getBookItem().mBookID + ",chapter=" + drmFailChapterId);
                            startChapterFee(mBook.getBookItem().mBookID, drmFailChapterId, true);
                        } else {
                            drmErrorTag = "tryStartValviVioOrderTask";
                            notifyChapterDownloaded(getBookIdValue(), drmFailChapterId, false);
                            refreshFeeHtml(-1);
                        }
                    } else {
                        // A task that did not finish still has to release the core, which may be
                        // waiting for the chapter download.
                        mCore.onStopAutoScroll();
                        mCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }

    }

    private void refreshMenuEyeProtect() {
        AbsWindow window = mControl.getMenuWindows();
        // Only the WindowMenu_Bar menu has an eye-protect image to refresh. Other menu windows are
        // left alone.
        if (window != null && (window instanceof WindowMenu_Bar)) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        stopVideoPlayer();
        if (mCore != null) {
            mCore.onSuspendAutoScroll();
            mCore.exitHighlight();
        }
        if (mControl != null) {
            mControl.dissmiss(900000003);
        }
        // Reading progress is saved on every pause, so the position survives if the process is
        // killed while in the background.
        if (mBook != null) {
            mBook.save(0.0f, 0.0f);
        }
        unregisterBroadcastReceiver();
        clearPendingState();
        if (ExperienceOpenBookManager.getInstance().isOpen()) {
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), mBook.getBookItem(), this.isPaused);
        }
        if (ttsController != null && ttsController.isTTSStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }
        readTask.pause();
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        readTask.event(false);
    }

    private void syncAutoOrderStatus() {
        if (mBook != null) {
            BookItem book = mBook.getBookItem();
            // The book's flag is overwritten only when the manager tracks this book: 1 when
            // auto-order is on, 0 when off. Otherwise the stored value stays.
            if (book != null && ReadAutoOrderManager.getInstance().isContainAutoBook(book.mBookID)) {
                book.mAutoOrder = ReadAutoOrderManager.getInstance().getAtuoBookStatus(book.mBookID) ? 1 : 0;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the singleton's callback so BookCityWindowManager no longer holds this fragment
        // after it is destroyed.
        BookCityWindowManager.getInstance().setIJSReOrderCallbk(null);
        // Clear the auto-order data when leaving the reader
        ReadAutoOrderManager.getInstance().clearAll();

        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

        if (highLighter != null) {
            highLighter.recycle();
        }

        if (ttsController != null) {
            ttsController.stop(BID.TTSStopBy.notRecord, true);
        }

        if (mCore != null) {
            mCore.close();
        }

        if (mControl != null) {
            mControl.clear();
        }

        stopAudioPlayer();
        activity.setBrightnessToSystem();
        if (ttsController != null) {
            ttsController.uninitTTSBroadcastReceiver();
            ttsController.clearTTSNotification();
            ttsController.setTTSListener(null);
        }
        if (ideaManager != null) {
            ideaManager.exit(currentChapterId);
        }
        ideaManager = null;
        numLoadedListener = null;
        if (mBook != null) {
            mBook.setIdeaManager(null);
        }

        // Any exception from unregistering is swallowed so the rest of the teardown still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(highlightReceiver);
        } catch (Exception e) {
        }
        FeeManager.getInstance().clearPk();
        if (adView != null) {
            adView.onDestroy();
        }

        cancelRestReminder();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rt = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key press restarts the keep-screen-on timer, touches included elsewhere.
            activity.restScreenOn();
        }

        // Back while the menu bar is shown in this mode closes the menu, then the reader
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersiveMode() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The key is consumed here. The menu closes at once and the reader finishes 100 ms
            // later.
            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } else {
            // While the guide popup is up, Back only dismisses it. Volume keys are swallowed when
            // TTS is valid. Because of the check below, any other key is also consumed without
            // reaching the controls.
            if (guideHelper != null && guideHelper.isShowing()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    guideHelper.dismiss();
                    return rt;
                }

                if (!ttsController.isTTSVaild() || (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN)) {
                } else {
                    return rt;
                }
            }
            if ((guideHelper == null || !guideHelper.isShowing()) && !mControl.dispathKey(event)) {
                rt = super.dispatchKeyEvent(event);
            }
        }
        return rt;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Handlers are asked in order: gallery, image preview, page switcher, then the audio
        // player (only while playing). The first that consumes the key ends handling, and true is
        // returned.
        if ((galleryManager == null || !galleryManager.onKeyDown(keyCode, event)) && (bookMarkHelper == null || !bookMarkHelper.onKeyDown(keyCode, event)) && (pageSwitcher == null || !pageSwitcher.onKeyDown(keyCode, event))) {
            if (audioPlayer == null || !audioPlayer.isPlaying() || !audioPlayer.onKeyDown(keyCode, event)) {
                // Back-like handling goes first to the book-city web view's history, then to the
                // book-city window. Back with the book menu open only closes that menu.
                if (cityWebView != null && cityWebView.canGoBack()) {
                    cityWebView.goBack();
                } else if (cityWindow != null && cityWindow.isShown()) {
                    BookCityWindowManager.getInstance().dismissWindow(4, cityWindow);
                } else if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || bookMenuWindow == null || !bookMenuWindow.isShow()) {
                    // A listener that returns true takes the key before the search shortcut and
                    // the base class see it.
                    if (keyListener != null) {
                        ret = keyListener.onKey(null, keyCode, event);
                        if (ret) {
                            return ret;
                        }
                    }

                    switch (event.getKeyCode()) {

                        case KeyEvent.KEYCODE_SEARCH:
                            // Search opens the search window only when no other window is showing.
                            if (!mControl.hasShowWindow()) {
                                showSearchWindow();
                            }
                            break;
                        default:
                            break;
                    }
                    ret = super.onKeyDown(keyCode, event);
                } else {
                    bookMenuWindow.dismiss();
                    return true;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Key-up goes to the page switcher first, then to the listener, then to the base class,
        // mirroring onKeyDown.
        if (pageSwitcher == null || !pageSwitcher.onKeyUp(keyCode, event)) {
            if (keyListener != null) {
                ret = keyListener.onKey(null, keyCode, event);
                if (ret) {
                    return ret;
                }
            }

            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The Y of each press is kept for later gesture checks. Touching also restarts the
            // keep-screen-on timer.
            lastTouchY = ev.getY();
            activity.restScreenOn();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A pending message 8000 at finger-up is cancelled and the highlight cleared, so it
            // does not fire after the touch has ended.
            if (getHandler() != null && getHandler().hasMessages(8000)) {
                getHandler().removeMessages(8000);
                clearHighlight();
            }
        }
        // The highlight view sees the event first but does not consume it. The base dispatch
        // always runs.
        if (viewHighLight != null && viewHighLight.needHandlerTouchEvent()) {
            viewHighLight.onTouchEvent(ev);
        }
        boolean bool = super.dispatchTouchEvent(ev);
        return bool;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 9:
                applyConfig();
                initTouchListeners();
                mIsNeedRefresh = true;
                mBookView.requestRender();
                if (backgroundThemeWindow != null) {
                    backgroundThemeWindow.resetCurrentTheme();
                    WindowReadFont font = (WindowReadFont) mControl.getWindow(900000001);
                    if (font != null) {
                        font.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
                    }
                }
                break;
            // Beyond what case 9 does, these results also hide the navigation bar and request a
            // new layout, because the page area may have changed size.
            case 17:
            case 18:
                applyConfig();
                closeNavigationBarExt();
                initTouchListeners();
                mIsNeedRefresh = true;
                mBookView.requestRender();
                mBookView.requestLayout();
                break;
            case 4096:
                // A result of 0 is a cancelled purchase. Auto-scroll and TTS stop, and the rest
                // reminder is rescheduled if its dialog had been pending.
                if (resultCode == 0) {
                    mCore.onStopAutoScroll();
                    if (dialogShowing && autoRestEnabled) {
                        getHandler().sendEmptyMessage(627);
                        dialogShowing = false;
                    }
                    ttsController.stop(BID.TTSStopBy.fee, true);

                    if (!mControl.isShowing(900000004)) {
                    } else {
                        mControl.dissmiss(900000004);
                    }
                    // A cancelled purchase for a failed DRM chapter closes the reader. The
                    // exception is a serialized epub that is already open. This return skips the
                    // reset below and also skips the 8449 report and the system bar update.
                    if (isBuyInProgress) {
                        isBuyInProgress = false;
                        drmChapterId = -1;

                        if (!isValviVio() || !this.isBookOpened) {
                            this.finish();
                        }
                        return;
                    }
                    if (!isBookOpened) {
                        finish();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (intent != null && intent.getBooleanExtra("downloadWholeBook", false)) {
                        // The whole book was bought: start downloading all of it
                        requestChapPackDownload();
                    }
                    if (isBuyInProgress && !isValviVio()) {
                        PluginRely.mRefreshBookDetail = true;
                    }
                    // isBuyInProgress and drmChapterId are read here, before the reset below
                    // clears them. Moving the reset above this call would lose the failed chapter.
                    tryStartValviVioOrderTask(isBuyInProgress, drmChapterId);

                    if (intent != null && intent.getBooleanExtra("from_login", false)) {
                        onPackOrder(0);
                    }
                    if (bookLoader != null) {
                        ReadOrderDispatcher.getInstance().attachDownloadPurchasedChapTask(getBookId(), getChapPackDownloadListener());
                    }
                }
                // Every path that reaches here leaves no purchase in progress and turns rest
                // reminders back on.
                isBuyInProgress = false;
                drmChapterId = -1;
                autoRestEnabled = true;
                break;
            case 8451:
                mCore.onStopAutoScroll();
                if (isBuyInProgress) {
                    // On success the flag stays set and message 413 carries the flow on. The
                    // return skips the system bar update.
                    if (Activity.RESULT_OK == resultCode) {
                        getHandler().sendEmptyMessage(413);
                        return;
                    }
                    isBuyInProgress = false;
                    drmChapterId = -1;
                    if (!isValviVio() || !this.isBookOpened) {
                        finish();
                    }
                    return;
                }
                break;
            case 8457:
                if (Activity.RESULT_OK == resultCode && intent != null && intent.getStringExtra("gift") != null) {
                    try {
                        String gifts = intent.getStringExtra("gift");
                        JSONObject jo = new JSONObject(gifts);
                        app.gift.GiftResponse.GiftItem item = new app.gift.GiftResponse.GiftItem();
                        // Missing keys give 0 for numbers and an empty string for text. Malformed
                        // JSON drops the gift without an error.
                        item.giftId = jo.optInt("gift_id");
                        item.giftImage = jo.optString("image");
                        item.userName = jo.optString("user_name");
                        item.userNick = jo.optString("user_nick");
                        item.commentStyle = jo.optInt("comment_style");
                        item.defaultComment = jo.optString("default_comment");
                        item.giftName = jo.optString("gift_name");
                        item.trackNum = jo.optInt("arc");
                        handleDanMu(item);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                break;
            case 28672:
                if (resultCode == Activity.RESULT_OK && ideaDialog != null && ideaDialog.isShowing() && ideaDialog.mIsClickFinish) {
                    ideaDialog.onClickFinish();
                }
                break;
            case 36866:
                if (Activity.RESULT_OK == resultCode) {
                    changeUpdateNotifyState();
                }
                break;
            default:
                break;
        }
        // Checked for every request code. For book id 123 at chapter index 5, posid becomes
        // "123_pos_5".
        if (resultCode == 8449) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
            params.put("p1", Account.getInstance().getUserID());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(1));
            params.put("adid", adId);
            params.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            com.torbedor.ad.AdManager.getInstance().reportAdLog(getActivity(), 4, params);
        }
        // Reapplied after any returning screen, since the launched activity may have changed the
        // bars. Early returns above skip it.
        applySystemBarMode();
    }

    /**
     * True only when all of these hold. The first-open check is enabled and the book opens for the
     * first time. It is not already marked fee-bearing. Its id and file have no database row. No
     * ebk3 download has started for the file. The pack fee has not succeeded. The backup database
     * is not being opened.
     */
    private boolean shouldShowFeeCheck() {
        boolean book = false;
        BookItem bookItem = mBook == null ? null : mBook.getBookItem();
        BookItem bookItem2 = null;
        if (mBook != null && mBook.getBookItem() != null) {
            bookItem2 = DBAdapter.getInstance().queryBookIDWithoutPath(mBook.getBookItem().mBookID, mBook.getBookItem().mFile);
        }
        final boolean isFirstOpen = checkFirstOpen && mBook != null && mBook.isFirstOpen();
        if (isFirstOpen && !mIsCurrFee) {
            if (bookItem2 == null) {
                {
                    // Without a book item, the fragment's hash code stands in as the download key,
                    // so the check still runs.
                    String filePath = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
                    boolean hasDownloaded = Ebk3DownloadManager.getInstance().hasStarted(filePath);
                    if (!PackDownloadManager.getInstance().getFeeSuccess() && !hasDownloaded && !ConfigMgr.getInstance().mBakDBBookOpening) {
                        book = true;
                    }
                }
            }
        }
        return book;
    }
}
