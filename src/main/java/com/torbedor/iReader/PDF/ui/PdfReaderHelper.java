package com.torbedor.iReader.PDF.ui;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/**
 * The PDF reader's own reading settings (kept in their own preferences, apart from the book
 * reader's config); restore puts them back to their defaults, as "reset settings" does for the
 * rest of the app.
 */
public class PdfReaderHelper {

    public static final String PREFS_NAME = "PdfReaderSetting";

    private static volatile PdfReaderHelper sInstance;

    private PdfReaderHelper() {
    }

    public static PdfReaderHelper getInstance() {
        if (sInstance == null) {
            synchronized (PdfReaderHelper.class) {
                if (sInstance == null) {
                    sInstance = new PdfReaderHelper();
                }
            }
        }
        return sInstance;
    }

    public void restore() {
        APP.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
