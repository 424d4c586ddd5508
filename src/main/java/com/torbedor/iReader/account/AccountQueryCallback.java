package com.torbedor.iReader.account;

import android.os.Bundle;

/**
 * Told how a query of the account's details goes (AccountInfoRequest): started, then done, with
 * the details on success.
 */
public interface AccountQueryCallback {

    void onStart();

    void onComplete(boolean success, Bundle data);
}
