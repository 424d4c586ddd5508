/*
 * Represents one open comic book. It holds the shelf record (bookItem), the chapter list fetched
 * by a background thread, and two worker queues that parse chapter headers and load pages.
 * loadCartoon starts the chapter-list request and two HTTP lookups, and their callbacks later fill
 * paints, notifyOn and giftSwitchOn. openPaint, toPostion and toPostionCace then feed chapter and
 * page jobs into paintLoader and mParserPage. The read position is kept as a string inside
 * bookItem and decoded into chapter and page numbers by CartoonUtil. close() stops both workers,
 * saves the header cache, stops downloads and closes every core held in the static CoreCache.
 */
package com.torbedor.iReader.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画书
 */
public class CartoonBook
{
    /**
     * 书的ID
     */
    private String bookId;
    /**
     * Whether update notifications are on. It is set from the server in fetchNotifyState and
     * changePushState, or from the locally saved id list in refreshNotifyState when there is no
     * network.
     */
    private boolean notifyOn;
    private BookItem bookItem;
    /**
     * Last chapter and page passed to updateReadPosition. getPaintId and getPageId do not use
     * these fields; they decode the position string stored in bookItem.
     */
    public int mReadChapterId;
    public int mReadPageId;

    /**
     * Chapter list from the latest paint-list callback. It is null until the first callback
     * arrives, and getPaint and getTotalPaintCount treat null as an empty list.
     */
    private List<CartoonPaint> paints;
    private CartoonHeadWorker paintLoader;
    public CartoonPageLoader mParserPage;
    /**
     * Header paths of offline chapters already handed to paintLoader, so each such chapter is
     * queued at most once for this book instance.
     */
    private Set<String> openedPaintPaths;
    // 礼物盒
    private boolean giftSwitchOn = false;
    /**
     * Receives chapter-list results from the CartoonPaintListThread started in loadCartoon. Codes
     * 2, 3 and 4 all store the list and update bookItem, and differ only in the message id
     * broadcast with it. Any other code is ignored and leaves paints as it was.
     */
    private PaintListListener paintListListener = new PaintListListener()
    {
        @Override
        public void onEventCartoonPaintList(int aEventCode, ParserPaints aParserPaints, String aStrError)
        {
            switch (aEventCode)
            {
                case 2:
                    applyPaints(aParserPaints);
                    APP.sendMessage(910009, aParserPaints);
                    break;
                case 3:
                case 4:
                    applyPaints(aParserPaints);
                    APP.sendMessage(910008, aParserPaints);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates both workers up front, then loads or registers the shelf record through
     * CartoonUtil.insert with the starting chapter and page. bookItem may end up null, which the
     * null-checking accessors below allow for.
     */
    public CartoonBook(String aBookId, int aCartoonPaintId, int aCartoonPageId)
    {
        bookId = aBookId;
        paintLoader = new CartoonHeadWorker();
        mParserPage = new CartoonPageLoader();
        bookItem = CartoonUtil.insert(bookId, aCartoonPaintId, aCartoonPageId);
    }

    public String getBookId()
    {
        return bookId;
    }

    public boolean isNotifyOn()
    {
        return notifyOn;
    }

    public long getId()
    {
        // Returns -1 instead of throwing when there is no shelf record; getBookSrc does the same.
        return bookItem == null ? -1 : bookItem.mID;
    }

    public BookItem getBookItem()
    {
        return bookItem;
    }

    public int getBookSrc()
    {
        return bookItem == null ? -1 : bookItem.mBookSrc;
    }

    /**
     * Returns true when the given position is strictly later than the local one, comparing chapter
     * first and then page. For example, remote chapter 5 page 3 against local chapter 5 page 2
     * gives true, and equal positions give false. An empty or null remote position also gives
     * true.
     */
    public boolean isGoCloudPostion(String bookPostion)
    {
        if (!StringUtil.isEmptyNull(bookPostion))
        {
            int[] int1 = CartoonUtil.getReadPaint(bookPostion);
            int[] int2 = CartoonUtil.getReadPaint(getReadPostion());
            return int1[0] > int2[0] || (int1[0] == int2[0] && int1[1] > int2[1]);
        }
        return true;
    }

    public String getReadPostion()
    {
        return bookItem == null ? "" : bookItem.mReadPosition;
    }

    public int getPaintId()
    {
        return getPaintId(getReadPostion());
    }

    /**
     * Decodes the chapter number from a stored position string. It returns -1 for an empty or null
     * position, which is also what getPaintId() yields when there is no bookItem.
     */
    public int getPaintId(String position)
    {
        if (StringUtil.isEmptyNull(position))
            return -1;
        return CartoonUtil.getReadPaint(position)[0];
    }

    public int getPageId()
    {
        return getPageId(getReadPostion());
    }

    public int getPageId(String position)
    {
        if (StringUtil.isEmptyNull(position))
            return -1;
        return CartoonUtil.getReadPaint(position)[1];
    }

    /**
     * Updates the in-memory fields and rewrites bookItem's position string only; nothing reaches
     * the database until save() is called.
     */
    public void updateReadPosition(int chapterIndex, int pageIndex)
    {
        mReadChapterId = chapterIndex;
        mReadPageId = pageIndex;
        CartoonUtil.convertReadPostion(bookItem, chapterIndex, pageIndex);
    }

    // 添加书签
    public boolean addBookMark(String markName)
    {
        // Bookmarks the current read position, using the given name as the summary; bookItem must
        // be non-null. Success means the insert did not return -1.
        BookMark mBookMark = new BookMark();
        mBookMark.mPositon = bookItem.mReadPosition;
        mBookMark.mBookID = bookItem.mID;
        mBookMark.mSummary = markName;
        mBookMark.mDate = System.currentTimeMillis();
        return DBAdapter.getInstance().insertBookMark(mBookMark) != -1;
    }

    // 书签是否已存在
    public boolean bookMarkIsExsit()
    {
        BookMark mBookMark = new BookMark();
        // The lookup matches on book id plus the current position string, the same pair
        // delbookMark deletes by.
        mBookMark.mPositon = bookItem.mReadPosition;
        mBookMark.mBookID = bookItem.mID;
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mBookMark.mBookID, mBookMark.mPositon);
    }

    // 删除书签
    public boolean delbookMark()
    {
        return DBAdapter.getInstance().deleteBookMark(bookItem.mID, bookItem.mReadPosition);
    }

    public void loadCartoon()
    {
        // The third flag is true when the shelf record counts new chapters. The thread reports
        // back through paintListListener on its own schedule, so paints may still be null when
        // this method returns.
        CartoonPaintListThread.PaintListRequest config = new CartoonPaintListThread.PaintListRequest(true, true, bookItem.mNewChapCount > 0, bookId);
        CartoonPaintListThread mCartoonPaintList = new CartoonPaintListThread(config);
        mCartoonPaintList.setCaroontPaintListListener(paintListListener);
        mCartoonPaintList.start();

        // 查询漫画更新状态(notifyOn的赋值也在这)
        fetchNotifyState();
        // 查询礼物盒是否开启
        getGiftState();
    }

    public CartoonPaint getPaint(int index)
    {
        int size = paints == null ? 0 : paints.size();
        // Bounds-checked lookup that returns null for a negative or too-large index, or when no
        // list has arrived yet.
        return index >= 0 && index < size ? paints.get(index) : null;
    }

    public String getPaintName(int index)
    {
        CartoonPaint paint = getPaint(index);
        return paint == null ? "" : paint.mPaintName;
    }

    public void close()
    {
        // Both workers are stopped first. Downloads for this book are then paused, the header
        // cache is saved, and the download manager quits for this book. CoreCache.closeCart
        // empties the shared static cache for every book, not just this one.
        if (paintLoader != null)
            paintLoader.quit();
        if (mParserPage != null)
            mParserPage.quit();
        CartoonDownloadManager.getInstance().onPause(String.valueOf(bookId));
        CartoonHeadCache.getInstance().save(bookId);
        CartoonDownloadManager.getInstance().quit(bookId);
        CartoonHeadManager.getInstance().cancel();
        // 清理漫画核心
        CoreCache.closeCart();
    }

    /**
     * 重新打开时清空页面加载队列
     */
    public void onReOpen()
    {
        if (mParserPage != null)
            mParserPage.clear();
    }

    /**
     * Page cache keys from the window of the last toPostionCace call. Each call replaces the list
     * with its own window's keys, so pages that left the window can be requested again later.
     */
    private ArrayList<String> cacheKeys = new ArrayList<String>();

    public void openPaint(String aPaintPath, int aPaintIndex, int aPageIndex, int aCartoonExtra)
    {
        // Chapter indexes are 1-based. An index of 0 or below sends 910020, and an index above the
        // known total sends 910019, each only when CartoonUtil.isSendMessage allows it for
        // aCartoonExtra. A total of 0 means no count is known yet, so the upper bound is skipped.
        if (aPaintIndex < 1)
        {
            if (CartoonUtil.isSendMessage(aCartoonExtra))
                APP.sendMessage(910020, isOverStatus());
            return;
        }
        int total = getTotalPaintCount();
        if (total != 0 && aPaintIndex > total)
        {
            if (CartoonUtil.isSendMessage(aCartoonExtra))
                APP.sendMessage(910019, isOverStatus());
            return;
        }
        String drmPaintPath = PATH.getCartoonPaintHeadPath(bookId, String.valueOf(aPaintIndex));
        // Offline chapters are queued only once per book instance. Chapters missing locally, or
        // listed in mDrmBuyChapIds, are queued again on every call.
        boolean offline = isPaintOffline(aPaintPath, aPaintIndex);
        if (offline)
        {
            if (openedPaintPaths == null)
                openedPaintPaths = new HashSet<String>();
            if (openedPaintPaths.contains(drmPaintPath))
                return;
            openedPaintPaths.add(drmPaintPath);
        }
        paintLoader.addTask(aPaintPath, PATH.getCartoonPaintHeadPath(bookId, String.valueOf(aPaintIndex)), bookId, aPaintIndex, aPageIndex, aCartoonExtra);
    }

    private boolean isPaintOffline(String aPaintPath, int aPaintIndex)
    {
        // A chapter counts as offline when its file exists and its index is not in the header
        // manager's mDrmBuyChapIds set.
        boolean isBuy = CartoonHeadManager.getInstance().mDrmBuyChapIds.contains(aPaintIndex);
        return FILE.isExist(aPaintPath) && !isBuy;
    }

    public void toPostion(CartoonPaintHead.CartoonPage aPage, int aCartoonExtra)
    {
        // A null page, or a page without a chapter, is ignored because the loader needs both.
        if (mParserPage != null && aPage != null && aPage.mChapter != null)
            mParserPage.add(aPage, bookId, aCartoonExtra);
    }

    /**
     * 预加载
     */
    public void toPostionCace(CartoonPaintHead aCartoonHead, String aBookId, int aCurPaintIndex, int aCurPageIndex)
    {
        LOG.I("LOG", "PostionCache:" + aCurPaintIndex + "  " + aCurPageIndex);
        if (aCartoonHead == null)
            return;
        // 预加载当前章节的后 5 页
        int start = aCurPageIndex + 1;
        int end = start + 5;
        int size = aCartoonHead.getPageSize();
        int curIndex = aCurPaintIndex;
        int nextIndex = curIndex + 1;
        int i = start, j;
        CartoonPaintHead.CartoonPage nextPage;
        ArrayList<String> removes = new ArrayList<String>();
        String cacheKey;
        // Only keys missing from the previous window are queued, so repeated calls while paging
        // forward do not queue the same pages twice. Every key in the window still goes into
        // removes.
        for (; i < end && i < size; i++)
        {
            nextPage = aCartoonHead.getPage(i);
            cacheKey = CartoonUtil.getPageCacheKey(aBookId, curIndex, nextPage.mIndex);
            removes.add(cacheKey);
            if (!cacheKeys.contains(cacheKey))
            {
                cacheKeys.add(cacheKey);
                toPostion(nextPage, 10);
            }
        }
        // Example: current page 3 in a 6-page chapter gives start 4 and end 9. Pages 4 and 5 are
        // queued above, the loop stops at i = 6, and the remaining 3 slots go to pages 1 to 3 of
        // the next chapter.
        int left = end - i;
        if (left > 0)
        {
            // 预加载下一章节
            CartoonPaintHead headTemp;
            String epubPath = PATH.getPaintPath(aBookId, String.valueOf(nextIndex));
            // Pages of the next chapter are numbered from 1 here.
            for (j = 1; j <= left; j++)
            {
                cacheKey = CartoonUtil.getPageCacheKey(aBookId, nextIndex, j);
                removes.add(cacheKey);
                if (!cacheKeys.contains(cacheKey))
                {
                    cacheKeys.add(cacheKey);
                    // The next chapter's header is looked up for each new key. If it is absent and
                    // caching is allowed, the chapter is opened at page j and the loop breaks,
                    // leaving later pages for a call made after the header has loaded. If caching
                    // is not allowed, the key is still recorded and the loop moves on.
                    headTemp = CartoonHeadManager.getInstance().getCartoonHead(PATH.getCartoonPaintHeadPath(aBookId, String.valueOf(nextIndex)));
                    if (headTemp == null)
                    {
                        // 下一章节头信息不存在时，若可缓存则打开下一章节
                        if (CartoonHeadManager.getInstance().canCache(aBookId, nextIndex))
                        {
                            openPaint(epubPath, nextIndex, j, 10);
                            LOG.I("LOG", "PostionCache nextPaint:" + nextIndex + "  PageIndex:" + j);
                            break;
                        }
                    }
                    else
                    {
                        // A page missing from a loaded header ends the method at once. cacheKeys
                        // then keeps its previous entries plus the keys added during this call,
                        // rather than being replaced.
                        nextPage = headTemp.getPage(j);
                        if (nextPage != null && nextPage.mChapter != null)
                            toPostion(nextPage, 10);
                        else
                            return;
                    }
                }
            }
        }
        // Forgets keys outside the current window, so earlier pages may be queued again if the
        // reader goes back.
        cacheKeys = removes;
    }

    public void save()
    {
        // Clears the new-chapter count before persisting, so the next loadCartoon passes false for
        // that request flag.
        bookItem.mNewChapCount = 0;
        CartoonUtil.updateBook(bookItem);
    }

    /**
     * 从书架删除漫画
     */
    public void deleteBookByShelf()
    {
        // bookId must be numeric, since Integer.parseInt throws NumberFormatException otherwise.
        // The database row is removed first, then the book's stored data through AbstractBook.
        DBAdapter.getInstance().deleteBookByBookId(Integer.parseInt(bookId));

        AbstractBook.deleteBookByBookItem(bookItem);
    }

    private void applyPaints(ParserPaints aParserPaints)
    {
        if (aParserPaints == null)
            return;
        // Name and author are replaced only by non-empty values, but the over status is always
        // rewritten. "Y" gives 1, and anything else, including null, gives 0. bookItem must be
        // non-null.
        paints = aParserPaints.getPaints();
        if (!StringUtil.isEmptyNull(aParserPaints.mCartoonName))
            bookItem.mName = aParserPaints.mCartoonName;
        if (!StringUtil.isEmptyNull(aParserPaints.mCartoonAuthor))
            bookItem.mAuthor = aParserPaints.mCartoonAuthor;
        bookItem.mBookOverStatus = aParserPaints.mCartoonStatus != null && aParserPaints.mCartoonStatus.equals("Y") ? 1 : 0;
        CartoonUtil.updateBook(bookItem);
    }

    /**
     * @return 是否完结
     */
    public boolean isOverStatus()
    {
        return bookItem != null && bookItem.mBookOverStatus == 1;
    }

    /**
     * 获取总章节数
     * 
     * @return 总章节数
     */
    private int getTotalPaintCount()
    {
        int paintSize = paints == null ? 0 : paints.size();
        // Takes the larger of the loaded list size and the count saved under "bookKey" plus the
        // book id, so index checks still work before the list arrives.
        return Math.max(paintSize, BookSpHelper.getInstance().getInt("bookKey" + bookId, 0));
    }

    /**
     * 持续订阅变更
     */
    public void changePushState()
    {
        if (StringUtil.isEmptyNull(bookId))
            return;
        // Sends set=0 when notifications are on and set=1 when they are off, asking the server to
        // flip the state. The new value is read from the response body rather than assumed.
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + (notifyOn ? 0 : 1);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener()
        {
            @Override
            public <T> void onHttpEvent(int event, Object data, Object... objects)
            {
                String finalData = String.valueOf(data);
                switch (event)
                {
                    case -1:
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        // Toasts are posted through the application's handler, so they run on that
                        // handler's thread instead of inside the HTTP callback.
                        IreaderApplication.getInstance().getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_CONNECT:
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (finalData != null)
                        {
                            try
                            {
                                JSONObject js = new JSONObject(finalData);
                                int code = js.optInt("code");
                                if (code == 0)
                                {
                                    JSONObject jsonObject = js.optJSONObject("body");
                                    if (jsonObject != null)
                                    {
                                        // On code 0 the server's state is saved to the local id
                                        // list and reported as a click event, then the matching
                                        // toast is shown. A code 0 response without a body still
                                        // shows the toast for the unchanged state.
                                        notifyOn = jsonObject.optBoolean("state");
                                        saveUpdateBookId(bookId, notifyOn);
                                        updateNotifyClick(bookId, bookItem.mName, notifyOn);
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            APP.showToast(notifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                    break;
                                }
                                // Reached for any non-zero code, because the success branch breaks
                                // out of the switch. Parse failures show the same toast from the
                                // catch block.
                                IreaderApplication.getInstance().getHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                IreaderApplication.getInstance().getHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    /**
     * 获取漫画订阅/连载状态
     */
    private void fetchNotifyState()
    {
        if (StringUtil.isEmptyNull(bookId))
            return;
        // With no network the state comes from the local id list instead. On network errors or bad
        // responses, notifyOn keeps its previous value.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID)
        {
            refreshNotifyState();
            return;
        }
        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener()
        {
            @Override
            public <T> void onHttpEvent(int event, Object data, Object... objects)
            {
                String finalData = String.valueOf(data);
                switch (event)
                {
                    case -1:
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        break;
                    case HttpConstants.EVENT_ON_CONNECT:
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (finalData != null)
                        {
                            try
                            {
                                JSONObject js = new JSONObject(finalData);
                                int code = js.optInt("code");
                                if (code == 0)
                                {
                                    JSONObject jsonObject = js.optJSONObject("body");
                                    if (jsonObject != null)
                                    {
                                        notifyOn = jsonObject.optBoolean("state");
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    public void refreshNotifyState()
    {
        // The saved list holds comma-separated hash codes of the book id joined with the user
        // name, not raw book ids. Without a logged-in user name, notifyOn is left as it was.
        String bookIds = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmptyNull(bookIds))
        {
            notifyOn = false;
            return;
        }
        String[] bookIdArray = bookIds.split(",");
        if (bookIdArray.length == 0)
        {
            notifyOn = false;
            return;
        }
        String userId = Account.getInstance().getUserName();
        if (!StringUtil.isEmptyNull(userId))
        {
            int id = (bookId + userId).hashCode();
            for (String aBookIdArray : bookIdArray)
                if (aBookIdArray.equals(String.valueOf(id)))
                {
                    notifyOn = true;
                    return;
                }
            notifyOn = false;
        }
    }

    public static void saveUpdateBookId(String bookId, boolean in)
    {
        String bookIds = SPHelperTemp.getInstance().getString("serialNotify", "");
        String userId = Account.getInstance().getUserName();
        if (StringUtil.isEmptyNull(userId))
            return;
        int id = (bookId + userId).hashCode();
        List<String> idArray = new ArrayList<String>();
        if (!StringUtil.isEmptyNull(bookIds) && !StringUtil.isEmptyNull(bookIds.trim()))
            idArray.addAll(Arrays.asList(bookIds.split(",")));
        int maxIdCount = 20;
        // remove reports whether the id was already present, which decides whether a full list
        // must drop an entry before the insert.
        boolean notify = idArray.remove(String.valueOf(id));
        if (in)
        {
            if (!notify && idArray.size() >= maxIdCount)
                idArray.remove(maxIdCount - 1);
            idArray.add(0, String.valueOf(id));
        }
        StringBuilder idBuilder = new StringBuilder();
        for (int i = 0; i < idArray.size(); i++)
        {
            if (i != 0)
                idBuilder.append(",");
            idBuilder.append(idArray.get(i));
        }
        SPHelperTemp.getInstance().setString("serialNotify", idBuilder.toString());

    }

    public static void updateNotifyClick(String bookId, String bookName, boolean on)
    {
        // Reports the toggle as a click event on the reading page, with ext type "open" or
        // "close".
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = bookName;
        mapData.page_key = bookId;
        mapData.cli_res_type = "update_notice";
        ArrayMap<String, String> ext = new ArrayMap<String, String>();
        ext.put("type", on ? "open" : "close");
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }

    // 查询漫画是否开启礼物盒
    public void getGiftState()
    {
        // The request is skipped entirely when there is no network. The callback only ever sets
        // giftSwitchOn to true, on code 0 with giftBox.giftSwitch equal to 1; nothing here sets it
        // back to false.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID)
            return;
        String url = URL.URL_CHAP_GIFT + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener()
        {
            @Override
            public <T> void onHttpEvent(int event, Object data, Object... objects)
            {
                String finalData = String.valueOf(data);
                switch (event)
                {
                    case -1:
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        break;
                    case HttpConstants.EVENT_ON_CONNECT:
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (finalData != null)
                        {
                            try
                            {
                                JSONObject js = new JSONObject(finalData);
                                int code = js.optInt("code");
                                if (code == 0)
                                {
                                    JSONObject jsonObject = js.optJSONObject("body");
                                    if (jsonObject != null)
                                    {
                                        JSONObject giftBox = jsonObject.optJSONObject("giftBox");
                                        if (giftBox != null)
                                        {
                                            int giftSwitch = giftBox.optInt("giftSwitch");
                                            if (giftSwitch == 1)
                                            {
                                                giftSwitchOn = true;
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    public boolean isGiftSwitchOn()
    {
        return giftSwitchOn;
    }

    /**
     * Static cache of cartcore objects shared by all books. It is capped at two entries and kept
     * in access order, so the least recently used core is evicted and closed first.
     */
    public static class CoreCache
    {
        /**
         * The true flag makes iteration follow access order, and get counts as an access that
         * reorders the map, which is why reads also hold the lock.
         */
        private static Map<String, cartcore> coreCache = new LinkedHashMap<String, cartcore>(0, 1, true);
        private static final int MAX_CACHE_SIZE = 2;

        public final static String coreKey(String aBookId, int aPaintIndex, boolean aSave)
        {
            return CartoonUtil.getCoreKey(aBookId, aPaintIndex, aSave);
        }

        public final static cartcore getCore(String key)
        {
            // An empty or null key returns null without touching the map.
            if (TextUtils.isEmpty(key))
                return null;
            synchronized (coreCache)
            {
                return coreCache.get(key);
            }
        }

        public final static void putCore(String key, cartcore core)
        {
            synchronized (coreCache)
            {
                // A null core is not stored. After each put the cache is trimmed, so adding a
                // third core closes the one used longest ago.
                if (core != null)
                {
                    coreCache.put(key, core);
                    trimCache(coreCache, MAX_CACHE_SIZE);
                }
            }
        }

        public static void closeCart()
        {
            // Closes every cached core and empties the map; CartoonBook.close calls this.
            synchronized (coreCache)
            {
                cartcore temp;
                for (cartcore core : coreCache.values())
                {
                    temp = core;
                    if (temp != null)
                        temp.closeCart();
                }
                coreCache.clear();
            }
        }

        // 按访问顺序淘汰并关闭最久未使用的核心，直到不超过 maxSize
        private static void trimCache(Map<String, cartcore> map, int maxSize)
        {
            if (map == null || maxSize < 0)
                return;
            // Each pass removes the first entry in iteration order, which is the least recently
            // accessed, and closes it. With three cores and maxSize 2, one pass evicts a core and
            // the next pass breaks. The lock is reentrant, so calls from putCore, which already
            // holds it, do not block.
            while (true)
            {
                synchronized (coreCache)
                {
                    int size = map.size();
                    if (size <= maxSize)
                        break;
                    Map.Entry<String, cartcore> toEvict = null;
                    for (Map.Entry<String, cartcore> entry : map.entrySet())
                    {
                        if (entry != null)
                        {
                            toEvict = entry;
                            break;
                        }
                    }
                    if (toEvict == null)
                        break;
                    map.remove(toEvict.getKey()).closeCart();
                }
            }
        }
    }
}
