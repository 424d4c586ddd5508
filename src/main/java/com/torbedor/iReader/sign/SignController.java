/*
 * Keeps one shared controller that supplies the bookshelf header with three things: today's
 * sign-in state, a rotating list of book digests with a calendar card in front, and reading-time
 * data. onCreate registers a receiver for minute ticks and the app's network-change action. It
 * then loads today's sign row from the database, adds the button and tip fields kept in
 * preferences, and starts network requests. Digest loading runs in two steps: a calendar request
 * first, and its listener then starts the digest-list request on success and on error alike.
 * Results reach the SignBlock listener on the main thread as integer change codes. The switchOn
 * flag gates most requests, and two persisted indexes choose which digest is on screen.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.BackgroundTask;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpCacheAvailableListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Built lazily by getInstance and dropped by onDestory, so the next getInstance makes a new
 * instance that rereads the persisted indexes and the switch from preferences.
 */
public class SignController {

    private static final String TAG = "SignController";
    private static SignController instance;
    /**
     * Set both from the cached response (without notifying) and from the network response (which
     * notifies with code 2).
     */
    private ReadTimeData readTimeData;
    public static final String DEFAULT_BOOKDIGEST = "default_bookdigest";
    private static final String SHOW_SIGN_DATE_KEY = "showSignDate";
    /**
     * Appended after the common URL parameters when the sign page is opened.
     */
    private static final String SIGN_PARAMS = "&pk=client_ShfDe_Punch";
    private SignData signData;
    /**
     * Read and written only while holding digestLock, through setCurrentDigest, getCurrentDigest
     * and getBookDigest.
     */
    private DigestData currentDigest;
    /**
     * Wraps the calendar response as a DigestData with mDataType 1; isDefault is true when the
     * response did not parse.
     */
    private DigestData calendarDigest;
    /**
     * Reentrant, so getBookDigest can call getBookDigestByIndex while it already holds the lock.
     */
    private ReentrantLock digestLock = new ReentrantLock();
    /**
     * Loaded from the preference "bksh_head_recommend_switch" and defaults to true; when false,
     * requests and most result handling are skipped.
     */
    private boolean switchOn;
    /**
     * When a real calendar was merged, index 0 holds the calendar entry and the book digests
     * follow it.
     */
    private List<DigestData> bookDigests;
    /**
     * Receives onDataChanged with the codes used here: 1 for a digest refresh, 2 for read time, 4
     * for sign data, 7 for a day change, and SignBlock.DIGEST.
     */
    private SignBlock signListener;
    private BroadcastReceiver timeReceiver;
    /**
     * A new instance is made for each request, and requestType picks which result branch runs.
     */
    private class SignRequestListener implements HttpEventListener {
        static final int TYPE_SIGN = 0;
        static final int TYPE_DIGEST = 1;
        static final int TYPE_CALENDAR = 2;
        private int requestType;
        /**
         * Used only by the calendar type, to hand the digest cache mode on to loadBookDigestList;
         * it is -1 when the one-argument constructor is used.
         */
        private int cacheMode;

        SignRequestListener(int type) {
            this(type, -1);
        }

        SignRequestListener(int type, int cmode) {
            this.requestType = type;
            this.cacheMode = cmode;
        }

        @Override
        public void onHttpEvent(BaseHttpRequest httpClient, int eventType,
                Object param) {
            switch (eventType) {
                case HttpConstants.EVENT_ON_RESP_HEAD:
                    // Runs for every request type, so each response header updates the server
                    // time.
                    Util.setServerTimeFromHeader(param);
                    break;
                case HttpConstants.EVENT_ON_ERROR:
                    // On a digest network error the view is refreshed anyway, so it shows whatever
                    // digests are already held.
                    if (1 == requestType) {
                        SignHelper.saveLog("从服务端获取书摘发生网络错误 ");
                        refreshDigestView();
                    }
                    // A failed calendar request still starts the digest list with the same cache
                    // mode; calendarDigest keeps its earlier value in that case.
                    if (2 == requestType) {
                        loadBookDigestList(cacheMode);
                    }
                    break;
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if (2 == requestType) {
                        CalendarBean calendarBean = CalendarBean
                                .parseCalendarBean(String.valueOf(param));
                        // A null parse still produces an entry, marked isDefault, which
                        // mergeCalendarIntoDigests will not insert and refreshDigestView will not
                        // report.
                        calendarDigest = new DigestData();
                        calendarDigest.mDataType = 1;
                        calendarDigest.mCalendar = calendarBean;
                        calendarDigest.isDefault = (calendarBean == null);

                        // 如果下载日历信息失败也要假装请求成功
                        loadBookDigestList(cacheMode);
                    }

                    // A calendar response also reaches this point, but with requestType 2 neither
                    // inner branch matches. When the switch is off, or param is not a String, only
                    // the calendar merge runs.
                    if (switchOn && param instanceof String) {
                        if (requestType == TYPE_SIGN) {
                            // 获取所有标签tip
                            SignData signData = SignHelper
                                    .parseSign((String) param);
                            if (signData != null) {
                                SignController.this.signData = signData;
                                // The row goes to the database, and the button and tip fields go
                                // to preferences, where restoreSignData later lays them over the
                                // row read back from the database.
                                DBAdapter.getInstance().insertSignData(
                                        SignController.this.signData);
                                persistSignData(signData);
                                // 加价信息插入Tip
                                SignController.this.signData = PriceRemindManager.getInstance()
                                        .addPriceRemindTip(signData);
                                notifyDataChanged(4);
                                // This timestamp is what canGetNewSign measures against.
                                recordSignRequestTime();
                            }
                        } else if (1 == requestType) {
                            List<DigestData> digestData = DigestData.parseBookDigestList((String) param);
                            // A non-empty list replaces the held one and gets the calendar
                            // prepended. Stamping the day here makes isNewDay false for the rest
                            // of the day, so requestBookDigest stops forcing network-only mode.
                            if (digestData != null && digestData.size() > 0) {
                                bookDigests = digestData;
                                mergeCalendarIntoDigests();
                                refreshDigestView();
                                // 记录请求的时间
                                recordDigestRequestTime();
                                recordRequestDay();
                            } else if (bookDigests == null || bookDigests.size() == 0){
                                if (calendarDigest != null) {
                                    // 记录请求的时间
                                    recordRequestDay();
                                }
                                mergeCalendarIntoDigests();
                                refreshDigestView();
                            }
                        }
                    }else {
                        mergeCalendarIntoDigests();
                    }
                    break;
                default:
                    break;
            }
        }
    };

      private SignController() {
          // Both indexes start from the persisted next-to-show value, so the rotation continues
          // across restarts within one day.
          mDigestShuldShowIndex = SPHelper.getInstance().getInt("KEY_DIGEST_SHOW_NUMBER", 0);
          mDigestShowIndex = mDigestShuldShowIndex;
          // On a new day, or when the calendar was not shown today, both indexes go back to 0 so
          // the calendar at index 0 comes first.
          if (isNewDay()) {
              SPHelper.getInstance().setBoolean("calendar_show", false);
              resetDigestIndex();
          } else {
              boolean show = SPHelper.getInstance().getBoolean("calendar_show", false);
              if (!show) {
                  resetDigestIndex();
              }
          }
        switchOn = SPHelper.getInstance().getBoolean("bksh_head_recommend_switch", true);
    }

    /**
     * Double-checked creation under the class lock keeps two threads from each building an
     * instance on first use.
     */
    public static SignController getInstance() {
        if (instance == null) {
            synchronized (SignController.class) {
                if(instance==null){
                    instance = new SignController();
                }
            }
        }
        return instance;
    }

    /**
     * All listener callbacks are posted to the main looper through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onCreate(Context ctx) {
        // Order matters: the receiver is registered first, and the network sign request is skipped
        // when today's row is already marked signed.
        registerTimeReceiver(ctx);
        String today = SignHelper.getFormatToday();
        String userId = SignHelper.getUserID();
        signData = DBAdapter.getInstance().querySignData(userId, today);
        restoreSignData(signData);
        if (signData == null || !signData.is_signed) {
            requestSignData();
        }
        // Read time is requested twice: first with mode 13 through the cache listener, then with
        // network-only mode 10.
        requestReadTime(false);
        requestReadTime(true);
    }

    /**
     * The shelf shows again: a digest that the rotation moved on to while it was away is shown now.
     */
    public void onResume() {
        if (needRefreshDigest()) {
            notifyDataChanged(SignBlock.DIGEST);
        }
    }

    public void onDestory(Context ctx) {
        unregisterTimeReceiver(ctx);
        // Clearing the singleton here means a later getInstance starts again from preferences.
        instance = null;
    }

    /**
     * 请求阅读时长
     */
    public void requestReadTime(final boolean netOnly) {
        if (!switchOn) {
            return;
        }

        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
                switch (eventType) {
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (switchOn && param instanceof String) {
                            readTimeData = ReadTimeData.parseReadTime((String) param);
                            if (readTimeData != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (signListener != null) {
                                            signListener
                                                    .onDataChanged(2);
                                        }
                                    }
                                });
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        // netOnly picks mode 10 and otherwise mode 13, the same mapping that requestBookDigest
        // uses.
        int mode = netOnly ? 10 : 13;
        channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {

            @Override
            public boolean isCacheAvailable(String strCache) {
                // Returns true whatever the parse gives and does not notify the listener; the
                // parsed value is simply ready for getReadTimeData.
                readTimeData = ReadTimeData.parseReadTime(strCache);
                return true;
            }
        });
        final int cacheMode = mode;
        BackgroundTask task = new BackgroundTask() {

            @Override
            public void run() {
                String date = SignHelper.getFormatToday();
                String sign = URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME);
                // The third argument is the hashCode of today's formatted date string.
                channel.getUrlString(sign, cacheMode, date.hashCode());
            }
        };
        task.start();
    }
    
    public ReadTimeData getReadTimeData() {
        return readTimeData;
    }

    public void setSignListener(SignBlock l) {
        signListener = l;
    }

    private boolean isLoggedIn() {
        return !TextUtils.isEmpty(Account.getInstance().getUserName());
    }
    
    private boolean isNetworkAvailable(){
        return DeviceInfor.getLastNetType(APP.getAppContext())!=HttpConstants.NET_TYPE_INVALID;
    }

    /**
     * A logged-in user gets the server's buttonUrl, or the default jump URL when it is empty, with
     * the common parameters and SIGN_PARAMS appended. Otherwise the login screen is started for a
     * result. Both paths then log the same two events.
     */
    public void gotoSignPage() {
        if (isLoggedIn()) {
            String buttonUrl = SIGN_PARAMS;

            String url = null;
            if (signData != null && !TextUtils.isEmpty(signData.buttonUrl)) {
                url = signData.buttonUrl;
            }
            if (TextUtils.isEmpty(url)) {
                url = URL.URL_SIGN_JUMP_DEFAULT;
            }
            OnlineUrlLauncher.startURL(URL.appendURLParam(url) + buttonUrl, "");
        } else {
            // 拉起登录
            Activity activity = APP.getCurrActivity();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.Person);
            activity.startActivityForResult(intent, 28672);
            Util.overridePendingTransition(activity, R.anim.push_bottom_in,
                    R.anim.options_panel_out);
        }
        // "1" only when sign data exists and is marked signed; a null signData gives "0".
        String tg = (signData != null && signData.is_signed) ? "1" : "0";
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("tg", tg);
        BEvent.event("bookRecDe", map);

        Map<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "digest");
        eventMap.put("cli_res_type", "sign_in");
        // With no sign data, the click is labelled with the unsigned string resource.
        String signText = signData != null ? signData.buttonText : APP.getString(R.string.sign_unsigned);
        eventMap.put("cli_res_name", signText);
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Turning the switch off dismisses the sign block; turning it on requests nothing by itself.
     */
    public void setIsSwitchOn(boolean isSwitchOn) {
        this.switchOn = isSwitchOn;
        if (!switchOn && signListener != null) {
            signListener.dismissSignBlock();
        }
    }

    /**
     * Fetches only while the switch is on and today is not yet marked signed; requestSignDataForce
     * below drops the signed check.
     */
    public void requestSignData() {
        if (switchOn && (signData == null || !signData.is_signed)) {
            fetchSignData();
        }
    }

    public void requestSignDataForce() {
        if (switchOn) {
            fetchSignData();
        }
    }
    
    /**
     * On a new day, netOnly is forced to true: a call with false right after midnight still uses
     * mode 10 until recordRequestDay runs.
     */
    public void requestBookDigest(boolean netOnly) {
        boolean isNewDay = isNewDay();
        if (isNewDay) {
            netOnly = true;
        }
        int cacheMode = netOnly ? 10 : 13;
        fetchBookDigest(cacheMode);
    }
    /**
     * 先获取日历信息异步获取书摘
     */
    private void fetchBookDigest(final int bookDigestcacheMode) {
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new SignRequestListener(
                SignRequestListener.TYPE_CALENDAR, bookDigestcacheMode));
        SignHelper.saveLog("开始获取日历");
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        AccountLoginBase.addSignParam(params);
        String paramStr = Util.getUrledParamStr(params, "usr");
        //获取书摘时日历用的日期是当期的默认时间参数date= 后面无参数
        String url = URL.appendURLParam(URL.URL_CALENDAR + paramStr + "&date=");
        final String requestUrl = url;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                channel.getUrlString(requestUrl, 2, 1);
            }
        }, "requestCalendar");
        thread.start();
    }
    /**
     * 请求最新签到
     */
    private void fetchSignData() {
        // Issued directly from this method without starting a thread, unlike the calendar and
        // digest requests.
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new SignRequestListener(
                SignRequestListener.TYPE_SIGN));
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        AccountLoginBase.addSignParam(params);
        String url = URL.appendURLParam(URL.URL_SIGN_DATA);
        channel.getUrlString(url, params);
    }


    /**
     * The cache listener fills bookDigests from the cached string and picks the current digest at
     * mDigestShowIndex when that index is in range.
     */
    private void loadBookDigestList(final int cacheMode) {
            if (!switchOn) {
                return;
            }
            final HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new SignRequestListener(
                    SignRequestListener.TYPE_DIGEST));
            SignHelper.saveLog("开始获取书摘");
            channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {

                @Override
                public boolean isCacheAvailable(String strCache) {
                    bookDigests = DigestData.parseBookDigestList(strCache);
                    if (bookDigests != null) {
                        mergeCalendarIntoDigests();
                        if (bookDigests.size() > 0 && mDigestShowIndex < bookDigests.size()) {
                            // mDigestShowIndex < bookDigests.size()  防止索引超出列表范围
                            setCurrentDigest(bookDigests.get(mDigestShowIndex));
                        }
                    }

                    // getCurrentDigest may still hold a digest set earlier if the cache gave none.
                    // It returns false only when no current digest exists at all.
                    if (getCurrentDigest() == null) {
                        return false;
                    } else {
                        // Once the digest is past its end time, it is refetched network-only if
                        // more than two hours have passed since the last successful list;
                        // otherwise the cached view stays.
                        boolean expired = ReadTimeHelper
                                .isExpired(getCurrentDigest().mEndTime);
                        // 缓存是过期的，并且规定时间过了，异步再请求一次
                        if (expired && isDigestRequestDue()) {
                            requestBookDigest(true);
                        } else {
                            refreshDigestView();
                        }
                        return true;
                    }
                }
            });
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_LIST);
                    // The third argument is TYPE_DIGEST, which is 1.
                    channel.getUrlString(url, cacheMode, SignRequestListener.TYPE_DIGEST);
                }
            }, "requestBookDigest");
            thread.start();
    }

    /**
     * Reports one exposure block of type "calendar" on the "digest" page.
     */
    public void reportExportCalendar() {
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "日历";
        block.type = "calendar";
        block.pos = "";
        List<ExposeBlock> blocks = new ArrayList<ExposeBlock>();
        blocks.add(block);

        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "expose";
        data.blocks = blocks;
        Util.showEvent(data);
    }

    /**
     * Makes sure a list exists whenever a calendar entry is held, and puts a non-default calendar
     * in front. For example, [A, B] becomes [Cal, A, B], which shifts every book digest up by one
     * index.
     */
    private void mergeCalendarIntoDigests() {
        if (calendarDigest != null) {
            if (bookDigests == null) {
                bookDigests = new ArrayList<DigestData>();
            }
            if (!calendarDigest.isDefault) {
                bookDigests.add(0, calendarDigest);
            }
        }
    }

    /**
     * Exposure is reported and calendar_show is set only when the bookshelf tab is active, a real
     * calendar exists, and index 0 is on screen. That flag makes nextDigestIndex skip the calendar
     * when it wraps around, and it keeps the constructor from resetting the indexes later the same
     * day.
     */
    private void refreshDigestView() {
        notifyDataChanged(1);
        if (MainTabConfig.isInBookShelf() && getCalendar() != null && !getCalendar().isDefault) {
            if (mDigestShowIndex == 0) {
                SPHelper.getInstance().setBoolean("calendar_show", true);
                reportExportCalendar();
            }
        }
    }

    /**
     * Computes the index after the one on screen on the main thread, and downloads its picture
     * ahead of time only for a normal entry (mDataType 0) with a non-empty mPic.
     */
    private void prefetchDigestImage() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    int nextIndex = nextDigestIndex(mDigestShowIndex);
                    if (bookDigests != null && nextIndex >= 0
                            && nextIndex <= bookDigests.size() - 1) {
                        DigestData data = bookDigests.get(nextIndex);
                        if (data != null && data.mDataType == 0
                                && !StringUtil.isEmptyNull(data.mPic)) {
                            final String imgPath = FileDownloadConfig
                                    .getDownloadFullIconPath(data.mPic);
                            VolleyLoader.getInstance().get(data.mPic, imgPath, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * The listener is read when the Runnable runs, so if it is cleared before then, the
     * notification is dropped.
     */
    private void notifyDataChanged(final int type) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (signListener != null) {
                        signListener
                                .onDataChanged(type);
                    }
                }
            });
        }
    }

    /**
     * Runs on the thread pool; a null argument does nothing. Otherwise it replaces, saves and
     * announces the sign data with code 4.
     */
    public void addPriceRemindTip(final SignData signData) {
            ThreadPool.submit(new Runnable() {
                public void run() {
                    if (signData != null) {
                        SignController.this.signData = signData;
                        DBAdapter.getInstance().insertSignData(SignController.this.signData);
                        persistSignData(SignController.this.signData);
                        notifyDataChanged(4);
                    }
                }
            });
    }

    private void persistSignData(SignData signData) {
        if (signData != null) {
            SPHelper.getInstance().setString("KEY_SIGN_BUTTON_ICON_URL", signData.buttonIconUrl);
            SPHelper.getInstance().setString("KEY_SIGN_BUTTON_TXT", signData.buttonText);
            SPHelper.getInstance().setString("KEY_SIGN_BUTTON_URL", signData.buttonUrl);
            SPHelper.getInstance().setString("KEY_SIGN_TIP", signData.tipListStr);
        }
    }

    /**
     * Overwrites the button fields with the stored preferences, each defaulting to "", and
     * rebuilds the tip list from the stored tip string.
     */
    private void restoreSignData(SignData signData) {
        if (signData != null) {
            signData.buttonIconUrl = SPHelper.getInstance().getString(
                    "KEY_SIGN_BUTTON_ICON_URL", "");
            signData.buttonText = SPHelper.getInstance().getString(
                    "KEY_SIGN_BUTTON_TXT", "");
            signData.buttonUrl = SPHelper.getInstance().getString(
                    "KEY_SIGN_BUTTON_URL", "");
            String tipStr = SPHelper.getInstance().getString(
                    "KEY_SIGN_TIP", "");

            SignHelper.parseTipList(signData, tipStr);
        }
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    /**
     * Never returns null: a default is created once and kept until the next fetch or a reset.
     */
    public SignData getSignData() {
        if (signData == null) {
            signData = SignHelper.getDefaultSignData();
        }
        return signData;
    }

    public boolean isNeedShowSign() {
        SignHelper.getFormatToday();
        // The result is just the switch state.
        return switchOn;
    }
    
   /**
    * TIME_TICK arrives once a minute, so the check matches only on the minute when HOUR_OF_DAY is 0
    * and MINUTE is 10. The reload is delayed by a random 0 to 600,000 ms.
    */
   private void onMidnightTick(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DATE.getFixedTimeStamp());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if(hour==0&&minute==10){
            // The Runnable runs on the main looper, so it calls the listener directly with code 7
            // and then refetches digests network-only.
            mainHandler.postDelayed(new Runnable() { // 延时随机请求
                @Override
                public void run() {
                    SignHelper.saveLog("到第二天了");
                    //清空签到数据
                    signData = null;
                    //清空书摘数据
                    setCurrentDigest(null);
                    if(signListener!=null) {
                        signListener.onDataChanged(7);
                    }
                    requestBookDigest(true);
                }
            }, (long) (Math.random()*10*60*1000));
        }
    }
    
    /**
     * Called only when the network is available. Each part is refetched only when missing or still
     * a default placeholder.
     */
    private void onNetworkChanged() {
        //网络变化时，判断需要重新加载数据
        if (signData == null || signData.isDefault) {
            requestSignData();
        }
        if(getCurrentDigest()==null|| getCurrentDigest().isDefault){
            requestBookDigest(true);
        }
    }

    /**
     * 弹出签到组件
     */
    private void showSignBlock() {
        // The popup event is logged only when the block is not already showing. Today's date is
        // stored in SPHelperTemp even when no listener is set.
        if (signListener != null) {
            if (!signListener.isShowingSignBlock()) {
                BEvent.event("bookRecAU_popup");
            }
            signListener.showSignBlock();
        }
        SPHelperTemp.getInstance().setString(SHOW_SIGN_DATE_KEY, SignHelper.getFormatToday());
    }

    /**
     * 用户更换
     */
    public void onChangeAccount() {
        // Sign data is cleared before the refetch, so requestSignData's unsigned check always
        // passes here.
        signData = null;
        clearCachesAndRefresh();
        requestSignData();
        APP.getCurrHandler().post(new Runnable() {

            @Override
            public void run() {
                showSignBlock();
            }
        });
    }
    
    /**
     * 清空缓存并刷新
     */
    private void clearCachesAndRefresh(){
        // Clearing the read-time cache before the network-only requests keeps the previous
        // account's data from being served again.
        ReadTimeHelper.clearReadTimeCache();
        requestBookDigest(true);
        requestReadTime(true);
    }
    /**
     * 登录触发
     */
    public void onLoginAccount(){
        // Repeats onCreate's sign loading for the new user, without the receiver or the read-time
        // requests.
        String today = SignHelper.getFormatToday();
        String userId = SignHelper.getUserID();
        signData = DBAdapter.getInstance().querySignData(userId, today);
        restoreSignData(signData);
        requestSignData();
    }
    
    private void registerTimeReceiver(Context context) {
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                String action = intent.getAction();
                // TIME_TICK arrives every minute; onMidnightTick filters for 00:10.
                if ("android.intent.action.TIME_TICK".equals(action)) {
                    onMidnightTick();
                } else if ("com.torbedor.iReader.net.change".equals(action)) {
                    if(isNetworkAvailable()){
                        onNetworkChanged();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("com.torbedor.iReader.net.change");
        // Registered on the context given to onCreate, so onDestory should get a context that can
        // unregister it.
        context.registerReceiver(timeReceiver, intentFilter);
    }

    private void unregisterTimeReceiver(Context context) {
        if (timeReceiver != null) {
            try {
                // An exception here, for example a receiver that was never registered, is printed
                // and ignored; timeReceiver is not cleared.
                context.unregisterReceiver(timeReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setCurrentDigest(DigestData data) {
        try {
            digestLock.lock();
            currentDigest = data;
        } finally {
            digestLock.unlock();
        }
    }

    private DigestData getCurrentDigest() {
        try {
            digestLock.lock();
            return currentDigest;
        } finally {
            digestLock.unlock();
        }
    }

    public DigestData getCalendar() {
        try {
            digestLock.lock();
            return calendarDigest;
        } finally {
            digestLock.unlock();
        }
    }

    /**
     * Returns null for a null or empty list, or any index outside 0 to size minus 1.
     */
    public DigestData getBookDigestByIndex(int index) {
        try {
            digestLock.lock();
            if (bookDigests != null && bookDigests.size() > 0
                    && index >= 0 && index <= bookDigests.size() - 1) {
                return bookDigests.get(index);
            } else {
                return null;
            }
        } finally {
            digestLock.unlock();
        }
    }

    /**
     * Always returns a digest. It picks the entry at the shown index and, when that index is out
     * of range, falls back as follows. For [Cal, A, B] with index 3, index 0 is the calendar, so A
     * at index 1 is shown and both indexes become 1. For [Cal] alone, the calendar is shown, the
     * indexes reset, and digests are refetched.
     */
    public DigestData getBookDigest() {

        try {
            digestLock.lock();
            // When updateShouldShowIndex has moved ahead since the last display, the shown index
            // catches up here.
            if (needRefreshDigest()) {
                mDigestShowIndex = mDigestShuldShowIndex;
            }
            if (bookDigests != null && bookDigests.size() > 0) {
                if (mDigestShowIndex <= bookDigests.size() - 1) {
                    currentDigest = bookDigests.get(mDigestShowIndex);
                    if (currentDigest != null) {
                        // 判断当前是否有在时长内，如果不在时长内，进行外部重新加载
                        if (currentDigest.mDataType != 1
                                && ReadTimeHelper.isExpired(currentDigest.mEndTime)) {
                            if (isDigestRequestDue()) {
                                requestBookDigest(true);
                            }
                        }

                        prefetchDigestImage();
                    }
                } else {
                    currentDigest = bookDigests.get(0);
                    if (currentDigest != null) {
                        if (currentDigest.mDataType == 1) {
                            currentDigest = getBookDigestByIndex(1);
                            if (currentDigest != null) {
                                mDigestShowIndex = 1;
                                mDigestShuldShowIndex = 1;
                            } else {
                                currentDigest = bookDigests.get(0);
                                resetDigestIndex();
                                requestBookDigest(true);
                            }
                        } else {
                            // A normal entry at index 0 is shown, and the rotation restarts from
                            // there.
                            resetDigestIndex();
                        }
                    }
                }
            }
            if (currentDigest == null) {
                // Falls back to SignHelper's default digest when no entry could be chosen.
                currentDigest = SignHelper.getDefaultBookDigest();
            }
        } finally {
            digestLock.unlock();
        }

        return currentDigest;
    }

    /**
     * Advances only while both indexes are equal, so repeated calls before the next display move
     * it just once. The value is persisted so the constructor can restore it. Example: [Cal, A,
     * B], both indexes at 2, calendar already shown: nextDigestIndex(2) gives 1.
     */
    public void updateShouldShowIndex() {
        if (bookDigests != null && mDigestShuldShowIndex == mDigestShowIndex) {
            mDigestShuldShowIndex = nextDigestIndex(mDigestShuldShowIndex);
            SPHelper.getInstance().setInt("KEY_DIGEST_SHOW_NUMBER",
                    mDigestShuldShowIndex);
        }
    }
    
    /**
     * Returns 0 when no list is held. From the last index it wraps to 0, or to 1 when index 0 is a
     * calendar that has already been shown today.
     */
    private int nextDigestIndex(int lastDigestIndex) {
        int nextIndex = 0;
        if (bookDigests != null ) {
            if (lastDigestIndex >= bookDigests.size() - 1) {
                nextIndex = 0 ;
                DigestData dataTemp = getBookDigestByIndex(nextIndex);
                if (dataTemp!= null && dataTemp.mDataType == 1 
                        && SPHelper.getInstance().getBoolean("calendar_show", false)) {
                    nextIndex = 1 ;
                }
            } else {
                nextIndex = lastDigestIndex + 1;
            }
        }
        return nextIndex;
    }

    /**
     * The shown index is what is on screen; the should-show index is the next one to display. The
     * two differ only between updateShouldShowIndex and the next getBookDigest.
     */
    public volatile int mDigestShowIndex = 0;
    public volatile int mDigestShuldShowIndex = 0;
    public static final String SHELF_READ_DATE = "shelfReadDate";
    public static final String SHELF_READ_TIME = "shelfReadTime";
    public static final String SHELF_TOTAL_TIME = "shelfTotalTime";
    public boolean needRefreshDigest() {
        return mDigestShuldShowIndex != mDigestShowIndex;
    }
    
    private void resetDigestIndex() {
        mDigestShowIndex = 0;
        mDigestShuldShowIndex = 0;
    }

    /**
     * True when more than two hours have passed since the last recorded digest list. An absent
     * record reads as 0, so the first check is always due. Example: recorded at 10:00:00, now
     * 12:00:01, the gap is 7,201,000 ms, which is more than 7,200,000.
     */
    private boolean isDigestRequestDue() {
        long time = SPHelper.getInstance().getLong("KEY_LAST_REQUEST_DIGEST_TIME", 0L);
        long currentDate = System.currentTimeMillis();
        return (currentDate - time > DateUtils.HOUR_IN_MILLIS * 2);
    }

    private void recordDigestRequestTime() {
        long currentDate = System.currentTimeMillis();
        SPHelper.getInstance().setLong("KEY_LAST_REQUEST_DIGEST_TIME", currentDate);
    }
    /**
     * Compares yyyyMMdd in the device's default time zone with the day stored by recordRequestDay;
     * a missing stored day counts as a new day.
     */
    private boolean isNewDay() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String curDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String lastDate = SPHelper.getInstance().getString("KEY_LAST_REQUEST_DAY","");
        return !curDate.equals(lastDate);
    }
    private void recordRequestDay() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String curDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        SPHelper.getInstance().setString("KEY_LAST_REQUEST_DAY", curDate);
    }

    private void recordSignRequestTime() {
        long currentDate = System.currentTimeMillis();
        SPHelper.getInstance().setLong("KEY_SIGN_LAST_REQUEST_TIME", currentDate);
    }

    private long getSignRequestTime() {
        // With no record, the default is the current time, so the gap is about 0.
        return SPHelper.getInstance().getLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
    }

    /**
     * cacheTime is in seconds. Example: cacheTime 300 with the last request at 10:00:00 gives true
     * from 10:05:00 on. With no recorded time, it is true only when cacheTime is 0 or less.
     */
    public boolean canGetNewSign() {
        long currentDate = System.currentTimeMillis();
        long cacheTime = getSignData().cacheTime;
        return currentDate - getSignRequestTime() >= cacheTime * 1000;
    }
}
