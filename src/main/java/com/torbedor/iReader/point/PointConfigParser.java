/*
 * Keeps one shared instance that stores the red-dot configuration text under "point_config" in
 * SPHelper, each new non-empty text replacing the old.
 */
package com.torbedor.iReader.point;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 红点配置：消息通道（任务 5）下发的红点配置原样保存，新的配置替换旧的。
 */
public class PointConfigParser {

    public static final String KEY_POINT_CONFIG = "point_config";

    private static PointConfigParser instance;

    public static synchronized PointConfigParser getInstance() {
        if (instance == null) {
            instance = new PointConfigParser();
        }
        return instance;
    }

    public void onParse(String data) {
        // Null or empty text is ignored, so the last stored configuration stays.
        if (!TextUtils.isEmpty(data)) {
            SPHelper.getInstance().setString(KEY_POINT_CONFIG, data);
        }
    }
}
