package com.torbedor.iReader.core.serialEpub.bean;

/**
 * Why a chapter's DRM token could not be had: the server's code and message, the book and
 * chapter, the message type the server gave, and the user's status (mStatus 1 and 3 are the
 * two VIP states that a purchase dialog is not shown for).
 */
public class DrmResultInfo {
    public int code;
    public String msg;
    public int bookId;
    public int chapterId;
    public int msgType;
    public int mStatus;

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int status) {
        this(code, msg, bookId, chapterId, 0, status);
    }

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int msgType, int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.msgType = msgType;
        this.mStatus = status;
    }
}
