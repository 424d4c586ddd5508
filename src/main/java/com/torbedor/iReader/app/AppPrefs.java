/*
 * A static array of the user's chosen reading categories, null until assigned.
 */
package com.torbedor.iReader.app;

/**
 * 用户选择的阅读偏好（分类），交给插件。
 */
public class AppPrefs {

    public static String[] sPrefs;
}
