/*
 * Drives the login screen through three failing attempts and reads each outcome from the latest
 * toast. The shelf launches, the mine tab opens the login activity, and the code page is found in
 * that activity's window. After the code attempt, the test switches to the password page, which
 * must show the phone number typed on the code page. The stub account server reports the code it
 * sent, so the test can type a code that differs from it.
 */
package com.torbedor.iReader.account.Login.ui;

import static com.torbedor.iReader.account.Login.ui.LoginActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.server.AccountEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** An empty phone field, a wrong code and a wrong password each end in a message, and nobody is signed in. */
    @Test
    public void mistakesShowTheirMessage() throws Exception {
        Activity shelf = StartApp.launch();
        Activity login = LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf));
        View page = find(login.getWindow().getDecorView(), LoginViewPcode.class, null);

        find(page, TextView.class, "获取验证码").performClick();
        assertEquals("请输入手机号", toast());

        find(page, EditText.class, "输入手机号").setText("13800000002");
        find(page, TextView.class, "获取验证码").performClick();
        // Sending the code does not finish at once; the stub knows the code only after the request
        // has reached it.
        StartApp.waitUntil(() -> AccountEndpoints.codeSentTo("13800000002") != null);
        // Types a code that is sure to differ from the one sent: if 000000 was sent it types
        // 111111, and for any other code it types 000000.
        find(page, EditText.class, "输入验证码").setText(AccountEndpoints.codeSentTo("13800000002").equals("000000") ? "111111" : "000000");
        find(page, TextView.class, "登录").performClick();
        StartApp.waitUntil(() -> "验证码错误".equals(toast()));
        assertEquals("验证码错误", toast());

        find(login.getWindow().getDecorView(), TextView.class, "账号密码登录").performClick();
        StartApp.waitUntil(() -> find(login.getWindow().getDecorView(), LoginViewPassword.class, null) != null);
        View passwordPage = find(login.getWindow().getDecorView(), LoginViewPassword.class, null);
        assertEquals("the phone typed is carried over", "13800000002", find(passwordPage, EditText.class, "手机号/用户名").getText().toString());
        find(passwordPage, EditText.class, "输入密码").setText("abc12345");
        find(passwordPage, TextView.class, "登录").performClick();
        StartApp.waitUntil(() -> "账号或密码错误".equals(toast()));
        assertEquals("账号或密码错误", toast());

        assertFalse(login.isFinishing());
        assertFalse(Account.getInstance().hasToken());
    }

    /**
     * Idles the main looper first, so a toast posted from a callback is shown before its text is
     * read; each waitUntil poll above goes through here.
     */
    private static String toast() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }
}
