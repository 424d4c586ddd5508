package com.torbedor.iReader.online;

import java.util.HashSet;

/**
 * The books whose chapter order went through in this run of the app: their further chapters
 * are fetched without the order page. Kept in memory only, so each run asks the server again.
 */
public class OnlineRecordManager {

    private static final OnlineRecordManager sInstance = new OnlineRecordManager();

    private final HashSet<Integer> mRecords = new HashSet<>();

    public static OnlineRecordManager getInstance() {
        return sInstance;
    }

    public synchronized void addRecord(int bookId) {
        mRecords.add(bookId);
    }

    public synchronized boolean isHaveRecord(int bookId) {
        return mRecords.contains(bookId);
    }
}
