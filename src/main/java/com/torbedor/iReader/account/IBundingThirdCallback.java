package com.torbedor.iReader.account;

/**
 * Told when binding a third-party account to the signed-in account starts and how it ends, with
 * the server's message.
 */
public interface IBundingThirdCallback {

    void onBundStart();

    void onBundComplete(boolean success, String msg);
}
