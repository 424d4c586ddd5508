/*
 * Maps the device locale to one of three language codes, then reduces that code to a yes or no on
 * whether reading text should be Traditional Chinese.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LanguageUtil {

    /**
     * 简体中文
     */
    public static final int LANGUAGE_CH_JIANTI = 1;
    /**
     * 繁体中文
     */
    public static final int LANGUAGE_CH_FANTI = 2;
    /**
     * 其他
     */
    public static final int LANGUAGE_OTHRE = 3;

    public static int checkPhoneLanguage() {
        Resources resources = APP.getResources();
        Configuration config = resources.getConfiguration();
        int language = LANGUAGE_CH_JIANTI;
        // Locale.equals needs an exact match, so a zh_HK or a bare zh locale falls through to
        // LANGUAGE_OTHRE.
        if (config.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            language = LANGUAGE_CH_JIANTI;
        } else if (config.locale.equals(Locale.TRADITIONAL_CHINESE)) {
            language = LANGUAGE_CH_FANTI;
        } else if (config.locale.equals(Locale.TAIWAN)) {
            language = LANGUAGE_CH_FANTI;
        } else {
            language = LANGUAGE_OTHRE;
        }
        return language;
    }

    /**
     * 当前阅读语言是否为繁体中文，其他语言按简体处理
     */

    public static boolean getReadLanguage() {
        int language = checkPhoneLanguage();
        // Any other language is treated as Simplified, so only the two Traditional branches above
        // give true.
        if (language == LANGUAGE_OTHRE) {
            language = LANGUAGE_CH_JIANTI;
        }
        return language == LANGUAGE_CH_FANTI;
    }
}
