/*
 * Watches paid books on the bookshelf for price drops by keeping a cached record of each book's
 * last known price and comparing it with prices fetched from the server. init loads that cache in
 * the background and prunes old or free entries, and checkBookPrice adds or refreshes entries when
 * books are added. checkRemindBooksInfo splits the cache into batches of up to 12 books. The
 * batches are requested one after another, and each response handler starts the next batch until a
 * missing batch key ends the chain. matchRemindBooks collects the drops into realRemindBooks and
 * tagBooks, which then drive the shelf item tags, the sign-in banner tip and the registered
 * listeners. A second batched chain fills showRemindBooks with detail data for the drop list page
 * and reports through CheckPriceListener; all of this state lives on one singleton shared by
 * background and UI-thread callbacks.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.AddShelfBookInfo;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.item.PriceRemindList;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.net.HttpConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍价格监控
 */
public class PriceRemindManager {


    /**
     * Holds the polling interval, not a boolean: isSwitchOn treats any stored value above zero as
     * on, so one preference is both the switch and the interval.
     */
    private static final String SWITCH_KEY = "key_switch_price_remind"; // 价格监控开关
    public static final String tipId = "-1";// 签到banner中降价提醒tip的固定id
    /**
     * Stores lastRemindBooks as a fastjson array string, which hasRemindBooksChanged later
     * compares against the current tagBooks.
     */
    private static final String LAST_BOOKS_KEY = "key_last_price_remind_books";//上次弹出banner的书籍
    /**
     * isShowSignTip reads this with a default of true, so the banner counts as shown until
     * something stores false.
     */
    private static final String SIGN_TIP_KEY = "key_price_remind_sign_tip_show"; // banner是否已经展示

    public static final String PHP_CHECK_BOOK_PRICE = PluginRely.URL_BASE_PHP + "/zyapi/bookstore/getBookDetail?";//书籍查价
    public static final String PHP_GET_REMIND_BOOK_LIST = PluginRely.URL_BASE_PHP + "/zybk/api/book/detail?";//降价提醒书籍详情

    /**
     * 60 days in milliseconds: 60 × 24 × 60 × 60 × 1000 = 5,184,000,000. The leading 60L keeps the
     * product in long; in int it would overflow past 2,147,483,647.
     */
    public static final long mTwoMonth = 60L * 24 * 60 * 60 * 1000;//默认两个月（毫秒）
    /**
     * A drop counts only when (old − new) / old is strictly above this. For example, old 10 and
     * new 7.9 gives 0.21 and counts, while new 8 gives exactly 0.2 and does not.
     */
    private final float priceDropRatio = 0.2f;// 书籍降价幅度
    private final int pageSize = 12;//每页书籍个数
    /**
     * With 30 cached books there are two full batches plus one batch of 6. With 75 books,
     * min(75/12, 5) = 5 full batches, and the remainder batch is skipped because the page limit is
     * reached, so the last 15 books are not checked.
     */
    private final int maxRequestPages = 5;//一次更新书籍总页数（最多5页，60本）
    /**
     * Set in init from PATH.getBackupDir(), so it is null until init has run.
     */
    private String cacheFilePath;//缓存文件路径
    private String cacheFileName = "remindbookcache";//缓存文件名

    /**
     * Stays -1 until isSwitchOn reloads it from SWITCH_KEY or setPolingTime assigns it;
     * isTime2Request compares in seconds.
     */
    private long pollingTime = -1;    // 刷新间隔时间(单位：秒)
    /**
     * Kept only in memory, so it starts at 0 in every process and the first isTime2Request after
     * launch passes.
     */
    private long lastRequestTime = 0; // 上次刷新记录时间(单位：秒)
    private boolean signTipShown = false;// 降价提醒banner是否已经展示

    private NotifyListener notifyListener; // 查询降价书籍回调
    private CheckPriceListener priceCheckListener; // 书籍查价回调

    /**
     * Keys are batch indexes starting at 0, and fetchRemindBatch treats the first missing key as
     * the end of the chain.
     */
    private ConcurrentHashMap<Integer, List<AddShelfBookInfo>> shelfBookBatches;// 书籍分批次请求（12/per）
    private CopyOnWriteArrayList<AddShelfBookInfo> shelfBooks;// 书架上所有书籍价格信息
    /**
     * Subset of the drops whose shelf items should carry a remind tag; it is rebuilt per check and
     * trimmed by hideRemindTag and resetBSItemsForRemind.
     */
    private List<PriceRemindBook> tagBooks;// 书架上有降价的书籍
    /**
     * Every book that passed the drop test in the last check; it is cleared at the start of each
     * checkRemindBooksInfo and filled batch by batch.
     */
    private List<PriceRemindBook> realRemindBooks;// 书架上所有有降价的书籍
    /**
     * Snapshot of tagBooks taken when the banner was last switched on, restored from
     * LAST_BOOKS_KEY at init.
     */
    private List<PriceRemindBook> lastRemindBooks;// 上次弹出banner的书籍
    /**
     * Filled by mergeDetailInfo from detail responses; it is read by the drop list page through
     * getShowRemindBooks.
     */
    private List<PriceRemindBook> showRemindBooks;// 降价书籍列表

    private List<NotifyListener> notifyListeners; // 书架Fragment注册监听设置NotifyListener
    /**
     * Same keying as shelfBookBatches, but the values are subList views backed by realRemindBooks
     * rather than copies.
     */
    private ConcurrentHashMap<Integer, List<PriceRemindBook>> remindBookBatches;// 降价书籍详情
    /**
     * One Tip instance is reused so that removePriceRemindTip can remove the same object that
     * addPriceRemindTip inserted.
     */
    private SignData.Tip signTip;
    private String orderUrl;
    private String remindMessage;
    private String currentUsr;

    /**
     * Private so that the holder below is the only place an instance is created.
     */
    private PriceRemindManager() {

    }

    public static PriceRemindManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance on the first getInstance call,
     * and class initialization guarantees this runs only once across threads.
     */
    private static class SingletonHolder {
        private static PriceRemindManager instance = new PriceRemindManager();
    }

    /**
     * Resets the in-memory cache and rebuilds it on the thread pool. The order matters: pruning
     * needs the loaded list, and the banner snapshot is independent of it. setCurrentUsr calls
     * this again whenever the user changes.
     */
    public void init() {
        try {
            cacheFilePath = PATH.getBackupDir() + cacheFileName;
            // Must be cleared first, because loadBookCache only reads the file when shelfBooks is
            // null.
            shelfBooks = null;
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    loadBookCache();
                    removeExpiredBooks();
                    loadLastRemindBooks();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LOG.D("readBookCache", e.getMessage());
        }
    }

    /**
     * 加载书籍缓存信息
     */
    private synchronized void loadBookCache() {
        if (shelfBooks == null) {
            String json = FILE.readDecrypt(cacheFilePath);
            LOG.D("readBookCache", json);
            if (json != null) {
                try {
                    List<AddShelfBookInfo> list = JSONArray.parseArray(json, AddShelfBookInfo.class);
                    if (list != null && list.size() > 0) {
                        if (shelfBooks == null) {
                            shelfBooks = new CopyOnWriteArrayList<>();
                        }
                        shelfBooks.clear();
                        shelfBooks.addAll(list);
                    }
                } catch (Exception e) {
                    // An unparseable cache is dropped and its file deleted, so the next load
                    // starts empty instead of failing again.
                    shelfBooks = null;
                    FILE.delete(cacheFilePath);
                }
            }
        }

    }

    /**
     * 加载上一次banner的书籍
     */
    private synchronized void loadLastRemindBooks() {
        try {
            String json = SPHelper.getInstance().getString(LAST_BOOKS_KEY, null);
            if (json != null) {
                lastRemindBooks = JSONArray.parseArray(json, PriceRemindBook.class);
            }
        } catch (Exception e) {
            lastRemindBooks = null;
        }
    }

    /**
     * 保存本次book的价格信息
     */
    private synchronized void saveLastRemindBooks() {
        if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
            String json = JSONArray.toJSONString(lastRemindBooks);
            if (!TextUtils.isEmpty(json)) {
                SPHelper.getInstance().setString(LAST_BOOKS_KEY, json);
            }
        }
    }

    /**
     * 保存书籍缓存信息
     */
    private synchronized void saveBookCache() {
        if (shelfBooks != null) {
            String json = JSONArray.toJSONString(shelfBooks);
            if (json != null) {
                FILE.writeFileDecrypt(json.getBytes(), cacheFilePath);
            }
        }
    }

    /**
     * 添加需要查询降价的书籍到缓存
     */
    public void addRemindBookInfo(String bookId) {
        // Books already in the cache are skipped, so re-adding a shelf book does not trigger
        // another price request.
        if (!TextUtils.isEmpty(bookId) && !containsBook(bookId)) {
            List<String> list = new ArrayList<>();
            list.add(bookId);
            addRemindBooksInfo(list);
        }
    }

    /**
     * Linear scan comparing the string form of each cached int bookId with the argument, so "12"
     * matches bookId 12. It returns false when the cache is missing or empty.
     */
    private boolean containsBook(String bookId) {
        boolean isContains = false;
        if (shelfBooks == null || shelfBooks.size() == 0) {
            return isContains;
        }
        for (int i = 0; i < shelfBooks.size(); i++) {
            if (TextUtils.equals(bookId, shelfBooks.get(i).bookId + "")) {
                return true;
            }
        }
        return isContains;
    }

    /**
     * 添加需要查询降价的书籍到缓存
     */
    public void addRemindBooksInfo(List<String> boodIdList) {
        if (boodIdList != null && boodIdList.size() > 0) {
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    checkBookPrice(boodIdList);
                }
            });
        }
    }

    /**
     * 把一本或者多本书移除本地数据缓存
     */
    public void removeFromBookshelf(String bookId) {
        if (!TextUtils.isEmpty(bookId)) {
            List<String> list = new ArrayList<>();
            list.add(bookId);
            removeFromBookshelf(list);
        }
    }

    /**
     * 把一本或者多本书移除本地数据缓存
     */
    public void removeFromBookshelf(final List<String> bookIds) {
        if (bookIds == null || bookIds.size() == 0 || shelfBooks == null || shelfBooks.size() == 0) {
            return;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Iterates backwards so a removal does not shift entries that have not been
                    // visited yet.
                    for (int i = shelfBooks.size() - 1; i >= 0; i--) {
                        AddShelfBookInfo addShelfBookInfo = shelfBooks.get(i);
                        int count = bookIds.size();
                        for (int j = 0; j < count; j++) {
                            if (!TextUtils.isEmpty(bookIds.get(j)) && TextUtils.equals(String.valueOf(addShelfBookInfo.bookId), bookIds.get(j))) {
                                shelfBooks.remove(i);
                            }
                        }
                    }
                    saveBookCache();
                    // The remind lists are changed on the UI thread, the same thread on which
                    // matchRemindBooks and resetBSItemsForRemind run from the request callbacks.
                    PluginRely.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tagBooks != null && tagBooks.size() > 0) {
                                for (int i = tagBooks.size() - 1; i >= 0; i--) {
                                    if (bookIds.contains("" + tagBooks.get(i).bookId)) {
                                        tagBooks.remove(i);
                                    }
                                }
                            }
                            if (realRemindBooks != null && realRemindBooks.size() > 0) {
                                for (int i = realRemindBooks.size() - 1; i >= 0; i--) {
                                    if (bookIds.contains("" + realRemindBooks.get(i).bookId)) {
                                        realRemindBooks.remove(i);
                                    }
                                }
                            }
                            if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
                                for (int i = lastRemindBooks.size() - 1; i >= 0; i--) {
                                    if (bookIds.contains("" + lastRemindBooks.get(i).bookId)) {
                                        lastRemindBooks.remove(i);
                                    }
                                }
                            }
                            // resetBSItemsForRemind recomputes holder tags and the banner flag,
                            // and pushPriceRemindTip then reads that flag, so the two calls must
                            // stay in this order before listeners get the pruned tagBooks.
                            resetBSItemsForRemind();
                            pushPriceRemindTip();
                            notifyBookshelfListeners(true, tagBooks, "");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 移除两个月前的书籍和免费书籍
     */
    private void removeExpiredBooks() {
        if (shelfBooks != null && shelfBooks.size() > 0) {
            long currentTime = System.currentTimeMillis();
            for (int i = shelfBooks.size() - 1; i >= 0; i--) {
                AddShelfBookInfo addShelfBookInfo = shelfBooks.get(i);
                //去除过期和免费的
                if (currentTime - addShelfBookInfo.time > mTwoMonth || addShelfBookInfo.price <= 0) {
                    shelfBooks.remove(i);
                }
            }
        }
    }

    /**
     * 根据查价结果更新书籍缓存
     */
    private void updateShelfBooks(PriceRemindList priceRemindInfo) {
        if (priceRemindInfo == null
                || priceRemindInfo.bookLists == null
                || priceRemindInfo.bookLists.size() <= 0) {
            return;
        }
        if (shelfBooks == null) {
            shelfBooks = new CopyOnWriteArrayList<>();
        }
        int count = priceRemindInfo.bookLists.size();
        for (int i = 0; i < count; i++) {
            PriceRemindBook priceRemindBook = priceRemindInfo.bookLists.get(i);
            boolean isUpdate = false;
            for (int j = 0, size = shelfBooks.size(); j < size; j++) {
                AddShelfBookInfo addShelfBookInfo = shelfBooks.get(j);
                if (addShelfBookInfo.bookId == priceRemindBook.bookId) {
                    addShelfBookInfo.update(priceRemindBook.bookId, priceRemindBook.price,
                            priceRemindBook.feeUnit, priceRemindBook.isAsset,
                            System.currentTimeMillis(), priceRemindBook.price, true);
                    isUpdate = true;
                }
            }
            if (!isUpdate) {
                AddShelfBookInfo addShelfBookInfo = new AddShelfBookInfo(priceRemindBook.bookId, priceRemindBook.price, priceRemindBook.feeUnit,
                        priceRemindBook.isAsset, System.currentTimeMillis(), priceRemindBook.price, true);
                shelfBooks.add(addShelfBookInfo);
            }
        }
        saveBookCache();
    }

    /**
     * 设置刷新间隔
     */
    public void setPolingTime(long polingTime) {
        this.pollingTime = polingTime;
        SPHelper.getInstance().setLong(SWITCH_KEY, polingTime);
    }

    /**
     * 价格监控开关是否打开
     */
    public boolean isSwitchOn() {
        pollingTime = SPHelper.getInstance().getLong(SWITCH_KEY, 0);
        return pollingTime > 0;
    }

    /**
     * 检测是否达到刷新间隔
     */
    public boolean isTime2Request() {
        long curTime = System.currentTimeMillis() / 1000;
        if (curTime - lastRequestTime > pollingTime) {
            lastRequestTime = curTime;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置回调
     */
    public void setOnCheckBookPriceListener(CheckPriceListener listener) {
        // Only one detail-chain listener is kept; setting another replaces it.
        this.priceCheckListener = listener;
    }

    /**
     * 设置回调
     */
    public void setOnNotifyBookshelfListener(NotifyListener listener) {
        // Stored separately from notifyListeners; notifyBookshelfListeners only notifies the list,
        // not this field.
        this.notifyListener = listener;
    }

    /**
     * 添加回调（书架使用）
     */
    public void addOnNotifyBookshelfListener(NotifyListener listener) {
        if (notifyListeners == null) {
            notifyListeners = new ArrayList<>();
        }
        if (!notifyListeners.contains(listener)) {
            notifyListeners.add(listener);
        }
    }

    /**
     * 回调降价信息
     */
    private void notifyBookshelfListeners(boolean isSuccess, List<PriceRemindBook> list, String msg) {
        if (notifyListeners != null && notifyListeners.size() > 0) {
            for (NotifyListener listener : notifyListeners) {
                if (listener != null) {
                    if (isSuccess) {
                        listener.onSuccess(list, msg);
                    } else {
                        listener.onError();
                    }
                }
            }
        }
    }

    /**
     * 清除监听并保存书籍缓存
     */
    public void clear() {
        if (notifyListeners != null) {
            notifyListeners.clear();
            notifyListeners = null;
        }
        saveBookCacheAsync();
    }

    /**
     * 后台保存书籍缓存
     */
    private void saveBookCacheAsync() {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                saveBookCache();
            }
        });
    }


    /**
     * 书架发起检测降价请求
     */
    public void checkRemindBooksInfo() {
        if (isSwitchOn()// 开关
                && isTime2Request()
                && PluginRely.getNetTypeImmediately() != HttpConstants.NET_TYPE_INVALID//无网络
                && shelfBooks != null && shelfBooks.size() != 0) {//有书
            if (shelfBookBatches == null) {
                shelfBookBatches = new ConcurrentHashMap<>();
            }
            shelfBookBatches.clear();
            remindMessage = null;
            int totalCount = shelfBooks.size();
            // Integer division counts only the full batches, capped at maxRequestPages.
            int requestCount = Math.min(totalCount / pageSize, maxRequestPages);//计算出需要进行请求的次数
            for (int i = 0; i < requestCount; i++) {
                // Each batch is a copy of a range of shelfBooks, so later changes to shelfBooks do
                // not affect the batches the request chain is reading.
                shelfBookBatches.put(i, new ArrayList<>(shelfBooks.subList(i * pageSize, (i + 1) * pageSize)));
            }
            // The partial batch gets key shelfBookBatches.size(), which equals requestCount, so
            // keys stay contiguous from 0.
            if (requestCount < maxRequestPages && totalCount % pageSize > 0) {
                shelfBookBatches.put(shelfBookBatches.size(), new ArrayList<>(shelfBooks.subList(requestCount * pageSize, shelfBooks.size())));
            }
            // Results from the previous check are cleared, because matchRemindBooks only appends
            // to these lists.
            if (tagBooks != null) {
                tagBooks.clear();
            }
            if (realRemindBooks != null) {
                realRemindBooks.clear();
            }
            // Starts the chain at batch 0; each batch's callback then asks fetchRemindBatch for
            // the next key.
            getRemindBookList(shelfBookBatches.get(Integer.valueOf(0)), 0);//开始从第一个列表中从第一个开始
        }
    }

    /**
     * 顺序完成下一个网络请求
     */
    private void fetchRemindBatch(int taskKey) {
        if (shelfBookBatches == null || shelfBookBatches.size() == 0) {
            notifyBookshelfListeners(false, null, null);
            return;
        }
        List<AddShelfBookInfo> list = shelfBookBatches.get(taskKey);
        if (list == null) {
            resetBSItemsForRemind();
            pushPriceRemindTip();
            saveBookCacheAsync();
            notifyBookshelfListeners(true, getRealRemindBooks(), remindMessage);
        } else {
            getRemindBookList(list, taskKey);
        }
    }

    /**
     * 查询书籍价格并更新书籍缓存
     */
    public void checkBookPrice(List<String> bookIdList) {
        if (bookIdList == null || bookIdList.size() <= 0) {
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        String usr = Account.getInstance().getUserName();
        params.put("usr", usr);
        AccountLoginBase.addSignParam(params);

        ArrayMap<String, String> postData = new ArrayMap<>();
        StringBuilder bookIdBuilder = new StringBuilder();
        int count = bookIdList.size();
        for (int i = 0; i < count; i++) {
            bookIdBuilder.append(bookIdList.get(i));
            if (i != count - 1) {
                bookIdBuilder.append(",");
            }
        }
        postData.put("bookIds", bookIdBuilder.toString());
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int eventType, Object data, Object... args) {
                switch (eventType) {
                    // EVENT_ON_FINISH_STRING is treated as a successful response. Other events
                    // are ignored, so a failed check leaves the cache as it was.
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (data != null && data instanceof String) {
                            PriceRemindList priceRemindInfo = parsePriceRemindList((String) data);
                            updateShelfBooks(priceRemindInfo);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        try {
            // The ids travel in the query string of PHP_CHECK_BOOK_PRICE, while the signed user
            // parameters are sent as the POST body.
            PluginRely.postUrlString(false, PluginRely.appendURLParam(PHP_CHECK_BOOK_PRICE + "bookIds=" + bookIdBuilder.toString()), listener, null, Util.getUrledParamStr(params, ""));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按照12个一批的数量，获得坐标为请求列表中的对象信息
     */
    public void getRemindBookList(final List<AddShelfBookInfo> list, final int taskTag) {
        if (list == null || list.size() <= 0) {
            return;
        }
            Map<String, String> params = new ArrayMap<>();
            String usr = Account.getInstance().getUserName();
            params.put("usr", usr);
            AccountLoginBase.addSignParam(params);

            ArrayMap<String, String> postData = new ArrayMap<>();
            StringBuilder bookIdBuilder = new StringBuilder();
            int count = list.size();
            for (int i = 0; i < count; i++) {
                if (list.get(i) !=null && list.get(i).bookId > 0) {
                    bookIdBuilder.append(list.get(i).bookId);
                    if (i != count - 1) {
                        bookIdBuilder.append(",");
                    }
                }
            }
            postData.put("bookIds", bookIdBuilder.toString());
            PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(int eventType, Object data, Object... args) {
                    switch (eventType) {
                        // Handled the same as EVENT_ON_ERROR: the batch is skipped and the chain
                        // moves on.
                        case -1:
                        case HttpConstants.EVENT_ON_ERROR:
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (taskTag >= 0) {// continue with next
                                        int taskNext = taskTag + 1;
                                        fetchRemindBatch(taskNext);
                                    }
                                }
                            });
                            break;
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (data != null && data instanceof String) {
                                // Parsed on the callback thread; only the matching step and the
                                // chain step are posted to the UI thread, where the remind lists
                                // are changed.
                                final PriceRemindList priceRemindInfo = parsePriceRemindList((String) data);
                                PluginRely.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        matchRemindBooks(list, priceRemindInfo);
                                        if (taskTag >= 0) {// continue with next
                                            int taskNext = taskTag + 1;
                                            fetchRemindBatch(taskNext);
                                        }
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(PHP_CHECK_BOOK_PRICE + "bookIds=" + bookIdBuilder.toString()), listener, null, Util.getUrledParamStr(params, ""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }

    /**
     * json 解析
     */
    private PriceRemindList parsePriceRemindList(String json) {
        PriceRemindList resultInfo = null;
        if (TextUtils.isEmpty(json)) {
            return resultInfo;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject != null) {
                JSONObject bodyJson = jsonObject.optJSONObject("body");
                if (bodyJson != null) {
                    // The result exists whenever body exists, even without a bookLists array, in
                    // which case bookLists stays null; every caller checks for that.
                    resultInfo = new PriceRemindList();
                    resultInfo.msg = bodyJson.optString("msg");
                    org.json.JSONArray infoArray = bodyJson.optJSONArray("bookLists");
                    if (infoArray != null && infoArray.length() > 0) {
                        resultInfo.bookLists = new ArrayList<>();
                        int count = infoArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject json1 = infoArray.optJSONObject(i);
                            if (json1 != null) {
                                PriceRemindBook priceRemindBook = new PriceRemindBook();
                                priceRemindBook.bookId = json1.optInt("bookId");
                                priceRemindBook.bookName = json1.optString("bookName");
                                priceRemindBook.bookType = json1.optInt("bookType");
                                priceRemindBook.pic = json1.optString("pic");
                                priceRemindBook.isAsset = json1.optBoolean("isAsset");
                                priceRemindBook.feeUnit = json1.optInt("feeUnit");
                                priceRemindBook.author = json1.optString("author");
                                priceRemindBook.buyStr = json1.optString("buyStr");
                                priceRemindBook.readStr = json1.optString("readStr");
                                priceRemindBook.price = (float) json1.optDouble("price");
                                priceRemindBook.url = json1.optString("url");
                                resultInfo.bookLists.add(priceRemindBook);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultInfo;
    }

    /**
     * 匹配本地有变动的书籍
     */
    private void matchRemindBooks(List<AddShelfBookInfo> booksReqList, PriceRemindList remindInfoList) {
        if (booksReqList == null || remindInfoList == null || remindInfoList.bookLists == null) {
            return;
        }
        // Overwritten by every batch that gets a response, so the message from the last successful
        // batch is the one reported and shown in the banner.
        remindMessage = remindInfoList.msg;
        if (tagBooks == null) {
            tagBooks = new ArrayList<>();
        }
        if (realRemindBooks == null) {
            realRemindBooks = new ArrayList<>();
        }
        int count = booksReqList.size();
        for (int i = 0; i < count; i++) {
            AddShelfBookInfo addShelfBookInfo = booksReqList.get(i);
            // Skipping free or unpriced entries also keeps the ratio below from dividing by zero.
            if (addShelfBookInfo.price <= 0) {
                continue;
            }
            for (int j = 0, size = remindInfoList.bookLists.size(); j < size; j++) {
                PriceRemindBook priceRemindBook = remindInfoList.bookLists.get(j);
                if (addShelfBookInfo.bookId != priceRemindBook.bookId || priceRemindBook.isAsset) {
                    continue;
                }
                // Only entries whose feeUnit equals 10 are compared.
                if (priceRemindBook.feeUnit != 10) {
                    continue;
                }
                //判断服务器返回书籍和当前书籍的价格，是否发生变化，默认20%
                if (!((addShelfBookInfo.price - priceRemindBook.price) / addShelfBookInfo.price <= priceDropRatio)) {
                    priceRemindBook.remindPrice = addShelfBookInfo.price - priceRemindBook.price;
                    priceRemindBook.add2ShelfTime = addShelfBookInfo.time;
                    realRemindBooks.add(priceRemindBook);

                    // 如果当前书需要显示tag标签(包括之前没有显示过的和降价的状况)
                    if (addShelfBookInfo.isCanShowRemindTag || priceRemindBook.price < addShelfBookInfo.curPrice) {
                        addShelfBookInfo.isCanShowRemindTag = true;
                        tagBooks.add(priceRemindBook);// 添加到显示列表中
                        // Recording the tagged price means a later check re-tags a hidden book
                        // only when the price falls below this value again.
                        addShelfBookInfo.curPrice = priceRemindBook.price;
                    }
                }
            }
        }
    }

    /**
     * 获得真正降价提醒书籍（包括降价幅度超过20%）
     */
    public List<PriceRemindBook> getRealRemindBooks() {
        return realRemindBooks;
    }

    /**
     * 获得降价提醒书籍(排除已读、购买)
     */
    public List<PriceRemindBook> getShowRemindBooks() {
        if (showRemindBooks != null && showRemindBooks.size() > 0) {
            Collections.sort(showRemindBooks);
            return showRemindBooks;
        }
        return null;
    }

    /**
     * 降价书籍刷新书架列表
     */
    public void refreshBookList() {
        notifyBookshelfListeners(true, null, null);
    }

    /**
     * 书城降价提醒：变更bookHolder，根据实际降价书籍，对书架中的容纳bookHolder和folderBook书籍降价信息标识进行处理
     */
    public synchronized void resetBSItemsForRemind() {
        if (ShelfSyncManager.getInstance().getCount() <= 0
                || realRemindBooks == null
                || realRemindBooks.size() <= 0) {
            return;
        }
        List<Integer> remindBookIds = new ArrayList<Integer>();
        List<Integer> bookIds = new ArrayList<Integer>();
        for (int j = 0, size = ShelfSyncManager.getInstance().getCount(); j < size; j++) {
            ShelfSyncManager.ShelfBean shelfBean = ShelfSyncManager.getInstance().getBean(j);
            if (shelfBean == null || shelfBean.item == null) {
                continue;
            }
            // 类型2为文件夹
            if (shelfBean.item.shelfItemType == 2) {
                CopyOnWriteArrayList<BookHolder> bookHoldCopyOnWriteArrayList = ShelfSyncManager.getInstance()
                        .getFolderBook(shelfBean.item.shelfItemClass);
                if (bookHoldCopyOnWriteArrayList != null && bookHoldCopyOnWriteArrayList.size() > 0) {
                    for (int m = 0, size1 = bookHoldCopyOnWriteArrayList.size(); m < size1; m++) {
                        BookHolder bookHolder = bookHoldCopyOnWriteArrayList.get(m);
                        if (bookHolder == null) {
                            continue;
                        }
                        remindBookIds.add(bookHolder.mBookId);
                        bookHolder.mIsShowRemindTag = isBookTagged(bookHolder.mBookId);
                        if (bookHolder.mIsShowRemindTag) {
                            bookIds.add(bookHolder.mBookId);
                        }
                    }
                }
            } else {
                if (shelfBean.bookHolder != null) {
                    shelfBean.bookHolder.mIsShowRemindTag = isBookTagged(shelfBean.bookHolder.mBookId);
                    remindBookIds.add(shelfBean.bookHolder.mBookId);
                    if (shelfBean.bookHolder.mIsShowRemindTag) {
                        bookIds.add(shelfBean.bookHolder.mBookId);
                    }
                }
            }
        }
        // Ids are compared as boxed Integer, so contains matches the same int values. Pruning is
        // skipped when no book holders were found.
        if (realRemindBooks != null && realRemindBooks.size() > 0 && remindBookIds.size() > 0) {
            for (int i = realRemindBooks.size() - 1; i >= 0; i--) {
                if (!remindBookIds.contains(realRemindBooks.get(i).bookId)) {
                    realRemindBooks.remove(i);
                }
            }
        }
        // Skipped when no holder was tagged, so tagBooks is then left as it was.
        if (tagBooks != null && tagBooks.size() > 0 && bookIds.size() > 0) {
            for (int i = tagBooks.size() - 1; i >= 0; i--) {
                if (!bookIds.contains(tagBooks.get(i).bookId)) {
                    tagBooks.remove(i);
                }
            }
        }

        // Short-circuiting means hasRemindBooksChanged, which sorts both lists in place, only runs
        // when the stored flag is false. The banner turns on again only when the tagged set
        // differs from the last one shown.
        boolean isAddBanner = isShowSignTip() || hasRemindBooksChanged();
        setIsShowSignTip(isAddBanner);

        //如果是要添加banner，就把之前的书籍全部换掉
        if (isAddBanner) {
            // The snapshot is replaced, not merged, so the next comparison is against exactly the
            // books shown with this banner.
            if (lastRemindBooks == null) {
                lastRemindBooks = new ArrayList<>();
            }
            lastRemindBooks.clear();
            if (tagBooks != null && tagBooks.size() > 0) {
                lastRemindBooks.addAll(tagBooks);
            }
            saveLastRemindBooks();
        }
    }

    /**
     * 判断书籍是否需要显示tag
     */
    private boolean isBookTagged(int bookId) {
        if (tagBooks == null || tagBooks.size() <= 0) {
            return false;
        }
        Iterator<PriceRemindBook> iterator = tagBooks.iterator();
        while (iterator.hasNext()) {
            PriceRemindBook priceRemindBook = iterator.next();
            if (bookId == priceRemindBook.bookId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断上次弹出banner的书籍和本次书籍比较是否改变了
     */
    private boolean hasRemindBooksChanged() {
        if (tagBooks == null || tagBooks.size() == 0) {
            return false;
        }
        if (lastRemindBooks == null || lastRemindBooks.size() == 0) {
            return true;
        }
        if (tagBooks.size() != lastRemindBooks.size()) {
            return true;
        }
        StringBuilder realBookId = new StringBuilder();
        StringBuilder realPrice = new StringBuilder();
        StringBuilder lastBookId = new StringBuilder();
        StringBuilder lastPrice = new StringBuilder();

        Collections.sort(tagBooks);
        for (int i = 0, size = tagBooks.size(); i < size; i++) {
            PriceRemindBook priceRemindBook = tagBooks.get(i);
            realBookId.append(priceRemindBook.bookId).append("-");
            realPrice.append(priceRemindBook.price).append("-");
        }
        Collections.sort(lastRemindBooks);
        for (int i = 0, size = lastRemindBooks.size(); i < size; i++) {
            PriceRemindBook priceRemindBook = lastRemindBooks.get(i);
            lastBookId.append(priceRemindBook.bookId).append("-");
            lastPrice.append(priceRemindBook.price).append("-");
        }
        if ((!TextUtils.equals(realBookId.toString(), lastBookId.toString()))
                || (!TextUtils.equals(realPrice.toString(), lastPrice.toString()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 聚合签到时，如果显示降价banner，添加降价提醒tip
     */
    public SignData addPriceRemindTip(SignData signData) {
        if (isShowSignTip()
                && signData != null
                && !TextUtils.isEmpty(remindMessage)
                && realRemindBooks != null
                && realRemindBooks.size() > 0
                && ShelfSyncManager.getInstance().getCount() > 0) {
            if (signTip == null) {
                signTip = new SignData.Tip(tipId, remindMessage, UrlRouter.makePageUrl("PriceRemindFragment"));
            } else {
                signTip.id = tipId;
                signTip.name = remindMessage;
                signTip.url = UrlRouter.makePageUrl("PriceRemindFragment");
            }
            if (signData.tipList != null && !signData.tipList.contains(signTip)) {
                signData.addTip(signTip, 0);
            }
        }
        return signData;
    }

    /**
     * 将tiplist添加到签到banner上
     */
    public void pushPriceRemindTip() {
        if (isShowSignTip()) {
            SignData signData = SignController.getInstance().getSignData();
            SignController.getInstance().addPriceRemindTip(addPriceRemindTip(signData));
        } else {
            removePriceRemindTip();
        }
    }

    /**
     * 移除降价提醒tip
     */
    public void removePriceRemindTip() {
        SignData signData = SignController.getInstance().getSignData();
        if (signData != null && signTip != null) {
            signData.removeTip(signTip);
            SignController.getInstance().addPriceRemindTip(signData);
            setIsShowSignTip(false);
        }
    }

    /**
     * 购买书籍：获得购买链接
     */
    public void docommendBuy(final Activity activity, String bookId, String buyStr) {

        StringBuilder url = new StringBuilder(URL.URL_READ_BOOK);
        url.append("?dk=").append(buyStr).append("&usr=").append(PluginRely.getUserName());

        PluginRely.IPluginHttpListener dataListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, Object data, Object... extera) {
                switch (eventType) {
                    case -1:
                    case 0:
                        PluginRely.hideProgressDialog();
                        PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                        break;
                    case 5:
                        PluginRely.hideProgressDialog();
                        // The response is ignored once the activity is finishing, but the dialog
                        // has already been hidden above.
                        if (activity != null && !activity.isFinishing() && data != null && data instanceof String) {
                            try {
                                JSONObject jsonObject = new JSONObject(data.toString());
                                if (jsonObject != null) {
                                    int code = jsonObject.optInt("code");
                                    String msg = jsonObject.optString("msg");
                                    if (code == 0) {//code 为 0 时再获取body内容
                                        String cmd = jsonObject.optString("body");
                                        PluginRely.invokeJavascriptActionDoCommend(cmd);
                                    } else if (code == 50000) {// 未登陆
                                        PluginRely.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null && !activity.isFinishing()) {
                                                    PluginRely.login(activity);
                                                }
                                            }
                                        });
                                    } else {
                                        if (TextUtils.isEmpty(msg)) {
                                            msg = activity.getString(R.string.chapter_page_load_error);
                                        }
                                        PluginRely.showToast(msg);
                                    }
                                }
                            } catch (JSONException e) {
                                PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.showProgressDialog("加载中...");
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url.toString()), dataListener, null);
    }

    /**
     * Reads Data.Charging.OrderUrl from the command JSON into orderUrl. If any level is missing,
     * the previous orderUrl is kept.
     */
    private void parseOrderUrl(String cmd) {
        if (!TextUtils.isEmpty(cmd)) {
            try {
                JSONObject json_root = new JSONObject(cmd);
                if (json_root != null) {
                    JSONObject innerData = json_root.optJSONObject("Data");
                    if (innerData != null) {
                        JSONObject chargingJson = innerData.optJSONObject("Charging");
                        if (chargingJson != null) {
                            orderUrl = chargingJson.optString("OrderUrl");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the fee page for orderUrl from the current activity with request code 0x1000 and a
     * slide-in animation; it does nothing when orderUrl is empty.
     */
    private void openFeePage() {
        if (!TextUtils.isEmpty(orderUrl)) {
            Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
            intent.putExtra("start_from", 1);
            intent.putExtra("feeUrl", orderUrl);
            APP.getCurrActivity().startActivityForResult(intent, 0x1000);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
            return;
        }
    }

    /**
     * fragment界面打开时获取降价书籍详情
     */
    public void getRemindBooksListForFragment() {
        if (getRealRemindBooks() == null) {
            return;
        }
        if (remindBookBatches == null) {
            remindBookBatches = new ConcurrentHashMap<>();
        }
        remindBookBatches.clear();
        int totalCount = getRealRemindBooks().size();
        int requestCount = Math.min(totalCount / pageSize, maxRequestPages);//计算出需要进行请求的次数
        for (int i = 0; i < requestCount; i++) {
            remindBookBatches.put(i, getRealRemindBooks().subList(i * pageSize, (i + 1) * pageSize));
        }
        if (requestCount < maxRequestPages && totalCount % pageSize > 0) {
            remindBookBatches.put(remindBookBatches.size(), getRealRemindBooks().subList(requestCount * pageSize, getRealRemindBooks().size()));
        }
        if (showRemindBooks != null) {
            showRemindBooks.clear();
        }
        // Shown before the chain starts; it is hidden either by fetchRemindBookDetails on an empty
        // batch or by fetchNextDetailBatch when the chain ends.
        PluginRely.showProgressDialog("加载中...");
        fetchRemindBookDetails(remindBookBatches.get(Integer.valueOf(0)), 0);
    }

    /**
     * 获得降价提醒书籍详情,按照12个一批的数量，获得坐标为请求列表中的对象信息
     */
    private void fetchRemindBookDetails(final List<PriceRemindBook> list, final int taskTag) {
        if (list == null || list.size() <= 0) {
            PluginRely.hideProgressDialog();
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        String usr = Account.getInstance().getUserName();
        params.put("usr", usr);
        AccountLoginBase.addSignParam(params);

        ArrayMap<String, String> postData = new ArrayMap<>();
        StringBuilder bookIdBuilder = new StringBuilder();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (list.get(i) != null && list.get(i).bookId > 0) {
                bookIdBuilder.append(list.get(i).bookId);
                if (i != count - 1) {
                    bookIdBuilder.append(",");
                }
            }
        }
        postData.put("bookIds", bookIdBuilder.toString());
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int eventType, Object data, Object... args) {
                switch (eventType) {
                    case -1:
                    case HttpConstants.EVENT_ON_ERROR:
                        PluginRely.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (taskTag >= 0) {// continue with next
                                    int taskNext = taskTag + 1;
                                    fetchNextDetailBatch(taskNext);
                                } else {
                                    PluginRely.hideProgressDialog();
                                }
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (data != null && data instanceof String) {
                            final PriceRemindList priceRemindInfo = parsePriceRemindList((String) data);
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mergeDetailInfo(list, priceRemindInfo);
                                    if (taskTag >= 0) {// continue with next
                                        int taskNext = taskTag + 1;
                                        fetchNextDetailBatch(taskNext);
                                    } else {
                                        PluginRely.hideProgressDialog();
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        try {
            PluginRely.postUrlString(false, PluginRely.appendURLParam(PHP_GET_REMIND_BOOK_LIST + "bookIds=" + bookIdBuilder.toString()), listener, null, Util.getUrledParamStr(params, ""));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 完成下一个网络请求
     */
    private void fetchNextDetailBatch(int taskKey) {
        if (remindBookBatches == null || remindBookBatches.size() == 0) {
            notifyBookshelfListeners(false, null, null);
            PluginRely.hideProgressDialog();
            return;
        }
        List<PriceRemindBook> list = remindBookBatches.get(taskKey);
        if (list == null) {
            PluginRely.hideProgressDialog();
            if (showRemindBooks != null && showRemindBooks.size() > 0) {
                if (priceCheckListener != null) {
                    priceCheckListener.onSuccess();
                }
            } else {
                if (priceCheckListener != null) {
                    priceCheckListener.onError("");
                }
            }
        } else {
            fetchRemindBookDetails(list, taskKey);
        }
    }

    /**
     * 匹配本地有变动的书籍
     */
    private void mergeDetailInfo(List<PriceRemindBook> booksReqList, PriceRemindList remindInfoList) {
        if (booksReqList == null || remindInfoList == null || remindInfoList.bookLists == null) {
            return;
        }
        if (showRemindBooks == null) {
            showRemindBooks = new ArrayList<>();
        }
        int count = booksReqList.size();
        for (int i = 0; i < count; i++) {
            PriceRemindBook oldPriceRemindBook = booksReqList.get(i);
            for (int j = 0, size = remindInfoList.bookLists.size(); j < size; j++) {
                PriceRemindBook priceRemindBook = remindInfoList.bookLists.get(j);
                if (oldPriceRemindBook.bookId == priceRemindBook.bookId) {
                    priceRemindBook.add2ShelfTime = oldPriceRemindBook.add2ShelfTime;
                    if (priceRemindBook.price >= oldPriceRemindBook.price + oldPriceRemindBook.remindPrice) {
                        priceRemindBook.remindPrice = -1;
                    } else {
                        priceRemindBook.remindPrice = oldPriceRemindBook.price + oldPriceRemindBook.remindPrice
                                - priceRemindBook.price;
                    }
                    showRemindBooks.add(priceRemindBook);
                }
            }
        }
    }

    /**
     * 用户改变时重新加载书籍缓存
     */
    public void setCurrentUsr(String usr) {
        if (!TextUtils.equals(currentUsr, usr)) {
            currentUsr = usr;
            shelfBooks = null;
            init();
        }
    }

    /**
     * 隐藏降价提示
     */
    public void hideRemindTag(int bookId) {
        if (shelfBooks == null || shelfBooks.size() == 0) {
            return;
        }
        boolean isContains = false;
        if (tagBooks != null && tagBooks.size() > 0) {
            for (int i = tagBooks.size() - 1; i >= 0; i--) {
                if (tagBooks.get(i).bookId == bookId) {
                    isContains = true;
                    tagBooks.remove(i);
                }
            }
        }
        if (isContains) {
            for (AddShelfBookInfo addShelfBookInfo : shelfBooks) {
                if (addShelfBookInfo.bookId == bookId) {
                    addShelfBookInfo.isCanShowRemindTag = false;
                }
            }
            saveBookCacheAsync();
        }
    }

    /**
     * Updates the in-memory flag and persists it, so the value survives restarts and is what
     * isShowSignTip reads back.
     */
    public void setIsShowSignTip(boolean isShow) {
        signTipShown = isShow;
        SPHelper.getInstance().setBoolean(SIGN_TIP_KEY, isShow);
    }

    /**
     * Always re-reads the preference, with a default of true when unset.
     */
    public boolean isShowSignTip() {
        signTipShown = SPHelper.getInstance().getBoolean(SIGN_TIP_KEY, true);
        return signTipShown;
    }

    /**
     * onSuccess can receive null (from refreshBookList), tagBooks or realRemindBooks, and the
     * message can be null or empty.
     */
    public interface NotifyListener {
        void onSuccess(List<PriceRemindBook> booksList, String msg);

        void onError();
    }

    /**
     * Used only by the detail chain; onError is currently given an empty string.
     */
    public interface CheckPriceListener {
        void onSuccess();

        void onError(String msg);
    }
}
