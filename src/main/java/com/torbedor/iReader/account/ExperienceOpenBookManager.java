package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Times the reading of the open book: openBook marks the start, closeBook writes the session
 * (book, open and close time, whether the end was reached) to the user's local experience file,
 * and has {@link AccountExperienceManager} upload it when an upload is due.
 */
public final class ExperienceOpenBookManager {

    private static volatile ExperienceOpenBookManager instance;

    private String mUserName;
    private long mOpenTime;
    private boolean mOpen;

    private ExperienceOpenBookManager() {
    }

    public static ExperienceOpenBookManager getInstance() {
        if (instance == null) {
            synchronized (ExperienceOpenBookManager.class) {
                if (instance == null) {
                    instance = new ExperienceOpenBookManager();
                }
            }
        }
        return instance;
    }

    public synchronized void init(String userName) {
        mUserName = userName;
    }

    /** The order id that the next upload names, as the server handed it back. */
    public synchronized void setOrderId(String orderId) {
        SPHelperTemp.getInstance().setString(ExperienceUtil.EXP_SYNCH_DATE_ORDERID, orderId == null ? "" : orderId);
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    public synchronized void openBook(BookItem book) {
        mOpen = book != null;
        mOpenTime = System.currentTimeMillis();
    }

    public synchronized void closeBook(String userName, BookItem book, boolean reachedEnd) {
        if (!mOpen) {
            return;
        }
        mOpen = false;
        if (book == null || TextUtils.isEmpty(userName)) {
            return;
        }
        if (!userName.equals(mUserName) || ExperienceUtil.FILE_EXP_LOCAL == null) {
            AccountExperienceManager.getInstance().init(userName);
            mUserName = userName;
        }
        long closeTime = System.currentTimeMillis();
        ExperienceUploader uploader = new ExperienceUploader(userName);
        uploader.addReqBook(book.mName, String.valueOf(book.mBookID), String.valueOf(book.mType),
                reachedEnd ? "1" : "0", mOpenTime, closeTime);
        AccountExperienceManager.getInstance().tryAutoUpload(userName);
    }
}
