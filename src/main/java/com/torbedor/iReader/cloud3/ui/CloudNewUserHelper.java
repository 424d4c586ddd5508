package com.torbedor.iReader.cloud3.ui;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Whether this install started without a stored account, as the start screen found it; the cloud
 * shelf treats such a user as new.
 */
public class CloudNewUserHelper {

    private static final String KEY_NEW_USER = "cloud_new_user";

    public static void setNewUserFlag(boolean isNewUser) {
        SPHelper.getInstance().setBoolean(KEY_NEW_USER, isNewUser);
    }
}
