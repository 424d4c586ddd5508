/*
 * Maps a JSON audio record through fastjson field names; mIsAsset and type carry no @JSONField
 * annotation.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

/*书城明珠音频数据模型*/
@Deprecated
public class ClubAudioItem {

    @JSONField(name = "id")
    public int     mAudioId;
    @JSONField(name = "name")
    public String  mAudioName;
    @JSONField(name = "issue")
    public int     mIssue;
    @JSONField(name = "audioDuration")
    public int     mDuration;
    /**
     * The size is held as a long in bytes, so files over 2 GB still fit.
     */
    @JSONField(name = "audioSize")
    public long    mSize;                           // Byte
    @JSONField(name = "title")
    public String  mTitle;
    @JSONField(name = "isFree")
    public boolean mIsFree;                         // 是否免费
    public boolean mIsAsset;
    public int     type;
}
