/*
 * Holds one download's id, status code and progress, where mStatus takes one of the constants
 * declared here.
 */
package com.torbedor.iReader.bookshelf.item;

public final class DownloadState {
    public static final int NONE = 0;           // 未下载
    public static final int DOWNLOAD  = 1;      // 下载
    public static final int PAUSE = 2;          // 暂停
    public static final int WAIT  = 3;          // 等待
    public static final int FINISH = 4;         // 完成

    public int mId;
    public int mStatus;
    public float mPercent;

    public DownloadState() {
        mId = NONE;
        mStatus = NONE;
        mPercent = NONE;
    }

    /**
     * Fields left unset keep zero, which equals NONE.
     */
    public DownloadState(int id) {
        this.mId = id;
    }
}
