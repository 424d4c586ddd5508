/*
 * Walks one phone number through the password life cycle on the account safety screens. It logs in
 * by code, sets a password with a fresh code, logs out and back in with that password, then
 * changes it using the old one and logs in again. Each screen is opened by tapping a view found by
 * its text and started with LoginActivityTest.next. Each login screen that finishes is ended
 * through LoginActivityTest.closed or close, which keeps that class's map of opened controllers in
 * step.
 */
package com.torbedor.iReader.account;

import static com.torbedor.iReader.account.Login.ui.LoginActivityTest.find;
import static com.torbedor.iReader.account.Login.ui.LoginActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivitySettingAccountSafety;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.server.AccountEndpoints;

@RunWith(RobolectricTestRunner.class)
public class AccountPWDChangerTest {

    /**
     * The same phone is used for the code login and for every later password login, whose check
     * compares getUserPhone with it.
     */
    static final String PHONE = "13800000003";

    /**
     * After a code login, account safety sets a password by a new code (a badly formed one is refused, and no
     * dialog stays open); after logging out it logs in; changed with the old one, the new one logs in.
     */
    @Test
    public void passwordSetAfterCodeLoginThenChangedEachLogsIn() throws Exception {
        Activity shelf = StartApp.launch();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), PHONE);

        Activity change = openChangePassword(shelf);
        View page = find(change.getWindow().getDecorView(), LoginViewPcode.class, null);
        EditText phone = find(page, EditText.class, "输入手机号");
        assertEquals("account safety fills in the user's phone", PHONE, phone.getText().toString());
        assertFalse(phone.isEnabled());
        find(page, TextView.class, "获取验证码").performClick();
        // The server stub records the code it sends, and the wait polls until it holds one for
        // this phone.
        StartApp.waitUntil(() -> AccountEndpoints.codeSentTo(PHONE) != null);
        find(page, EditText.class, "输入验证码").setText(AccountEndpoints.codeSentTo(PHONE));
        find(page, TextView.class, "登录").performClick();
        // A correct code replaces the code page with the set-password view inside the same screen,
        // so the test waits for that view rather than for a new activity.
        StartApp.waitUntil(() -> find(change.getWindow().getDecorView(), LoginViewSetPwd.class, null) != null);
        View setPwd = find(change.getWindow().getDecorView(), LoginViewSetPwd.class, null);
        // This value has no digits, so the format check refuses it with the app's format-error
        // toast.
        find(setPwd, EditText.class, "输入新密码（6-16位字母数字）").setText("lettersonly");
        find(setPwd, TextView.class, "提交").performClick();
        // Idling the main looper lets the toast and any dialog change post before the asserts read
        // them.
        ShadowLooper.idleMainLooper();
        assertEquals(change.getString(R.string.login_pwd_format_error), ShadowToast.getTextOfLatestToast());
        assertFalse("no progress dialog is left open", ((ActivityBase) change).isDialogProgressShown());
        find(setPwd, EditText.class, "输入新密码（6-16位字母数字）").setText("abc12345");
        // A valid password makes the screen finish, and closed then ends it through its
        // controller.
        find(setPwd, TextView.class, "提交").performClick();
        LoginActivityTest.closed(change);

        // Logging in with the password just set shows that the server kept it.
        logoutAndLogIn(shelf, head, "abc12345");

        Activity changeByOld = openChangePassword(shelf);
        // The change screen opens on its code page, and this link switches it to changing the
        // password by the old one.
        find(changeByOld.getWindow().getDecorView(), TextView.class, "通过验证原密码修改").performClick();
        ShadowLooper.idleMainLooper();
        View byOld = find(changeByOld.getWindow().getDecorView(), LoginViewChangePwdByPwd.class, null);
        find(byOld, EditText.class, "输入原密码").setText("abc12345");
        find(byOld, EditText.class, "输入新密码").setText("xyz98765");
        find(byOld, TextView.class, "提交").performClick();
        LoginActivityTest.closed(changeByOld);

        // Only the new password is tried, which is what proves the change took effect.
        logoutAndLogIn(shelf, head, "xyz98765");
    }

    /** Mine tab → settings → account safety → change password: the login screen opened for it. */
    static Activity openChangePassword(Activity shelf) throws Exception {
        Activity safety = openAccountSafety(shelf);
        find(safety.getWindow().getDecorView(), TextView.class, safety.getString(R.string.setting_change_pwd)).performClick();
        // next asserts that the settings item started a LoginActivity and builds that activity
        // from the started intent.
        Activity change = next(safety, LoginActivity.class);
        // Waiting for the code page lets callers find its views while they are shown.
        StartApp.waitUntil(() -> find(change.getWindow().getDecorView(), LoginViewPcode.class, null) != null);
        return change;
    }

    /** Mine tab → settings → account safety. */
    public static Activity openAccountSafety(Activity shelf) throws Exception {
        shelf.getWindow().getDecorView().findViewById(R.id.me_list_item_setting).performClick();
        Activity settings = next(shelf, ActivityMySetting.class);
        find(settings.getWindow().getDecorView(), TextView.class, settings.getString(R.string.setting_account_safety)).performClick();
        return next(settings, ActivitySettingAccountSafety.class);
    }

    static void logoutAndLogIn(Activity shelf, MineHeadView head, String password) throws Exception {
        logout(shelf);
        // openLogin taps the head's sign-in label, so the test waits until the logout has put that
        // label back on the head.
        StartApp.waitUntil(() -> find(head, TextView.class, "登录/注册") != null);
        Activity login = LoginActivityTest.openLogin(shelf, head);
        // The login screen opens on its code page, and this tab switches to the password page that
        // loginByPassword searches.
        find(login.getWindow().getDecorView(), TextView.class, "账号密码登录").performClick();
        ShadowLooper.idleMainLooper();
        loginByPassword(shelf, login, PHONE, password);
    }

    /** Mine tab → settings → log out, confirmed. */
    public static void logout(Activity shelf) throws Exception {
        shelf.getWindow().getDecorView().findViewById(R.id.me_list_item_setting).performClick();
        Activity settings = next(shelf, ActivityMySetting.class);
        find(settings.getWindow().getDecorView(), TextView.class, settings.getString(R.string.logout_account)).performClick();
        ShadowLooper.idleMainLooper();
        // The logout confirmation is an AlertDialog, and its positive button confirms the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Account.getInstance().hasToken());
    }

    /** On the password page of the login screen: name (or phone) and password, and the screen closes signed in. */
    public static void loginByPassword(Activity shelf, Activity login, String name, String password) throws Exception {
        View page = find(login.getWindow().getDecorView(), LoginViewPassword.class, null);
        find(page, EditText.class, "手机号/用户名").setText(name);
        find(page, EditText.class, "输入密码").setText(password);
        find(page, TextView.class, "登录").performClick();
        // The shelf started the login screen for a result, so close waits for the screen to finish
        // and hands that result back to the shelf.
        LoginActivityTest.close(shelf, login);
        assertTrue(Account.getInstance().hasToken());
        // The name is compared with the stored phone, so callers must pass the phone number, not a
        // user name.
        assertEquals(name, Account.getInstance().getUserPhone());
    }
}
