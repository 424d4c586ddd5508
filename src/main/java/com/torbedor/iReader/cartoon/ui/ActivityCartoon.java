/*
 * Runs the comic reading screen: it opens a cartoon at the chapter (paint) and page given in the
 * launching intent, asks CartoonBook to load chapter headers, and fills either a horizontal pager
 * or a vertical list with the pages those headers list. Results come back as handler messages.
 * Header results grow the shared page list at its head or tail and move the reader to the right
 * page. Download results put bitmaps into visible page views, and DRM or fee messages show sale
 * views, dialogs or the fee screen. The fields paintHeads, customOpenType, readType and the two
 * adapters decide together which container is live, and most methods look that up again on each
 * call; the lifecycle callbacks save the position and manage timers, receivers, brightness,
 * orientation and the danmu overlay, while finish may ask about the bookshelf before saveAndExit.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadTimeUploader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonOpenOptions;
import com.torbedor.iReader.cartoon.CartoonOrderInfo;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPage;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.cartoon.view.PageEdgeListener;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.read.ui.ReadAutoOrderManager;
import com.torbedor.iReader.read.ui.ReadShareMenu;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import app.ad.ToastUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.cloud.sync.CloudSyncManager;
import app.danmu.manager.CartoonDanmuController;
import app.gift.GiftEventTracker;
import mine.MineUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Overrides the parent's handler callback through handleMessage and its download callback through
 * handleDownloadResult. closeNavigation serves NavigationListener, and onSaleOne and onSaleSome
 * are the buttons of the in-page sale view that showSaleView wires to this activity.
 */
public class ActivityCartoon extends CartoonDownloadActivity implements NavigationListener, CartoonSaleView.SaleListener
{
    public static final int RELOAD_PAINT_HEADER = 1;
    public static final int RELOAD_PAINT_PAGE = 2;
    /**
     * Passed as the last argument to danmu and editor helpers: FLAG_TWO to showGuideHideDanmu once
     * a page bitmap is shown, FLAG_THREE to danmuEditor.initBEvent in onCreate.
     */
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_THREE = 3;

    /**
     * Lets the single-page download failure toast appear once per activity instance; it is cleared
     * the first time it shows and is not set again. While a fee flow runs the toast is held back
     * and the flag stays set.
     */
    private boolean          showChapterLoadToast  = true;

    /**
     * viewPager and listView are looked up lazily in switchReadMode, so both stay null until the
     * first header result picks a mode; pageView is the full-screen loading and error view found
     * in initViews.
     */
    private CartoonViewPager viewPager;
    private CartoonListView  listView;
    private CartoonPageView  pageView;

    /**
     * Both adapters serve as the CartoonPageList that getCurrentDataController returns. Only the
     * one for the current mode is on screen, and switchReadMode hands the page list from one to
     * the other when the mode changes.
     */
    private CartoonPagerAdaper pagerAdapter;
    private CartoonPageAdapter listAdapter;

    /**
     * Static, so all instances share it. handleMessage sets it to true on every header result and
     * onActivityResult sets it to false after a successful login or fee result; the static getter
     * and setter at the end of the class expose it.
     */
    private static boolean showHeadFailToast = true;

    /**
     * Set while the more-settings window is open and cleared in that window's onClosed;
     * getBottomView and updatePdfMenuRefresh test it for null.
     */
    private WindowBase         readMoreMenuRef;

    /**
     * The read menu built in toggleMenu. Its onClosed sets this back to null, so null means the
     * menu is closed or was never built, and callers test it before use.
     */
    private WindowCartoonRead  readWindow;
    private NightShadowFrameLayout nightShadowLayout;
    /**
     * Copied from the read config each time the read menu opens and flipped by toggleNightMode.
     */
    private boolean            nightMode;
    /**
     * Set by menu action 18; once true, shouldAddToShelf returns false and finish exits without
     * the add-to-shelf dialog.
     */
    private boolean            addedToShelf;
    /**
     * Mirrors the danmu setting read in initViews; toggleDanmu flips the field and the config
     * together. While it is false the info view shows the count, and a tap on it turns danmu on
     * instead of opening the editor.
     */
    private boolean            danmuOpened;

    /**
     * Filled from Settings.System.SCREEN_OFF_TIMEOUT each time startTimers runs.
     */
    private int               originalScreenTimeout;

    /**
     * Created in initViews, before any early finish in onCreate, because onPause, onDestroy,
     * onBackPressed and many handler cases call it without a null check.
     */
    private CartoonDanmuController danmuController;
    /**
     * Kept INVISIBLE rather than GONE when hidden; closeNavigationBarExt and onBackPressed compare
     * its visibility with VISIBLE.
     */
    private ZyEditorView           danmuEditor;
    private DanmuInfoView          danmuInfoView;

    /**
     * Set by any slider move in the brightness panel; the more-settings window's onClosed logs one
     * change_brightness event and resets it.
     */
    private boolean brightnessChanged = false;
    private ConfigChanger configChanger;

    /**
     * Always added to the list getBottomView returns, after the bottom views of any open menus.
     */
    private FrameLayout bottomLayout;
    private CartoonInfoView infoView;
    /**
     * Label text from CartoonUtil.getNetworkType, refreshed in onResume and on network change.
     * updateNetworkLabel shows it only while the current chapter file is not on disk.
     */
    private String networkType;
    /**
     * Registered in onResume and unregistered in onPause, so it only lives while the screen is in
     * the foreground.
     */
    private BroadcastReceiver timeReceiver;

    /**
     * Chooses the data source for the current mode: by-page reading uses pagerAdapter, otherwise
     * listAdapter. Either can still be null before the first header result creates it through
     * switchReadMode, so most callers check for null.
     */
    private CartoonPageList getCurrentDataController()
    {
        return CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()) ? pagerAdapter : listAdapter;
    }

    /**
     * Set in onResume when FeeManager reports the current fee succeeded. It blocks the
     * add-to-shelf prompt in shouldAddToShelf and is reset in saveAndExit.
     */
    private boolean feeChecked;
    /**
     * Loaded chapter headers keyed by chapter id. A key present here means that chapter's pages
     * are already in the adapter, so onHeadResult only refreshes for it; resetAdapters clears it
     * whenever a book is opened.
     */
    private SparseArray<CartoonPaintHead> paintHeads;
    /**
     * Stays -1 until the first header result decides the mode. The LEFT_RIGHT and UP_DOWN buttons
     * set it to 0 and 1, and saveOpenMode stores it per book.
     */
    private int customOpenType = -1;
    /**
     * The open type from the first chapter header or from the options stored for this book;
     * saveOpenMode stores it and changeReadModeByUser logs whether it is 0.
     */
    private int initialOpenType;
    /**
     * The header's read type, or 0 for a line (strip) cartoon; it feeds every CartoonHelper mode
     * and orientation query.
     */
    private int readType;
    /**
     * The page last passed to onPageChanged, possibly null; reportCartoon reads its chapter names
     * and index.
     */
    private CartoonPage currentPage;
    /**
     * Makes the audio entry's expose event fire once per activity instance, however often the menu
     * is rebuilt.
     */
    private boolean audioExposed;
    private CartoonBook cartoonReader;

    /**
     * Set when the user taps previous or next chapter in the read menu. While it is true, message
     * 600 starts the fee screen instead of an in-page sale view, and a header result for the
     * adjacent chapter jumps to its first page. The menu's onClosed clears it, and so does message
     * 600 after starting the fee screen.
     */
    private boolean pendingFeeJump;
    /**
     * Obtained in applySystemBarState when the status bar is hidden; toggleMenu and the menus'
     * close handlers enable and disable it.
     */
    private SystemBarTintManager systemBarTint;
    /**
     * Keeps the cloud restore to one attempt per activity instance, on the first 910008 message.
     */
    private boolean cloudRestoreTried;
    //漫画订阅信息
    private CartoonOrderInfo saleInfo;
    /**
     * True while a DRM or fee flow runs for the current chapter. handleDrmError returns early
     * while it is set, and header results, fee results, dialog cancels and needRefreshOnResume
     * clear it.
     */
    private boolean feeLoading = false;
    /**
     * Read once in onCreate from the readFeePageSwitch preference, default true; when it is off,
     * message 600 always goes to the fee screen.
     */
    private boolean feeSwitchOn = true;
    /**
     * Set when a purchase starts from the sale view and cleared at the start of onResume. While it
     * is set, the list's idle scroll handling skips position updates and chapter loading.
     */
    private boolean feePaying = false;
    /**
     * Created only on screens flagged ScreenUtil.mIsDiffScreen and null elsewhere, so every use
     * checks for null.
     */
    private OrientationEventListener orientationListener;
    /**
     * Created lazily the first time the gift guide is posted in toggleMenu.
     */
    private GuidePopupManager guideView;
    /**
     * Broadcasts true when page loading animations may run (resume, idle or touch scroll) and
     * false when they should pause (pause, fling). Both adapters receive it through
     * setLoadingAnimObservable, and saveAndExit detaches all observers.
     */
    private ReadingObservable loadingObservable = new ReadingObservable();
    /**
     * Created in onCreate; onResume starts it, onPause pauses it, onStop reports, and each
     * downloaded page adds its chapter.
     */
    private ReadDuration taskTimer;
    /**
     * Last list scroll state, written by ListScrollListener.
     */
    private int scrollState;
    /**
     * True when the last DRM dialog was the single-button kind (status 3). A confirm tap is then
     * logged as "know" and reloads the chapter without the buy event.
     */
    private boolean drmPending = false;
    /**
     * Set whenever a DRM dialog is shown. Message 600 passes it to showSaleOnLoading so the sale
     * view goes onto the current page directly, and the flag is then cleared.
     */
    private boolean pendingDrmRetry = false;
    /**
     * Only changes while ScreenUtil.mIsDiffScreen is set. Mode 2 makes the read menu adjust its
     * padding, and mode 1 undoes that.
     */
    private int orientationMode = -1;//-1未知，1横屏逆时针，2横屏顺时针。
    /**
     * Cached by getScreenRotation on its first call.
     */
    private Display display;
    private View placeholderView;
    /**
     * The page view that last showed a sale view. It is refreshed after a successful purchase and
     * told about orientation changes in onConfigurationChanged.
     */
    private CartoonPageView lastSalePage;
    /**
     * Set when the DRM dialog sends the user to the VIP page; the next onResume clears the fee
     * flags, reloads the current page and resets this.
     */
    private boolean needRefreshOnResume;

    /**
     * Shared by the pager and the list. It reacts only once the edge placeholder has been removed,
     * which reachedFirst and reachedLast record; before that, landing on a placeholder page loads
     * the adjacent chapter instead.
     */
    private PageEdgeListener overScrollListener = new PageEdgeListener()
    {

        @Override
        public void overScrollFirstPage()
        {
            if (reachedFirst)
            {
                APP.showToast(R.string.tip_already_first_chapter);
            }
        }

        @Override
        public void overScrollLastPage()
        {
            if (reachedLast)
            {
                // Throttle: the toast and the store jump are skipped when the last one was less
                // than a second ago. With the stored time at -1 the difference is huge, so the
                // first over-scroll always passes; a second one 400 ms later falls inside (0,
                // 1000) and is skipped.
                if (!(System.currentTimeMillis() - lastOverScrollToastTime > 0 && System.currentTimeMillis() -
                        lastOverScrollToastTime < 1000))
                {
                    APP.showToast(R.string.cartoon_read_lastest_chapter);
                    openOnlineBookStore();
                    lastOverScrollToastTime = System.currentTimeMillis();
                }
            }
        }
    };

    /**
     * Builds the free-books URL from this book's id and its name, URL-encoded as UTF-8, and opens
     * it. The navigation global is emptied first and set to this URL only when the reader was
     * opened from the web. The from-web flag is then reset, so a later check, such as
     * shouldAddToShelf, sees false.
     */
    private void openOnlineBookStore()
    {
        try
        {
            String goToOnlineBookURL = URL.appendURLParam(URL.URL_MORE_BOOK_FREE + cartoonReader.getBookId()
                    + "&bn=" + URLEncoder.encode(cartoonReader.getBookItem().mName, "UTF-8"));
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (CartoonHelper.isFromWeb())
            {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = goToOnlineBookURL;
            }
            CartoonHelper.setFromWeb(false);
            OnlineUrlLauncher.startURL(goToOnlineBookURL,"");
        }
        catch (UnsupportedEncodingException e)
        {
            // Java guarantees UTF-8 support, so this branch only logs and nothing opens.
            e.printStackTrace();
        }
    }

    /**
     * Static, so the one-second throttle spans instances; -1 means no toast shown yet.
     */
    private static long lastOverScrollToastTime = -1;
    /**
     * reachedFirst and reachedLast become true once the head or tail placeholder has been removed
     * from the page list. reachedEnd records that the end message arrived and is passed to the
     * experience close in onPause. openBookAt resets all three for every opened book.
     */
    private boolean            reachedFirst;
    private boolean            reachedLast;
    private boolean            reachedEnd;

    /**
     * Given to both adapters and to the full-screen page view. A page retry clears the parser's
     * net-tips flag and moves the reader to that page; a chapter retry reopens the whole chapter.
     * Both go ahead after the no-network toast, so the attempt is made even when offline.
     */
    private CartoonPageView.ReloadListener reloadListener = new CartoonPageView.ReloadListener()
    {
        @Override
        public void onReloadPage(CartoonPage chapter)
        {
            if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID)
            {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            cartoonReader.mParserPage.clearNetTipsFlag();

            cartoonReader.toPostion(chapter, 11);
        }

        @Override
        public void onReloadChapter(int paintId)
        {
            if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID)
            {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            openChapter(paintId, 11);
        }
    };

    /**
     * Dispatches the handler messages of the reading flow. Codes not listed go to the parent
     * handler, and listed ones return true even when they do nothing. Several codes carry a
     * payload in msg.obj: a CartoonHeadResult, a CartoonDownloadResult, a Boolean toast flag or an
     * Integer volume action.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean ret = true;
        switch (msg.what)
        {
            // DRM failure for a chapter: arg1 is the chapter id, arg2 a message type and obj the
            // dialog text, all read in handleDrmError.
            case 412:
                handleDrmError(msg);
                break;

            case 451:
            {
                // Shows the rest-reminder screen and then re-arms the same message with the
                // configured minutes: a setting of 30 gives 30 * 60 * 1000 = 1,800,000 ms. A
                // setting of 0 or less ends the cycle until startTimers runs again.
                Intent intentRm = new Intent();
                intentRm.setClass(this, Activity_RestMinder.class);
                startActivity(intentRm);
                // Removing queued copies first keeps at most one reminder pending.
                getHandler().removeMessages(451);
                long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (rstTime > 0) {
                    getHandler().sendEmptyMessageDelayed(451, rstTime * 60 * 1000);
                }
                break;
            }

            case 600:
                // With no fee flow running, no menu jump pending and the fee page switch on, the
                // order info from FeeManager's parser is shown as a sale view inside the page, or
                // the page shows an error when there is none.
                if (!feeLoading && !pendingFeeJump && feeSwitchOn)
                {
                    APP.hideProgressDialog();
                    saleInfo = FeeManager.getInstance().getParserFee();
                    if (saleInfo != null)
                    {
                        showSaleOnLoading(pendingDrmRetry);
                    }
                    else
                    {
                        if (pageView != null)
                        {
                            pageView.loadError();
                        }
                    }
                    if(pendingDrmRetry)
                    {
                        pendingDrmRetry = false;
                    }
                    break;
                }
                // Otherwise the full fee activity opens with request code 4096, and
                // onActivityResult handles what it returns.
                startActivityForResult(new Intent(ActivityCartoon.this, ActivityFee.class), 4096);
                if(pendingFeeJump)
                {
                    pendingFeeJump = false;
                }
                break;

            //章节页面信息获取失败
            case 90061:
                // finish runs the add-to-shelf check here as on any exit.
                APP.showToast(R.string.book_parse_error);
                hideProgressDialog();
                finish();
                break;

            case 910008:
            // Both codes share this case, but only 910008 starts the cloud restore, once per
            // instance and only with a book loaded. 910011 does nothing except keep the message
            // from the parent.
            case 910011:
                if (cartoonReader != null && 910008 == msg.what && !cloudRestoreTried)
                {
                    cloudRestoreTried = true;
                    tryCloudRestore2();
                }
                break;

            case 910009:
                ToastUtil.Toast(R.string.chapterlist_update_fail, APP.getAppContext());
                break;

            case 910012:
            case 910017:
            case 910018:
            {
                // Header results for three codes. The fail-toast flag is turned back on and the
                // progress dialog hidden before the header is merged by onHeadResult.
                setIsShowToastMsgHeadFail(true);
                hideProgressDialog();
                CartoonHeadResult headResult = (CartoonHeadResult) msg.obj;
                onHeadResult(headResult);
                // For codes other than 910012, an active fee flow ends here and the reader jumps
                // to the saved page of the new header. With mReadPageId 5 the header needs at
                // least 5 pages and list index 4 is used.
                if (910012 != msg.what && feeLoading)
                {
                    feeLoading = false;
                    pendingDrmRetry = false;
                    if(headResult != null && headResult.mHead != null && headResult.mHead.mPages != null
                            && headResult.mHead.mPages.size() >= cartoonReader.mReadPageId){
                        cartoonReader.mParserPage.clearNetTipsFlag();
                        cartoonReader.toPostion(headResult.mHead.mPages.get(cartoonReader.mReadPageId - 1), 11);
                    }
                }
                break;
            }

            case 910015:
                // Successful page download: the bitmap goes into the matching visible page view.
                onDownloadResult((CartoonDownloadResult) msg.obj);
                break;

            //下载单页失败
            case 910016:
                //第一次加载错误时提示
                if (showChapterLoadToast && !feeLoading)
                {
                    // The failed download still goes through onDownloadResult below, so the page
                    // view receives whatever bitmap the result holds and the position cache is
                    // updated.
                    APP.showToast(R.string.chapter_page_load_error);
                    showChapterLoadToast = false;
                }
                onDownloadResult((CartoonDownloadResult) msg.obj);
                break;

            case 910019:
            {
                // msg.obj must hold a Boolean; it decides whether the end-of-book toast shows.
                boolean isShowToast = (Boolean) msg.obj;
                handleCartoonEnd(isShowToast);
                break;
            }

            case 910020:
                onFirstChapterReached();
                break;

            case 910021:
                // A missing payload becomes 0, which handleVolumeAction ignores.
                handleVolumeAction(msg.obj == null ? 0 : (Integer)msg.obj);
                break;

            case 910025:
                showNetAlertDialog();
                break;

            case 910026:
                refreshOnNetChanged();
                break;

            case 920008:
                // Re-hides the navigation bar, subject to the checks in closeNavigationBarExt.
                closeNavigationBarExt();
                break;

            case 920014:
                // There is no break, so control continues into 920015: a published danmu also
                // refreshes the count and offers the hide guide.
                onDanmuPublished();

            case 920015:
                // Refreshes the count shown for the danmu controller's current page, then offers
                // the long-press hide guide.
                updateDanmuCount(danmuController.getCurrentPage());
                danmuController.showGuideHideDanmu(this, nightShadowLayout, 1);
                break;

            //长按隐藏弹幕
            case 920027:
            {
                // Hides the danmu and the guide, then logs a close_barrage click for the current
                // book; with no book item the name and key stay empty.
                danmuController.setVisibility(View.GONE);
                danmuController.dismissGuideHideDanmu();
                EventMapData eventMapData = new EventMapData();
                String pageName = "";
                String pageKey = "";
                if(cartoonReader.getBookItem() != null && cartoonReader != null){
                    pageName = cartoonReader.getBookItem().mName;
                    pageKey = cartoonReader.getBookId();
                }
                eventMapData.page_type = "reading";
                eventMapData.page_name = pageName;
                eventMapData.page_key = pageKey;
                eventMapData.cli_res_type = "close_barrage";
                eventMapData.cli_res_name = "长按关闭弹幕";
                Util.clickEvent(eventMapData);
                break;
            }

            //长按显示弹幕
            case 920028:
                danmuController.setVisibility(View.VISIBLE);
                break;

            case 920029:
                // 920029 pauses danmu and 920030 marks the scroll idle and resumes them.
                danmuController.updateResumeState(false);
                break;
            case 920030:
                danmuController.updateScrollAnResumeState(0,true);
                break;
            case 920031:
                // The guide is only dismissed while no dialog is showing.
                if(!isShowDialog()){
                    danmuController.dismissGuideHideDanmu();
                }
                break;

            default:
                ret = false;
                break;
        }
        // Codes handled above return true; ret false hands the message to the parent.
        return ret ? ret : super.handleMessage(msg);
    }

    @Override
    protected boolean isSupportTranslucentBar()
    {
        return false;
    }

    /**
     * Handles the results of the fee screen (4096), of two login or fee request codes (8451 and
     * 28672) and of the settings screen opened from the push dialog (36866).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 4096:
                // After a successful purchase, the page that showed the sale view reloads and the
                // book detail is marked for refresh. The break here skips the flag resets below,
                // so feeLoading keeps its value on this path.
                if (RESULT_OK == resultCode)
                {
                    PluginRely.mRefreshBookDetail = true;
                    if (lastSalePage != null)
                    {
                        lastSalePage.performRefreshClick();
                    }
                    break;
                }
                // A cancelled purchase with the fee page switch on reloads the full-screen page
                // view.
                if (resultCode == RESULT_CANCELED && feeSwitchOn)
                {
                    pageView.performRefreshClick();
                }
                feeLoading = false;
                pendingDrmRetry = false;
                break;

            case 8451:
            case 28672:
                // The current header request is cancelled and the fee flags cleared whatever the
                // result; on success the head-failure toast is silenced and the page view reloads.
                feeLoading = false;
                pendingDrmRetry = false;
                CartoonHeadManager.getInstance().cancelCurrent();
                if (RESULT_OK == resultCode)
                {
                    showHeadFailToast = false;
                    pageView.performRefreshClick();
                }
                break;

            case 36866:
                // The settings screen from showPushPermissionDialog returned OK, so the book's
                // push state is toggled.
                if (RESULT_OK == resultCode && cartoonReader != null)
                {
                    cartoonReader.changePushState();
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets up the window and the danmu editor, resets per-session helper state, reads
        // cartoonId, paintId and pageId from the extras and opens that position. Missing extras or
        // an empty id finish the activity at once.
        super.onCreate(savedInstanceState);
        // Read before any view work so message 600 and onActivityResult see the right value from
        // the start.
        feeSwitchOn = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        hideInputMethod();
        // A transparent window and no decor background leave painting to the reader layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);
        setContentView(R.layout.browser_cartoon);

        // SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it, so the reader keeps its
        // size while the danmu keyboard is up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        danmuEditor = (ZyEditorView) findViewById(R.id.cartoon_page_editor);
        // Submitted text goes straight to danmuController.publishDanmu; image and book insertion
        // do nothing here.
        danmuEditor.initControlBar(3, 30, new ZyEditorHelper.IInteractListener()
        {
            @Override
            public void submit(ZyEditorView zyEditorView, String content)
            {
                danmuController.publishDanmu(content);
            }

            @Override
            public void insertImg(ZyEditorView zyEditorView)
            {

            }

            @Override
            public void insertBook(ZyEditorView zyEditorView, String content)
            {

            }
        });
        danmuEditor.updateEditTextHint("", getString(R.string.editor_danmu_hint));
        danmuEditor.setUIListener(new ZyEditorHelper.IUIListener()
        {
            @Override
            public void show(int topPosition, int keyboardHeight)
            {

            }

            @Override
            public void hide()
            {
                // Hiding the keyboard hides the navigation bar again, subject to the checks in
                // closeNavigationBarExt.
                closeNavigationBarExt();
            }
        });
        danmuEditor.setVisibility(View.INVISIBLE);

        restScreenOn();

        // Clears the header and download results parked in CartoonHelper by an earlier session, so
        // onResume does not replay them for this book.
        CartoonHelper.setHeadResultForBatch(null);
        CartoonHelper.clearLstDownloadResult();

        feeChecked = false;
        audioExposed = false;

        paintHeads = new SparseArray<CartoonPaintHead>();
        cloudRestoreTried = false;
        configChanger = new ConfigChanger();

        // Runs before the extras check so danmuController and the views exist even if the activity
        // finishes right away; onPause and onDestroy call into them without null checks.
        initViews();

        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            finish();
            return;
        }

        // Clears the chapter ids marked for DRM purchase by any earlier book.
        CartoonHeadManager.getInstance().mDrmBuyChapIds.clear();
        String cartoonId = extras.getString("cartoonId");
        int paintId = extras.getInt("paintId");
        int pageId = extras.getInt("pageId");

        if (StringUtil.isEmptyNull(cartoonId))
        {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }

        // The book is created and loaded here, before openBookAt, because openBookAt compares the
        // id with the current reader and calls onReOpen on a match instead of building a new one.
        cartoonReader = new CartoonBook(cartoonId, paintId, pageId);
        cartoonReader.loadCartoon();

        cartoonReader.mParserPage.enableReadNetTips();

        openBookAt(cartoonId, paintId, pageId);
        // Refreshes the cached recent circle count for this book, at most every 12 hours, before
        // the read menu reads it.
        parseOrderInfo(cartoonId);
        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();
        if (cartoonReader.getBookItem() != null)
        {
            danmuEditor.initBEvent(cartoonId, cartoonReader.getBookItem().mName, FLAG_THREE);
            FileDownloadManager.getInstance().removeRecommedDb(cartoonReader.getBookItem().mFile, cartoonReader.getBookItem().mType, cartoonReader.getBookItem().mBookID);
        }
        // Configures the read-duration tracker that onResume starts, onPause pauses and onStop
        // reports.
        taskTimer = ReadDuration.create();
        taskTimer.setReadType("read")
                .setBookId(cartoonReader.getBookId())
                .setBookSrc(cartoonReader.getBookSrc())
                .setBookType("epub");

        //横竖旋转
        if (ScreenUtil.mIsDiffScreen)
        {
            // Tracks which way a landscape device is turned. A reading of 280 degrees lies in
            // 260..315 and, with the display at ROTATION_90, sets mode 1; a reading of 100 lies in
            // 80..135 and, at ROTATION_270, sets mode 2. The mode only changes from the other mode
            // or from unknown, so steady readings do not relayout.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME){

                @Override
                public void onOrientationChanged(int orientation) {
                    int ro = orientation % 360;
                    if (ro > 260 && ro < 315){
                        if ((orientationMode == 2 || orientationMode == -1) && getScreenRotation() == Surface.ROTATION_90)
                        {
                            orientationMode = 1;
                            adjustLayoutForOrientation();
                        }
                    }
                    else if (ro > 80 && ro < 135)
                    {
                        if ((orientationMode == 1 || orientationMode == -1) && getScreenRotation() == Surface.ROTATION_270)
                        {
                            orientationMode = 2;
                            adjustLayoutForOrientation();
                        }
                    }
                }
            };
            orientationListener.enable();
        }
    }

    /**
     * Caches the default display on the first call; returns -1 only when no display is available.
     */
    private  int getScreenRotation()
    {
        if (display == null)
        {
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        if (display != null)
        {
            return  display.getRotation();
        }
        return  -1;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Reuses this activity for a new position. openBookAt replaces the reader when the id
        // differs and ignores an empty id, so such an intent keeps the current book.
        super.onNewIntent(intent);
        setCurrAcvitity();

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            finish();
            return;
        }

        String cartoonId = extras.getString("cartoonId");
        int paintId = extras.getInt("paintId");
        int pageId = extras.getInt("pageId");

        FeeManager.getInstance().onExcuteLock();
        openBookAt(cartoonId, paintId, pageId);
    }

    @Override
    protected void onResume()
    {
        // Order matters: loading animations are re-enabled before super.onResume, then the
        // receiver, timers and system bars start, results parked while the screen was away are
        // replayed, and the danmu parts resume last.
        feePaying = false;
        adjustLayoutForOrientation();
        loadingObservable.notifyObservers(true);
        super.onResume();
        networkType = CartoonUtil.getNetworkType();
        updateNetworkLabel();

        registerTimeReceiver();
        startTimers();
        applySystemBarState();
        closeNavigationBarExt();

        // A fee that succeeded elsewhere marks this session as paid, which suppresses the
        // add-to-shelf prompt.
        if (FeeManager.getInstance().isCurrFeeSuccess())
        {
            feeChecked = true;
        }
        syncAutoOrder();
        if (cartoonReader != null)
        {
            ExperienceOpenBookManager.getInstance().openBook(cartoonReader.getBookItem());
        }
        restoreOrientation();

        setBrightnessToConfig();

        // A header result stored in CartoonHelper is applied once, then cleared so a later resume
        // does not apply it again.
        CartoonHeadResult headResult = CartoonHelper.getHeadResultForBatch();
        if (headResult != null)
        {
            onHeadResult(headResult);
            CartoonHelper.setHeadResultForBatch(null);
        }

        // Only the stored download result for the current chapter and page is applied; the whole
        // list is then cleared, so the rest are dropped.
        List<CartoonDownloadResult> lstDownloadResult = CartoonHelper.getLstDownloadResult();
        if (lstDownloadResult != null && lstDownloadResult.size() > 0)
        {
            for (CartoonDownloadResult downloadResult : lstDownloadResult)
            {
                if (downloadResult != null)
                {
                    if (downloadResult.mPaintId == cartoonReader.getPaintId() && downloadResult.mPageId == cartoonReader.getPageId())
                    {
                        onDownloadResult(downloadResult);
                        break;
                    }
                }
            }
            CartoonHelper.clearLstDownloadResult();
        }

        if (needRefreshOnResume)
        {
            feeLoading = false;
            pendingDrmRetry = false;
            reloadCurrentPage();
            needRefreshOnResume = false;
        }

        taskTimer.start();
        //弹幕
        danmuEditor.onResume();
        cartoonReader.refreshNotifyState();
        danmuController.updateResumeState(true);
        // The sensor listener runs only in landscape, matching onConfigurationChanged; portrait
        // leaves it off.
        if(orientationListener != null && ScreenUtil.mIsDiffScreen && !isScreenPortrait()){
            orientationListener.enable();
        }
    }

    @Override
    protected boolean isEnableGuesture()
    {
        return false;
    }


    /**
     * Fetches the book's recent circle post count at most once per 12 hours per book (12 * 60 * 60
     * * 1000 = 43,200,000 ms). The timestamp is stored before the request, so a failed request
     * still waits the full interval. The count lands in the circle_recent_count preference for
     * this id, which menu action 8 resets to 0.
     */
    private void parseOrderInfo(String cartoonId)
    {
        //距上次请求超过12小时才重新获取圈子最新数
        long updateTime = SPHelper.getInstance().getLong("circle_update_time" + cartoonId, 0L);
        long nowTime = System.currentTimeMillis();
        if( nowTime - updateTime > 12 * 60 * 60 * 1000){
            SPHelper.getInstance().setLong("circle_update_time" + cartoonId, nowTime);
            HttpChannel circleChannel = new HttpChannel();
            circleChannel.setOnHttpEventListener(new HttpEventListener()
            {
                @Override
                public void onHttpEvent(BaseHttpRequest httpCient, int eventType, Object obj)
                {
                    switch (eventType)
                    {
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (obj != null)
                            {
                                String result = (String) obj;
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // optInt gives 0 when the field is missing.
                                    int recentCount = jsonObject.optInt("recentCount");
                                    SPHelper.getInstance().setInt("circle_recent_count" +cartoonId, recentCount);
                                }catch(Exception e){
                                    // A response that is not valid JSON leaves the stored count as
                                    // it was.
                                    ;//not process
                                }

                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            circleChannel.getUrlString(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + cartoonId));
        }

    }

    @Override
    protected void handleDownloadResult(CartoonDownloadResult result)
    {
        // Only while the read menu is open (900000000 is the id toggleMenu shows readWindow under)
        // does its count of unfinished download tasks for this book change.
        if (mControl.isShowing(900000000))
        {
            if (readWindow != null)
            {
                // 更新下载设置
                if (cartoonReader != null)
                {
                    readWindow.changeDownloadNum(CartoonDownloadManager.getInstance().
                            getNoneFinishTasks(cartoonReader.getBookId()));
                }
            }

        }
    }

    /**
     * Resets the edge flags and current page, switches to or reopens the CartoonBook, empties the
     * page lists, and shows the full-screen page view loading before the chapter is requested. The
     * chapter header arrives later through handleMessage and onHeadResult. A paintId below 1 is
     * raised to 1, so an extra of 0 opens chapter 1.
     */
    private void openBookAt(String cartoonId, int paintId, int pageId)
    {
        if (TextUtils.isEmpty(cartoonId))
        {
            return;
        }
        reachedEnd = false;
        reachedFirst = false;
        reachedLast = false;
        // A null page clears the danmu page and sets the position label from saleInfo or to empty.
        onPageChanged(null);
        LOG.e("!bookId.equals(mCartoonReader.getBookId()) = " + (!cartoonId.equals(cartoonReader.getBookId())));
        if (!cartoonId.equals(cartoonReader.getBookId()))
        {
            cartoonReader.close();
            cartoonReader = new CartoonBook(cartoonId, paintId, pageId);
        }
        else
        {
            cartoonReader.onReOpen();
        }
        // The adapters must be emptied before the header arrives, so onHeadResult takes its
        // first-load path and sets up the mode again.
        resetAdapters();

        paintId = paintId < 1 ? 1 : paintId;
        cartoonReader.updateReadPosition(paintId, pageId);
        pageView.setVisibility(View.VISIBLE);
        pageView.loadChapter(cartoonReader.getPaintId());
        // The full-screen view gets the reload listener so its retry button reopens the page or
        // chapter.
        pageView.setReloadListener(reloadListener);

        openChapter(cartoonReader.getPaintId(), 11);
    }

    /**
     * Clears loaded headers and both adapters' data and reattaches the adapters, so the next
     * header result finds size 0 and takes the first-load path in onHeadResult.
     */
    private void resetAdapters()
    {
        if (paintHeads != null)
        {
            paintHeads.clear();
        }
        if (pagerAdapter != null)
        {
            pagerAdapter.clearData();
            pagerAdapter.setCartoonReader(cartoonReader);
            viewPager.setAdapter(pagerAdapter);
        }
        if (listAdapter != null)
        {
            listAdapter.clearData();
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Shows the first-chapter toast, then removes the head placeholder once and steps back one
     * item to make up for it: pager item 3 becomes 2, and item 0 stays 0 after the clamp. Later
     * calls only toast, because reachedFirst is already set.
     */
    private void onFirstChapterReached()
    {
        APP.showToast(R.string.tip_already_first_chapter);
        if (!reachedFirst)
        {
            CartoonPageList dataControler = getCurrentDataController();
            if (dataControler != null)
            {
                dataControler.removeHead();
                if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
                {
                    int toPos = viewPager.getCurrentItem() - 1;
                    toPos = (toPos < 0) ? 0 : toPos;
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(toPos);
                }
                else
                {
                    int toPos = listView.getFirstVisiblePosition() - 1;
                    toPos = (toPos < 0) ? 0 : toPos;
                    listView.setSelection(toPos);
                }
            }
            reachedFirst = true;
        }
    }

    /**
     * Marks the end of the book, removes the tail placeholder once and keeps the pager inside the
     * shorter list: with 10 items left and current item 10, the pager goes to item 9. In list mode
     * only the adapter is notified.
     */
    private void handleCartoonEnd(boolean isShowToast)
    {
        reachedEnd = true;
        if (isShowToast)
        {
            APP.showToast(R.string.cartoon_read_over);
        }

        if (!reachedLast)
        {
            CartoonPageList dataControler = getCurrentDataController();
            if (dataControler != null)
            {
                dataControler.removeTail();
                if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
                {
                    int toPos = viewPager.getCurrentItem();
                    toPos = toPos >= dataControler.getSize() ? dataControler.getSize() - 1 : toPos;
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(toPos);
                }
                else
                {
                    int toPos = listView.getFirstVisiblePosition();
                    toPos = toPos >= dataControler.getSize() ? dataControler.getSize() - 1 : toPos;
                    listAdapter.notifyDataSetChanged();
                }
            }
            reachedLast = true;
        }
    }

    @Override
    protected void onPause()
    {
        // Mirrors onResume: loading animations pause before super.onPause, then the receiver and
        // reminder stop, the position is saved and an open experience book is closed with
        // reachedEnd.
        loadingObservable.notifyObservers(false);
        super.onPause();

        unregisterTimeReceiver();
        stopTimers();
        if (cartoonReader != null)
        {
            cartoonReader.save();
            if (ExperienceOpenBookManager.getInstance().isOpen())
            {
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), cartoonReader.getBookItem(), reachedEnd);
            }
        }
        //弹幕
        danmuEditor.onPause();
        // Danmu stop while the screen is hidden, and the sensor listener stops to save callbacks.
        danmuController.updateResumeState(false);
        if(orientationListener != null){
            orientationListener.disable();
        }
        taskTimer.pause();
        danmuController.dismissGuideHideDanmu(true);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Reports the read-duration event when the screen is no longer visible.
        taskTimer.event(false);
    }

    /**
     * 查找view
     */
    private void initViews()
    {
        // Also creates the danmu controller and sets whether the info view shows a count from the
        // saved danmu setting, so both are ready before any handler message or lifecycle call.
        nightShadowLayout = (NightShadowFrameLayout) findViewById(R.id.layout_cartoon_browser);
        infoView = (CartoonInfoView) findViewById(R.id.cartoon_bottom_info_layout);
        danmuInfoView = (DanmuInfoView) findViewById(R.id.tv_cartoon_bottom_danmu_info);
        pageView = (CartoonPageView) findViewById(R.id.cartoon_loading_error_view);
        bottomLayout = (FrameLayout) findViewById(R.id.fl_bottom_view);
        danmuController = new CartoonDanmuController();
        danmuOpened = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        danmuInfoView.showNum(!danmuOpened);

        //增加事件
        bindDanmuClick();
    }

    /**
     * 绑定点击事件
     */
    private void bindDanmuClick()
    {
        // Taps within 800 ms of the last one are ignored. With danmu on, a tap opens the editor
        // when logged in and the login screen otherwise; with danmu off, a tap turns them on.
        danmuInfoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(!Util.inQuickClick(800L)){
                    if(cartoonReader != null && cartoonReader.getBookItem()!= null){
                        sendClickEvent("reading",cartoonReader.getBookItem().mName,cartoonReader.getBookId(),danmuOpened ? "danmaku_edit" : "danmaku_open",null);
                    }
                    if(danmuOpened){
                        if(PluginRely.isLoginSuccess())
                        danmuEditor.setVisibility(View.VISIBLE);
                        else{
                            AccountLoginHelper.login(ActivityCartoon.this);
                        }
                    }else{
                        toggleDanmu();
                    }
                }
            }
        });
    }

    /**
     * Copies the auto-order status for this book into the book item's mAutoOrder without saving;
     * syncAutoOrder is the variant that also writes the book.
     */
    private void refreshAutoOrder()
    {
        int curBookId;
        if (cartoonReader != null)
        {
            BookItem bookitem = cartoonReader.getBookItem();
            if (bookitem != null)
            {
                curBookId = bookitem.mBookID;
                if (ReadAutoOrderManager.getInstance().isContainAutoBook(curBookId))
                {
                    bookitem.mAutoOrder = ReadAutoOrderManager.getInstance().
                            getAtuoBookStatus(curBookId) ? 1 : 0;
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Any key press resets the screen timeout. In immersive mode, back while the read menu
        // shows closes it without animation and finishes 100 ms later; otherwise the window
        // controller gets the key first and the parent only if the controller declines it.
        boolean ret = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            restScreenOn();
        }
        //沉浸模式下，菜单显示时按back键直接退出
        if (mControl.isShowing(900000000) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            mControl.dismissWithoutAnimation(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }
        else if (!mControl.dispathKey(event))
        {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Hides danmu while a finger is down and shows them again on release, cancel or outside
        // touch; the event always goes on to the views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            restScreenOn();
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                CartoonDanmuController.hideDanmu();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                CartoonDanmuController.showDanmu();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys turn pages when the config allows it and pages are loaded, unless a window
        // is showing; volume down moves forward (pageDown) and volume up back (pageUp).
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (mControl.hasShowWindow())
            {
                return ret;
            }
            CartoonPageList dataControler = getCurrentDataController();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && dataControler != null && dataControler.getSize() > 0)
            {
                pageDown();
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (mControl.hasShowWindow())
            {
                return ret;
            }
            CartoonPageList dataControler = getCurrentDataController();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && dataControler != null && dataControler.getSize() > 0)
            {
                pageUp();
                return true;
            }
        }
        // Other keys, and volume keys that do not page, keep their default behaviour.
        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Menu toggles the read menu. Volume key releases are consumed under the same conditions
        // onKeyDown used to turn pages, so the system volume does not change; otherwise they go to
        // the parent.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleMenu();
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                if (mControl.hasShowWindow())
                {
                    return super.onKeyUp(keyCode, event);
                }
                CartoonPageList dataControler = getCurrentDataController();
                if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && dataControler != null && dataControler.getSize() > 0)
                {
                    return ret;
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                if (mControl.hasShowWindow())
                {
                    return super.onKeyUp(keyCode, event);
                }
                CartoonPageList dataControler = getCurrentDataController();
                if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && dataControler != null && dataControler.getSize() > 0)
                {
                    return ret;
                }
            }
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * Hides the navigation bar only when neither the read menu (900000000), the settings window
     * (900000001), the window with id 800000000 nor the danmu editor is showing.
     */
    public void closeNavigationBarExt()
    {
        if (!mControl.isShowing(900000001) &&
                !mControl.isShowing(900000000) &&
                !mControl.isShowing(800000000) &&
                danmuEditor.getVisibility() != View.VISIBLE)
        {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    /**
     * Skipped while a menu is open. Otherwise applies the show-system-bar setting: hidden uses
     * FLAG_FULLSCREEN and keeps the tint manager that toggleMenu and the menus' close handlers
     * switch, shown uses FLAG_FORCE_NOT_FULLSCREEN.
     */
    private void applySystemBarState()
    {
        boolean isOpenMenuWin = mControl.hasShowMenu();
        if (!isOpenMenuWin)
        {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) //隐藏状态栏
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                systemBarTint = SystemBarUtil.getSystemBar(this, false);
            }
            else
            {
                //显示状态栏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                SystemBarUtil.setSystemBarNoFull(this);
            }
        }
    }

    /**
     * Shows one container and moves the page data into its adapter, keeping the reader's place.
     * The index comes from the adapter of the container visible now, before visibility changes,
     * and the target adapter then gets the same list and jumps to that index. Open types 1 and 4
     * select the pager and 2 and 8 the list; any other value changes nothing, though the views are
     * still looked up.
     */
    private void switchReadMode(int openType)
    {
        if (viewPager == null)
        {
            viewPager = (CartoonViewPager) findViewById(R.id.cartoon_content_vp);
            viewPager.setOverScrollListener(overScrollListener);
        }
        if (listView == null)
        {
            listView = (CartoonListView) findViewById(R.id.cartoon_content_lv);
            listView.setOverScrollListener(overScrollListener);
            // Multi-finger touches pause the danmu and lifting resumes them; returning false
            // leaves scrolling to the list.
            listView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            danmuController.updateResumeState(false);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_UP:
                            danmuController.updateResumeState(true);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        CartoonPageList dataControler;

        // Data is copied from the adapter of the container visible right now, which is still null
        // before any mode has been set.
        if (viewPager != null && viewPager.getVisibility() == View.VISIBLE)
        {
            dataControler = pagerAdapter;
        }
        else
        {
            dataControler = listAdapter;
        }

        // 1、4 为翻页模式，2、8 为滚动模式
        switch (openType)
        {
            case 1:
            case 4:
            {
                // The index is found before the views switch, so it refers to the source list;
                // with no source it is 0.
                int toPosition = dataControler == null ? 0 : dataControler.indexOfPage(cartoonReader.getPaintId(), cartoonReader.getPageId());

                listView.setVisibility(View.GONE);
                listView.setOnScrollListener(null);

                viewPager.setVisibility(View.VISIBLE);
                danmuController.switchAdapterView(viewPager);

                // Created once and reused, so later switches keep the same adapter and its
                // observer.
                if (pagerAdapter == null)
                {
                    pagerAdapter = new CartoonPagerAdaper(getApplicationContext(), cartoonReader, reloadListener);
                    pagerAdapter.setLoadingAnimObservable(loadingObservable);
                    viewPager.setAdapter(pagerAdapter);
                }

                viewPager.setOnPageChangeListener(new PageChangeListener());
                pagerAdapter.setData(dataControler == null ? null : dataControler.getData());
                pagerAdapter.notifyDataSetChanged();
                // false jumps without the pager's scroll animation.
                viewPager.setCurrentItem(toPosition, false);
                danmuController.switchAdapterView(viewPager);
                break;
            }
            case 2:
            case 8:
            {
                int toPosition1 = dataControler == null ? 0 : dataControler.indexOfPage(cartoonReader.getPaintId(), cartoonReader.getPageId());

                viewPager.setVisibility(View.GONE);
                viewPager.setOnPageChangeListener(null);

                listView.setVisibility(View.VISIBLE);
                danmuController.switchAdapterView(listView);

                if (listAdapter == null)
                {
                    listAdapter = new CartoonPageAdapter(getApplicationContext(), cartoonReader, reloadListener);
                    listAdapter.setLoadingAnimObservable(loadingObservable);
                    listView.setAdapter(listAdapter);
                }

                listView.setOnScrollListener(new ListScrollListener());
                listAdapter.setData(dataControler == null ? null : dataControler.getData());
                listAdapter.notifyDataSetChanged();
                listView.setSelection(toPosition1);
                //先设置selection后再通知弹幕切换到ListView
                listView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        danmuController.switchAdapterView(listView);
                    }
                });

                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles results for this book only. It puts the bitmap into the visible page view for that
     * chapter and page, updates the reader's position cache with the chapter header (null when not
     * loaded), records the chapter for the read-duration task, and offers the hide-danmu guide
     * once a live bitmap is shown.
     */
    private void onDownloadResult(CartoonDownloadResult dr)
    {
        if (dr.mCartoonId.equals(cartoonReader.getBookId()) && dr != null)
        {
            setPageBitmap(dr.mBitmap, dr.mPaintId, dr.mPageId);
            CartoonPaintHead head = paintHeads.get(dr.mPaintId);
            cartoonReader.toPostionCace(head, dr.mCartoonId, dr.mPaintId, dr.mPageId);
            taskTimer.appendChapter(String.valueOf(dr.mPaintId));
            if(dr.mBitmap != null && !dr.mBitmap.isRecycled()){
                danmuController.showGuideHideDanmu(this, nightShadowLayout, FLAG_TWO);
            }
        }
    }

    /**
     * The pager in by-page mode, the list otherwise; null before switchReadMode has looked the
     * view up.
     */
    private ViewGroup getCurrentPageContainer()
    {
        return CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()) ? viewPager : listView;
    }

    /**
     * Merges one chapter header into the page list. The first header of a book fixes read type,
     * orientation and mode and builds the list with head and tail placeholders. Later headers are
     * added only when they come just before the first or just after the last loaded chapter, and
     * scrollToPage then keeps or moves the position. A header with no pages shows a load error for
     * its chapter.
     */
    private void onHeadResult(CartoonHeadResult headerResult)
    {
        CartoonPaintHead chapter = headerResult.mHead;
        //已加载过的章节只刷新界面
        if (chapter != null && paintHeads.indexOfKey(chapter.mChapID) >= 0)
        {
            if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
            {
                pagerAdapter.notifyDataSetChanged();
            }
            else
            {
                listAdapter.notifyDataSetChanged();
            }
            return;
        }

        CartoonPaintHead header = headerResult == null ? null : headerResult.mHead;
        if (header != null && header.mPages != null && header.mPages.size() > 0)
        {
            CartoonPageList dataControler = getCurrentDataController();
            // An empty or missing adapter means this is the book's first header, so its types set
            // up orientation and mode before any pages are added.
            if (dataControler == null || dataControler.getSize() == 0)
            {
                initialOpenType = header.mOpenType;
                boolean isCartoonLine = header.isCartoonLine();
                //直条类型忽略readType
                readType = isCartoonLine ? 0 : header.mReadType;
                boolean isSupport = CartoonHelper.isScreenPortrait(readType);
                // Orientation is applied before the stored options are read, because they are
                // looked up per orientation.
                applyOrientation(isSupport);
                // Stored options for this book and orientation are checked first; without them the
                // header's open type becomes the custom type.
                CartoonOpenOptions type = OpenModeManager.getInstance().queryCartoonOpenType(chapter.mBookId, isSupport);
                if (type != null)
                {
                    if (initialOpenType != header.mOpenType)
                    {
                        initialOpenType = header.mOpenType;
                        customOpenType = initialOpenType;
                    }
                    else
                    {
                        initialOpenType = type.mInitialOpenType;
                        customOpenType = type.mCustomOpenType;
                        readType = type.mReadType;
                    }
                }
                else
                {
                    customOpenType = initialOpenType;
                }
                // The concrete mode (1, 2, 4 or 8) follows from read type, custom type and the
                // orientation just applied.
                int openType = CartoonHelper.getReadModeByOpenType(readType, customOpenType, isScreenPortrait());

                switchReadMode(openType);
                // Still -1 when nothing above set it; it then takes the initial type so
                // saveOpenMode stores a real value.
                if (customOpenType == -1)
                {
                    customOpenType = initialOpenType;
                }
                saveOpenMode();
                dataControler = getCurrentDataController();
            }
            // Strip cartoons are drawn without gaps between list rows.
            if (headerResult.mHead.isCartoonLine())
            {
                listView.setDividerHeight(0);
            }
            // Once pages exist, the full-screen loading view gives way to the container.
            if (pageView.getVisibility() != View.GONE)
            {
                pageView.setVisibility(View.GONE);
            }
            List<CartoonPage> pages = header.mPages;
            // Recorded before the merge, so a repeated result for this chapter takes the
            // refresh-only path at the top.
            paintHeads.put(header.mChapID, header);

            int jumpType = 0;   //0:不跳转 1:跳到指定章节页 2:保持当前页并按前插页数校正 3:只刷新
            int paintId = 0;
            int pageId = 0;
            int paintSize = 0;
            if (dataControler == null)
            {
                if (headerResult != null && headerResult.mHeader != null)
                {
                    showChapterLoadError(headerResult.mHeader.mPaintId);
                }
            }
            else
            {
                // First load: paintSize 1 counts the head placeholder. For chapter 1 the head is
                // removed at once and reachedFirst set, so nothing precedes the pages and the
                // offset is 0. jumpType 2 then lands on the saved page: with the pager at item 0
                // and pageId 3, the target is (3 - 1) + 1 = 3, the head at index 0.
                if (dataControler.getSize() == 0)
                {
                    paintSize = 1;
                    dataControler.addHeadAndTail();

                    if (header.mChapID == 1){
                        dataControler.removeHead();
                        paintSize = 0;
                        reachedFirst = true;
                    }

                    dataControler.addPrePaint(pages);
                    jumpType = 2;
                    paintId = cartoonReader.getPaintId();
                    pageId = cartoonReader.getPageId();
                    // Shows chapter progress and the position label for the saved page straight
                    // away, before any scroll event.
                    CartoonPage pageItem = dataControler.get(dataControler.indexOfPage(paintId, pageId));
                    updateReadProgress(pageItem);
                    onPageChanged(pageItem);
                }
                else if (dataControler.getFirstChapterId() == header.mChapID + 1)
                {
                    dataControler.addPrePaint(pages);
                    // When the menu's previous or next button asked for this chapter and the fee
                    // type allows it, the reader jumps to the new chapter's first page instead.
                    if(pendingFeeJump && CartoonUtil.isSendMessage(headerResult.mFeeType)){
                        jumpType = 1;
                        paintId = header.mChapID;
                        pageId = 1;
                        paintSize = pages.size();
                    }else{
                        jumpType = 2;
                        paintId = cartoonReader.getPaintId();
                        pageId = cartoonReader.getPageId();
                        paintSize = pages.size();
                    }
                }
                else if (dataControler.getLastChapterId() + 1 == header.mChapID)
                {
                    dataControler.addNextPaint(pages);
                    if(pendingFeeJump && CartoonUtil.isSendMessage(headerResult.mFeeType)){
                        jumpType = 1;
                        paintId = header.mChapID;
                        pageId = 1;
                        paintSize = pages.size();
                    }else{
                        jumpType = 3;
                        paintId = cartoonReader.getPaintId();
                        pageId = cartoonReader.getPageId();
                        paintSize = pages.size();
                    }
                }
                // A header that is neither first nor adjacent leaves jumpType 0, which
                // scrollToPage ignores; it is still kept in paintHeads.
                scrollToPage(jumpType, paintId, pageId, paintSize);
            }
        }
        else if (headerResult != null && headerResult.mHeader != null)
        {
            showChapterLoadError(headerResult.mHeader.mPaintId);
        }
        // The label may change from the network type to offline once the chapter file exists.
        updateNetworkLabel();
    }

    /**
     * Marks as failed each visible page view that is still a loading placeholder of that chapter
     * and shows no sale view. With no children in the container, or with no container and no
     * header loaded yet, the full-screen page view shows the error instead.
     */
    private void showChapterLoadError(int paintId)
    {
        // 显示失败
        ViewGroup container = getCurrentPageContainer();
        if (container != null)
        {
            int childCount = container.getChildCount();
            if (childCount > 0)
            {
                for (int i = childCount - 1; i >= 0; --i)
                {
                    CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                    CartoonPage pageItem = (CartoonPage) pageView.
                                    getTag(R.id.tag_key);
                    if (CartoonUtil.isLoadingPage(pageItem) &&
                            pageView.getChapterId() == paintId &&
                            !pageView.isSaleViewShow())
                    {
                        pageView.loadError();
                    }
                }
            }
            else
            {
                if(!pageView.isSaleViewShow())
                pageView.loadError();
            }
        }
        else
        {
            if(paintHeads != null && paintHeads.size() < 1)
            {
                if(!pageView.isSaleViewShow())
                pageView.loadError();
            }
        }
    }


    /**
     * Puts the order info from saleInfo onto a page. With remove set (a DRM retry) it goes
     * straight onto the pager's current view or the list's first child. Otherwise the visible
     * children are scanned from the last one for a loading page of the sale's chapter, and the
     * first match gets the sale view. When children exist but none match, nothing is shown; with
     * no children or no container, the full-screen page view is used.
     */
    private void showSaleOnLoading(boolean remove)
    {
        ViewGroup container = getCurrentPageContainer();
        if (container != null)
        {
            if (remove)
            {
                if (container instanceof CartoonViewPager)
                {
                    CartoonPageView pageView = pagerAdapter.getCurrentPageView();
                    showSaleView(pageView);
                }else if(container instanceof CartoonListView){
                    CartoonPageView pageView = (CartoonPageView) listView.getChildAt(0);
                    showSaleView(pageView);
                }
            }
            else
            {
                int childCount = container.getChildCount();
                if (childCount > 0)
                {
                    for (int i = childCount - 1; i >= 0; --i)
                    {
                        CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                        CartoonPage pageItem = (CartoonPage) pageView.
                                        getTag(R.id.tag_key);
                        // Every scanned child becomes the current page in turn, so without a match
                        // the first child ends up current.
                        onPageChanged(pageItem);
                        //加载中的页面若属于收费章节，则显示收费视图
                        if (!remove && CartoonUtil.isLoadingPage(pageItem) &&
                                pageView.getChapterId() == saleInfo.mChapterId){
                                pageView.showSaleView(saleInfo, this);
                                // The sale's book type decides the orientation, which the page
                                // view and the activity follow.
                                boolean orientation = CartoonHelper.isScreenPortrait(saleInfo.mBookType);
                                applyOrientation(orientation);
                                pageView.onSaleConfigChanged(orientation);
                                lastSalePage = pageView;
                                return;
                        }
                    }
                    return;
                }
                showSaleView(pageView);
            }
        }
        else
        {
            showSaleView(pageView);
        }
    }

    /**
     * Shows the sale view on one page view, makes its tagged page current, applies the orientation
     * the sale's book type calls for and remembers the view in lastSalePage. A null view is
     * skipped.
     */
    private void showSaleView(CartoonPageView pageView){
        if(pageView != null){
            CartoonPage pageItem = (CartoonPage) pageView.getTag(R.id.tag_key);
            onPageChanged(pageItem);
            pageView.showSaleView(saleInfo, this);
            boolean orientation = CartoonHelper.isScreenPortrait(saleInfo.mBookType);
            applyOrientation(orientation);
            pageView.onSaleConfigChanged(orientation);
            lastSalePage = pageView;
        }
    }


    /**
     * Finds the visible view whose tagged page has this index in this chapter and gives it the
     * bitmap. A page that has scrolled out of view gets nothing here.
     */
    private void setPageBitmap(Bitmap dr, int paintId, int pageId)
    {
        ViewGroup container = getCurrentPageContainer();
        if (container != null)
        {
            int childCount = container.getChildCount();
            for (int i = childCount - 1; i >= 0; --i)
            {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                CartoonPage pageItem = (CartoonPage) pageView.getTag(R.id.tag_key);
                if (pageItem != null && pageItem.mIndex == pageId && pageItem.mChapter
                        .mChapID == paintId)
                {
                    pageView.setImageBitmap(dr);
                    return;
                }
            }
        }
    }

    /**
     * 设置滚动到哪个页面
     *
     * @param paintId
     * @param pageId
     */
    private void scrollToPage(final int jumpType, int paintId, int pageId, int paintSize)
    {
        switch (jumpType){
            case 1:
            {
                // Must be non-null here; case 1 is only reached after pages are loaded.
                CartoonPageList dataControler = getCurrentDataController();
                //获取当前paint，pageID在数据源中的位置
                int position = dataControler.indexOfPage(paintId, pageId);
                if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
                {
                    //当前的阅读的位置
                    int cuPos = viewPager.getCurrentItem();
                    if (position == cuPos)
                    {
                        //目标位置与当前位置相同时，先切到原阅读位置，保证后续切换能触发页面选中
                        String posR = cartoonReader.getReadPostion();
                        int preChapPos = cartoonReader.getPaintId(posR);
                        int prePagePos = cartoonReader.getPageId(posR);
                        int prePos = dataControler.indexOfPage(preChapPos, prePagePos);
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(prePos, false);
                    }
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(position, false);
                    // The danmu for the target page are fetched only when the index lies inside
                    // the adapter's data.
                    if(pagerAdapter.getData() != null && position < pagerAdapter.getData().size() && position >= 0){
                        pagerAdapter.fetchPageDanmuInfo(pagerAdapter.getData().get(position), pagerAdapter.getCurrentPageView());
                    }

                }
                else
                {
                    listAdapter.notifyDataSetChanged();
                    listView.setSelection(position);

                    // After 700 ms the danmu controller is told the list is idle and how many rows
                    // are visible.
                    listView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            danmuController.updateScrollState(0);
                            danmuController.updateVisibleState(listView.getChildCount());
                        }
                    }, 700);
                }
                // The read position and slider follow the jump, so seeking and chapter buttons
                // update the saved position at once.
                cartoonReader.updateReadPosition(paintId, pageId);
                CartoonPage pageItem = dataControler.get(position);
                updateReadProgress(pageItem);
                break;
            }
            case 2:
                if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
                {
                    int currPosition = viewPager.getCurrentItem();
                    // Item 0 means the pager has not moved yet, so the saved page stands in:
                    // pageId 4 gives 3, and after 5 inserted pages the pager goes to item 8.
                    currPosition = (currPosition == 0) ? cartoonReader.getPageId() - 1 : currPosition;
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currPosition + paintSize, false);
                    if(pagerAdapter.getData() != null && currPosition + paintSize < pagerAdapter.getData().size() && currPosition + paintSize >= 0){
                        pagerAdapter.fetchPageDanmuInfo(pagerAdapter.getData().get(currPosition + paintSize), pagerAdapter.getCurrentPageView());
                    }

                }
                else{
                    int currPosition = listView.getFirstVisiblePosition();
                    // Same rule for the list, using the first visible row.
                    currPosition = (currPosition == 0) ? cartoonReader.getPageId() - 1 : currPosition;
                    listAdapter.notifyDataSetChanged();
                    listView.setSelection(currPosition + paintSize);
                    listView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            danmuController.updateScrollState(0);
                            danmuController.updateVisibleState(listView.getChildCount());
                        }
                    }, 700);
                }
                break;
            case 3:
                if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
                {
                    pagerAdapter.notifyDataSetChanged();
                }
                else{
                    listAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks whether pages may load over the network. The check box flips its selected state and
     * turns further alerts off while selected. Key 11 allows network loading and shows the danmu
     * info; key 1 denies it and hides the danmu info; any other key denies it without touching the
     * info view.
     */
    private void showNetAlertDialog()
    {

        ViewGroup view = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cartoon_window_net_alert, null);
        Util.applyAlertDialogCenterMargin(view);
        ((TextView) view.findViewById(R.id.delete_source_show)).setText(R.string.chapter_net_not_remind);
        CheckBox cb = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
        cb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The selected state is the box's own record of the choice; it is flipped by hand
                // on each tap.
                v.setSelected(!v.isSelected());
                CartoonHelper.setNetworkAlertEnable(!v.isSelected());
            }
        });
        getAlertDialogController().setListenerResult(new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int keyCode, Object obj)
            {
                danmuController.dismissGuideHideDanmu(5000);
                if (keyCode == 1)
                {
                    cartoonReader.mParserPage.loadNet(false);
                    ArrayMap<String, String> arg = new ArrayMap<String, String>();
                    arg.put("set", "2");
                    BEvent.event("readTip_click", arg);
                    if(danmuInfoView != null){
                        danmuInfoView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    boolean check = keyCode == 11;
                    if (check)
                    {
                        cartoonReader.mParserPage.loadNet(true);
                        if(danmuInfoView != null){
                            danmuInfoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        cartoonReader.mParserPage.loadNet(false);
                    }
                    ArrayMap<String, String> arg = new ArrayMap<String, String>();
                    arg.put("set", check ? "1" : "2");
                    BEvent.event("readTip_click", arg);
                }
            }
        });
        getAlertDialogController().showDialog(this, view, "", R.array.cartoon_net_alert, true, false);
    }

    /**
     * Adds a bookmark at the current position named after the chapter, or with an empty name when
     * the header is not loaded. An existing bookmark and a failed add show the same failure toast;
     * success shows nothing here.
     */
    private void addBookMark()
    {
        TaskMgr.getInstance().addFeatureTask(7);
        //添加书签
        CartoonPaintHead cartoonPaint = paintHeads.get(cartoonReader.getPaintId());
        String bookChapter = cartoonPaint == null ? "" : cartoonPaint.mChapName;

        if (cartoonReader.bookMarkIsExsit())
        {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
            return;
        }
        if (!cartoonReader.addBookMark(bookChapter))
        {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
            return;
        }
    }

    /**
     * 云端阅读进度读取
     */
    private void tryCloudRestore2()
    {
        // Asks the cloud for this book's reading position. The dialog appears only when the first
        // restored record has a position that isGoCloudPostion accepts; errors are ignored, and a
        // reader id of -1 skips the request.
        long nBookID = cartoonReader == null ? -1 : cartoonReader.getId();

        if (nBookID != -1)
        {
            CloudSyncManager.getInstance().tryCloudRestore(null, nBookID, new RestoreCallback()
            {

                @Override
                public void onFinish(ArrayList restorelist)
                {
                    int size = restorelist == null ? 0 : restorelist.size();
                    if (size > 0)
                    {
                        NoteRestoreResponse mCRestoreRsp = (NoteRestoreResponse) restorelist.get(0);
                        if (mCRestoreRsp != null && !StringUtil.isEmpty(mCRestoreRsp.mReadpostion) &&
                                cartoonReader != null && cartoonReader.isGoCloudPostion(mCRestoreRsp.mReadpostion))
                        {
                            showCloudRestoreDialog(mCRestoreRsp);
                        }
                    }
                }

                @Override
                public void onError(int eventtype)
                {

                }
            });
        }
    }

    private void showCloudRestoreDialog(final NoteRestoreResponse mCRestoreRsp)
    {
        // Builds the sync prompt on the handler. It gives up when the reader layout's parent holds
        // more than one child, when any window is shown, or when there is no response. The text
        // holds the date (today or a full date), the time, the device name or a placeholder, and
        // the chapter name with page.
        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                View dc = (View) nightShadowLayout.getParent();
                View decorView = getWindow().getDecorView();
                int dcCount = decorView != null && decorView instanceof ViewGroup ? ((ViewGroup) decorView).getChildCount() : 0;
                dcCount = dc != null && dc instanceof ViewGroup ? ((ViewGroup) dc).getChildCount() : 1;
                if ((dcCount > 1 || (mControl != null && mControl.hasShowWindow())) || mCRestoreRsp == null)
                {
                    return;
                }
                String str = getString(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.string.cloud_load_book_sys_night : R.string.cloud_load_book_sys);
                String date = "";
                if (Util.compareToday(mCRestoreRsp.mLastUpdateDate, System.currentTimeMillis()))
                    date = getString(R.string.today);
                else
                    date = Util.getyyyy_MM_dd(mCRestoreRsp.mLastUpdateDate);

                if (!StringUtil.isEmpty(mCRestoreRsp.mReadpostion))
                {
                    // 读取readPaint及readPage
                    int[] pos = CartoonUtil.getReadPaint(mCRestoreRsp.mReadpostion);
                    if (cartoonReader.isGoCloudPostion(mCRestoreRsp.mReadpostion))
                    {
                        String page = String.format(getString(R.string.cartoon_read_bookmark_page),
                                pos[1]);
                        // Chapter names are looked up by zero-based index, so cloud chapter 5
                        // reads name 4; the clamp keeps chapter 0 from asking for -1.
                        int preChapPos =  pos[0] - 1;
                        preChapPos = preChapPos < 0 ? 0 : preChapPos;
                        String chap = cartoonReader.getPaintName(preChapPos) + page;
                        if (StringUtil.isEmpty(chap))
                        {
                            chap = APP.getString(R.string.chap_name_none);
                        }
                        final CharSequence string = Html.fromHtml(String.format(str,
                                date,
                                Util.getHH_mm(mCRestoreRsp.mLastUpdateDate),
                                StringUtil.isEmpty(mCRestoreRsp.mDeviceName) ? getString(R.string.device_none) :
                                        mCRestoreRsp.mDeviceName, chap));
                        getAlertDialogController().setListenerResult(new IDefaultFooterListener()
                        {
                            @Override
                            public void onEvent(int keyCode, Object obj)
                            {
                                danmuController.dismissGuideHideDanmu(5000);
                                // Only key 11 reopens the book at the cloud chapter and page.
                                if (keyCode != 1 && keyCode == 11)
                                {
                                    // 跳转到云端的阅读位置
                                    if (cartoonReader != null)
                                    {
                                        openBookAt(cartoonReader.getBookId(), pos[0], pos[1]);
                                    }
                                }
                            }
                        });
                        View contentView = DefaultView.getDefaultContent("", new SpannableStringBuilder
                                (string));
                        getAlertDialogController().showDialog(ActivityCartoon.this, contentView,
                                APP.getString(R.string.syc_read_progress), false, false);
                    }
                }
            }
        });

    }

    /**
     * Keeps the sale view and info padding in step with the new orientation and runs the sensor
     * listener only in landscape. Until some header has loaded, the navigation bar and danmu
     * updates are skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isScreenPortrait = isScreenPortrait();
        if(lastSalePage != null){
            lastSalePage.onSaleConfigChanged(isScreenPortrait);
        }
        adjustLayoutForOrientation();
        if(orientationListener != null){
            if(isScreenPortrait){
                orientationListener.disable();
            }else{
                orientationListener.enable();
            }
        }

        //章节数据还没加载完毕时不处理
        if(paintHeads == null || paintHeads.size() == 0){
            return;
        }

        if(isScreenPortrait){
            SystemBarUtil.closeNavigationBar(this);
        }
        danmuController.onConfigurationChanged();
        if(danmuEditor != null){
            danmuEditor.onConfigurationChanged(newConfig);
        }

    }

    /**
     * Requests portrait when true and landscape otherwise, sensor landscape if CartoonHelper
     * allows the sensor. The choice is recorded per read type and in APP.isScreenPortrait before
     * the request, so adjustLayoutForOrientation reads the new value. Exceptions from the request
     * are swallowed.
     */
    private void applyOrientation(boolean orientation)
    {
        int requestOrientation;
        if (orientation)
        {
            requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            CartoonHelper.setScreenPortrait(readType, true);
        }
        else
        {
            if (CartoonHelper.isSensorEnable())
            {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            else
            {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            CartoonHelper.setScreenPortrait(readType, false);
        }
        try
        {
            APP.isScreenPortrait = orientation;
            adjustLayoutForOrientation();
            super.setRequestedOrientation(requestOrientation);
        }
        catch (Exception e)
        {
            ;
        }

    }

    /**
     * In landscape, requests again the landscape kind the sensor setting now calls for, and only
     * when it differs from the current request, so an unchanged setting causes no reorientation.
     */
    private void restoreOrientation()
    {
        if (!isScreenPortrait())
        {
            int requestOrientation;
            if (CartoonHelper.isSensorEnable())
            {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            else
            {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            if (requestOrientation != getRequestedOrientation())
            {
                setRequestedOrientation(requestOrientation);
                APP.isScreenPortrait = false;
            }
        }
    }

    /**
     * Maps the three action codes from message 910021 to page back, menu toggle and page forward;
     * other values, including the 0 used for a missing payload, do nothing.
     */
    private void handleVolumeAction(int volume)
    {
        switch (volume)
        {
            case 910022:
                pageUp();
                break;
            case 910023:
                toggleMenu();
                break;
            case 910024:
                pageDown();
                break;
            default:
                break;
        }
    }

    /**
     * By page, the pager moves one page left. In the list, it scrolls by half the list height over
     * 200 ms: a 1200 px list moves 600 px, with the sign opposite to pageDown's.
     */
    private void pageUp()
    {
        if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
        {
            if (viewPager != null)
            {
                viewPager.pageLeft();
            }
        }
        else
        {
            if (listView != null)
            {
                listView.smoothScrollByWithoutTouch(listView.getHeight() / 2, 200);
            }
        }
    }

    /**
     * Same as pageUp in the other direction: one page right, or a list scroll of minus half the
     * height over 200 ms.
     */
    private void pageDown()
    {
        if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
        {
            if (viewPager != null)
            {
                viewPager.pageRight();
            }
        }
        else
        {
            if (listView != null)
            {
                listView.smoothScrollByWithoutTouch(-listView.getHeight() / 2, 200);
            }
        }
    }


    /**
     * Closes the read menu when it can close. Otherwise, when a menu may open, builds a new
     * WindowCartoonRead, wires its status, bar, item, progress and audio listeners, and shows it
     * from a posted runnable, 100 ms later in immersive mode. A second runnable 200 ms later may
     * show the gift guide.
     */
    private void toggleMenu()
    {
        if (mControl.canCloseMenu())
        {
            mControl.dissmiss(900000000);
        }
        else if (mControl.canOpenMenu())
        {
            SystemBarUtil.openNavigationBar(this);
            readWindow = new WindowCartoonRead(this,cartoonReader == null ? "" : cartoonReader.getBookId(),cartoonReader != null && cartoonReader.isGiftSwitchOn());
            // Mode 2 (clockwise landscape) needs the menu's padding adjusted.
            readWindow.setNeedAdjustPadding(orientationMode == 2 ? true : false);
            // Item 36's red dot shows while the cached circle count is above 0; parseInt expects a
            // numeric book id.
            readWindow.setIRedPointListener(new WindowMenu_Bar.IRedPointListener()
            {
                @Override
                public void onViewShow(int id, View view)
                {
                    switch (id){
                        case 36:
                            //圈子红点
                            if(ReadShareMenu.getCircleRecentCount(Integer.parseInt(cartoonReader.getBookId())) > 0){
                                view.setVisibility(View.VISIBLE);
                            }else{
                                view.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // With the status bar hidden by setting, it is shown while the menu is open and the
            // menu leaves room for it.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
            {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                showSystemStatusBar();
                readWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            }
            nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
            TaskMgr.getInstance().addFeatureTask(9);
            readWindow.isImmersive = isEnableImmersive();
            readWindow.setCol(4);
            readWindow.setMenus(IMenu.initCartoonReadMenu());
            readWindow.setNightCheck(nightMode);

            readWindow.setListenerWindowStatus(new ListenerWindowStatus()
            {
                @Override
                public void onOpened(int id)
                {

                }

                @Override
                public void onClosed(int id)
                {
                    // Undoes the status bar changes, keeps the navigation bar only while the
                    // settings window shows, clears pendingFeeJump and sets readWindow to null,
                    // which marks the menu closed for other methods.
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                    {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                        hideSystemStatusBar();
                    }
                    if (!mControl.isShowing(900000001))
                    {
                        SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
                    }
                    pendingFeeJump = false;
                    readWindow = null;
                }
            });

            readWindow.setListenerMenuBar(new ListenerMenuBar()
            {
                @Override
                public void onMenuBar(int id, int menuAction, int left, int top)
                {
                    switch (menuAction)
                    {
                        case 3:
                        {
                            addBookMark();
                            if(cartoonReader != null && cartoonReader.getBookItem() != null){
                                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                                arrayMap.put("type", "open");
                                BehaviorLogger.readPageClickEvent("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookItem().mBookID + "", "mark", "书签", "window", "查看更多弹窗", null, arrayMap);
                            }
                            break;
                        }
                        // Resets the cached circle count so the red dot clears, then opens the
                        // circle page after 250 ms.
                        case 8:
                        {
                            if(cartoonReader != null){
                                SPHelper.getInstance().setInt("circle_recent_count" + cartoonReader.getBookId(), 0);
                                if(cartoonReader.getBookItem() != null){
                                    BehaviorLogger.readPageClickEvent("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookItem().mBookID + "", "circle", "书圈", "window", "查看更多弹窗", null);
                                }
                            }
                            String commentUrl = URL.URL_BOOK_BBS + cartoonReader.getBookId() + "&cid=" + cartoonReader.getPaintId() + "&pk=client_Cartoon";
                            getHandler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    OnlineUrlLauncher.startOnlineURL(ActivityCartoon.this,
                                            commentUrl,false);
                                }
                            }, 250);
                            break;
                        }
                        case 12:
                        {
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("type", "cartoon");
                            BEvent.event("bkReward", map);
                            String bookReward = URL.URL_BOOK_REWARD + cartoonReader.getBookId() + "&pk=client_reReward&type=cartoon";
                            OnlineUrlLauncher.startOnlineURL(ActivityCartoon.this, bookReward, false);
                            break;
                        }
                        case 16:
                            // Logged only when a bookmark was actually deleted.
                            if (cartoonReader.delbookMark() && cartoonReader.getBookItem() != null)
                            {
                                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                                arrayMap.put("type", "close");
                                BehaviorLogger.readPageClickEvent("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookItem().mBookID + "", "mark", "书签", "window", "查看更多弹窗", null, arrayMap);
                            }
                            break;
                        case 18:
                        {
                            // Marks the book as added so no add-to-shelf prompt appears on exit.
                            addedToShelf = true;
                            APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                            ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
                            eventMap.put("page_type", "reading");
                            eventMap.put("page_key", cartoonReader.getBookId());
                            eventMap.put("cli_res_type", "fn_join_bookshelf");
                            PluginRely.clickEvent(eventMap, true, null);
                            break;
                        }
                        case 19:
                            toggleNightMode();
                            break;
                        case 21:
                            // Not logged in: login. Logged in, outside silent time and with
                            // notifications off for this book: ask for push permission first.
                            // Otherwise toggle the book's push state directly.
                            if (!PluginRely.isLoginSuccess())
                            {
                                PluginRely.login(ActivityCartoon.this);
                            }
                            else if (!PushHelper.isSilentTime() && !cartoonReader.isNotifyOn())
                            {
                                showPushPermissionDialog();
                            }
                            else
                            {
                                cartoonReader.changePushState();
                            }
                            break;
                        case 22:
                            reportCartoon();
                            break;
                        case 33:
                            // Closes the menu first, then finishes 200 ms later.
                            mControl.dissmiss(id);
                            getHandler().postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 200);
                            break;
                        //下载
                        case 34:
                            mControl.dissmiss(id);
                            CartoonUtil.openCartoonChapterDownload(cartoonReader.getBookId(), "", 0);
                            BEvent.event("dwnBar_click");
                            break;
                        case 36:
                        {
                            //分享
                            BEvent.event("func_more");
                            // The share menu is 170 dp wide on screens of density up to 1.5 and
                            // 150 dp above. The old share image for this position is deleted and
                            // the visible page captured, which is null when the page is not on
                            // screen.
                            int width = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 :
                                    150);
                            String filepath = CartoonUtil.getSharePath(cartoonReader.getReadPostion());
                            FILE.delete(filepath);
                            Bitmap bitmap = captureCurrentPage();
                            ReadShareMenu readShareMenu = new ReadShareMenu(Integer.parseInt(cartoonReader.getBookId()));
                            readShareMenu.init(ActivityCartoon.this, mControl, this, !cartoonReader.isOverStatus(), cartoonReader.isNotifyOn(), false, false,
                                    top, width, bitmap, cartoonReader.bookMarkIsExsit());
                            break;
                        }
                        case 38:
                            mControl.dissmiss(id);
                            openSendGift();
                            break;
                        default:
                            break;
                    }
                }
            });

            readWindow.setIWindowMenu(new IWindowMenu()
            {

                @Override
                public void onLongClickItem(MenuItem item, View view)
                {
                }

                @Override
                public void onClickItem(MenuItem item, View view)
                {
                    if (item != null)
                    {
                        switch (item.mId)
                        {
                            case 1:
                                if (mControl != null && readWindow != null)
                                {
                                    mControl.dissmiss(readWindow.getId());
                                }
                                BEvent.event("catalog");
                                getHandler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Opens the chapter list 200 ms after the menu closes,
                                        // passing the current chapter so the list can mark it.
                                        Intent intent = new Intent(ActivityCartoon.this,
                                                ActivityCartoonChapters.class);
                                        intent.putExtra("cartoonId", cartoonReader.getBookId());
                                        intent.putExtra("bookName", cartoonReader.getBookItem().mName);
                                        intent.putExtra("readingChapterId", cartoonReader.getPaintId());
                                        startActivity(intent);
                                        BEvent.event("catalog_view");
                                    }
                                }, 200);
                                break;
                            case 4:
                                if (mControl != null && readWindow != null)
                                {
                                    mControl.dissmiss(readWindow.getId());
                                }
                                // The read menu closes before the settings window opens.
                                showReadMoreMenu();
                                break;
                            case 14:
                                toggleNightMode();
                                break;
                            case 15:
                                if(cartoonReader != null && cartoonReader.getBookItem() != null)
                                {
                                    ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                                    // The logged type is the state being switched to.
                                    arrayMap.put("type", !danmuOpened ? "open" : "close");
                                    sendClickEvent("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookId(), "danmaku_set", arrayMap);
                                }
                                toggleDanmu();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

            initReadProgressWindow(readWindow);

            readWindow.setAudioShowClickListener(new PlayTrendsView.AudioShowClickListener()
            {
                @Override
                public void onFirstVisible()
                {
                    if (!audioExposed)
                    {
                        Map<String, String> data = new ArrayMap<String, String>();
                        data.put("page_type", "reading");
                        data.put("page_key", cartoonReader.getBookId());
                        data.put("cli_res_type", "expose");
                        data.put("block_type", "fn_play");
                        BEvent.showEvent(data, true, null);
                        audioExposed = true;
                    }
                }

                @Override
                public void onClick()
                {
                    Map<String, String> data = new ArrayMap<String, String>();
                    data.put("page_type", "reading");
                    data.put("page_key", cartoonReader.getBookId());
                    data.put("cli_res_type", "fn_play");
                    BEvent.clickEvent(data, true, null);
                }
            });
            // The show is posted, so it happens after the menu is built; canCloseMenu is checked
            // again because the state may have changed meanwhile.
            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mControl.canCloseMenu())
                    {
                        mControl.dissmiss(900000000);
                    }
                    else if (mControl.canOpenMenu())
                    {
                        mControl.show(900000000, readWindow);
                    }
                }
            }, readWindow.isImmersive ? 100 : 0);
            nightShadowLayout.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Books without a numeric id never get the gift guide.
                    if (cartoonReader == null || cartoonReader.getBookItem() == null || cartoonReader.getBookItem().mBookID == 0)
                    {
                        return;
                    }
                    boolean hasShowed = SPHelperTemp.getInstance().getBoolean("guide_send_gift", false);
                    // Shown only while the guide_send_gift preference is unset, gifts are on for
                    // the book, and the menu is gone or shows its gift entry.
                    if (!hasShowed && cartoonReader.isGiftSwitchOn() && (readWindow == null || readWindow.isGiftShown()))
                    {
                        if (guideView == null)
                        {
                            guideView = new GuidePopupManager();
                        }
                        guideView.postShow(ActivityCartoon.this, nightShadowLayout, "guide_send_gift_cartoon");
                    }
                }
            }, 200);
        }
    }

    private void showReadMoreMenu()
    {
        if (cartoonReader != null && cartoonReader.getBookItem() != null)
        {
            BehaviorLogger.readPageClickEvent("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookItem().mBookID + "", "set_up", "设置", "button_bar", "底部按钮栏", null);
        }

        // Opens the settings window (id 900000001) with protect-eyes, page or scroll mode,
        // orientation and settings buttons plus a brightness panel; its close handler logs
        // brightness changes. After it shows, the orientation and read-mode indicators are synced.
        final WindowPdfReadMore readMoreMenu = new WindowPdfReadMore(this);
        readMoreMenuRef = readMoreMenu;
        readMoreMenu.isImmersive = isEnableImmersive();
        readMoreMenu.setOnMenuOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String tag = (String) v.getTag();
                if ("PROTECT_EYES".equals(tag))
                {
                    applyProtectEyes(readMoreMenu);
                }
                else if ("LEFT_RIGHT".equals(tag))
                {
                    // changeReadModeByUser may set customOpenType, but the line after it sets 0
                    // for LEFT_RIGHT (1 for UP_DOWN below) before the choice is stored.
                    changeReadModeByUser(true);
                    customOpenType = 0;
                    saveOpenMode();
                    readMoreMenu.setReadModeByPage(true, isSupportReadMode(true));
                }
                else if ("UP_DOWN".equals(tag))
                {
                    changeReadModeByUser(false);
                    customOpenType = 1;
                    saveOpenMode();
                    readMoreMenu.setReadModeByPage(false, isSupportReadMode(false));
                }
                else if ("ADJUST_SCREEN_LL".equals(tag))
                {
                    // Flips orientation, then closes this window.
                    adjustScreenOrientation();
                    mControl.dissmiss(readMoreMenu.getId());
                }
                else if ("SETTING".equals(tag))
                {
                    openReaderSetting();
                    mControl.dissmiss(readMoreMenu.getId());
                }
            }
        });
        readMoreMenu.setOnMenuLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                String tag = (String)v.getTag();
                if("PROTECT_EYES".equals(tag))
                {
                    //长按护眼进入护眼设置
                    mControl.dissmiss(readMoreMenu.getId());
                    Intent intent = new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class);
                    APP.startActivity(intent);
                    Util.overridePendingTransition(ActivityCartoon.this,
                            R.anim.push_left_in, R.anim.push_left_out);
                }
                return false;
            }
        });
        initBrightWindow(readMoreMenu.getWindowReadBright());
        readMoreMenu.setListenerWindowStatus(new ListenerWindowStatus()
        {
            @Override
            public void onOpened(int windowId)
            {
                if (cartoonReader != null && cartoonReader.getBookItem() != null)
                {
                    BehaviorLogger.showSettingMenuEvent(cartoonReader.getBookItem().mName, cartoonReader.getBookItem().mBookID + "", "1");
                }
            }

            @Override
            public void onClosed(int windowId)
            {
                // One event covers any number of slider moves while the window was open.
                if (brightnessChanged)
                {
                    brightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<String, String>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode",
                            ConfigMgr.getInstance().getReadConfig().isNightMode()? "night_mode":"day_mode");
                    eventMap.put("book_type", "cartoon");
                    BEvent.clickEvent(eventMap, true, null);
                }
                readMoreMenuRef = null;
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                {
                    SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                    hideSystemStatusBar();
                }
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });
        // In landscape the window relayouts when shown.
        readMoreMenu.setNeedRefresh(APP.isScreenPortrait ? false : true);
        mControl.show(900000001, readMoreMenu);
        readMoreMenu.getWindowReadBright().showPDFSystemLight();
        //切换横竖屏状态
        readMoreMenu.switchAdjustScreenStatus(isScreenPortrait());
        boolean isReadModeByPage = CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait());
        readMoreMenu.setReadModeByPage(isReadModeByPage, isSupportReadMode(isReadModeByPage));
    }

    public void showPushPermissionDialog()
    {
        // Shows a two-button notice. Key 12 logs cancel; key 11 opens the settings screen with
        // request code 36866, whose OK result toggles the push state in onActivityResult. The
        // exposure is logged as the dialog shows.
        AlertDialogController dialogControl = new AlertDialogController();
        String title = "";
        String text = getString(R.string.warn_push_permission);
        dialogControl.setListenerResult(new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int keyCode, Object obj)
            {
                if (keyCode == 12)
                {
                    if(cartoonReader != null){
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_name", cartoonReader.getBookItem().mName);
                        map.put("page_key", String.valueOf(cartoonReader.getBookItem().mBookID));
                        map.put("cli_res_type", "cancel");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id","");
                        map.put("block_pos","");
                        PluginRely.clickEvent(map, true, null);
                    }

                }
                else if (keyCode == 11)
                {
                    Intent intent = new Intent(ActivityCartoon.this, ActivityMySetting.class);
                    startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();

                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("page_type", "reading");
                    map.put("page_name", cartoonReader.getBookItem().mName);
                    map.put("page_key", String.valueOf(cartoonReader.getBookItem().mBookID));
                    map.put("cli_res_type", "set");
                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id","");
                    map.put("block_pos","");
                    PluginRely.clickEvent(map, true, null);
                }
            }
        });
        dialogControl.showDialog(this, text, title, getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);

        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", "reading");
        map.put("page_name", cartoonReader.getBookItem().mName);
        map.put("page_key", String.valueOf(cartoonReader.getBookItem().mBookID));
        map.put("cli_res_type", "expose");
        map.put("block_type", "window");
        map.put("block_name", "禁用提示弹窗");
        map.put("block_id","");
        map.put("block_pos","");
        PluginRely.showEvent(map, true, null);
    }

    private void openSendGift() {
        // Taps within 1500 ms of the last are ignored. Book id, current chapter, fromType 1 and
        // name go to the send-gift fragment with request code 8457; without a book item the bundle
        // is sent empty.
        if (!Util.inQuickClick(1500L)) {
            Bundle bundle = new Bundle();
            if (cartoonReader != null && cartoonReader.getBookItem() != null) {
                bundle.putString("id", String.valueOf(cartoonReader.getBookItem().mBookID));
                bundle.putInt("chapterId", cartoonReader.mReadChapterId);
                bundle.putInt("fromType", 1); // 代表漫画阅读那边跳到发送礼物弹窗
                bundle.putString("name",cartoonReader.getBookItem().mName);
                GiftEventTracker.clickGiftMenu(String.valueOf(cartoonReader.getBookItem().mBookID), cartoonReader.getBookItem().mName);
            }
            UrlRouter.startActivityOrFragmentForResult(true,
                    ActivityCartoon.this,
                    UrlRouter.makePluginUrl("pluginwebdiff_freebookstore2") + "/SendGiftFragment",
                    bundle,
                    8457,
                    true);// 发送礼物
        }
    }

    @Override public void onCustomMultiWindowChanged(boolean inMultiWindowMode)
    {
        // Window bars and the editor layout are redone for the new multi-window state.
        super.onCustomMultiWindowChanged(inMultiWindowMode);
        refreshMultiWindowBars();
        if (danmuEditor != null)
            danmuEditor.onMultiWindowModeChanged(inMultiWindowMode);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        // Regaining focus syncs the bars again; losing it saves the reading position, so a dialog
        // or window on top does not lose it.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            refreshMultiWindowBars();
        if(cartoonReader!=null&&!hasFocus){
        	cartoonReader.save();
        }
    }

    private void refreshMultiWindowBars()
    {
        // Only while a window is shown: opens the navigation bar, lets the controller relayout for
        // immersive mode, and shows a setting-hidden status bar unless APP.isInMultiWindowBottom
        // is set.
        if (mControl != null && mControl.hasShowWindow())
        {
            SystemBarUtil.openNavigationBar(this);
            mControl.resetByMultiWindow(isEnableImmersive());
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && !APP.isInMultiWindowBottom)
            {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                showSystemStatusBar();
            }
        }
    }

    private boolean isSupportReadMode(boolean isReadModeByPage)
    {
        // Maps the mode and orientation to an open type and asks CartoonHelper whether this read
        // type supports it: by page in portrait checks type 2, in landscape 8; scrolling checks 1
        // or 4.
        boolean isScreenPortrait = isScreenPortrait();
        boolean isSupport = false;
        int openType = 0;
        if (isReadModeByPage)
        {
            openType = (isScreenPortrait) ? 2 : 8;
            isSupport = CartoonHelper.isSupportReadMode(readType, openType);
        }
        else
        {
            openType = (isScreenPortrait) ? 1 : 4;
            isSupport = CartoonHelper.isSupportReadMode(readType, openType);
        }
        return isSupport;
    }

    private void changeReadModeByUser(boolean isReadModeByPage)
    {
        // Switches only when the mode really changes and CartoonHelper supports the target type
        // for this read type: to page mode it uses 1 in portrait or 4 in landscape, to scroll mode
        // 2 or 8. The pageTurn_mode event is sent even when nothing switched.
        int openType = 0;

        boolean isScreenPortrait = isScreenPortrait();
        if (isReadModeByPage)
        {
            //修改当前模式为左右翻页模式
            if (!CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
            {
                openType = (isScreenPortrait) ? 1 : 4;

                if (CartoonHelper.isSupportReadMode(readType, openType))
                {
                    customOpenType = 1;
                    switchReadMode(openType);
                    CartoonHelper.changeReadMode(isScreenPortrait, readType, openType);
                }
            }
        }
        else
        {
            //修改当前模式为上下滚动模式
            if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
            {
                openType = (isScreenPortrait) ? 2 : 8;

                if (CartoonHelper.isSupportReadMode(readType, openType))
                {
                    customOpenType = 1;
                    switchReadMode(openType);
                    CartoonHelper.changeReadMode(isScreenPortrait, customOpenType, openType);
                }
            }
        }
        TaskMgr.getInstance().addFeatureTask(12);
        ArrayMap<String, String> arg = new ArrayMap<String, String>();
        arg.put("set", String.valueOf(isReadModeByPage ? 2 : 1));
        arg.put("tg", String.valueOf(initialOpenType == 0 ? 2 : 1));
        arg.put("type", String.valueOf(readType == 0 ? 1 : 2));
        BEvent.event("pageTurn_mode", arg);
    }

    private void adjustScreenOrientation()
    {
        // Orientation cannot change in multi-window mode.
        if(APP.isInMultiWindowMode){
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        // Flips orientation: landscape now means portrait is requested, and the other way round.
        boolean to = !isScreenPortrait() ? true : false;
        applyOrientation(to);
        // Stored options for the new orientation replace the open types; without them the initial
        // type is used as the custom type.
        CartoonOpenOptions type = OpenModeManager.getInstance().
                queryCartoonOpenType(cartoonReader.getBookId(), to);
        if (type == null)
        {
            customOpenType = initialOpenType;
        }
        else
        {
            initialOpenType = type.mInitialOpenType;
            customOpenType = type.mCustomOpenType;
        }

        int openType = CartoonHelper.getReadModeByOpenType(readType, customOpenType, to);
        switchReadMode(openType);
        saveOpenMode();
    }

    private void applyProtectEyes(WindowPdfReadMore view)
    {
        // Logs the state being switched to, flips the protect-eyes setting through Util, then
        // reads the setting back to set the button; turning it on also registers a feature task.
        ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
        hashMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
        hashMap.put("bid", cartoonReader.getBookId());
        BEvent.event("eyeProtec_open", hashMap);
        Util.changeProtectEyesMIUILocal(
                !ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
        {
            TaskMgr.getInstance().addFeatureTask(4);
            view.switchProtectEyesStatus(true);
        }
        else
        {
            view.switchProtectEyesStatus(false);
        }
    }

    private void openReaderSetting()
    {
        // Opens the reader settings 200 ms later, after the window closing has had time to start.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BEvent.event("moreSetup");
                Intent intent = new Intent(ActivityCartoon.this, ActivityReaderSetting.class);
                intent.putExtra("setting_type", "cartoon");
                startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this,
                        R.anim.push_left_in, R.anim.push_left_out);
            }
        }, 200);
    }

    private void toggleDanmu()
    {
        // Flips the flag, the stored setting, the controller mode and the count display together,
        // and updates an open menu's check.
        danmuOpened = !danmuOpened;
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmuOpened);
        danmuController.changeDanmuMode(danmuOpened);
        danmuInfoView.showNum(!danmuOpened);
        if(readWindow != null && readWindow.isShown()){
            readWindow.setCartoonDanmuCheck(danmuOpened);
        }
        APP.showToast(danmuOpened ? R.string.menu_setting_cartoon_danmu_open : R.string.menu_setting_cartoon_danmu_close);
    }

    private void reportCartoon()
    {
        // Book and chapter names come from the current page's chapter, falling back to the book
        // item name and an empty chapter. The page index is sent as both cid and page; the fields
        // are sorted into postData and the report page opens in a new activity.
        if (cartoonReader != null)
        {
            String bookName, bookChapter, pageIndex;
            if (currentPage == null || currentPage.mChapter == null)
            {
                bookName = cartoonReader.getBookItem().mName;
                bookChapter = "";
            }
            else
            {
                bookName = currentPage.mChapter.mBookName;
                bookChapter = currentPage.mChapter.mChapName;
            }
            pageIndex = currentPage == null ? "" : String.valueOf(currentPage.mIndex);
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("bid", cartoonReader.getBookId());
            postData.put("bname", bookName);
            postData.put("btype", "2");
            postData.put("cid", pageIndex);
            postData.put("cname", bookChapter);
            postData.put("page", pageIndex);
            Bundle bundle = new Bundle();
            bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
            bundle.putString("postData", Util.getSortedParamStr(postData));
            bundle.putBoolean("newActivity", true);

            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_name = bookName;
            data.page_key = cartoonReader.getBookId();
            data.cli_res_type = "report";
            data.cli_res_name = "举报";
            data.block_id = "window";
            data.block_pos = "查看更多弹窗";
            Util.clickEvent(data);
            UrlRouter.startActivityOrFragment(this, URL.URL_BOOK_REPORT, bundle);
        }
    }

    private void toggleNightMode()
    {
        // Flips night mode in the config, animates the shadow layout and updates an open menu.
        // Brightness is reapplied because day and night keep separate brightness settings, as
        // initBrightWindow shows.
        nightMode = !nightMode;
        configChanger.enableNightMode(nightMode, false);
        if(readWindow != null){
            readWindow.refreshWhenNightChanged();
        }
        TaskMgr.getInstance().addFeatureTask(9);
        nightShadowLayout.startNightAnim(nightMode);
        if(readWindow != null){
            readWindow.setNightCheck(nightMode);
        }
        setBrightnessToConfig();
        Map<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("bar", "mutil");
        eventMap.put("page_type", "reading");
        eventMap.put("cli_res_type", "switch_day_and_night");
        eventMap.put("mode",
                ConfigMgr.getInstance().getReadConfig().isNightMode()? "night_mode":"day_mode");
        eventMap.put("book_type", "cartoon");
        BEvent.clickEvent(eventMap, true, null);
    }

    private void initReadProgressWindow(final WindowCartoonRead w)
    {
        // The position at the time the menu opened; Reset returns to it, and the reset button is
        // enabled while the reader is elsewhere.
        final String showTimePosition = cartoonReader.getReadPostion();

        // The slider covers the current chapter's pages, or 1 of 1 before its header has loaded.
        CartoonPaintHead head = paintHeads.get(cartoonReader.getPaintId());
        if (head == null)
        {
            w.initWindowReadProgress(1, 1, 1, 1);
        }
        else
        {
            w.initWindowReadProgress(head.getPageSize(), 1, cartoonReader.getPageId(), 1);
        }
        w.setListenerSeek(new ListenerSeek()
        {
            @Override
            public void onSeek(View view, int cur, int allcount)
            {
                if (paintHeads == null || paintHeads.size() < 1)
                {
                    return;
                }
                // Slider values are scaled by 100 and integer division drops the rest: 350 and 399
                // both select page 3.
                w.setPagePercent(cur / 100, allcount / 100);
                scrollToPage(1, cartoonReader.getPaintId(), cur / 100, 0);
                int[] pos = CartoonUtil.getReadPaint(showTimePosition);
                w.setResetButtonStatus(
                        cartoonReader.getPaintId() != pos[0] || cartoonReader.getPageId() != pos[1]);
                if(cartoonReader != null && cartoonReader.getBookItem() != null){
                    BehaviorLogger.readPageClickEvent("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookItem().mBookID + "", "slide", "", "", "", null);
                }
            }

            @Override
            public void adjust(View view, int cur, int allcount)
            {
                // Dragging only previews: the page count and chapter name update, but the reader
                // does not move until onSeek.
                if (paintHeads == null || paintHeads.size() < 1 || cur < 0 || allcount <= 0)
                {
                    return;
                }
                CartoonPaintHead head = paintHeads.get(cartoonReader.getPaintId());
                if (head == null)
                {
                    return;
                }
                w.setRemindVisible(View.VISIBLE);
                w.setChapName(head.mChapName);
                w.setPagePercent(cur / 100, allcount / 100);
            }
        });
        readWindow.setAddBkVisible(shouldAddToShelf());
        w.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag names the button: Reset, Pre or Next.
                String tagCommond = (String) v.getTag();
                if (tagCommond.equalsIgnoreCase("Reset"))
                { // 重置
                    if (paintHeads == null || paintHeads.size() < 1)
                    {
                        return;
                    }
                    int[] pos = CartoonUtil.getReadPaint(showTimePosition);
                    if (cartoonReader.getPaintId() != pos[0] || cartoonReader.getPageId() != pos[1])
                    {
                        scrollToPage(1, pos[0], pos[1], 0);
                    }
                }
                else if (tagCommond.equalsIgnoreCase("Pre"))
                { // 上一章
                    // pendingFeeJump makes the header result of the requested chapter jump to its
                    // page 1 and makes message 600 open the fee screen. A chapter already loaded
                    // is jumped to directly.
                    pendingFeeJump = true;
                    CartoonPageList dataControler = getCurrentDataController();
                    if(dataControler != null)
                    {
                        int index = dataControler.indexOfPage(cartoonReader.getPaintId(),
                                cartoonReader.getPageId());
                        CartoonPage pageItem = dataControler.get(index);
                        updateReadProgress(pageItem);
                    }
                    int paintId = cartoonReader.getPaintId() - 1;
                    if(paintHeads.indexOfKey(paintId) >= 0)
                    {
                        scrollToPage(1, paintId, 1, 0);
                    }
                    else
                    {
                        openChapter(paintId, 11);
                    }
                }
                else if (tagCommond.equalsIgnoreCase("Next"))
                { // 下一章
                    // Same as Pre for the chapter after the current one; the fee source is also
                    // set to the read-menu chapter switch.
                    pendingFeeJump = true;
                    CartoonPageList dataControler = getCurrentDataController();
                    if(dataControler != null)
                    {
                        int index = dataControler.indexOfPage(cartoonReader.getPaintId(),
                                cartoonReader.getPageId());
                        CartoonPage pageItem = dataControler.get(index);
                        updateReadProgress(pageItem);
                    }
                    int paintId = cartoonReader.getPaintId() + 1;
                    if(paintHeads.indexOfKey(paintId) >= 0)
                    {
                        scrollToPage(1, paintId, 1, 0);
                    }
                    else
                    {
                        openChapter(paintId, 11);
                    }
                    FeeManager.getInstance().setPk("CLI_chapter_switch", "ReadMenu");
                }
                // Runs after every button, so the reset button reflects the new position.
                int[] pos = CartoonUtil.getReadPaint(showTimePosition);
                w.setResetButtonStatus(
                        cartoonReader.getPaintId() != pos[0] || cartoonReader.getPageId() != pos[1]);
            }
        });
    }

    private void updateReadProgress(CartoonPage pageItem)
    {
        // Only while the read menu shows: the slider range, position and chapter name come from
        // the page's chapter.
        if (mControl.isShowing(900000000) && pageItem != null && pageItem.
                mChapter != null)
        {
            if (readWindow != null)
            {
                readWindow.setRemindVisible(View.VISIBLE);
                readWindow.setProgressParam(pageItem.mChapter.getPageSize(), 1, pageItem.mIndex);
                readWindow.setChapName(pageItem.mChapter.mChapName);
                readWindow.setPagePercent(pageItem.mIndex, pageItem.mChapter.getPageSize());
            }
        }
    }


    private void initBrightWindow(final WindowReadBright w)
    {
        // Day and night keep separate brightness and auto flags, and the panel starts from the
        // active one. Stored values are fractions shown as percent: 0.6 appears as 60, and a
        // slider value of 60 is stored back as 0.6.
        w.isImmersive = isEnableImmersive();
        w.setListenerWindowStatus(new ListenerWindowStatus()
        {
            @Override
            public void onOpened(int windowId)
            {

            }

            @Override
            public void onClosed(int windowId)
            {
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });

        boolean autobright;
        int cbright;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode())
        {
            autobright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            cbright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        }
        else
        {
            autobright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            cbright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        w.init(100, 10, cbright, 1, autobright);

        // In day mode the current theme is recorded; in night mode a feature task is added
        // instead.
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode())
        {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(
                    ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        else
        {
            TaskMgr.getInstance().addFeatureTask(9);
        }
        w.setListenerBright(new ListenerBright()
        {
            @Override
            public void onSwitchSys(boolean isCheck)
            {
                // The auto switch applies to the active mode, and turning it on hands brightness
                // back to the system setting.
                if(ConfigMgr.getInstance().getReadConfig().isNightMode())
                {
                    configChanger.enableNeightAutoBrightness(isCheck);
                }
                else
                {
                    configChanger.enableAutoBrightness(isCheck);
                }
                if (isCheck)
                {
                    setBrightnessToSystem();
                }
                else
                {
                    setBrightnessToConfig();
                }
            }

            @Override
            public void onSwitchNight(boolean isCheck)
            {
            }

            @Override
            public void onChangeBright(float bright)
            {
                // Moving the slider turns auto brightness off for the active mode, updates the
                // panel's switch and marks the change for the close event.
                if(ConfigMgr.getInstance().getReadConfig().isNightMode())
                {
                    configChanger.neightBrightnessTo(bright / 100);
                    configChanger.enableNeightAutoBrightness(false);
                    w.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                }
                else
                {
                    configChanger.brightnessTo(bright / 100);
                    configChanger.enableAutoBrightness(false);
                    w.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                w.setEnableSysBright(false);
                setBrightnessToConfig();
                brightnessChanged = true;
            }
        });

        w.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                // Same protect-eyes flip as applyProtectEyes, with the panel's icon and colour set
                // from the new state.
                hashMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                hashMap.put("bid", cartoonReader.getBookId());
                BEvent.event("eyeProtec_open", hashMap);
                Util.changeProtectEyesMIUILocal(
                        !ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                {
                    TaskMgr.getInstance().addFeatureTask(4);
                    w.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                }
                else
                {
                    w.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#999999");
                }
            }
        });
        w.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press closes the panel and opens the protect-eyes settings.
                mControl.dissmiss(w.getId());
                Intent intent = new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this,
                        R.anim.push_left_in, R.anim.push_left_out);
                return false;
            }
        });
    }

    @Override
    public void closeNavigation()
    {
        // Called by the navigation listener; uses the same checks as the handler message.
        closeNavigationBarExt();
    }

    @Override
    public void onSaleOne()
    {
        // No network shows a toast and not logged in starts login. Otherwise it logs buy_all when
        // the fee unit is 10 (with no chapter id) or buy with the sale chapter id, marks a
        // purchase in progress and opens the fee screen with request code 4096.
        if (Device.getNetType() == -1)
        {
            APP.showToast(R.string.booklist_nonet_toast);
        }
        else
        {
            boolean isLogined = PluginRely.isLoginSuccess();
            if (!isLogined)
            {
                PluginRely.login(this);
            }
            else
            {
                if (saleInfo != null)
                {
                    boolean isSaleTotal = saleInfo.mFeeUnit == 10;
                    sendSaleClickEvent(isSaleTotal ? "buy_all" : "buy", isSaleTotal ? "" : saleInfo.mChapterId + "");
                }
                feePaying = true;
                Intent intent = new Intent(ActivityCartoon.this, ActivityFee.class);
                startActivityForResult(intent, 4096);
            }
        }
    }

    @Override
    public void onSaleSome()
    {
        // Same checks as onSaleOne, then opens the batch order page for this book; feePaying stays
        // set until the next onResume.
        if (Device.getNetType() == -1)
        {
            APP.showToast(R.string.booklist_nonet_toast);
        }
        else
        {
            boolean isLogined = PluginRely.isLoginSuccess();
            if (!isLogined)
            {
                PluginRely.login(this);
            }
            else
            {
                sendSaleClickEvent("buy_batch", "");
                feePaying = true;
                String url = URL.URL_CARTOON_ORDER_CREATEBATCH + "&bid=" + cartoonReader.getBookId();
                CartoonUtil.onStartFee(ActivityCartoon.this, URL.appendURLParam(url));
            }
        }
    }

    private void sendSaleClickEvent(String cli_res_type, String cli_res_id)
    {
        // Logs one of the sale buttons for this book.
        if (cartoonReader != null)
        {
            BehaviorLogger.clickCartoonSaleBtn("cartoon_pay",
                    "漫画付费页", cartoonReader.getBookId() + "", cli_res_type, cli_res_id);
        }
    }

    private void onPageChanged(CartoonPage pageItem)
    {
        // Stores the page and updates danmu and the position label, for example "Ch 2 (3/20)" for
        // page 3 of 20. With no page, as openBookAt passes, the sale chapter name or an empty
        // label is used.
        currentPage = pageItem;
        danmuController.updateCurrentPage(pageItem);
        updateDanmuCount(pageItem);
        if(pageItem != null && pageItem.mChapter != null){
            String position = pageItem.mChapter.mChapName + " (" + pageItem.mIndex + "/" + pageItem.mChapter.getPageSize() + ")";
            infoView.updateChapterPosition(position);
        }else{
            if (saleInfo != null && !TextUtils.isEmpty(saleInfo.mChapterName))
            {
                String position = saleInfo.mChapterName;
                infoView.updateChapterPosition(position);
            }else{
                infoView.updateChapterPosition("");
            }

        }
    }

    private void updateDanmuCount(CartoonPage pageItem){
        // Negative counts show as 0; a null page or chapter leaves the number as it was.
        if (pageItem != null && pageItem.mChapter != null)
        {
            danmuInfoView.updateDanmuNum(Math.max(pageItem.getDanmuCount(), 0));
        }
    }

    private void openChapter(int paintId, int feeType)
    {
        // Starts loading chapter paintId from page 1, giving the local path of its file; the
        // header comes back later as a handler message. Callers may pass 0 or an id past the last
        // chapter, which the book side handles.
        String epubPath = PATH.getPaintPath(cartoonReader.getBookId(),
                String.valueOf(paintId));
        FeeManager.getInstance().onExcuteLock();
        cartoonReader.openPaint(epubPath, paintId, 1, feeType);
    }

    @Override
    public void finish()
    {
        // When shouldAddToShelf holds, asks first. Key 1 only closes the dialog, so the activity
        // stays open; keys 12 and 13 remove the book from the shelf and then fall through to exit;
        // any other key exits and keeps it.
        if (shouldAddToShelf())
        {
            APP.showDialog(APP.getString(R.string.add_to_bookshelf), APP.getString(R.string.wether_add_shelf), new IDefaultFooterListener()
            {
                @Override
                public void onEvent(int keyCode, Object o)
                {
                    switch (keyCode){
                        case 1:
                            break;
                        case 12:
                        case 13:
                            if(cartoonReader != null){
                                cartoonReader.deleteBookByShelf();
                            }
                        default:
                            saveAndExit();
                            break;
                    }
                }
            },null);
        }
        else
        {
            saveAndExit();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The system brightness is restored before the screen goes, and danmu are stopped and
        // detached from both adapters.
        setBrightnessToSystem();
        FeeManager.getInstance().clearPk();
        dealWithRefreshReadTime();
        danmuController.updateResumeState(false);
        danmuController.quit(listAdapter,pagerAdapter);
        orientationListener = null;
        super.onDestroy();
    }

    private void saveAndExit()
    {
        // Resets the static helper flags, backs up the position to the cloud with the device brand
        // and model, saves and closes the book, returns result code 4 with isOverStatus, detaches
        // the loading observers and clears the DRM purchase ids before the real finish.
        CartoonHelper.setFromWeb(false);
        CartoonHelper.setWholeBookPayed(false);
        ReadAutoOrderManager.getInstance().clearAll();
        feeChecked = false;
        if (cartoonReader != null)
        {
            CloudSyncManager.getInstance().tryBackUp2Cloud(cartoonReader == null ? -1 : cartoonReader.getId(), DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            cartoonReader.save();
            cartoonReader.close();
        }
        Intent it = new Intent();
        it.putExtra("isOverStatus", isBookOver());
        setResult(4, it);
        loadingObservable.deleteObservers();

        CartoonHeadManager.getInstance().mDrmBuyChapIds.clear();

        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    private boolean isBookOver()
    {
        // Also true with no book loaded, so the caller treats a missing book as finished.
        return cartoonReader == null || cartoonReader.getBookItem() == null || cartoonReader.getBookItem().mBookOverStatus == 1;
    }

    private boolean shouldAddToShelf()
    {
        // Asks only for a first-time book opened from the web that was not added, paid for this
        // session or bought whole.
        return !addedToShelf && CartoonHelper.isFristOpenBook() && CartoonHelper.isFromWeb()
                && !feeChecked && !CartoonHelper.isWholeBookPayed();
    }

    private Bitmap captureCurrentPage()
    {
        // The bitmap of the visible view showing the current chapter and page, or null when that
        // page is not on screen.
        ViewGroup container = getCurrentPageContainer();
        if (container != null)
        {
            int childCount = container.getChildCount();
            for (int i = childCount - 1; i >= 0; --i)
            {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                CartoonPage pageItem = (CartoonPage) pageView.
                                getTag(R.id.tag_key);
                if (pageItem != null && pageItem.mIndex == cartoonReader.getPageId() &&
                        pageItem.mChapter.mChapID == cartoonReader.getPaintId())
                {
                    return pageView.getPageBitmap();
                }
            }
        }
        return null;
    }

    private void refreshOnNetChanged()
    {
        // Updates the label, and on Wi-Fi refreshes the adapter when a visible page that is not a
        // loading placeholder has no bitmap yet. List mode invalidates so every row binds again.
        int netType = DeviceInfor.getNetTypeImmediately(getApplicationContext());
        networkType = CartoonUtil.getNetworkType();
        updateNetworkLabel();

        if (netType == HttpConstants.NET_TYPE_WIFI)
        {
            boolean needRefresh = false;
            ViewGroup container = getCurrentPageContainer();
            if (container != null)
            {
                int childCount = container.getChildCount();
                if (childCount > 0)
                {
                    for (int i = childCount - 1; i >= 0; --i)
                    {
                        CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                        CartoonPage pageItem = (CartoonPage) pageView.
                                        getTag(R.id.tag_key);
                        if (!CartoonUtil.isLoadingPage(pageItem) && pageView.getPageBitmap() == null)
                        {
                            needRefresh = true;
                            break;
                        }
                    }
                }
            }
            if (needRefresh)
            {
                if (CartoonHelper.isReadModeByPage(customOpenType, readType, isScreenPortrait()))
                {
                    pagerAdapter.notifyDataSetChanged();
                }
                else
                {
                    listAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    private void registerTimeReceiver()
    {
        // ACTION_TIME_TICK arrives once a minute, so each tick adds one minute of reading time and
        // updates the clock. ACTION_BATTERY_CHANGED is sticky and comes right after registering; a
        // missing level or scale reads as 0 and 100.
        timeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action))
                {
                    final BookItem book = cartoonReader.getBookItem();
                    if (book != null)
                    {
                        ReadTimeUploader.getInstance().addReadTime(book.mName, book.mFile,
                                book.mBookID, 1);
                    }
                    infoView.updateInforTime();
                }
                else if (Intent.ACTION_BATTERY_CHANGED.equals(action))
                {
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    infoView.updateInforBattery(level, scale);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(timeReceiver, filter);
    }

    private void unregisterTimeReceiver()
    {
        try
        {
            // unregisterReceiver throws when the receiver is not registered; the exception is
            // caught and logged.
            unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startTimers()
    {
        // Arms the rest reminder afresh on each resume (a 30-minute setting gives 1,800,000 ms),
        // then reads the system screen timeout and resets the screen-on timer.
        getHandler().removeMessages(451);
        long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (rstTime > 0) {
            getHandler().sendEmptyMessageDelayed(451, rstTime * 60 * 1000);

        }
        try
        {
            originalScreenTimeout = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
            restScreenOn();
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void stopTimers()
    {
        // Only the reminder message is removed; other queued messages stay.
        getHandler().removeMessages(451);
    }

    private void updateNetworkLabel()
    {
        // A chapter file already on disk shows the offline label; otherwise the last network type,
        // or an empty label when unknown.
        if (cartoonReader != null)
        {
            String path = PATH.getPaintPath(String.valueOf(cartoonReader.getBookId()), String.valueOf(cartoonReader.getPaintId()));
            boolean isExist = FILE.isExist(path);
            if (isExist)
            {
                infoView.updateNetworkType(APP.getString(R.string.chapter_read_offline));
            }
            else
            {
                if (StringUtil.isEmpty(networkType))
                {
                    networkType = "";
                }
                if (infoView != null)
                {
                    infoView.updateNetworkType(networkType);
                }
            }
        }
    }

    private void saveOpenMode()
    {
        // Stores the initial and custom open types, the read type and the screen mode (1 portrait,
        // 2 landscape) for this book, and logs the orientation as tg 0 for portrait and 1 for
        // landscape.
        CartoonOpenOptions type = new CartoonOpenOptions();
        type.mBookId = cartoonReader.getBookId();
        type.mInitialOpenType = initialOpenType;
        type.mCustomOpenType = customOpenType;
        type.mReadType = readType;

        boolean isScreenPortrait = isScreenPortrait();

        type.mScreenMode = isScreenPortrait ? 1 : 2;

        ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
        hashMap.put("tg", isScreenPortrait ? "0" : "1");
        BEvent.event("bkmu_Screen_Rotation", hashMap);
        OpenModeManager.getInstance().insertOpenModeAC(type);
    }

    @Override
    public void onNightChanged()
    {
    }

    /**
     * 发出通知前先标记数据已变化
     */
    public class ReadingObservable extends Observable
    {
        /**
         * java.util.Observable only notifies after setChanged, and notifyObservers clears the flag
         * again, so without this each call after the first would reach no one.
         */
        @Override
        public void notifyObservers(Object data)
        {
            setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * State 2 pauses loading animations and states 0 and 1 resume them; every state is also passed
     * to the danmu controller.
     */
    private class PageChangeListener implements CartoonViewPager.PageSelectCallback
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
            switch (state)
            {
                case 0:
                case 1:
                    loadingObservable.notifyObservers(true);
                    break;
                case 2:
                    loadingObservable.notifyObservers(false);
                    break;
                default:
                    break;
            }
            danmuController.updateScrollState(state);
        }

        @Override
        public void onPageSelected(int position)
        {
            // Landing on a real page saves the position and updates the label. Landing on the head
            // placeholder (index MIN_VALUE) loads the chapter before the first loaded one, and the
            // tail placeholder (MAX_VALUE) the chapter after the last.
            CartoonPage chapter = pagerAdapter.get(position);
            if (chapter != null)
            {
                if (chapter.mChapter != null)
                {
                    cartoonReader.updateReadPosition(chapter.mChapter.mChapID, chapter.mIndex);
                    // 阅读位置发生改变
                    onPageChanged(chapter);
                    updateNetworkLabel();
                }
                if (chapter.mIndex == Integer.MIN_VALUE)
                { // 头部占位页，加载上一章
                    openChapter(pagerAdapter.getFirstChapterId() - 1, 11);
                }
                else if (chapter.mIndex == Integer.MAX_VALUE)
                { // 尾部占位页，加载下一章
                    openChapter(pagerAdapter.getLastChapterId() + 1, 11);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }
    }

    /**
     * Keeps the read position, danmu and chapter loading in step with the list. Loading happens
     * only when scrolling stops.
     */
    private class ListScrollListener implements CartoonListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AdapterView view, int scrollState)
        {
            ActivityCartoon.this.scrollState = scrollState;
            danmuController.updateScrollState(scrollState);
            switch (scrollState)
            {
                case 0://滚动空闲状态
                    // Skipped entirely while a purchase screen is open.
                    if(!feePaying){
                        loadingObservable.notifyObservers(true);
                        int firstVisibleItem = listView.getFirstVisiblePosition();
                        int visibleItemCount = listView.getChildCount();
                        int totalItemCount = listAdapter.getCount();
                        // With rows 4 to 6 visible (first 4, count 3) the last row is 6.
                        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
                        int paintId = cartoonReader.getPaintId();
                        updateNetworkLabel();

                        if (firstVisibleItem >= 0  && firstVisibleItem < totalItemCount
                                && lastVisibleItem >= 0 && lastVisibleItem < totalItemCount)
                        {
                            CartoonPage firstPage = (CartoonPage) listAdapter.getItem(firstVisibleItem);
                            CartoonPage lastPage = (CartoonPage) listAdapter.getItem(lastVisibleItem);
                            if (firstPage == null || lastPage == null)
                            {
                                return;
                            }
                            danmuController.updateVisibleState(visibleItemCount);
                            int currentItem = firstVisibleItem;
                            CartoonPageView headView = (CartoonPageView) view.getChildAt(0);
                            // When the first row's bottom lies above half the list height, the
                            // next row counts as current: with first row 4, row 5 is current.
                            if (headView != null && headView.getBottom() < view.getHeight() / 2){
                                currentItem += 1;
                            }
                            CartoonPage chapter = (CartoonPage) listAdapter.getItem(currentItem);
                            if (chapter != null && chapter.mChapter != null)
                            {
                                onPageChanged(chapter);
                                cartoonReader.updateReadPosition(chapter.mChapter.mChapID, chapter.mIndex);
                            }
                            // 首页是所在章节的最后一页时才自动加载前后章节
                            boolean mIsLoadNextPage = true;
                            // A placeholder page has no chapter, so the flag keeps its default of
                            // true.
                            if (firstPage != null && firstPage.mChapter != null)
                            {
                                if (firstPage.mChapter.getPageSize() == firstPage.mIndex)
                                {
                                    mIsLoadNextPage = true;
                                }
                                else
                                {
                                    mIsLoadNextPage = false;
                                }
                            }

                            // The head placeholder is visible, so the chapter before the current
                            // one is loaded.
                            if (firstPage.mIndex == Integer.MIN_VALUE && mIsLoadNextPage)
                            {
                                openChapter(paintId - 1, 11);
                            }
                            else if (lastPage.mIndex == Integer.MAX_VALUE && mIsLoadNextPage)
                            {
                                // The next chapter loads only when the tail placeholder's top lies
                                // inside the list, or when the list has no rows.
                                if (view.getChildCount() > 0)
                                {
                                    CartoonPageView lastChild = (CartoonPageView) view.getChildAt(view.getChildCount() - 1);
                                    if (lastChild != null && lastChild.getTop() < view.getHeight())
                                    {
                                        openChapter(paintId + 1, 11);
                                    }
                                }
                                else
                                {
                                    openChapter(paintId + 1, 11);
                                }
                            }
                        }
                    }
                    break;
                case 1://滚动的过程之中
                    loadingObservable.notifyObservers(true);
                    break;
                case 2://惯性滚动
                    loadingObservable.notifyObservers(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Finds the middle page the same way as the idle handler and saves a new position only
            // when chapter or page changed.
            int currentItem = firstVisibleItem;
            CartoonPageView headView = (CartoonPageView) view.getChildAt(0);
            if (headView != null && headView.getBottom() < view.getHeight() / 2)
            {
                currentItem = firstVisibleItem + 1;
            }
            // The page two rows above the current one is released as the list moves on.
            CartoonPage chapter = (CartoonPage) listAdapter.getItem(currentItem);
            // 释放当前位置往前第二页的资源
            if (firstVisibleItem - 2 >= 0 && listAdapter.getItem(firstVisibleItem - 2) != null && (CartoonPage) listAdapter.getItem(currentItem - 2) != null)
            {
                (((CartoonPage) listAdapter.getItem(currentItem - 2))).release();
            }
            if (chapter != null && chapter.mChapter != null && (
                    cartoonReader.mReadChapterId != chapter.mChapter.mChapID || cartoonReader.mReadPageId != chapter.mIndex))
            {
                cartoonReader.updateReadPosition(chapter.mChapter.mChapID, chapter.mIndex);
                // 阅读位置发生改变
                onPageChanged(chapter);
            }
            //开始滚动时可能只回调onScroll，这里标记为滚动中
            if(danmuController.getScrollState() == 0){
                danmuController.updateScrollState(-1);
            }

        }
    }

    /**
     * Static pair for the shared head-failure toast flag.
     */
    public static boolean getIsShowToastMsgHeadFail()
    {
        return showHeadFailToast;
    }

    public static void setIsShowToastMsgHeadFail(boolean show)
    {
        showHeadFailToast = show;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isReadingPage()
    {
        // Always true for this screen.
        return true;
    }

    private void syncAutoOrder()
    {
        int curbookId;
        if (cartoonReader != null && cartoonReader.getBookItem() != null)
        {
            curbookId = cartoonReader.getBookItem().mBookID;
            if (ReadAutoOrderManager.getInstance().isContainAutoBook(curbookId))
            {
                boolean isAuto = ReadAutoOrderManager.getInstance().getAtuoBookStatus(curbookId);
                if (isAuto)
                {
                    setAutoOrder(1);
                }
                else
                {
                    setAutoOrder(0);
                }
            }
        }
    }

    private void setAutoOrder(int status)
    {
        // Writes the book only when the status actually changes.
        if (cartoonReader.getBookItem().mAutoOrder != status)
        {
            cartoonReader.getBookItem().mAutoOrder = status;
            CartoonUtil.updateBook(cartoonReader.getBookItem());
        }

    }

    private void handleDrmError(Message msg)
    {
        // Ignores the message while finishing, while a fee flow runs, or when it concerns a
        // chapter (arg1) other than the one being read. Auto-order books retry the chapter at once
        // with its id marked for purchase; others get a dialog whose text comes from msg.obj or a
        // default string.
        if (isFinishing())
        {
            return;
        }

        if (feeLoading)
        {
            return;
        }

        final int paintId = msg.arg1;
        if (cartoonReader.mReadChapterId != paintId)
        {
            return;
        }

        // Set before the dialog so more DRM messages for the chapter are ignored until a button or
        // a result clears it.
        feeLoading = true;
        if (FeeManager.isAutoOrder(cartoonReader.getBookItem().mBookID))
        {
            CartoonHeadManager.getInstance().mDrmBuyChapIds.add(paintId);
            openChapter(paintId, 11);
        }
        else
        {
            String cotentstr = "";
            if (msg.obj != null)
            {
                cotentstr = msg.obj.toString();
            }
            if (StringUtil.isEmptyNull(cotentstr))
            {
                cotentstr = getString(R.string.tip_openbook_fail_drm_usr_invalid);
            }
            final int msgType = msg.arg2;
            getAlertDialogController().setListenerResult(new IDefaultFooterListener()
            {
                @Override
                public void onEvent(int keyCode, Object obj)
                {
                    danmuController.dismissGuideHideDanmu(5000);
                    // Keys 1 and 12 end the fee flow without reloading.
                    if (keyCode == 1 || keyCode == 12)
                    {
                        feeLoading = false;
                    }
                    // 开通会员
                    else if (keyCode == 13)
                    {
                        // Opens the VIP page and reloads the page on return through
                        // needRefreshOnResume.
                        Map<String, String> data = new ArrayMap<String, String>();
                        data.put("page_type", "reading");
                        data.put("page_key", cartoonReader.getBookId());
                        data.put("cli_res_type", "buy_vip");
                        data.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(data, true, null);
                        needRefreshOnResume = true;
                        String url = Util.pinUrlParam(URL
                                .appendURLParamNoSign(MineUrls.URL_VIP), "pk=CLI_my_vip&pca=reading");
                        OnlineUrlLauncher.startOnlineURL(ActivityCartoon.this,
                                url, false, false);
                    }
                    else
                    {
                        // Confirm on a normal dialog logs a buy and retries the chapter with its
                        // id marked for purchase.
                        boolean isConfirm = keyCode == 11;
                        if (isConfirm && !drmPending)
                        {
                            Map<String, String> data = new ArrayMap<String, String>();
                            data.put("page_type", "reading");
                            data.put("page_key", cartoonReader.getBookId());
                            data.put("cli_res_type", "buy");
                            data.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(data, true, null);
                            CartoonHeadManager.getInstance().mDrmBuyChapIds.add(paintId);
                            openChapter(paintId, 11);
                        }
                        else
                        {
                            if (isConfirm && drmPending)
                            {
                                Map<String, String> data = new ArrayMap<String, String>();
                                data.put("page_type", "reading");
                                data.put("page_key", cartoonReader.getBookId());
                                if(cartoonReader.getBookItem() != null && !StringUtil.isEmptyNull(cartoonReader.getBookItem().mName)){
                                    data.put("page_name", cartoonReader.getBookItem().mName);
                                }
                                data.put("cli_res_type", "know");
                                data.put("cli_res_id", String.valueOf(msgType));
                                data.put("cli_res_name", "drm弹窗");
                                BEvent.clickEvent(data, true, null);
                            }
                            else
                            {
                                Map<String, String> data = new ArrayMap<String, String>();
                                data.put("page_type", "reading");
                                data.put("page_key", cartoonReader.getBookId());
                                data.put("cli_res_type", "cancel");
                                data.put("cli_res_name", "drm弹窗");
                                BEvent.clickEvent(data, true, null);
                            }
                            // Any other key, and confirm on the single-button dialog, ends the fee
                            // flow and still retries the chapter with its id marked.
                            feeLoading = false;
                            CartoonHeadManager.getInstance().mDrmBuyChapIds.add(paintId);
                            openChapter(paintId, 11);
                        }
                    }
                }
            });
            String left = getString(R.string.btn_cancel);
            String mid = "";
            String right = getString(R.string.drm_error_dialog_positive);
            drmPending = false;
            // The status comes from the message bundle, 0 when absent; status 1 adds a middle
            // button and status 3 shows a single button and sets drmPending.
            int isDrmStatus = 0;
            if(msg.getData() != null){
                isDrmStatus = msg.getData().getInt("KEY_DRM_STATUS");
            }
            //状态1显示三个按钮，状态3只显示单按钮
            if (1 == isDrmStatus){
                mid = getString(R.string.drm_error_dialog_neutral);
            }else if(3 ==  isDrmStatus){
                left = "";
                mid = "";
                right = getString(R.string.drm_error_dialog_single_btn);
                drmPending = true;
            }
            Map<String, String> data = new ArrayMap<String, String>();
            data.put("page_type", "reading");
            data.put("page_key", String.valueOf(cartoonReader.getBookId()));
            if(cartoonReader.getBookItem() != null && !StringUtil.isEmptyNull(cartoonReader.getBookItem().mName)){
                data.put("page_name", String.valueOf(cartoonReader.getBookItem().mName));
            }
            data.put("cli_res_type", "expose");
            data.put("cli_res_name", "drm弹窗");
            BEvent.showEvent(data, true, null);
            // Tells message 600 to place the sale view on the current page.
            pendingDrmRetry = true;
            getAlertDialogController().showDialog(this, cotentstr, getString(
                    R.string.ask_tital), left, mid, right, true, false);
        }
    }

    private void reloadCurrentPage()
    {
        // Tags the full-screen page view with the current page and triggers its refresh. The
        // lookup is zero-based, so page 3 is getPage(2).
        if(cartoonReader != null && paintHeads != null){
            CartoonPaintHead paintHead = paintHeads.get(cartoonReader.getPaintId());
            if(paintHead != null){
                CartoonPage pageItem = paintHead.getPage(cartoonReader.getPageId() - 1);
                if(pageItem != null){
                    pageView.setTag(R.id.tag_key, pageItem);
                    pageView.performRefreshClick();
                }
            }

        }

    }

    /****************
     * 弹幕发送成功执行方法
     ****************/
    private void onDanmuPublished()
    {
        // Hides the progress dialog and the editor after a successful publish; the count update
        // follows in the 920015 case.
        APP.hideProgressDialog();
        APP.showToast(R.string.publish_danmu_success);
        if (danmuEditor != null)
        {
            danmuEditor.disapear();
        }
    }

    //点击返回键
    @Override
    public void onBackPressed()
    {
        // Any pending danmu request is cancelled first. Back with the editor showing only hides
        // it; otherwise the normal back handling runs, which ends in finish.
        if(danmuController != null){
            danmuController.cancelNetRequest();
        }
        if (danmuEditor.getVisibility() == View.VISIBLE)
        {
            danmuEditor.setVisibility(View.INVISIBLE);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public ArrayList<View> getBottomView()
    {
        // Open menus' bottom views come first, then the bottom layout; null instead of an empty
        // list when there are none.
        ArrayList<View> list = new ArrayList<View>(2);
        if(readWindow != null && readWindow.getBottomView() != null)
            list.add(readWindow.getBottomView());
        if(readMoreMenuRef != null && readMoreMenuRef.getBottomView() != null)
            list.add(readMoreMenuRef.getBottomView());
        if(bottomLayout != null)
        {
            list.add(bottomLayout);
        }
        if(list.size() == 0)
        {
            list = null;
        }
        return list;
    }

    /**
     * 隐藏键盘
     */
    private void hideInputMethod()
    {
        // Failures are only logged, so onCreate goes on.
        try
        {
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (m.isActive())
            {
                m.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 点击埋点
     * @param page_type
     * @param page_name
     * @param page_key
     * @param cli_res_type
     * @param ext
     */
    private void sendClickEvent(String page_type, String page_name, String page_key, String cli_res_type, Map<String, String> ext){
        // Wraps the fields into EventMapData; ext may be null.
        EventMapData data = new EventMapData();
        data.page_type = page_type;
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = cli_res_type;
        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * 调整横竖屏，
     */
    private void adjustLayoutForOrientation()
    {
        // Only on mIsDiffScreen screens. Portrait clears the info view's left padding and, on one
        // device family, adds 12 dp after layout when no navigation bar is present; landscape
        // always adds 12 dp. An unknown orientationMode is then taken from the display rotation,
        // and open menus are refreshed: mode 2 asks the read menu for padding, mode 1 removes it.
        if(ScreenUtil.mIsDiffScreen)
        {
            if(infoView != null)
            {
                boolean isScreenPortrait = APP.isScreenPortrait;
                if(isScreenPortrait){
                    infoView.setPadding(0,0,0,0);
                    //不是VIVO就直接返回
                    if(!Util.isVivoPhone())
                    {
                        // Other devices keep the padding just cleared.
                        return;
                    }
                    infoView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) infoView.getLayoutParams();
                            //判断导航栏
                            if(!phoneHasNav()){
                                infoView.setPadding(Util.dipToPixel2(12),0,0,0);
                            }else{
                                infoView.setPadding(0,0,0,0);
                            }
                            infoView.setLayoutParams(flp);
                        }
                    });

                }else{
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) infoView.getLayoutParams();
                    infoView.setLayoutParams(flp);
                    infoView.setPadding(Util.dipToPixel2(12),0,0,0);
                }

            }
            if (orientationMode == -1){
                // ROTATION_90 sets mode 1 and ROTATION_270 mode 2; other rotations leave it
                // unknown and nothing below changes.
                if (getScreenRotation() == Surface.ROTATION_90)
                {
                    orientationMode = 1;
                }
                else if (getScreenRotation() == Surface.ROTATION_270)
                {
                    orientationMode = 2;
                }
            }
            switch (orientationMode)
            {
                //横屏逆时针
                case 1:
                    updateReadMenuPadding(false);
                    updatePdfMenuRefresh(true);
                    break;
                case 2:
                    //横屏顺时针
                    updateReadMenuPadding(true);
                    updatePdfMenuRefresh(true);
                    break;
                default:
                    break;
            }


        }
    }

    private void updateReadMenuPadding(boolean needPadding)
    {
        // Only acts while the read menu is shown; its bookshelf icon is laid out again with the
        // new padding.
        if(readWindow != null && readWindow.isShown())
        {
            readWindow.setNeedAdjustPadding(needPadding);
            readWindow.updateIvAddBookshelf();
        }
    }

    private void updatePdfMenuRefresh(boolean refresh)
    {
        // Only acts while the settings window is shown.
        if(readMoreMenuRef != null && readMoreMenuRef instanceof WindowPdfReadMore && readMoreMenuRef.isShown())
        {
            ((WindowPdfReadMore) readMoreMenuRef).setNeedRefresh(refresh);
            ((WindowPdfReadMore) readMoreMenuRef).refreshLayout();
        }
    }

}
