/*
 * Hosts a web page in an OnlineCoverView with a title bar, pull-to-refresh and a shadow web view,
 * and routes the page's navigation, activity results and JavaScript callbacks. onCreateView reads
 * the argument bundle, builds the cover view and starts the first load unless loading is deferred
 * to onResume. Later loads go through loadURL, postUrl or loadRefreshUrl, which mark the back
 * history to be cleared once the page reports start or finish through webViewEventListener.
 * processLoadUrl decides for each tapped link whether the web view loads it in place, a new
 * WebFragment is pushed, or UrlRouter opens another screen. downloadHtml fetches a list of URLs
 * one after another on a background thread and hands each body to the page through
 * WeakHttpEventListener.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.ExternalIntentHandler;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CacheCleaner;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.fee.FeeDownloadTask;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.thirdAuthor.FolderNameDialogHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import app.permission.PermissionUtils;
import floatview.AudioPlayEntryUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WebFragment extends BaseFragment implements JavascriptAction.JsActionListener,
        ProgressWebView.UrlLoadProcessor {
    public static final String WEB_URL = "url";//加载 url
    public static final String IS_HIDERIGHTICON = "hideRightIcon";//是否隐藏首页图标
    public static final String IS_SHOWLEFTBTN = "isShowLeftBtn";
    public static final String IS_SHOWTITLE = "isShowTitle";//是否显示标题栏
    /**
     * When true, onResume leaves the pending URL_NAVI_BOOKBROWSER_2_ONLINE unloaded and uncleared,
     * so it stays pending.
     */
    public static final String IS_ALLOW_LOCAL_CHAPTER_TAIL = "localChapterTail";
    public static final String RIGHT_STRING = "rightStr";
    public static final String POST_DATA = "postData";
    /**
     * When true, message 910030 either scrolls the page back to the top or, if it is already at
     * the top, reloads currentUrl.
     */
    public static final String NEED_HANDLE_MSG_PRESS_NVI_AGAIN = "needHandleNviAgainMsg";
    public static final String IS_LOAD = "isload";//是否立即加载
    public static final String NEED_HANDLE_IMMERSIVE = "needHandleImmersive";//沉浸式
    public static final String IS_LOAD_ONRESUME = "isloadOnResume";
    /**
     * Read in onCreateView, defaulting to true; false turns off pull-to-refresh on the progress
     * web view.
     */
    public static final String IS_ENABLPULL = "isEnablePull";
    public static final String LOAD_DATA_ONVISIBLE = "loadDataOnVisible";//页面可见时才开始加载数据

    /**
     * What values for downloadHandler: queued downloads use MSG_DOWNLOAD_URL, and a pending
     * MSG_STOP_DOWNLOAD tells WeakHttpEventListener to drop results.
     */
    private static final int MSG_DOWNLOAD_URL = 1;
    private static final int MSG_STOP_DOWNLOAD = 2;


    /**
     * Convenience factory that wraps a single URL in an argument bundle under WEB_URL, leaving
     * every other option at its default.
     */
    public static WebFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(WEB_URL, url);
        return newInstance(args);
    }

    public static WebFragment newInstance(Bundle bundle) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    protected int payStatus;
    protected int payExtra;
    protected TextMenu textMenu;

    private ZYToolbar titleBar;
    private CustomWebView webView;
    private ProgressWebView progressWebView;
    private NestedScrollWebView shadowWebView;
    private OnlineCoverView coverView;

    private boolean showTitle = true;// 标题栏是否显示
    private boolean showLeftBtn = true; //左上角按钮是否显示
    /**
     * Set by each explicit load; the first start (event 0) or finish (event 3) from the web view
     * then clears the history once, so the new page becomes the bottom of the back stack.
     */
    private boolean clearHistoryPending;
    // 上次加载的页面地址
    public String mLastRequestUrl;
    /**
     * False when the web view reports event 0 and true when it reports event 3, so it reflects the
     * most recent of those two events.
     */
    public boolean mLoadDataSucessed;

    private String pageName;//标题名称
    private boolean localChapterTail;
    private boolean needHandleNviAgainMsg = false;//页面是否需要响应导航再次点击的消息
    /**
     * Set once loadURL or postUrl actually starts a load; onResume uses it so a fragment with
     * loadDataOnVisible loads its URL only on the first visible resume.
     */
    private boolean urlLoaded = false;
    private boolean resumed = false;
    private boolean loadDataOnVisible;//页面可见时才开始加载数据

    private boolean needHandleImmersive;//沉浸式

    @Override
    public boolean handleMessage(Message msg) {
        // Handles two message ids here and falls through to the base class only when neither
        // consumed the message, so the same id can still reach super.handleMessage when
        // needHandleNviAgainMsg is false.
        boolean result = false;
        switch (msg.what) {
            case 8100: {
                APP.hideProgressDialog();
                if (TextUtils.isEmpty(UploadIconHelper.mUploadCallback)) {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                // The message object carries the upload result text; a null object is turned into
                // an empty string before it is quoted for the page script.
                String str = (String) msg.obj;
                str = str == null ? "" : str;
                loadUploadJumpUrl(str);
                result = true;
            }
            break;
            // Only acts when the bundle flag NEED_HANDLE_MSG_PRESS_NVI_AGAIN was set; otherwise
            // result stays false and the message goes on to super.handleMessage.
            case 910030: {
                if (needHandleNviAgainMsg) {
                    if (webView.getScrollY() != 0) {
                        webView.smoothScrollToTop();
                    } else {
                        loadURL(currentUrl);
                    }
                    result = true;
                }
            }
        }
        if (!result) {
            result |= super.handleMessage(msg);
        }
        return result;
    }

    // 延时执行上传回调，没有回调时重新加载上次的页面
    public void loadUploadJumpUrl(final String url) {
        // Stores the argument list as a quoted JavaScript string in parentheses, e.g. url ok gives
        // ("ok"); a null url becomes the text null and is quoted as ("null").
        UploadIconHelper.mUploadCallbackParam = "(" + toJsString(String.valueOf(url)) + ")";
        ((ActivityBase) getActivity()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(UploadIconHelper.mUploadCallback))
                    loadUrlDirect("javascript:" + UploadIconHelper.mUploadCallback + UploadIconHelper.mUploadCallbackParam);
                else
                    loadUrlDirect(mLastRequestUrl);
            }
        }, 2000);
    }

    /**
     * The URL from the arguments, after the isShowTitle marker is removed; also used by the
     * nav-again reload, resetUrl, getKey, getPageKey and reportStayEvent.
     */
    private String currentUrl;
    /**
     * When non-empty, initial loads, pull-to-refresh and loadRefreshUrl send it as a POST body
     * instead of issuing a GET.
     */
    private String postData;

    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    @Override
    protected HandlerMessageHelper onCreateHandlerMessager() {
        // The fragment is passed as both listeners of OnlineHelper; the casts of mHelper to
        // OnlineHelper elsewhere in this class rely on this helper type.
        return new OnlineHelper(getActivity(), webView, this, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read here, before onCreateView, because onCreateView decides from loadDataOnVisible
        // whether to start loading at once or leave it to onResume.
        Bundle bundle = getArguments();

        if (bundle != null) {
            loadDataOnVisible = bundle.getBoolean(LOAD_DATA_ONVISIBLE, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the wall-clock start for the begintime field and the elapsed-time start for
        // staytime; elapsedRealtime keeps the duration correct even if the clock changes.
        createTimeStamp = DATE.getFixedTimeStamp();
        createElapsedTime = SystemClock.elapsedRealtime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        boolean hideRightIcon = false;
        Bundle bundle = getArguments();
        final String rightStr;
        boolean isEnablePull = true;
        boolean webShowTitle = true;
        // With no arguments, every option keeps its default and rightStr is null, so no feedback
        // menu is built.
        if (bundle != null) {
            localChapterTail = bundle.getBoolean(IS_ALLOW_LOCAL_CHAPTER_TAIL, false);
            showTitle = bundle.getBoolean(IS_SHOWTITLE, true);
            showLeftBtn = bundle.getBoolean(IS_SHOWLEFTBTN, true);

            needHandleNviAgainMsg = bundle.getBoolean(NEED_HANDLE_MSG_PRESS_NVI_AGAIN, false);

            needHandleImmersive = bundle.getBoolean(NEED_HANDLE_IMMERSIVE, true);
            isEnablePull = bundle.getBoolean(IS_ENABLPULL, true);
            isLoad = bundle.getBoolean(IS_LOAD, true);
            currentUrl = bundle.getString(WEB_URL);
            // Marker parameters are handled on the raw URL. Example: p?a=1&isShowTitle=0&isClose=1
            // becomes p?a=1&isClose=1, hides the title text and sets closeOnBack; the isClose
            // bundle flag is read only when the URL is non-empty and lacks the marker.
            if (!TextUtils.isEmpty(currentUrl)) {
                if (currentUrl.contains("&isShowTitle=0")) {
                    webShowTitle = false;
                    currentUrl = currentUrl.replace("&isShowTitle=0", "");
                }
                if (currentUrl.contains("&isClose=1")) {
                    closeOnBack = true;
                }
                if (!closeOnBack) {
                    closeOnBack = bundle.getBoolean("isClose", false);
                }
            }
            rightStr = bundle.getString(RIGHT_STRING);
            hideRightIcon = bundle.getBoolean(IS_HIDERIGHTICON);

            postData = bundle.getString(POST_DATA);

            if (!hideRightIcon) {
                // On the bookshelf screen the first page in the cover stack hides the home icon
                // even if the arguments asked to show it.
                if(getActivity() instanceof ActivityBookShelf && getCoverFragmentManager().getFragmentCount() == 1){
                    // 书架中的第一层页面不显示首页图标
                    hideRightIcon = true;
                }
            }
        } else {
            rightStr = null;
        }

        // onSaveInstanceState always writes true, so a recreated fragment loads its page even if
        // it was first created with IS_LOAD false.
        if (savedInstanceState != null) {
            isLoad = savedInstanceState.getBoolean(IS_LOAD, isLoad);
        }

        // Whether the page gets a JavaScript interface is decided from the starting URL;
        // processLoadUrl switches it again for each later URL.
        final boolean enableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(currentUrl);
        coverView = new OnlineCoverView(getActivity(), showTitle, closeOnBack, enableJavascriptInterface);
        // 设置优先于webview加载回调，用于处理url跳转控制
        coverView.setLoadUrlProcesser(this);
        coverView.setCoverViewOperationListener(new CoverViewClickListener());

        coverView.getProgressWebView().getWebView().resetEmptySkip();
        coverView.setWebViewCacheMode(WebSettings.LOAD_DEFAULT);
        coverView.setShouldShowProgressBar(true);

        shadowWebView = coverView.getShadowProgressWebView();
        progressWebView = coverView.getProgressWebView();
        progressWebView.setWebListener(webViewEventListener);
        progressWebView.setBackgroundColor(Color.WHITE);
        progressWebView.setLoadUrlProcesser(this);
        // Pull-to-refresh reloads the web view's original URL; the error page
        // (data:text/html,chromewebdata) is reloaded as is, other pages are requested again, with
        // the POST body when postData is set.
        progressWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressWebView.mShowProgressBar = true;
                BEvent.event("pulldown_refresh");
                String oriUrl = webView.getOriginalUrl();
                if (!TextUtils.isEmpty(oriUrl)) {
                    webView.stopLoading();
                    if (oriUrl.contains("data:text/html,chromewebdata")) {
                        webView.reload();
                    } else {
                        if (!TextUtils.isEmpty(postData)) {
                            webView.postUrl(oriUrl, postData.getBytes());
                        } else {
                            webView.loadUrl(oriUrl);
                        }
                        // Queued downloads are removed and a stop message is queued; while a
                        // synchronous download is still running on the download thread that stop
                        // message stays pending, so WeakHttpEventListener drops its result.
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(MSG_DOWNLOAD_URL);
                            downloadHandler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                        }
                    }
                }
                // A click event is reported on every pull, including when the original URL is
                // empty and nothing was reloaded.
                EventMapData evd = new EventMapData();
                evd.biz_type = "";
                evd.page_type = "freq";
                evd.page_name = getPageName();
                evd.page_key = getPageKey();
                evd.cli_res_type = "pull";
                Util.clickEvent(evd);
            }
        });
        if (!isEnablePull) {
            progressWebView.disablePullToRefresh();
        }
        webView = progressWebView.getWebView();
        webView.setmIsNeedShowProgress(false);

        webView.setFragment(this);

        if (showTitle) {
            titleBar = coverView.getTitleBar();
            titleBar.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            titleBar.setImmersive(getIsImmersive());

            initIconVisibleDelayed();
            coverView.setHomeIconVisiable(hideRightIcon ? View.GONE : View.VISIBLE);
            // A non-empty rightStr replaces the audio entry with a text menu item; tapping it
            // opens the feedback page when the text equals the feedback string, or closes
            // ActivityOnline with result 4098 otherwise.
            if (!TextUtils.isEmpty(rightStr)) {
                //反馈
                titleBar.inflateMenu(R.menu.menu_webfragment);
                MenuItem item = titleBar.getMenu().findItem(R.id.menu_webfragment_top_id);
                item.setTitle(TextUtils.isEmpty(rightStr) ? getString(R.string.top_bookshelf) : rightStr);
                titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // While the helper reports a pause the click is swallowed, so a fast tap
                        // during exit does nothing.
                        if (((OnlineHelper) mHelper).mIsPause) {// 防止点击太快，退出显示后再处理
                            return true;
                        }
                        if (TextUtils.equals(rightStr, APP.getString(R.string.feedback_response))) {
                            BEvent.event("myFeedback");
                            startFragment(WebFragment.newInstance(URL.appendURLParam(URL.URL_MY_FEEDBACK)));

                        } else if (getActivity() instanceof ActivityOnline) {
                            getActivity().setResult(4098);
                            getActivity().finish();
                        }
                        return false;
                    }
                });
            } else {
                AudioPlayEntryUtils.addView(coverView.getMenuAudioView());
            }
        } else {
            // Without a title bar in immersive mode, the cover view is padded by the status-bar
            // height so the page starts below the status bar; NEED_HANDLE_IMMERSIVE false skips
            // this.
            if (getIsImmersive() && needHandleImmersive) {
                coverView.setPadding(coverView.getPaddingLeft(), coverView.getPaddingTop()
                                + Util.getStatusBarHeight(), coverView.getPaddingRight(),
                        coverView.getPaddingBottom());
            }
        }
        // The isShowTitle=0 URL marker keeps the title bar but hides its title text, even when
        // showTitle is false.
        if(!webShowTitle){
            titleBar = coverView.getTitleBar();
            if(titleBar != null) {
                titleBar.setImmersive(getIsImmersive());
                titleBar.setShowTitle(false);
            }
        }
        // With loadDataOnVisible the first load is left to onResume; with isLoad false nothing is
        // loaded until a caller loads a URL.
        if (isLoad && !loadDataOnVisible) {
            if (!TextUtils.isEmpty(postData)) {
                postUrl(currentUrl, postData);
            } else {
                loadURL(currentUrl);
            }
        }
        if(!TextUtils.isEmpty(currentUrl)){
            // 处理支付宝返回地址
            FolderNameDialogHelper.checkSchemeToLoadAlipayReturnUrl(Uri.parse(currentUrl),webView);
        }
        addThemeView(coverView.getProgressWebView());
        if (titleBar != null) {
            addThemeView(titleBar);
            titleBar.onThemeChanged(true);
        }
        // Hiding the left button removes the navigation icon and adds a 20 dp left title margin so
        // the title does not touch the edge.
        if(!showLeftBtn && titleBar != null){
            titleBar.setNavigationIcon(null);
            titleBar.setTitleMargin(Util.dipToPixel(APP.getAppContext(), 20),0,0,0);
        }
        return coverView;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Deferred pages load on the first resume; on every resume an error view is retried
        // through refreshWebIfInError.
        if (loadDataOnVisible) {
            refreshWebIfInError();
            if (!urlLoaded) {
                loadURL(currentUrl);
            }
        }

        if (webView != null) {
            String tmp = webView.getOriginalUrl();
            // If the current page's URL was registered with CacheCleaner, the replacement URL is
            // loaded once and the entry removed, with the history marked for clearing; blank pages
            // are skipped.
            if(!TextUtils.isEmpty(tmp) && !TextUtils.equals("about:blank", webView.getTitle())){
                if (CacheCleaner.isUpdateUsr(tmp)) {
                    String url = CacheCleaner.get(tmp);
                    CacheCleaner.remove(tmp);
                    if (!TextUtils.isEmpty(url)) {
                        webView.enableChlearHistory();
                        webView.loadUrlNoFroce(url);
                    }
                }
            }
            // Pages that registered for it get their onResume() script called on every resume of
            // the fragment.
            if (webView.isRegistOnResume()) {
                webView.loadUrl("javascript:onResume()");
            }
        }
        // A pending navigation URL is consumed once: it is loaded and then reset to an empty
        // string so later resumes do not load it again.
        if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE) && !localChapterTail) {
            loadURL(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
        }
        int type = FeeManager.getInstance().getCurrFeeType();
        // Fee types 9, 10 and 11 are excluded; for any other type the current fee download task is
        // started again on resume.
        if (type != 11 && type != 9 && type != 10) {
            FeeManager.getInstance().startCurrDownloadTask();
        }
        // Points the download receiver at this fragment's web view each time it becomes active.
        DownloadReceiver.getIntance().switchWebView(webView);
        FolderNameDialogHelper.doAutopaySignResult(webView);
    }

    /**
     * 处理跳转
     */
    @Override
    public boolean processLoadUrl(ProgressWebView view, final String url) {
        // 空白页可能是history栈中的页面，此类页面要避免出动画；
        boolean needAnim = true;
        if (webView != null
                && (StringChecks.isEmptyNull(webView.getTitle()) || TextUtils.equals("about:blank", webView.getTitle())
                || (webView.getOriginalUrl().indexOf("//")>0 && webView.getTitle().equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2))))) {
            needAnim = false;
        }

        // When UrlRouter opens another screen for the URL, the blank page that led there is closed
        // and the web view is told not to load it.
        if (UrlRouter.startActivityOrFragment(needAnim, getActivity(), url, null, false)) {
            closeBlankPage();
            return true;
        }

        CustomWebView webView = view.getWebView();
        if (view == null || webView == null) {
            return false;
        }

        try {
            boolean needEnableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(url);
            if (webView.ismEnableJavascriptInterface() != needEnableJavascriptInterface) {
                webView.setJavascriptInterfaceEnable(needEnableJavascriptInterface);
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }

        // A clearhistory=1 parameter marks the web view's history to be cleared.
        if (url.contains("clearhistory=1")) {
            webView.enableChlearHistory();
        }

        WebView.HitTestResult hittestResult = null;
        try {
            hittestResult = webView.getHitTestResult();
        } catch (Throwable e1) {
            // do nothing
        }

        // Returning false lets the web view load the URL itself; only navigations with a hit-test
        // result (user taps) go on to the routing below.
        if (hittestResult == null) {
            return false;
        }

        int type = hittestResult.getType();
        // Only taps on images, links, image links or unknown targets are routed; any other hit
        // type is left to the web view.
        if (type == WebView.HitTestResult.IMAGE_TYPE // 图片
                || type == WebView.HitTestResult.UNKNOWN_TYPE// 非法路径。防止html的图片点击事件执行失败（如href="javascript:void(0);"）
                || type == WebView.HitTestResult.SRC_ANCHOR_TYPE// 链接
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {// 图片链接
            String redirectUrl = url;
            if (TextUtils.isEmpty(redirectUrl))
                redirectUrl = webView.getHitTestResult().getExtra();

            if (TextUtils.isEmpty(redirectUrl))
                return false;

            if (webView.isEmptyLoad()) {
                return false;
            }
            boolean isGoBookShelf = false;
            if(redirectUrl.contains("tab=gobackbookshelf")){
                isGoBookShelf = true;
            }

            if(redirectUrl.contains("tab=gobacktopretab")){
                webView.setIsCanGoBack(false);
            }

            // Routing for a tapped link: the same URL reloads in place; launch=inpage, the
            // back-to-bookshelf tab, or in-page mode return false so the web view loads it;
            // launch=newpage always pushes a new WebFragment; in new-page mode a new fragment is
            // pushed only if the cover manager allows another layer, otherwise the web view loads
            // it.
            if (redirectUrl.equals(webView.getUrl())) {
                webView.loadUrl(url);
            } else if (redirectUrl.contains("launch=inpage") || isGoBookShelf) {
                // Going back to the bookshelf tab clears the history first, so back no longer
                // returns to earlier pages.
                if(isGoBookShelf) {
                    webView.clearHistory();
                }
                webView.resetEmptySkip();
                return false;
            } else if (redirectUrl.contains("launch=newpage")) {
                startFragment(newInstance(redirectUrl));
            } else if (webView.isLoadUrlInCurrentPage()) {
                webView.resetEmptySkip();
                return false;
            } else {
                if (webView.isLoadUrlInNewPage() && getCoverFragmentManager().isEnableAddLayer()) {
                    startFragment(newInstance(redirectUrl));
                } else {
                    webView.resetEmptySkip();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * After pushing the fragment, the current page is closed if it is blank, so an intermediate
     * redirect page does not stay in the stack.
     */
    public void startFragment(BaseFragment fragment) {
        getCoverFragmentManager().startFragment(fragment);
        closeBlankPage();
    }

    private void initIconVisibleDelayed() {
        // Icon visibility is set after 20 ms, once the cover view has been posted to its message
        // queue; the null check guards against the view being gone by then.
        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (coverView != null)
                    coverView.initIconVisiable();
            }
        }, 20);
    }

    /**
     * Records the URL for loadUploadJumpUrl and getRequestUrl, and marks the history to be cleared
     * when the page starts or finishes. Unlike postUrl, the POST body is always the fragment's own
     * postData.
     */
    public void loadRefreshUrl(String url) {
        mLastRequestUrl = url;
        clearHistoryPending = true;
        webView.resetEmptySkip();
        if (!TextUtils.isEmpty(postData)) {
            webView.postUrl(url, postData.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    public ZYToolbar getTitleBar() {
        return titleBar;
    }

    @Override
    public boolean onBackPress() {
        //覆盖重写返回键时记录js的执行代码
        String backFunStr = SPHelper.getInstance().getString("backFun","");
        if(!StringChecks.isEmptyNull(backFunStr)){
            webView.loadUrl("javascript:"+backFunStr);
        }
        // The helper is asked first; otherwise the web view goes back if it allows it. A false
        // result means nothing handled the press and the caller may close the screen.
        return  ((OnlineHelper) mHelper).onBackPress() || (webView.isCanGoBack() && progressWebView.goBack());
    }

    public OnlineCoverView getCoverView() {
        return coverView;
    }

    @Override
    public void onDestroy() {
        // Failures in the base teardown are ignored so the web view is still detached and
        // destroyed below.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
        if (showTitle) {
            AudioPlayEntryUtils.removeView(coverView.getMenuAudioView());
        }
        if (progressWebView !=null) {
            progressWebView.hideLoadProgress();
        }
        // The web view is removed from its parent before destroy so it is no longer attached to
        // the layout when it is torn down.
        try {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ViewGroup pacentView = (ViewGroup) parent;
                pacentView.removeView(webView);
            }
            webView.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Stops the looper of the download thread created by the latest downloadHtml call.
        if (downloadThread != null) {
            downloadThread.quit();
        }
        reportStayEvent();
    }

    /**
     * Builds a text menu with the given label, or the bookshelf label when empty; clicks are
     * ignored while the helper is paused or inside ActivityBookShelf, otherwise they open feedback
     * or close ActivityOnline with result 4098.
     */
    private TextMenu createTitleMenu(String str) {
        TextMenu textMenu = new TextMenu.Builder().text(
                TextUtils.isEmpty(str) ? getString(R.string.top_bookshelf) : str).textColor(
                getResources().getColorStateList(R.color.bookshelf_icon_selector)).menuItemClick(
                new Menu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(View v) {
                        if (((OnlineHelper) mHelper).mIsPause
                                || getActivity() instanceof ActivityBookShelf) {// 防止点击太快，退出显示后再处理
                            return;
                        }
                        if (TextUtils.equals(str, APP.getString(R.string.feedback_response))) {
                            BEvent.event("myFeedback");
                            startFragment(WebFragment.newInstance(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                        } else if (getActivity() instanceof ActivityOnline) {
                            getActivity().setResult(4098);
                            getActivity().finish();
                        }
                    }

                }).build();

        return textMenu;
    }

    /**
     * Empty URLs are ignored; otherwise the load goes through loadRefreshUrl and urlLoaded is set
     * so onResume does not load the deferred URL again.
     */
    public void loadURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            showNavIconIfNeeded();
            loadRefreshUrl(url);

            urlLoaded = true;
        }
    }

    /**
     * With no POST body this falls back to loadURL; the given body is used for this request only
     * and does not change the fragment's postData.
     */
    public void postUrl(String url, String postData){
        if (TextUtils.isEmpty(postData)) {
            loadURL(url);
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            showNavIconIfNeeded();
            mLastRequestUrl = url;
            clearHistoryPending = true;
            webView.resetEmptySkip();
            webView.postUrl(url,postData.getBytes());

            urlLoaded = true;
        }
    }

    public void loadURL(String url, int action) {
        showNavIconIfNeeded();
        loadRefreshUrl(url);
    }

    private void showNavIconIfNeeded() {
        // Shows the back icon again only when the title bar exists, the cover manager is present
        // and no cover view is showing.
        if (showTitle && getCoverFragmentManager() != null && !getCoverFragmentManager().isCoverViewShow() && titleBar.getNavigationIcon() != null) {
            titleBar.getNavigationIcon().setVisible(true, true);
        }
    }

    /**
     * 当前页面为空白页时关闭它：先尝试返回，无法返回则结束页面
     */
    public void closeBlankPage() {
        // Uses the same blank-page test as processLoadUrl; a page with a real title is never
        // closed here.
        if (webView != null) {
            String title = webView.getTitle();
            if (StringChecks.isEmptyNull(title) || TextUtils.equals("about:blank", title)
                    || (webView.getOriginalUrl().indexOf("//") > 0
                    && title.equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2)))) {
                // 保证最小时间过度后再关闭
                ExternalIntentHandler.setWebLogin(false);
                // After 300 ms a back press is tried first, and the fragment finishes without
                // animation only if nothing handled it.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean isOnBack = onBackPress();
                        if (!isOnBack) {
                            finishWithoutAnimation();
                        }
                    }
                }, 300);
            }
        }
    }

    private boolean isLoad;
    private boolean closeOnBack;

    /**
     * 网络错误时，回到页面自动刷新一下
     */
    public void refreshWebIfInError() {
        // Reloads when the web view's parent holds more than two children, which this method
        // treats as an error view being shown over the page.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null && parent.getChildCount() > 2) {
            webView.reload();
        }
    }

    private OnWebViewEventListener webViewEventListener = new OnWebViewEventListener() {

        @Override
        public void onWebViewEvent(CustomWebView webview, int operateId, Object parameter) {
            // Event 0 and event 3 both clear pending history, so history is cleared once whichever
            // comes first; event 4 passes the page title.
            switch (operateId) {
                case 0:
                    mLoadDataSucessed = false;
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                            // do nothing
                        }
                    }
                    break;
                case 3:
                    mLoadDataSucessed = true;
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                            // do nothing
                        }
                    }
                    break;
                case 4: {
                    pageName = (String) parameter;
                    // The title bar shows the page title only when titles are shown, the title is
                    // non-empty, and it does not contain a specific host string.
                    if ((showTitle) && !TextUtils.isEmpty(pageName) && !pageName.contains("reader.example")) {
						titleBar.setTitle(pageName);
                    }
                }
            }
        }
    };

    private class CoverViewClickListener implements OnlineCoverView.TitleIconClickListener {
        @Override
        public void onTitleIconClick(OnlineCoverView v, int id, Object tag) {
            // Id 1 finishes the fragment when closeOnBack is set and otherwise acts as the
            // activity's back press; id 2 clears the cover stack on the bookshelf or finishes the
            // activity; id 4 opens the shopping cart.
            switch (id) {
                case 1: {
                    if (closeOnBack) {
                        finish();
                    } else {
                        getActivity().onBackPressed();
                    }
                    break;
                }
                case 2: {
                    if (getActivity() instanceof ActivityBookShelf) {
                        getCoverFragmentManager().clearTop();
                    } else {
                        getActivity().finish();
                    }
                    break;
                }
                case 4: {
                    openShoppingCart();
                    break;
                }
            }
        }
    }

    void openShoppingCart() {
        int mNavigatorIndex = 0;
        ArrayMap<String, String> arg = new ArrayMap<>();
        arg.put("pos", "online" + "#"
                + String.valueOf(mNavigatorIndex));
        BEvent.event("shopping_cart", arg);
        String mAccountName = Account.getInstance().getUserName();
        // With no network only a toast is shown; without a user name or token the login screen is
        // launched and the cart opens after login; otherwise the shop page is pushed with the user
        // name appended to its URL.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
        } else if (TextUtils.isEmpty(mAccountName) || !Account.getInstance().hasToken()) {
            launchLoginForShop();
        } else {
            startFragment(newInstance(URL.URL_ONLINE_SHOP_ENTRANCE + mAccountName));
        }
    }

    /**
     * Set when login is started for the shop, so the login result opens the shop instead of
     * running a page action.
     */
    private boolean waitingLoginForShop;
    public void launchLoginForShop() {
        waitingLoginForShop = true;
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.OnlineShop);
        // Request code 28672 is the one onActivityResult checks for this login result.
        startActivityForResult(intent, 28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The whole result handling is in one try block, so an exception in any branch ends
        // processing for that result silently.
        try {

            if (intent != null && intent.getExtras() != null) {
                String action = intent.getAction();
                // A payment-app action is turned into app message 614 on success or 615 otherwise,
                // carrying payStatus and payExtra as arguments.
                if (!StringChecks.isEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1) {// 支付宝快捷支付
                    boolean isSuccess = false;
                    if (action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
                        isSuccess = true;
                    }
                    // 支付宝一键支付回调
                    APP.sendMessage(isSuccess ? 614 : 615, payStatus,
                            payExtra);

                } else if (!TextUtils.isEmpty(intent.getExtras().getString("pay_result"))) {
                    // 银联支付结果
                    String payResult = intent.getExtras().getString("pay_result");
                    payStatus = 2;
                    if (payResult.equalsIgnoreCase("success")) {
                    }
                }
            }
            // Runs before the request-code switch, so an op_finish result with Refresh 1 reloads
            // the page whatever the request code was.
            refreshOnOpFinish(resultCode, intent);

            switch (requestCode) {
                case 186:// 上传头像
                    if (resultCode == Activity.RESULT_OK) {
                        // After picking an icon, the crop editor opens under request 187 when
                        // slicing is on; otherwise the picture is scaled and uploaded at once.
                        if (UploadIconHelper.mIsSlice) {
                            Intent it = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                            it.putExtra("Album", UploadIconHelper.getIconUri());
                            startActivityForResult(it, 187);
                        } else {
                            String mPicPath = UploadIconHelper.scaleOriginPic(UploadIconHelper.getIconUri().toString());
                            UploadIconHelper.uploadIcon((ActivityBase) getActivity(), mPicPath, true);
                        }
                    }
                    break;
                case 187:// 编辑头像返回
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            try {
                                String jsonStr = intent.getExtras().getString("upload_state");
                                loadUploadJumpUrl(jsonStr);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            break;
                        // Result 156 from the editor opens the camera once permission is granted,
                        // and its result comes back as request 186 again.
                        case 156:
                            // 打开照相机
                            PermissionUtils.checkCameraPermissionIfNotRequest(new Runnable() {

                                @Override
                                public void run() {
                                    startActivityForResult(UploadIconHelper.getPhotoIntent(), 186);
                                }
                            });
                    }
                    break;
                case 8454:
                    if (intent != null && resultCode == Activity.RESULT_OK) {// 支付完成刷新
                        // The fee id goes to the page's emojiOrderFinishToWeb script; a missing
                        // extra sends -1.
                        int feeId = intent.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
                        webView.loadUrl("javascript:"
                                + "emojiOrderFinishToWeb" + "(" + feeId
                                + ")");
                    }
                    break;
                case 8451:// 付费

                    // Result code 2 cancels the current fee download; a cancel closes the page if
                    // it is blank.
                    if (intent == null || resultCode != Activity.RESULT_OK) {
                        if (resultCode == 2) {
                            FeeDownloadTask task = FeeManager.getInstance()
                                    .getCurrFee();
                            EbookDownloadManager.getInstance().cancelTask(
                                    task.getFilePathName());
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            closeBlankPage();
                        }
                    } else {
                        try {
                            ExternalIntentHandler.setWebLogin(false);
                            // The data extra is a URI whose url parameter is the next page; with
                            // ref=order inside ActivityFee the activity result is set to OK and
                            // the page closed, otherwise the current fee task restarts with that
                            // URL or the web view routes it as a link.
                            Uri srcURL = Uri.parse(intent.getStringExtra("data"));
                            String jump_url = srcURL.getQueryParameter("url");
                            if (!StringChecks.isEmptyNull(jump_url)) {
                                jump_url = URL.appendURLParamNoSign(jump_url);
                                String ref = srcURL.getQueryParameter("ref");
                                if (!StringChecks.isEmptyNull(ref)
                                        && TextUtils.equals(ref, "order")) {
                                    if (getActivity() instanceof ActivityFee) {
                                        Intent addIntent = new Intent();
                                        addIntent.putExtra("from_login", true);
                                        getActivity().setResult(Activity.RESULT_OK, null);
                                        ExternalIntentHandler.setWebLogin(true);
                                        closeBlankPage();
                                    } else {
                                        FeeDownloadTask task = FeeManager.getInstance()
                                                .getCurrFee();
                                        if (task != null) {
                                            task.start(jump_url, task.getFilePathName(), task.getType());
                                        } else {
                                            webView.shouldOverrideUrlLoading(webView, jump_url);
                                        }
                                    }
                                } else {

                                    webView.shouldOverrideUrlLoading(webView, jump_url);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 28672:
                    Bundle bundle = null;
                    if (intent != null) {
                        bundle = intent.getExtras();
                    }

                    if (resultCode == Activity.RESULT_OK) {
                        if (waitingLoginForShop) {// 点击购物车登陆后
                            waitingLoginForShop = false;
                            if (Account.getInstance().hasToken() && getFragmentManager() != null) {
                                startFragment(WebFragment.newInstance(URL.URL_ONLINE_SHOP_ENTRANCE + Account.getInstance().getUserName()));
                            }
                        } else {
                            // For logins not started from the shop, the data extra is run as a
                            // page action after 300 ms; a result without extras does nothing.
                            final String payload = (bundle == null) ? "" : bundle.getString("data");
                            if (bundle != null) {
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleJsAction(payload);
                                    }
                                }, 300);
                            }
                        }
                    } else {
                        waitingLoginForShop = false;
                    }
                    break;

                case 36864:
                    if (webView != null) {
                        webView.reload();
                    }
                    break;

                case 8457:
                    // A callback name in the extras is called in the page with no arguments.
                    if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                        String callback = intent.getExtras().getString("callback");
                        if (webView != null && !StringChecks.isEmptyNull(callback)) {
                            webView.loadUrl("javascript:" + callback + "()");
                        }
                    }

                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 收到操作完成且需要刷新的结果时，重新加载页面
     *
     * @param resultCode
     * @param intent
     */
    private void refreshOnOpFinish(int resultCode, Intent intent) {
        // Only result code 910027 with actionName op_finish and Refresh 1 triggers the reload; any
        // other result is ignored here.
        if (resultCode == 910027 && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String actionName = extras.getString("actionName");
                String Refresh = extras.getString("Refresh");
                if ("op_finish".equals(actionName) && "1".equals(Refresh)) {
                    if (getWebView() != null) {
                        getWebView().reload();
                    }
                }
            }
        }
    }

    /**
     * Records the URL as the last request even when the web view is gone and nothing is loaded.
     */
    private void loadUrlDirect(String url) {
        mLastRequestUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public String getRequestUrl() {
        return mLastRequestUrl;
    }

    /**
     * Replaces currentUrl, which changes getKey and later nav-again reloads, but does not mark
     * history for clearing or update mLastRequestUrl.
     */
    public void resetUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            currentUrl = url;
            webView.loadUrl(url);
        }
    }

    /**
     * 处理web界面的跳转，以及缓存的刷新
     */
    private void handleJsAction(String jsonStr) {
        try {
            if (jsonStr != null) {
                // Expects ActionType, Url and NavIndex. Example:
                // {"ActionType":"goUrl","Url":"u","NavIndex":"-1"} opens u from the current
                // activity; any other NavIndex loads u here, and a non-numeric one throws and is
                // only logged.
                JSONObject jsonObject = new JSONObject(jsonStr);
                String actionType = jsonObject.optString("ActionType", "");
                String url = jsonObject.optString("Url", "");
                String navIndex = jsonObject.optString("NavIndex", "0");
                if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
                    if (navIndex.equalsIgnoreCase("-1")) {
                        Activity act = APP.getCurrActivity();
                        if (act != null) {
                            OnlineUrlLauncher.startOnlineURL(act, url, false);
                        }
                    } else {
                        loadURL(url, Integer.parseInt(navIndex));
                    }

                } else {
                    // Any other action applies the CacheCleaner replacement for the current page,
                    // as onResume does.
                    String originUrl = webView == null ? "" : webView.getOriginalUrl();
                    if (!TextUtils.isEmpty(originUrl)) {
                        if (CacheCleaner.isUpdateUsr(originUrl)) {
                            String url2 = CacheCleaner.get(originUrl);
                            CacheCleaner.remove(originUrl);
                            if (!TextUtils.isEmpty(url2)) {
                                webView.enableChlearHistory();
                                webView.loadUrl(url2);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saved as true, so a restored fragment loads its page.
        outState.putBoolean(IS_LOAD, true);
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    public CustomWebView getWebView() {
        return webView;
    }


    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return progressWebView != null ? progressWebView.getSwipeRefreshLayout() : null;
    }

    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public NestedScrollWebView getShadowProgressWebView() {
        return shadowWebView;
    }

    private boolean timedOut = false;

    @Override
    public void setIsTimeOut(boolean value) {
        timedOut = value;
    }

    public boolean isTimeOut() {
        return timedOut;
    }

    @Override
    public void onLoadHelpCenter() {
        coverView.setHomeIconVisiable(View.GONE);
        coverView.removeMenuAudioView();
        // The feedback menu is inflated only when the title bar has no visible menu items, so
        // repeated calls do not add it twice.
        if (coverView.getTitleBar() != null && coverView.getTitleBar().getMenu() != null && !coverView.getTitleBar().getMenu().hasVisibleItems()) {
            coverView.getTitleBar().inflateMenu(R.menu.menu_webfragment);
            MenuItem item = coverView.getTitleBar().getMenu().findItem(R.id.menu_webfragment_top_id);
            item.setTitle(APP.getString(R.string.feedback_response));
            coverView.getTitleBar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (((OnlineHelper) mHelper).mIsPause) {// 防止点击太快，退出显示后再处理
                        return true;
                    }
                    BEvent.event("myFeedback");
                    startFragment(WebFragment.newInstance(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                    return true;
                }
            });
            coverView.getTitleBar().onThemeChanged(true);
        }
    }

    @Override
    public void showPhotoDialog(String uploadUrl, int position) {
        // The upload URL and position are packed into message 910028 and sent to the fragment's
        // handler.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("uploadUrl", uploadUrl);
        bundle.putInt("position", position);
        msg.what = 910028;
        msg.setData(bundle);
        getHandler().sendMessage(msg);
    }

    @Override
    public void setTileBarIconVisiable(AbsDownloadWebView webView, final int iconId, final int visiable) {
        // Only requests from this fragment's own web view are applied. iconId is a bit mask: bit 1
        // sets the back icon, bit 2 the home icon, so 3 sets both to the same visibility.
        if (webView == this.webView) {
            coverView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((iconId & 1) != 0) {
                        coverView.setBackIconVisiable(visiable);
                    }
                    if ((iconId & 2) != 0) {
                        coverView.setHomeIconVisiable(visiable);
                    }
                }
            }, 20);
        }
    }

    @Override
    public boolean hasWebView() {
        return true;
    }

    public void setTitleShadowVisible(boolean show) {
        coverView.setTitleShadowVisible(show);
    }

    private static class WeakHttpEventListener implements HttpEventListener {
        /**
         * Results arrive on the download thread, so the web view is called through a main-looper
         * handler.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Held weakly so a running download does not keep a closed fragment alive.
         */
        private WeakReference<WebFragment> weakFragment;
        private String isEnd;

        public WeakHttpEventListener(WebFragment fragment, String isEND) {
            weakFragment = new WeakReference<WebFragment>(fragment);
            isEnd = isEND;
        }

        @Override
        public void onHttpEvent(BaseHttpRequest httpClient, int event, Object obj) {
            // Results are dropped when the fragment is gone, it has no download handler, or a stop
            // request is pending after a refresh.
            if (weakFragment == null || weakFragment.get() == null
                    || weakFragment.get().downloadHandler == null
                    || weakFragment.get().downloadHandler.hasMessages(MSG_STOP_DOWNLOAD)) {
                return;
            }
            switch (event) {
                case HttpConstants.EVENT_ON_ERROR:
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (weakFragment == null || weakFragment.get() == null
                                    || weakFragment.get().webView == null) {
                                return;
                            }
                            // Errors call setIntroCurrent with an empty body and status 0;
                            // successes pass the quoted body with status 1; both pass isEnd.
                            weakFragment.get().webView.loadUrl("javascript:setIntroCurrent('','0','" + isEnd
                                    + "')");
                        }
                    });
                    break;
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (weakFragment == null || weakFragment.get() == null
                                    || weakFragment.get().webView == null) {
                                return;
                            }
                            weakFragment.get().webView.loadUrl("javascript:setIntroCurrent(" + toJsString(String.valueOf(obj)) + ",'1','" + isEnd
                                    + "')");
                        }
                    });
                    break;
            }
        }
    }

    private Handler downloadHandler;
    private HandlerThread downloadThread;

    /**
     * Each call starts a new background thread and replaces downloadHandler; URLs are fetched one
     * at a time in list order. Example: a,b,c queues three requests with isEnd 0, 0 and 1;
     * String.split drops trailing empties, so a, gives one request.
     */
    public void downloadHtml(String urls) {
        if (TextUtils.isEmpty(urls)) {
            return;
        } else {
            final String[] urlList = urls.split(",");
            downloadThread = new HandlerThread("downloadHtml", Process.THREAD_PRIORITY_BACKGROUND);
            downloadThread.start();
            downloadHandler = new Handler(downloadThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    HttpChannel channel = new HttpChannel();
                    String finished = bundle.getString("isEnd");
                    String url = bundle.getString("url");
                    channel.setOnHttpEventListener(new WeakHttpEventListener(WebFragment.this, finished));
                    // The synchronous fetch blocks the download thread until it ends, which keeps
                    // later messages queued and the requests in order.
                    channel.getUrlStringSync(url);
                }
            };
            for (int i = 0; i < urlList.length; i++) {
                Message msg = Message.obtain();
                msg.what = MSG_DOWNLOAD_URL;
                Bundle bundle = new Bundle();
                bundle.putString("url", urlList[i]);
                bundle.putString("isEnd", (i == urlList.length - 1) ? "1" : "0");
                msg.setData(bundle);
                downloadHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Results delivered to the fragment are checked for the op_finish refresh before the base
        // class handles them.
        refreshOnOpFinish(resultCode, data);
        super.onFragmentResult(requestCode, resultCode, data);
    }

    // 上报页面停留时长
    private void reportStayEvent() {
        // Stay time is reported only for URLs containing a specific mall host string and
        // pca=discovery; staytime is the elapsed milliseconds since onCreate.
        if (!TextUtils.isEmpty(currentUrl) &&
                currentUrl.contains("mall.reader.example") && currentUrl.contains("pca=discovery")) {
            ArrayMap<String,String> params = new ArrayMap<>();
            params.put("page_type", "e_reader");
            params.put("cli_res_type", "stay");
            params.put("begintime", String.valueOf(createTimeStamp));
            long stayTime = SystemClock.elapsedRealtime() - createElapsedTime;
            params.put("staytime", String.valueOf(stayTime));
            BEvent.showEvent(params, true, null);
        }
    }

    private final String fixedId = "1";
    private long createTimeStamp = 0;
    private long createElapsedTime = 0;

    @Override
    protected String getKey() {
        return currentUrl;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Returns an empty string when there is no URL, otherwise the key query parameter, or null
     * when the parameter is absent or parsing throws.
     */
    public String getPageKey() {
        String key = "";
        if(!TextUtils.isEmpty(currentUrl)) {
            key = null;
            try {
                key = Uri.parse(currentUrl).getQueryParameter("key");
            } catch (Throwable th) {
            }
        }
        return key;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The helper gets configuration changes only in multi-window mode.
        if(APP.isInMultiWindowMode) {
            ((OnlineHelper) mHelper).onConfigurationChanged(newConfig);
        }
    }
    @Override
    public int getInputMode() {
        // Resize mode makes the page shrink above the soft keyboard instead of being covered by
        // it.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}
