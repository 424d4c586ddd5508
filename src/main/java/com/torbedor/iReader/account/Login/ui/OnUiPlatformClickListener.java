package com.torbedor.iReader.account.Login.ui;

/**
 * The other ways to sign in that the login screen offers.
 */
public interface OnUiPlatformClickListener {

    enum Platform {
        qq, sina, weixin, sms
    }
}
