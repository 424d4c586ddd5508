/*
 * Holds one avatar frame's id, image URL, expiry time and free flag.
 */
package com.torbedor.iReader.uploadicon;


/**
 * 头像框数据
 */
public class AvatarData {
    public boolean mIsFree;
    public String mAvatarFramId;
    public String mAvatarFramPicUrl;
    public long mAvatarFramEndTime;

    public AvatarData() {
    }

    public boolean canUse() {
        // Free frames are always usable; others only while the end time in epoch milliseconds is
        // still ahead.
        return mIsFree || mAvatarFramEndTime > System.currentTimeMillis();
    }

    public void reset() {
        mAvatarFramId = null;
        mAvatarFramPicUrl = "";
        mAvatarFramEndTime = 0;
        mIsFree = false;
    }

}
