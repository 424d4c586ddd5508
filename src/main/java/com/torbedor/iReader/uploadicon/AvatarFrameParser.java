/*
 * Turns a frame-info JSON string into AvatarData and builds the per-user key under which that info
 * is cached.
 */
package com.torbedor.iReader.uploadicon;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

/**
 * 头像框解析类
 */
public class AvatarFrameParser {
    static final String CACHE_KEY_PREFIX = "avatarFrameInfo";

    public AvatarFrameParser() {
    }

    /**
     * Invalid JSON is printed and yields null. Missing keys give 0 or "", and isFree is true only
     * when it equals 1.
     */
    static AvatarData parse(String strInfo) {

        AvatarData avatarFrame = null;
        try {
            JSONObject jsonInfo = new JSONObject(strInfo);
            avatarFrame = new AvatarData();
            avatarFrame.mAvatarFramEndTime = jsonInfo.optLong("deadline");
            avatarFrame.mAvatarFramId = jsonInfo.optString("avatarId");
            int isFree = jsonInfo.optInt("isFree", 0);
            avatarFrame.mIsFree = (isFree == 1);
            avatarFrame.mAvatarFramPicUrl = jsonInfo.optString("avatarIcon");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return avatarFrame;
    }

    static String cacheKey() {
        // The key is the prefix, then the user id, then the package name's hash, so users and
        // packages get separate entries.
        return CACHE_KEY_PREFIX + Account.getInstance().getUserID() + APP.getPackageName().hashCode();
    }
}
