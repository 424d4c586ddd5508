package com.torbedor.iReader.read.ui;

import android.util.SparseBooleanArray;

/**
 * Auto-order changes made while a book is open (in the settings, or on the order page), kept for
 * the reader: when it comes back it takes each tracked book's new state into its book item. The
 * reader clears them when it closes.
 */
public class ReadAutoOrderManager {

    private static volatile ReadAutoOrderManager sInstance;

    private final SparseBooleanArray mAutoBooks = new SparseBooleanArray();

    private ReadAutoOrderManager() {
    }

    public static ReadAutoOrderManager getInstance() {
        if (sInstance == null) {
            synchronized (ReadAutoOrderManager.class) {
                if (sInstance == null) {
                    sInstance = new ReadAutoOrderManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void changeAutoBookStatus(int bookId, boolean isAutoOrder) {
        mAutoBooks.put(bookId, isAutoOrder);
    }

    public synchronized boolean isContainAutoBook(int bookId) {
        return mAutoBooks.indexOfKey(bookId) >= 0;
    }

    public synchronized boolean getAtuoBookStatus(int bookId) {
        return mAutoBooks.get(bookId, false);
    }

    public synchronized void clearAll() {
        mAutoBooks.clear();
    }
}
