package com.torbedor.iReader.dict;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.FILE;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The reader's dictionary: the installed dictionary's files are handed to the engine, and words
 * are looked up on the web (encyclopedia, iciba) from the selection popup.
 */
public final class DictWrapper {

    private static final String DICT_FILE = "dict.utf8.xdb";
    private static final String ICIBA_URL = "http://www.iciba.com/word?w=";
    private static final String BAIKE_URL = "https://baike.baidu.com/search/word?word=";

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
