package com.torbedor.iReader.account;

/**
 * What the login screen was opened to do, handed to it as the "LauncherFor" extra: log in, change
 * the password, bind or change the phone number, or finish a login that the server held back for
 * a new device (verify it, or bind a phone first).
 */
public enum LauncherForType {
    LOGIN,
    CHANGE_PWD,
    BIND_PHONE,
    CHANGE_PHONE_ORIGIN,
    CHANGE_PHONE_NEW,
    NEED_VERIFY,
    NEED_BIND
}
