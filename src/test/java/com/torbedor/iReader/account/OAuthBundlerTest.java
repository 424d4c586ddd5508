/*
 * Taps each third-party sign-in button on the login activity in turn. For each one it checks that
 * the failure string resource is the toast left behind. At the end it checks that no token was
 * stored.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OAuthBundlerTest {

    /** WeChat, Weibo and QQ refuse to sign in here: each of their buttons ends in the app's failure message. */
    @Test
    public void eachThirdPartyButtonEndsInTheFailureMessage() throws Exception {
        Activity shelf = StartApp.launch();
        Activity login = LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf));
        View root = login.getWindow().getDecorView();
        for (int id : new int[] {R.id.account_block_threeplatform_weixin, R.id.account_block_threeplatform_sina_weibo,
                R.id.account_block_threeplatform_tencent_qq}) {
            // Clearing the toasts keeps the previous button's message from passing this button's
            // assertion.
            ShadowToast.reset();
            root.findViewById(id).performClick();
            // Runs the posted work so the click's toast exists before its text is read.
            ShadowLooper.idleMainLooper();
            assertEquals(login.getString(R.string.authorize_failure), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(Account.getInstance().hasToken());
    }
}
