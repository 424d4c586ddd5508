package com.torbedor.iReader.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTaskTest {

    /** The first start registers the device's own account on the server: a name, a type and an id, not yet signed in. */
    @Test
    public void firstStartRegistersTheDeviceAccount() throws Exception {
        StartApp.launch();
        Account account = Account.getInstance();
        StartApp.waitUntil(() -> account.hasAccount() && account.hasZyEid());
        assertTrue(account.hasAccount());
        assertTrue(account.getZyeid(), account.getZyeid().equals("zy" + account.getUserName().substring(1)));
        assertFalse(account.hasToken());
    }
}
