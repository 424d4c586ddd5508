package com.torbedor.iReader.voice.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 音频章节购买查询的结果（body）。mStatus 3 未购买，此时 mOrderInfo 给出下单页。
 */
public class ClubFeeBean {

    @JSONField(name = "status")
    public int mStatus;
    @JSONField(name = "downloadInfo")
    public DownloadInfo mDownloadInfo;
    @JSONField(name = "orderInfo")
    public OrderInfo mOrderInfo;
    /** "Y" 可试听 */
    public String isPreview;
    public String preAudioUrl;
    public int audioDuration;
    public int preAudioDuration;

    public static class DownloadInfo {
        @JSONField(name = "token")
        public String mToken;
        @JSONField(name = "url")
        public String mDownloadUrl;
        /** token 类型 */
        @JSONField(name = "type")
        public String mType;
        @JSONField(name = "vipCode")
        public String mVipCode;
        @JSONField(name = "drmStatus")
        public int mDrmStatus;
        /** 音质 */
        @JSONField(name = "quality")
        public int isHighQuality;
    }

    public static class OrderInfo {
        @JSONField(name = "url")
        public String mUrl;
    }
}
