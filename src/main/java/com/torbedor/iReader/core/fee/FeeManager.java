/*
 * Keeps process-wide purchase bookkeeping: one FeeDownloadTask and optionally one CartoonOrderInfo
 * per file path, both keyed by that path, plus a current key that most instance methods act on.
 * startFee registers and starts a task and, except for types 3 and 7, makes it current;
 * setCurrFeeSuccess followed by startCurrDownloadTask completes it, while the cancel paths drop
 * it. A pending auto-order choice is held until that success and then written to the book table.
 * Static helpers read and update the autoorder column, and pk/pca are one-shot query parameters
 * cleared on each read.
 */
package com.torbedor.iReader.core.fee;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonOrderInfo;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.online.OnlineRecordManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ReadAutoOrderManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeManager {
    /**
     * Consumed by getPk, which clears both after building the query fragment.
     */
    private String pk;
    private String pca;
    /**
     * Created lazily by getInstance using a check, lock, check sequence.
     */
    private static FeeManager sInstance = null;
    /**
     * Uses the same file-path keys as feeTasks, so every removal clears both maps together.
     */
    private HashMap<String, CartoonOrderInfo> parserFees;
    private HashMap<String, FeeDownloadTask> feeTasks;
    /**
     * Key of the current task in feeTasks; the empty string means none, because init and
     * removeCurr reset it to "" rather than null.
     */
    private String currFeeKey;
    /**
     * Only set while a current task exists; reset by startCurrDownloadTask and removeCurr.
     */
    private boolean currFeeSuccess;
    /**
     * Book whose auto-order choice waits for a successful purchase; 0 means nothing is pending.
     */
    private int autoOrderBookID;
    private boolean autoOrder;
    private boolean reservedFlag;
    private int reservedInt;

    private FeeManager() {
        init();
    }

    public static FeeManager getInstance() {
        if (sInstance == null) {
            synchronized (FeeManager.class) {
                if (sInstance == null) {
                    sInstance = new FeeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each map is created only if absent, so repeated calls keep existing entries; the current key
     * is reset only when feeTasks is first created.
     */
    public void init() {
        if (parserFees == null) {
            parserFees = new HashMap<String, CartoonOrderInfo>();
        }
        if (feeTasks == null) {
            feeTasks = new HashMap<String, FeeDownloadTask>();
            currFeeKey = "";
        }
    }

    public void addParserFee(String key, CartoonOrderInfo order) {
        if (parserFees == null) {
            parserFees = new HashMap<String, CartoonOrderInfo>();
        }
        parserFees.put(key, order);
    }

    public CartoonOrderInfo getParserFee() {
        return parserFees != null ? parserFees.get(currFeeKey) : null;
    }

    /**
     * A new task for the same path replaces the earlier map entry. The task starts before it can
     * become current, and types 3 and 7 are tracked but never made current, so startFee(url, p, 3)
     * leaves getCurrFee unchanged.
     */
    public void startFee(String feeUrl, String filePathName, int type) {
        FeeDownloadTask task = new FeeDownloadTask();
        feeTasks.put(filePathName, task);
        task.start(feeUrl, filePathName, type);
        if (type != 3 && type != 7) {
            currFeeKey = filePathName;
        }
    }

    public void setEBK3DownloadInfo(int bookID, String filePathName, String downlaodURL) {
        FeeDownloadTask fee = getCurrFee();
        if (fee != null) {
            fee.setEBK3DownloadInfo(bookID, filePathName, downlaodURL);
        }
    }

    public void setEBK3MagazineInfo(HashMap<String, Object> paramsMap) {
        FeeDownloadTask fee = getCurrFee();
        if (fee != null) {
            fee.setEBK3MagazineInfo(paramsMap);
        }
    }

    /**
     * If the cancelled path is also current, removeCurr additionally resets the current key and
     * the success flag.
     */
    public void cancelFee(String filePathName) {
        FeeDownloadTask fee = feeTasks.get(filePathName);
        if (fee != null) {
            fee.cancel();
        }
        feeTasks.remove(filePathName);
        parserFees.remove(filePathName);
        if (filePathName != null && filePathName.equals(currFeeKey)) {
            removeCurr();
        }
    }

    /**
     * Drops both entries without cancelling the task or changing the current key.
     */
    public void removeFee(String filePathName) {
        feeTasks.remove(filePathName);
        parserFees.remove(filePathName);
    }

    /**
     * Does nothing for an unknown path; otherwise notifies the task and then forgets it.
     */
    public void onSuccess(String filePathName) {
        FeeDownloadTask fee = feeTasks.get(filePathName);
        if (fee != null) {
            fee.onSuccess();
            removeFee(filePathName);
        }
    }

    public FeeDownloadTask getCurrFee() {
        return feeTasks != null ? feeTasks.get(currFeeKey) : null;
    }

    public String getCurrFeeKey() {
        return currFeeKey;
    }

    /**
     * 0 stands for no current task.
     */
    public int getCurrFeeType() {
        FeeDownloadTask fee = getCurrFee();
        return fee != null ? fee.getType() : 0;
    }

    public void setCurrFeeDownloadURL(String downloadURL) {
        FeeDownloadTask fee = getCurrFee();
        if (fee != null) {
            fee.setDownloadURL(downloadURL);
        }
    }

    public void cancelCurrFee() {
        FeeDownloadTask fee = getCurrFee();
        if (fee != null) {
            fee.cancel();
        }
        removeCurr();
    }

    /**
     * Skipped when no key is current.
     */
    public void onExcuteLock() {
        if (currFeeKey != null && currFeeKey.length() > 0) {
            CartoonHeadManager.getInstance().onExcuteLock(currFeeKey);
        }
    }

    /**
     * Clears both current entries, then resets the key to empty and the success flag.
     */
    public void removeCurr() {
        feeTasks.remove(currFeeKey);
        parserFees.remove(currFeeKey);
        currFeeKey = "";
        currFeeSuccess = false;
    }

    /**
     * The task is notified and its EBK3 info cleared before removeCurr drops it; with no current
     * task nothing happens, not even the reset.
     */
    public void onCurrSuccess() {
        FeeDownloadTask currFee = getCurrFee();
        if (currFee != null) {
            currFee.onSuccess();
            currFee.clearEBK3DownloadInfo();
            removeCurr();
        }
    }

    /**
     * Ignored when no task is current, so the flag is never set for an empty key.
     */
    public void setCurrFeeSuccess() {
        if (getCurrFee() != null) {
            currFeeSuccess = true;
        }
    }

    public boolean isCurrFeeSuccess() {
        return currFeeSuccess;
    }

    /**
     * 当前Fee是否为EBK3下载
     */
    public boolean isCurrEBK3Download() {
        FeeDownloadTask currFee = getCurrFee();
        return currFee != null && currFee.isEBK3Download();
    }

    public String getCurrEBK3DownloadPath() {
        FeeDownloadTask currFee = getCurrFee();
        return currFee != null ? currFee.getEBK3PathName() : null;
    }

    public String currEBK3DownLoadURL() {
        FeeDownloadTask currFee = getCurrFee();
        return currFee != null ? currFee.getEBK3DownloadURL() : null;
    }

    /**
     * Records the book only when the current key is a chapter path that yields a positive book ID.
     */
    public void setCurrFeeOrderRecord() {
        if (PATH.isChapPathName(currFeeKey)) {
            int bookID = PATH.getBookIDByChapPathName(currFeeKey);
            if (bookID > 0) {
                OnlineRecordManager.getInstance().addRecord(bookID);
            }
        }
    }

    /**
     * 代理被购买的图书下载
     */
    public void startCurrDownloadTask() {
        // The flag is cleared first, so a second call does nothing; the auto-order choice is
        // persisted only on this success path.
        if (currFeeSuccess) {// 判断购买结果
            currFeeSuccess = false;
            onCurrSuccess();// 移除缓存的任务
            // 设置自动订阅状态
            updateCurrAutoOrderBook();
        }
    }

    /**
     * 取消当前正在执行的下载任务
     */
    public void cancelCurrDownloadTask() {
        if (currFeeKey != null) {
            // Type 1 goes to the ebook manager and type 6 to the pack manager; any other type,
            // including 0 for no task, goes to the chapter manager.
            if (getCurrFeeType() == 1) {
                EbookDownloadManager.getInstance().cancelTask(currFeeKey);
            } else if (getCurrFeeType() == 6) {
                PackDownloadManager.getInstance().cancelTask(currFeeKey);
            } else {
                ChapDownloadManager.getInstance().cancelTask(currFeeKey);
            }
            // 取消交易
            cancelCurrFee();
        }
    }

    /************************* AutoOrder Book.begin**********************************/

    public void updateCurrAutoOrderBook() {
        // Writes the pending choice once and clears the ID, so later calls do nothing until
        // setAutoOrderBookID runs again.
        if (autoOrderBookID != 0) {
            updateAutoOrder(autoOrderBookID, autoOrder);
            autoOrderBookID = 0;
        }
    }

    /**
     * The reader-side status changes at once, while the database write waits for
     * updateCurrAutoOrderBook.
     */
    public void setAutoOrderBookID(int bookID, boolean isAutoOrder) {
        autoOrderBookID = bookID;
        autoOrder = isAutoOrder;

        ReadAutoOrderManager.getInstance().changeAutoBookStatus(bookID, isAutoOrder);
    }

    public void resetAutoOrderBookID() {
        autoOrderBookID = 0;
    }

    /**
     * True only when a book is pending and its choice is to auto-order.
     */
    public boolean isCurrAutoOrder() {
        return autoOrderBookID != 0 && autoOrder;
    }

    // 更新数据表中自动订阅状态
    public static void updateAutoOrder(int bookID, boolean isAutoOrder) {
        // The stored flag is 1 for auto-order and 0 otherwise; the row is written only when it
        // differs, and for a missing book the choice is logged and lost.
        BookItem book = DBAdapter.getInstance().queryBookID(bookID);
        if (book == null) {// book 不存在,状态将丢失
            LOG.E("ireader2", "updateAutoOrder null");
            return;
        }
        if (book.mAutoOrder == (isAutoOrder ? 1 : 0))// 状态一致
            return;
        book.mAutoOrder = isAutoOrder ? 1 : 0;
        DBAdapter.getInstance().updateBook(book);
    }

    public static void cancelAllAutoOrder() {
        // Clears the flag on every row of the book table in one statement.
        String sqlString = "update booklist set autoorder = 0";
        DBAdapter.getInstance().execSQL(sqlString);
    }

    /**
     * A missing book counts as not auto-ordered.
     */
    public static boolean isAutoOrder(int type, int bookID) {
        BookItem book = DBAdapter.getInstance().queryBookID(type, bookID);
        return book != null && book.mAutoOrder == 1;
    }

    public static boolean isAutoOrder(int bookID) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookID);
        return book != null && book.mAutoOrder == 1;
    }

    /**
     * Lists auto-ordered books, most recently read first, as objects with BookId and BookName. Any
     * exception returns the items collected so far, and the cursor is closed in every case.
     */
    public static JSONArray getAutoOrderBookList() {
        Cursor cursor = null;
        JSONArray array = new JSONArray();
        try {
            cursor = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);
            while (cursor.moveToNext()) {
                int bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                String bookName = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                // For types 26 and 27 with a non-empty name, the name is wrapped in title brackets
                // unless it already starts with one, then a fixed label is appended, so "X"
                // becomes "《X》" plus the label.
                if (type == 26 && !StringUtil.isEmpty(bookName)) {
                    if (!bookName.startsWith("《")) {
                        bookName = "《" + bookName + "》";
                    }
                    bookName += "  (听书)";
                } else if (type == 27 && !StringUtil.isEmpty(bookName)) {
                    if (!bookName.startsWith("《")) {
                        bookName = "《" + bookName + "》";
                    }
                    bookName += "  (大咖开讲)";
                }
                JSONObject itemJSON = new JSONObject();
                itemJSON.put("BookId", bookID);
                itemJSON.put("BookName", bookName);
                array.put(itemJSON);
            }
        } catch (Exception e) {
            return array;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * 获取订阅列表
     *
     * @param pageCount 每页数量
     * @param pageIndex 当前页从1开始
     */
    public static String getAutoOrderBooksList(int pageCount, int pageIndex) {
        StringBuilder sb = new StringBuilder("");
        Cursor cursor = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);

        // Pages are 1-based: pageCount 10 and pageIndex 2 give start 10 and end 20, so rows 10 to
        // 19 are returned; pageIndex 0 or less clamps start to 0.
        int start = (pageIndex - 1) * pageCount;
        if (start < 0) {
            start = 0;
        }
        int end = start + pageCount;
        int i = 0;
        while (cursor.moveToNext() && i < end) {
            if (i >= start) {
                int bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                // The separator goes before every ID but the first on the page, giving for example
                // "12|34|56"; an empty page yields "".
                if (i > start)
                    sb.append("|");
                sb.append("" + bookID);
            }
            i++;
        }
        cursor.close();
        return sb.toString();
    }

    /************************* AutoOrder Book.end**********************************/

    public void setPk(String pk, String pca) {
        this.pk = pk;
        this.pca = pca;
    }

    /**
     * Includes only the non-empty values, as "&pk=..&pca=..", then clears both, so a second call
     * returns "" until setPk runs again.
     */
    public String getPk() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(pk)) {
            sb.append("&pk=").append(pk);
        }
        if (!TextUtils.isEmpty(pca)) {
            sb.append("&pca=").append(pca);
        }
        clearPk();
        return sb.toString();
    }

    public void clearPk() {
        pk = "";
        pca = "";
    }


    public int getAutoOrderBookID() {
        return autoOrderBookID;
    }

    public boolean isAutoOrder() {
        return autoOrder;
    }
}
