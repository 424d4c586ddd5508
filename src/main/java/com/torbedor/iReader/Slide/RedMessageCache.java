package com.torbedor.iReader.Slide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.util.LinkedHashSet;

/**
 * The kinds of pushed messages (their sub_type) not yet seen, kept across starts, so that the
 * menu can mark them with a red dot.
 */
public class RedMessageCache {

    private static final String KEY_RED_MESSAGES = "red_message_cache";
    private static final String SEPARATOR = ",";

    private static volatile RedMessageCache sInstance;

    private final LinkedHashSet<String> mMessages = new LinkedHashSet<>();

    private RedMessageCache() {
        String saved = SPHelperTemp.getInstance().getString(KEY_RED_MESSAGES, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String type : saved.split(SEPARATOR)) {
                if (!TextUtils.isEmpty(type)) {
                    mMessages.add(type);
                }
            }
        }
    }

    public static RedMessageCache getInstance() {
        if (sInstance == null) {
            synchronized (RedMessageCache.class) {
                if (sInstance == null) {
                    sInstance = new RedMessageCache();
                }
            }
        }
        return sInstance;
    }

    public synchronized void addRedMessage(String subType) {
        if (!TextUtils.isEmpty(subType)) {
            mMessages.add(subType.replace(SEPARATOR, ""));
        }
    }

    /** Writes the kinds to the preferences. */
    public synchronized void save() {
        SPHelperTemp.getInstance().setString(KEY_RED_MESSAGES, TextUtils.join(SEPARATOR, mMessages));
    }
}
