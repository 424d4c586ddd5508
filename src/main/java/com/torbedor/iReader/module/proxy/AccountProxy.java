package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;

/**
 * The account as modules and the start screen see it; it is the host's own Account.
 */
public class AccountProxy {

    public void loadAccount() {
        Account.getInstance().loadAccount(IreaderApplication.getInstance(), null);
    }

    public String getUserName() {
        return Account.getInstance().getUserName();
    }
}
