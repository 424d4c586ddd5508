/*
 * Holds one reading-time record for an account and book on a given date, as stored and uploaded by
 * TaskMgr. Alongside the plain read time, it keeps an encoded form of the duration produced by
 * ReadTaskUtil. getEncryDuration falls back to encoding mReadTime, while getDuration decodes the
 * stored string back to an int. The reporting date string is either set explicitly or taken from
 * the task's Date.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import app.color.BookUtils;

import java.util.Date;

/**
 * 阅读任务类
 * 一个任务对应一个上报给服务器的单位
 */
public class ReadTask extends DatedTask {
    public String mAccount;
    public String mBookId;
    public int mReadTime;
    public String mFormat;
    public String mEncryDuration;
    public String mDateString;
    public String mBookName;
    public String mBookPath;
    public String mResType;

    public ReadTask() {

    }

    public ReadTask(Date date) {
        super(date);
    }

    public ReadTask(Date date, String name, String path) {
        this(date);
        mBookName = name;
        mBookPath = path;
    }

    /**
     * Encodes readTime through ReadTaskUtil, so the plain and encoded durations start out equal.
     */
    public ReadTask(Date date, String account, String bookId, String resType, String format, int readTime) {
        this(date);
        set(account, bookId, resType, format, readTime, ReadTaskUtil.getEncryDudation(readTime));
    }

    public ReadTask(Date date, String account, String bookId, String resType, String format, int readTime, String encryDudationTime) {
        this(date);
        set(account, bookId, resType, format, readTime, encryDudationTime);
    }

    /**
     * Overwrites every field and blanks the book name and path, so calling set() on a task built
     * with a name and path loses both.
     */
    public void set(String account, String bookId, String resType, String format, int readTime, String encryDudationTime) {
        this.mAccount = account;
        this.mBookId = bookId;
        this.mResType = resType;
        this.mReadTime = readTime;
        this.mFormat = BookUtils.isLocalBook(bookId) ? "" : format;//本地书需要重置为"";不能根据format来判断
        this.mBookName = "";
        this.mBookPath = "";
        this.mEncryDuration = encryDudationTime;
    }

    /**
     * An explicit, non-empty mDateString wins; otherwise the Date is formatted as yyyy-MM-dd, or
     * "" when there is no Date.
     */
    public String getDateString() {
        return (TextUtils.isEmpty(mDateString) ? getTaskDate() : mDateString);
    }

    public void setDateString(String dateString) {
        this.mDateString = dateString;
    }

    public String getUserName() {
        return mAccount;
    }

    public void setUserName(String userName) {
        this.mAccount = userName;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        this.mFormat = format;
    }

    public String getBookId() {
        return mBookId;
    }

    public int getReadTime() {
        return mReadTime;
    }

    public String getBookName() {
        return mBookName;
    }

    public String getBookPath() {
        return mBookPath;
    }


    public void setBookId(String bookId) {
        this.mBookId = bookId;
    }

    public void setReadTime(int readTime) {
        this.mReadTime = readTime;
    }

    public String getEncryDuration() {
        // An empty stored encoding with a read time of 0 yields "" rather than an encoded zero; a
        // non-zero read time is encoded on demand.
        return TextUtils.isEmpty(mEncryDuration) ? (mReadTime == 0 ? "" : ReadTaskUtil.getEncryDudation(mReadTime)) : mEncryDuration;
    }

    /**
     * Decodes mEncryDuration rather than reading mReadTime, so the two can differ after
     * setReadTime. Any decode or parse failure yields 0.
     */
    public int getDuration() {
        int duration = 0;
        try {
            String d = ReadTaskUtil.getDecodeDuration(mEncryDuration);
            duration = Integer.parseInt(d);
        } catch (Throwable e) {

        }
        return duration;
    }

    public String getResType() {
        return mResType;
    }

    public void setEncryDuration(String encryDuration) {
        this.mEncryDuration = encryDuration;
    }

    @Override
    public String toString() {
        // Shows the decoded duration, or keeps the literal "null" if decoding throws.
        String d = "null";
        try {
            d = ReadTaskUtil.getDecodeDuration(mEncryDuration);
        } catch (Throwable e) {

        }
        return "ReadTask{" +
                "mAccount='" + mAccount + '\'' +
                ", mBookId='" + mBookId + '\'' +
                ", mReadTime=" + mReadTime +
                ", mFormat='" + mFormat + '\'' +
                ", mEncryDuration='" + mEncryDuration + '\'' +
                ", Duration='" + d + '\'' +
                ", mBookName='" + mBookName + '\'' +
                ", mBookPath='" + mBookPath + '\'' +
                ", mResType='" + mResType + '\'' +
                '}';
    }
}
