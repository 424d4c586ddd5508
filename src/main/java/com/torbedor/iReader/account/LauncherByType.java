package com.torbedor.iReader.account;

/**
 * Where the login screen was opened from, handed to it as the "LauncherBy" extra. The login
 * event reports the ordinal, so new entries go at the end.
 */
public enum LauncherByType {
    Unknow,
    Person,
    Cloud,
    CloudSync,
    SwitchUser,
    OnlineShop,
    ORDER,
    SEARCH,
    OpenAuthor,
    JSAuthor,
    JSSwitchUser,
    JSBindPhone,
    JSChangePwd
}
