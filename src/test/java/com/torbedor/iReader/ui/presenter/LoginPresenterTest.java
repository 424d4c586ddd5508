/*
 * Binds a second phone to a user who signed in by code, using the bind item in account safety. It
 * then checks that the account's phone changed while the user name stayed the same. After logout,
 * the new phone's code must sign in as that same user.
 */
package com.torbedor.iReader.ui.presenter;

import static com.torbedor.iReader.account.Login.ui.LoginActivityTest.find;
import static com.torbedor.iReader.account.Login.ui.LoginActivityTest.next;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountPWDChangerTest;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.AccountEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {

    /** Account safety binds another phone to the signed-in user by its code; that phone's code then logs the same user in. */
    @Test
    public void bindPhoneMovesTheUserToTheNewPhone() throws Exception {
        Activity shelf = StartApp.launch();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), "13800000005");
        // Kept to compare after the bind and again after the second login.
        String user = Account.getInstance().getUserName();

        Activity safety = AccountPWDChangerTest.openAccountSafety(shelf);
        find(safety.getWindow().getDecorView(), TextView.class, safety.getString(R.string.setting_bind_phone)).performClick();
        Activity bind = next(safety, LoginActivity.class);
        // The bind screen is a LoginActivity; its code page is found by type, so the fields below
        // belong to that page.
        View page = find(bind.getWindow().getDecorView(), LoginViewPcode.class, null);
        find(page, EditText.class, "输入手机号").setText("13900000005");
        find(page, TextView.class, "获取验证码").performClick();
        // The code is read from what AccountEndpoints recorded for the new number, once it has
        // been sent.
        StartApp.waitUntil(() -> AccountEndpoints.codeSentTo("13900000005") != null);
        find(page, EditText.class, "输入验证码").setText(AccountEndpoints.codeSentTo("13900000005"));
        find(page, TextView.class, bind.getString(R.string.btn_ok)).performClick();
        // closed(bind) is called before the account is read, so the assertions follow the end of
        // the bind screen.
        LoginActivityTest.closed(bind);
        assertEquals("13900000005", Account.getInstance().getUserPhone());
        assertEquals(user, Account.getInstance().getUserName());

        AccountPWDChangerTest.logout(shelf);
        // Waiting for the head's sign-in label ensures the logout finished before logging in
        // again.
        StartApp.waitUntil(() -> find(head, TextView.class, "登录/注册") != null);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), "13900000005");
        assertEquals(user, Account.getInstance().getUserName());
    }
}
