package com.torbedor.iReader.account;

/**
 * Reports the start of a fix and its result with an error code.
 */
public interface FixListener {
    void onFixComplete(boolean isSucess, int err_code);

    void onFixStart();
}
