package com.torbedor.iReader.online;

import org.json.JSONObject;

import app.jsbridge.JsBridge;

/**
 * The store's book open in the reader (its book id), and an order of that book the store sent
 * meanwhile: the order waits until the reader lets it through (submit) or closes. An order of a
 * single chapter (Type 2, an EBK3 book's chapter) keeps the open book; any other replaces it.
 * Another book's order doesn't wait.
 */
public class OnlineBookManager {

    private static final OnlineBookManager sInstance = new OnlineBookManager();

    private long mOpenBookId;
    private JSONObject mPendingOrder;

    public static OnlineBookManager getInstance() {
        return sInstance;
    }

    public synchronized void setOpenBookId(long bookId) {
        mOpenBookId = bookId;
    }

    public synchronized boolean isOpenBook() {
        return mOpenBookId > 0;
    }

    /** Keeps a store order of the open book until the reader lets it through; another book's order runs at once. */
    public void init(JSONObject order) {
        synchronized (this) {
            JSONObject data = order.optJSONObject("Data");
            JSONObject download = data == null ? null : data.optJSONObject("DownloadInfo");
            if (download != null && download.optLong("FileId") == mOpenBookId) {
                mPendingOrder = order;
                return;
            }
        }
        JsBridge.mJSBookProtocol.download(order, false, false);
    }

    /** An order waits for the reader. */
    public synchronized boolean isFinish() {
        return mPendingOrder != null;
    }

    public synchronized boolean isEbk3() {
        if (mPendingOrder == null) {
            return false;
        }
        JSONObject data = mPendingOrder.optJSONObject("Data");
        JSONObject download = data == null ? null : data.optJSONObject("DownloadInfo");
        return download != null && download.optInt("Type") == 2;
    }

    /** Runs the waiting order now. */
    public void submit() {
        JSONObject order;
        synchronized (this) {
            order = mPendingOrder;
            if (!isEbk3()) {
                mOpenBookId = 0;
            }
            mPendingOrder = null;
        }
        if (order != null) {
            JsBridge.mJSBookProtocol.download(order, false, false);
        }
    }

    /** The reader closed: a waiting order goes through. */
    public void closeBook() {
        synchronized (this) {
            mOpenBookId = 0;
        }
        submit();
    }
}
