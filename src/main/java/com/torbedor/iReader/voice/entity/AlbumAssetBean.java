package com.torbedor.iReader.voice.entity;

import android.text.TextUtils;

/**
 * 一个音频章节的购买凭据：token、地址与音质，按专辑与章节缓存在本地。
 */
public class AlbumAssetBean {

    public int mAlbumId;
    public int mAudioId;
    public int mType;
    public String mToken;
    /** 不随 token 文件保存，另存于地址缓存 */
    public String mUrl;
    public String mTokenType;
    public String mVipCode;
    public int mQuality;
    /** 购买状态，3 为未购买 */
    public int mStatus;
    public int mDrmStatus;

    /** 有 token 与地址才能播放或下载 */
    public boolean isValid() {
        return !TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mUrl);
    }
}
