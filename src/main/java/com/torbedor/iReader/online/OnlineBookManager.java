package com.torbedor.iReader.online;

import org.json.JSONObject;

import app.jsbridge.JsBridge;

/**
 * The book open in the reader, and a book order the store sent meanwhile: the order waits until
 * the reader lets it through (submit) or closes. An order of a single chapter (Type 2, an
 * EBK3 book's chapter) keeps the open book; any other replaces it.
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

    /** Keeps a store order that came while a book is open. */
    public synchronized void init(JSONObject order) {
        mPendingOrder = order;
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
            mPendingOrder = null;
            mOpenBookId = 0;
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
