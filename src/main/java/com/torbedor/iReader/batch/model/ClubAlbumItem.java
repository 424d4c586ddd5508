/*
 * Maps a JSON album record through fastjson field names; count and storageSpace carry no
 * @JSONField annotation.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

/*书城明珠数据模型*/
@Deprecated
/*已废弃*/public class ClubAlbumItem {

    @JSONField(name = "albumId")
    public int    mAlbumId;
    /**
     * Field names differ from the JSON keys: this field holds issues, while mAudioCount holds
     * latestIssue.
     */
    @JSONField(name = "issues")
    public int    mAudioMaxCount;
    @JSONField(name = "latestIssue")
    public int    mAudioCount;
    @JSONField(name = "status")
    public int    mBookOverStatus;
    @JSONField(name = "name")
    public String mAlbumName;
    @JSONField(name = "cover873")
    public String mCoverPic;                        // 小封面

    @JSONField(name = "cover")
    public String mPicUrl;
    @JSONField(name = "headPic1080")
    public String mHeadPic;                         // 大头像
    /**
     * Both prices stay as the JSON strings; no number parsing happens here.
     */
    @JSONField(name = "basePrice")
    public String mOriginPrice;                     // 原价
    @JSONField(name = "discountPrice")
    public String mPrice;                           // 折扣价
    @JSONField(name = "speakerName")
    public String mPlayer;

    public int    count;
    public long   storageSpace;

}
