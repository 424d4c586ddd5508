/*
 * Walks the forgotten-password flow for an account that was created by code login and then logged
 * out. From the login screen's password page it opens the reset form and fills in the phone. It
 * takes the code that AccountEndpoints records as sent, submits it, sets a new password and logs
 * in with it. Views are found by type and text through LoginActivityTest.find, and each step waits
 * with StartApp.waitUntil until the next form appears.
 */
package com.torbedor.iReader.ui.presenter;

import static com.torbedor.iReader.account.Login.ui.LoginActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountPWDChangerTest;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.AccountEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdPresenterTest {

    /**
     * Used both to register by code and to reset, so both steps reach the same account.
     */
    static final String PHONE = "13800000004";

    /**
     * A user who never set a password resets it by a code from the login screen's "忘记密码" (six
     * letters and digits, as its hint says), and logs in with it.
     */
    @Test
    public void forgottenPasswordIsResetByCodeAndLogsIn() throws Exception {
        Activity shelf = StartApp.launch();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), PHONE);
        AccountPWDChangerTest.logout(shelf);
        // Waiting for the head's sign-in label confirms the logout before the login screen is
        // opened again.
        StartApp.waitUntil(() -> find(head, TextView.class, "登录/注册") != null);

        Activity login = LoginActivityTest.openLogin(shelf, head);
        View root = login.getWindow().getDecorView();
        find(root, TextView.class, "账号密码登录").performClick();
        // Lets the switch to the password page finish, so its reset link is in the view tree.
        ShadowLooper.idleMainLooper();
        find(root, TextView.class, "忘记密码").performClick();
        StartApp.waitUntil(() -> find(root, TextView.class, "提交") != null);
        // The submit button's parent is taken as the reset form, so the lookups below stay inside
        // it and don't match fields with the same label elsewhere on the screen.
        View forget = (View) find(root, TextView.class, "提交").getParent();
        find(forget, EditText.class, "输入手机号").setText(PHONE);
        find(forget, TextView.class, "获取验证码").performClick();
        StartApp.waitUntil(() -> AccountEndpoints.codeSentTo(PHONE) != null);
        find(forget, EditText.class, "输入验证码").setText(AccountEndpoints.codeSentTo(PHONE));
        find(forget, TextView.class, "提交").performClick();
        StartApp.waitUntil(() -> find(root, LoginViewSetPwd.class, null) != null);
        // Submitting the code must not sign anyone in; only the password login at the end does.
        assertFalse("the code alone signs nobody in", Account.getInstance().hasToken());
        View setPwd = find(root, LoginViewSetPwd.class, null);
        find(setPwd, EditText.class, "输入新密码（6-16位字母数字）").setText("new123");
        find(setPwd, TextView.class, "提交").performClick();
        StartApp.waitUntil(() -> find(root, LoginViewSetPwd.class, null) == null && find(root, LoginViewPassword.class, null) != null);

        View page = find(root, LoginViewPassword.class, null);
        // The phone typed on the reset form must reappear, filled in, on the password page.
        assertEquals("the password page gets the phone back", PHONE, find(page, EditText.class, "手机号/用户名").getText().toString());
        AccountPWDChangerTest.loginByPassword(shelf, login, PHONE, "new123");
    }
}
