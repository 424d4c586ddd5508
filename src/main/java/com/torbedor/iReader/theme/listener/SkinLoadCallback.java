package com.torbedor.iReader.theme.listener;

/**
 * Told how loading a skin package goes: started, then either succeeded or failed.
 */
public interface SkinLoadCallback {

    void onStart();

    void onSuccess();

    void onFailed();
}
