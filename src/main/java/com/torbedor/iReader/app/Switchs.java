/*
 * Holds fixed feature switches in a static Bundle, filled once at class load and read through
 * typed getters.
 */
package com.torbedor.iReader.app;

import android.os.Bundle;


import java.io.Serializable;

/**
 * 模块开关
 */
public class Switchs {

    /**
     * Missing keys fall back to Bundle defaults: false for getBoolean, 0 for getInt and null for
     * getString and getSerializable.
     */
    private static Bundle switchValues = new Bundle();

    static {
        switchValues.putBoolean("enable_my_e_book", true);
        switchValues.putInt("api_version", 750);

    }

    public Switchs() {
    }

    public static boolean getBoolean(String key) {
        return switchValues.getBoolean(key);
    }

    public static String getString(String key) {
        return switchValues.getString(key);
    }

    public static int getInt(String key) {
        return switchValues.getInt(key);
    }

    public static Serializable getSerializable(String key) {
        return switchValues.getSerializable(key);
    }

}
