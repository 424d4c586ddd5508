package com.torbedor.iReader.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The font files the app has installed, by family name: where each lies and where it came from
 * (0 the app's bundled fonts, 1 the reader's). Kept in preferences, so a font is installed once.
 */
public class HttpDns {

    private static final String PREFS_NAME = "installed_fonts";
    private static HttpDns sInstance;

    private final SharedPreferences mPrefs;

    private HttpDns(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HttpDns getInstance() {
        if (sInstance == null) {
            sInstance = new HttpDns(IreaderApplication.getInstance());
        }
        return sInstance;
    }

    public boolean containsKey(String familyName) {
        return familyName != null && mPrefs.contains(familyName);
    }

    public void put(String familyName, String fontPath, int from) {
        if (familyName == null) {
            return;
        }
        mPrefs.edit().putString(familyName, from + "|" + fontPath).apply();
    }
}
