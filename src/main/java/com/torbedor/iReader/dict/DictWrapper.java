package com.torbedor.iReader.dict;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The reader's dictionary: the installed dictionary's files are handed to the engine, and words
 * are looked up on the web (encyclopedia, iciba) from the selection popup.
 */
public final class DictWrapper {

    private static final String DICT_FILE = "dict.utf8.xdb";
    // The search pages are asked of the app's server, whose address is a setting (see URL).
    private static final String ICIBA_URL = URL.URL_BASE_PHP + "/dict/iciba?w=";
    private static final String BAIKE_URL = URL.URL_BASE_PHP + "/dict/baike?word=";

    private DictWrapper() {
    }

    /** Points the engine at the dictionary in the folder, when its file is there. */
    public static void initDict(String dir, boolean hasExt) {
        String path = dir + DICT_FILE;
        if (FILE.isExist(path)) {
            core.setDictPath(path);
        }
    }

    public static String generateIcibaSearchUrl(String word) {
        return ICIBA_URL + encode(word);
    }

    public static String generateBaikeSearchUrl(String query) {
        return BAIKE_URL + encode(query);
    }

    private static String encode(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        try {
            return URLEncoder.encode(s.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
