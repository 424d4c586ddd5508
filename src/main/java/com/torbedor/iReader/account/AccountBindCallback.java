package com.torbedor.iReader.account;

/**
 * Told by BindAccountTask how binding a third-party account to the user's account goes.
 */
public interface AccountBindCallback {

    void onBundStart();

    /**
     * @param isSuccess whether the account is bound
     * @param errType   the server's error code when it is not
     * @param errMsg    the server's message when it is not
     */
    void onBundComplete(boolean isSuccess, int errType, String errMsg);

    void onBundCancel();
}
