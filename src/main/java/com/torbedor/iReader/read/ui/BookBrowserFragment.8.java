package com.torbedor.iReader.read.ui;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    class BundleKeys {
        static final String locationKey = "location";
        static final String dataKey = "data";
        static final String callbackKey = "callback";
        static final String beforeCloseKey = "before_close";
    }

    private HighLighter highLighter;

    private AbsWindow currentWindow;

    private boolean isPaused;
    private boolean isCloseDeferred;

    private SystemBarTintManager statusBarTint;

    private CountDownTimer countDownTimer;

    private boolean brightnessChanged = false;

    private long highLightId;

    private boolean isLoading;

    private AbsWindow bottomWindow;

    public ConfigChanger mConfigChanger;

    private boolean dialogShowing;

    public LayoutCore mCore;

    public AbstractBook mBook;

    private ReadMenu_Bar readMenuBar;

    private boolean flagA;

    private boolean flagB;

    private boolean flagZ = false;

    boolean isAutoOrderChecked = false;

    private boolean guideIdeaCircle;

    private boolean isReadyToShow;

    private boolean isUpdateNotifyOn;

    private IdeaManager ideaManager;
    private IdeaDialog ideaDialog;

    private int currentChapterId = -1;
    private NumLoadedListener numLoadedListener;

    private boolean mIsPaused;

    private Searcher searcher;

    private ArrayMap<String, String> eventParams = new ArrayMap<String, String>();

    private boolean hasReported = false;
    private Activity_BookBrowser_TXT activity;

    private String bookId2;
    private NoteRestoreResponse cloudBook;
    private GuidePopupManager guideHelper;

    private boolean fromBookshelf;

    private int chapterIndex;

    private PageSwitcher pageSwitcher;

    private boolean autoTurnEnabled;

    private FrameLayout frameLayout;

    /** Sets WindowManager.LayoutParams.buttonBrightness through reflection where the field exists. */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * After a successful lookup the field is cached and later calls return true without
         * reflection. A failed lookup leaves it null, so each later call tries again and logs
         * again.
         */
        static boolean isButtonBrightnessSupported() {
            boolean isSupported = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> klass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = klass.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    isSupported = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    isSupported = false;
                }
            }
            return isSupported;
        }

        /**
         * This does nothing unless isButtonBrightnessSupported() has already found the field.
         * Errors while setting it are logged and ignored.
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

    class KeyEventListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a menu window is open, volume keys are not consumed, so they fall through to
            // default handling instead of reaching the layout core.
            boolean isMenuShowing = mControl.hasShowWindow();

            if (isMenuShowing) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }

            // All other keys are translated to the core's own code and action values. Whether the
            // event is consumed is decided by the core.
            int jniCode = Util.getJNIKeyEventCode(event);
            int jniAction = Util.getJNIKeyEventAction(event);

            return mCore.onKey(jniCode, jniAction);
        }

    }

    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {

        /**
         * The listener holds the fragment only weakly, so a pending idea-count load never keeps a
         * closed fragment alive. Once the fragment is collected, results are dropped.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            BookBrowserFragment fragment = fragmentRef.get();
            // Layout is reapplied and redrawn only when the loaded chapter ids include the chapter
            // on screen. Results for other chapters change nothing visible.
            if (fragment.mCore != null && chapterIds.contains(fragment.currentChapterId)) {
                fragment.mCore.applyConfigChange();
                fragment.scheduleRefresh();
            }
        }
    }

    class CancelExitListener implements APP.ProgressDialogListener {

        @Override
        public void onCancel(Object args) {
            // Cancelling the progress dialog reports failure code 2 before the activity finishes.
            failWithCode(2);
            getActivity().finish();
        }
    }

    public void showMenu() {
        // The menu stays closed until the core has a book open and while a guide popup is on
        // screen.
        if (mCore == null || !mCore.isBookOpened() || (guideHelper != null && guideHelper.isShowing())) {
            return;
        }
        // This guide check is posted before the menu branch below, so it runs 200 ms later whether
        // or not the menu actually opens. It also re-checks the book and page state at that time.
        frameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The idea guide needs a book with an id other than 0 and a page that accepts
                // ideas. It is also subject to the guide state for "guide_idea_menu_bottom".
                if (mBook == null || mBook.getBookItem() == null || mBook.getBookItem().mBookID == 0
                        || !mCore.isCurtPageSupportWriteIdea() || !GuideStateHelper.needShowGuide("guide_idea_menu_bottom", 1001)) {
                    return;
                }
                if (guideHelper == null) {
                    guideHelper = new GuidePopupManager();
                }
                guideHelper.postShow(getActivity(), frameLayout, "guide_idea_menu_bottom");
            }
        }, 200);
        stopVideoPlayer();
        // Calling this while the menu is up toggles it closed. Otherwise the menu opens only if
        // canOpenMenu() allows it, or after window 900000004 is dismissed to make room. In every
        // other case nothing happens.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else {

            if (mControl.canOpenMenu()) {

            } else {
                if (mControl.isShowing(900000004)) {

                    mControl.dissmiss(900000004);
                } else {
                    return;
                }

            }

            SystemBarUtil.openNavigationBar(getActivity());
            final boolean isEnableImmersive = isImmersiveMode();
            // In immersive mode the menu is built 100 ms after the navigation bar is opened,
            // otherwise on the next loop pass. The same checks run again inside because the window
            // state may have changed during the delay.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                    } else {

                        if (mControl.canOpenMenu()) {

                        } else {
                            if (mControl.isShowing(900000004)) {

                                mControl.dissmiss(900000004);
                            } else {
                                return;
                            }

                        }
                        // Only a ChapAdvBook can have the gift switch on. Every other book type
                        // passes false.
                        boolean isGiftSwitchOn = (mBook instanceof ChapAdvBook)
                                && ((ChapAdvBook) mBook).isGiftSwitchOn();
                        // The slider range and position are carried over from the previous bar
                        // into the new instance. On the first open all three are 0.
                        int max = 0, min = 0, pro = 0;
                        if (readMenuBar != null) {
                            max = readMenuBar.mMaxValue;
                            min = readMenuBar.mMinValue;
                            pro = readMenuBar.mCurProgress;
                        }
                        readMenuBar = new ReadMenu_Bar(getActivity(), mBook.getBookItem().mBookID, mCore.isCurtPageSupportWriteIdea(), isGiftSwitchOn);
                        readMenuBar.setProgress(max, min, pro);
                        readMenuBar.isImmersive = isEnableImmersive;
                        // The add-to-bookshelf entry shows only for books not opened from the
                        // bookshelf. Handling id 18 sets fromBookshelf, so the next rebuild hides
                        // it.
                        readMenuBar.setAddBkVisible(!fromBookshelf && shouldShowFeeCheck());

                        // The night switch is derived from the theme name. Any theme whose name
                        // starts with "theme_bg_yejian" counts as night mode.
                        autoTurnEnabled = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
                        readMenuBar.setNightCheck(autoTurnEnabled);

                        readMenuBar.setListenerBright(new ListenerBright() {

                            @Override
                            public void onSwitchSys(boolean checked) {
                                mConfigChanger.enableAutoBrightness(checked);
                                // The config is read back after enableAutoBrightness rather than
                                // using the checked argument, so the brightness source and the
                                // reported "tg" value follow the stored setting.
                                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                                    activity.setBrightnessToSystem();
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("tg", "1");
                                    BEvent.event("bkmu0703", map);
                                } else {
                                    activity.setBrightnessToConfig();
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("tg", "0");
                                    BEvent.event("bkmu0703", map);
                                }
                            }

                            @Override
                            public void onSwitchNight(boolean checked) {
                                mConfigChanger.enableNightMode(checked, mBook.isFineBook());
                                ArrayMap<String, String> map = new ArrayMap<String, String>();
                                map.put("tg", checked ? "1" : "0");
                                BEvent.event("bkmu0701", map);
                            }

                            @Override
                            public void onChangeBright(float value) {
                            }
                        });

                        readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {

                            @Override
                            public void menuOpen(int height) {
                                if (flagZ) {
                                    flagZ = false;
                                }
                            }

                            @Override
                            public void menuClose(int height) {
                            }
                        });
                        setupReadMenuBar(readMenuBar);
                        LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                        // When the reader hides the system bar, it is shown while the menu is open
                        // and the bar is padded by IMenu.MENU_HEAD_HEI to sit below it. onClosed
                        // reverses this with the same condition.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(statusBarTint, true);
                            activity.showSystemStatusBar();
                            readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                        }

                        readMenuBar.setMenus(IMenu.initReadMenu());


                        // The page text is captured once, when the menu is built, so the idea
                        // dialog always quotes the page that was showing when the menu opened,
                        // even if the click comes later.
                        final String ideaFrom = mCore.getPageContent();
                        readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_idea);
                                } else {
                                    Bundle bundle = IdeaDialog.initBundle(
                                            ideaFrom, "",
                                            ConfigMgr.getInstance()
                                                    .getReadConfig().mEnableSendIdeaOnlyForself,
                                            mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0);
                                    addIdeaToBundle(bundle);
                                    ideaDialog = new IdeaDialog(getActivity(),
                                            new IdeaDialog.OnDoneListener() {

                                                @Override
                                                public void onDone(String ideaContent, String selectedText,
                                                                   boolean onlyForSelf) {
                                                    // The window 900000002 is dismissed before the idea
                                                    // text is stored. A non-empty idea is also added as
                                                    // a percent idea.
                                                    mControl.dissmiss(900000002);

                                                    updateIdeaText(ideaContent, selectedText, onlyForSelf);

                                                    if (!TextUtils.isEmpty(ideaContent)) {
                                                        addPercentIdea(ideaContent, selectedText, onlyForSelf);
                                                    }
                                                }

                                            }, bundle);

                                    ideaDialog.show();
                                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                                    hashMap.put("way", "0");
                                    BEvent.event("bkmu_idea", hashMap);

                                    // After the idea dialog opens, the menu is closed if it can
                                    // be.
                                    if (mControl.canCloseMenu()) {
                                        mControl.dissmiss(900000000);
                                    }
                                }
                            }
                        });

                        readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {

                            @Override
                            public void onOpened(int windowType) {

                            }

                            @Override
                            public void onClosed(int windowType) {
                                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                                    SystemBarUtil.setSystemBarEnabled(statusBarTint, false);
                                    activity.hideSystemStatusBar();
                                }
                                // The navigation bar is hidden again only if window 900000001 is
                                // not showing and the activity is still alive.
                                if (!mControl.isShowing(900000001) && getActivity() != null && !getActivity().isFinishing()) {
                                    SystemBarUtil.closeNavigationBar(getActivity());
                                }
                            }
                        });

                        readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
                            @Override
                            public void onMenuBar(int windowId, int iconId, int left, int top) {
                                switch (iconId) {
                                    case 1:
                                        BEvent.event("bkmu01");
                                        mControl.dissmiss(windowId);

                                        // The window is dismissed first and the fragment finishes
                                        // 100 ms later.
                                        getHandler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                },
                                                100);
                                        break;

                                    case 2:
                                        BEvent.event("bkmu02");
                                        showSearchWindow();
                                        break;

                                    case 3:
                                        if (mCore.isHtmlFeePageCur()) {
                                            APP.showToast(R.string.book_pre_read_book_mark);
                                        } else {
                                            BEvent.event("bkmu03");

                                            TaskMgr.getInstance().addFeatureTask(7);

                                            // Passing null with a 0 offset checks and adds the
                                            // bookmark at the current reading position.
                                            if (mBook.bookMarkIsExsit(null, 0.0f, 0.0f)) {
                                                APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                            } else {
                                                if (mBook.addBookMark(null, 0.0f, 0.0f)) {
                                                    if (highLighter != null) {
                                                        highLighter.setBookMarks(mBook.getBookMarkList());
                                                    }

                                                    // The page is redrawn after a bookmark change except
                                                    // when the effect mode is 3 on a single page.
                                                    if (mCore.getcurrentEffectMode() != 3
                                                            || mCore.isTwoPage()) {
                                                        mCore.onRefreshPage(false);
                                                    }

                                                } else {
                                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                                }
                                            }
                                            SystemBarUtil.closeNavigationBar(getActivity());
                                        }
                                        break;

                                    case 9:
                                        mControl.dissmiss(windowId);
                                        // With note mode off the user picks a read-aloud type
                                        // first. Otherwise read-aloud starts at once.
                                        if (isNoteModeOff()) {
                                            showReadTypeDialog();
                                        } else {
                                            startTts();
                                        }
                                        // Reporting is wrapped so that any failure while building
                                        // the event, such as a missing book item, cannot affect
                                        // the read-aloud action started above.
                                        try {
                                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                                            map.put("page_type", "reading");
                                            map.put("page_name", mBook.getBookItem().mName);
                                            map.put("page_key", bookId2);
                                            map.put("cli_res_type", "treader");
                                            map.put("cli_res_name", "真人朗读");
                                            map.put("block_type", "window");
                                            map.put("block_name", "tts弹窗");
                                            BEvent.clickEvent(map, true, null);
                                        } catch (Throwable e) {
                                        }
                                        break;

                                    case 4:
                                        BEvent.event("func_more");
                                        // The width is 170 dp on screens with density up to 1.5
                                        // and 150 dp above that. For example, density 1.5 picks
                                        // 170 and density 2.0 picks 150, and the value is then
                                        // converted to pixels.
                                        int cacheWeight = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                                        final ReadMenuMore more = new ReadMenuMore(mBook);
                                        // The update option is offered only for a non-fine book
                                        // whose mBookOverStatus is 0 and whose id is not 0.
                                        more.init(getActivity(), mControl, this, mBook != null && !mBook.isFineBook() && mBook.getBookItem().mBookOverStatus == 0
                                                && mBook.getBookItem().mBookID != 0, isUpdateNotifyOn, true, true, top, cacheWeight,
                                                highLighter.currPageIsHasBookMark(), true);
                                        break;

                                    case 6:
                                        mControl.dissmiss(windowId);
                                        mPresenter.fetchVipBuy();
                                        break;

                                    case 8:
                                        // The recent-post counter for this book is cleared before
                                        // the board opens. For book id 123 the key is
                                        // "circle_recent_count123".
                                        if (mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0) {
                                            SPHelper.getInstance().setInt("circle_recent_count"
                                                    + mBook.getBookItem().mBookID, 0);
                                        }
                                        openOnlineBbs();
                                        break;
                                    case 10:
                                        BEvent.event("check_issues");
                                        dismissWindowAndShowMagazine(windowId);
                                        break;
                                    case 11:
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        break;
                                    case 14:
                                        // Hiding ideas stores the switch and redraws. Showing them
                                        // again (id 15) also reloads the idea counts for the
                                        // current chapter before redrawing.
                                        SPHelper.getInstance().setIdeaSwitch(false);
                                        scheduleRefresh();
                                        ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                                        hashMap.put("tg", "0");
                                        BEvent.event("bkmu_hide", hashMap);
                                        break;
                                    case 15:
                                        SPHelper.getInstance().setIdeaSwitch(true);
                                        // currentChapterId starts at -1, so the load is asked for
                                        // chapter currentChapterId + 1, for example 0 before any
                                        // chapter id is set. The results come back through
                                        // numLoadedListener.
                                        ideaManager.loadNumAndContent(currentChapterId + 1, numLoadedListener);
                                        scheduleRefresh();
                                        ArrayMap<String, String> hashMap1 = new ArrayMap<String, String>();
                                        hashMap1.put("tg", "1");
                                        BEvent.event("bkmu_hide", hashMap1);
                                        break;
                                    case 16:
                                        BEvent.event("bkmu03");

                                        TaskMgr.getInstance().addFeatureTask(7);
                                        List<BookMark> marks = highLighter.getBookMarks();
                                        ArrayList<BookMark> list = new ArrayList<BookMark>();
                                        boolean isDeleteMarkResult = false;

                                        // Every bookmark whose position falls on the current page
                                        // is removed together, not just one.
                                        for (BookMark bm : marks) {
                                            if (mCore.isPositionInCurPage(bm.mPositon)) {
                                                list.add(bm);
                                            }
                                        }

                                        if (list.size() > 0) {
                                            isDeleteMarkResult = mBook.delBookMarks(list);
                                            // On success the same marks are dropped from the
                                            // highlighter and from the cloud. On failure the
                                            // highlighter list is reloaded from the book, so the
                                            // two stay in step.
                                            if (isDeleteMarkResult) {
                                                highLighter.getBookMarks().removeAll(
                                                        list);
                                                deleteCloudMarks(list);
                                            } else {
                                                highLighter.setBookMarks(mBook.getBookMarkList());
                                            }

                                            if (mCore.getcurrentEffectMode() != 3
                                                    || mCore.isTwoPage()) {
                                                mCore.onRefreshPage(false);
                                            }

                                        }
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        break;
                                    case 18:
                                        // Only the flag and the report change here. The toast is
                                        // shown without any further call.
                                        fromBookshelf = true;
                                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                        ArrayMap<String, String> addBookShelfMap = new ArrayMap<String, String>();
                                        addBookShelfMap.put("page_type", "reading");
                                        addBookShelfMap.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                                        addBookShelfMap.put("cli_res_type", "fn_join_bookshelf");
                                        PluginRely.clickEvent(addBookShelfMap, true, null);
                                        break;
                                    case 22:
                                        openSendGift();
                                        break;
                                    case 21:
                                        // Without a login the login flow starts and the click is
                                        // otherwise dropped. The user has to tap again after
                                        // signing in.
                                        if (!PluginRely.isLoginSuccess()) {
                                            PluginRely.login(getActivity());
                                            return;
                                        }
                                        // The permission dialog is shown instead of toggling only
                                        // when notifications are off and it is not silent time.
                                        // Turning notifications off, or any tap during silent
                                        // time, toggles the state directly.
                                        if (!PushHelper.isSilentTime() && !isUpdateNotifyOn) {
                                            showPushPermissionDialog();
                                            break;
                                        }
                                        changeUpdateNotifyState();
                                        break;
                                    case 12:
                                        ArrayMap<String, String> srcMap = new ArrayMap<String, String>();
                                        srcMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                        srcMap.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                                        srcMap.put("cid", String.valueOf((mCore.getChapIndexCur() + 1)));
                                        srcMap.put("type", "book");
                                        BEvent.event("bkReward", srcMap);

                                        // The reward page URL is URL_BOOK_REWARD followed directly
                                        // by the book id and fixed query parameters, so the base
                                        // is expected to end in a place where an id can be
                                        // appended.
                                        String ttsUrl = URL.URL_BOOK_REWARD + mBook.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                        OnlineUrlLauncher.startOnlineURL(getActivity(), ttsUrl, false, false);
                                        break;
                                    case 38:
                                        mControl.dissmiss(windowId);
                                        showAutoBuySetting();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        readMenuBar.setIWindowMenu(new IWindowMenu() {
                            @Override
                            public void onLongClickItem(MenuItem menuItem, View view) {

                            }

                            @Override
                            public void onClickItem(MenuItem menuItem, View view) {
                                // A null item is ignored.
                                if (menuItem != null)

                                    switch (menuItem.mId) {
                                        case 1:
                                            BEvent.event("bkmu12");
                                            showFontWindow();
                                            break;
                                        case 3:
                                            if (mBook != null && mBook.getBookItem() != null) {
                                                BehaviorLogger.readPageClickEvent("reading", mBook.getBookItem().mName,
                                                        bookId2, "light", "亮度", "button_bar", "底部按钮栏", null);
                                            }
                                            showBrightnessWindow();
                                            break;
                                        case 5:
                                            SystemBarUtil.closeNavigationBar(getActivity());
                                            // The contents window opens 200 ms after the
                                            // navigation bar is closed.
                                            getHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BEvent.event("bkmu_catalog");
                                                    showContentsWindow(false);
                                                }
                                            }, 200);
                                            break;
                                        case 6:
                                            showJumpWindow();
                                            break;
                                        case 7:
                                            toggleNightMode();
                                            break;
                                        case 9:
                                            openReaderSetting();
                                            break;
                                        case 14:
                                            showCloudMarks();
                                            break;
                                        default:
                                            break;
                                    }
                            }
                        });

                        readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                            @Override
                            public void onViewShow(int menuItemId, View redPoint) {
                                switch (menuItemId) {
                                    case 4:
                                        // The dot for the more menu follows the book's recent-post
                                        // count. Opening the board through id 8 clears that count.
                                        if (ReadMenuMore.getCircleRecentCount(getBookIdValue()) > 0) {
                                            redPoint.setVisibility(View.VISIBLE);
                                        } else {
                                            redPoint.setVisibility(View.GONE);
                                        }
                                        break;
                                    case 9:
                                        String filePath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                                        FileDownload task = FileDownloadManager.getInstance().getTask(filePath);
                                        float cloudVersion = SPHelperTemp.getInstance().getFloat(
                                                "tts_plug_version", 0f);
                                        PluginLoader downLoader = new PluginLoader("plugin_tts");
                                        double latestVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
                                        // The read-aloud red dot shows only when a download task
                                        // for the plugin exists, the stored cloud version is below
                                        // the newest known version, and the loader reports an
                                        // update for that version.
                                        if (task != null && cloudVersion < latestVersion
                                                && downLoader.hasUpdate(latestVersion)) {
                                            redPoint.setVisibility(View.VISIBLE);
                                        } else {
                                            redPoint.setVisibility(View.GONE);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        readMenuBar.setAudioShowClickListener(new PlayTrendsView.OnAudioShowClickListener() {
                            @Override
                            public void onFirstVisible() {
                                // isCloseDeferred works as a one-time guard. The exposure event is
                                // sent on the first appearance only and is not sent again for
                                // later menu rebuilds, since nothing here resets the flag.
                                if (!isCloseDeferred) {
                                    Map<String, String> map = new ArrayMap<String, String>();
                                    map.put("page_type", "reading");
                                    map.put("page_key", getBookId());
                                    map.put("cli_res_type", "expose");
                                    map.put("block_type", "fn_play");
                                    BEvent.showEvent(map, true, null);
                                    isCloseDeferred = true;
                                }
                            }

                            @Override
                            public void onClick() {
                                Map<String, String> map = new ArrayMap<String, String>();
                                map.put("page_type", "reading");
                                map.put("page_key", getBookId());
                                map.put("cli_res_type", "fn_play");
                                BEvent.clickEvent(map, true, null);
                            }
                        });

                        mControl.show(900000000, readMenuBar);

                        // These bar settings are applied after the bar is shown. Book types 10 and
                        // 24 also show the pack order entry.
                        readMenuBar.isMagazine(mBook.getBookItem().mResourceType == 1);

                        if (mBook.getBookItem().mType == 10 || mBook.getBookItem().mType == 24) {
                            readMenuBar.VISIBLEPackOrder();
                        }

                        // The gift guide is tried 200 ms after the menu shows. It needs a book id
                        // other than 0, the "guide_send_gift" flag not yet set, the gift switch
                        // on, and the gift entry already visible in the bar.
                        frameLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBook == null || mBook.getBookItem() == null || mBook.getBookItem().mBookID == 0) {
                                    return;
                                }
                                boolean hasShowed = SPHelperTemp.getInstance().getBoolean(
                                        "guide_send_gift", false);
                                if (!hasShowed) {
                                    boolean isGiftSwitchOn = (mBook instanceof ChapAdvBook)
                                            && ((ChapAdvBook) mBook).isGiftSwitchOn();
                                    if (isGiftSwitchOn) {
                                        if (readMenuBar != null && !readMenuBar.isGiftShown()) {
                                            return;
                                        }
                                        if (guideHelper == null) {
                                            guideHelper = new GuidePopupManager();
                                        }
                                        guideHelper.postShow(getActivity(), frameLayout, "guide_send_gift");
                                    }
                                }
                            }
                        }, 200);
                    }
                }
            }, isEnableImmersive ? 100 : 0);
        }
    }

}
