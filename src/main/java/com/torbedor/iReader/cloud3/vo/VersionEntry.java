/*
 * Holder for one local record's id, last-modified time and kind code.
 */
package com.torbedor.iReader.cloud3.vo;


/**
 * 本地一条数据版本
 *
 */
public class VersionEntry {
    public long mId;
    public long mLastTime;
    public int mType;

    public VersionEntry() {
    }
}
