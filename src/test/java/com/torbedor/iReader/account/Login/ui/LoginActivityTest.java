package com.torbedor.iReader.account.Login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import stubs.server.AccountEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    private static final Map<Activity, ActivityController<? extends Activity>> OPENED = new HashMap<>();

    /** A new phone gets a code on the login screen that the mine tab's head opens, logs in, and the head shows the user. */
    @Test
    public void newPhoneLogsInByCodeAndTheMineTabShowsTheUser() throws Exception {
        Activity shelf = StartApp.launch();
        MineHeadView head = openMineTab(shelf);
        Activity login = openLogin(shelf, head);
        screenshot(login, "target/login-code.png");
        loginByCode(shelf, login, "13800000001");

        assertTrue(Account.getInstance().hasToken());
        assertEquals("13800000001", Account.getInstance().getUserPhone());
        StartApp.waitUntil(() -> head.isShown() && "书友0001".equals(nameOf(head)));
        assertEquals("书友0001", nameOf(head));
        screenshot(shelf, "target/login-mine.png");

        // A restart: the account is read again from what the app stored, and the mine tab still shows the user.
        java.lang.reflect.Field instance = Account.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MineHeadView again = openMineTab(StartApp.launch());
        StartApp.waitUntil(() -> "书友0001".equals(nameOf(again)));
        assertEquals("书友0001", nameOf(again));
        assertTrue(Account.getInstance().hasToken());
    }

    /** The mine tab of the shelf, opened by its tab; returns its head. */
    public static MineHeadView openMineTab(Activity shelf) throws Exception {
        View root = shelf.getWindow().getDecorView();
        find(root, NightAnimateMainTabFrameLayout.class, null).getTabView(3).performClick();
        StartApp.waitUntil(() -> MainTabConfig.sPosition == 3);
        return find(root, MineHeadView.class, null);
    }

    /** Taps the head's name, which opens the login screen when nobody is signed in; returns that screen. */
    public static Activity openLogin(Activity shelf, MineHeadView head) throws Exception {
        find(head, TextView.class, "登录/注册").performClick();
        Activity login = next(shelf, LoginActivity.class);
        StartApp.waitUntil(() -> find(login.getWindow().getDecorView(), LoginViewPcode.class, null) != null);
        return login;
    }

    /** Opens the screen that the last tap started, which must be of the type given, as the system would. */
    public static Activity next(Activity from, Class<? extends Activity> type) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.put(controller.get(), controller);
        Activity next = controller.get();
        StartApp.waitUntil(() -> next.getWindow().getDecorView().isShown());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return next;
    }

    /**
     * On the login screen's code page: types the phone, asks for a code, types the code that the server
     * kept for the phone and logs in; the screen closes and hands its result back to the one that opened it.
     */
    public static void loginByCode(Activity opener, Activity login, String phone) throws Exception {
        View root = login.getWindow().getDecorView();
        LoginViewPcode page = find(root, LoginViewPcode.class, null);
        find(page, EditText.class, "输入手机号").setText(phone);
        find(page, TextView.class, "获取验证码").performClick();
        StartApp.waitUntil(() -> AccountEndpoints.codeSentTo(phone) != null && find(page, TextView.class, "获取验证码") == null);
        find(page, EditText.class, "输入验证码").setText(AccountEndpoints.codeSentTo(phone));
        find(page, TextView.class, "登录").performClick();
        close(opener, login);
    }

    /** Waits for the login screen to close, and hands its result to the screen that opened it for one. */
    public static void close(Activity opener, Activity login) throws Exception {
        closed(login);
        ShadowActivity shadow = Shadows.shadowOf(opener);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Shadows.shadowOf(login).getResultCode(), Shadows.shadowOf(login).getResultIntent());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Waits for the screen to close, and ends it as the system does once it is closed. */
    public static void closed(Activity screen) throws Exception {
        StartApp.waitUntil(screen::isFinishing);
        assertTrue("the screen closes", screen.isFinishing());
        OPENED.remove(screen).pause().stop().destroy();
    }

    static String nameOf(MineHeadView head) {
        return String.valueOf(((TextView) ((ViewGroup) ((ViewGroup) head.getChildAt(0)).getChildAt(1)).getChildAt(0)).getText());
    }

    static void screenshot(Activity shown, String file) throws Exception {
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first shown view of the type under view, with the text or hint given (any when null). */
    public static <T extends View> T find(View view, Class<T> type, CharSequence text) {
        if (view.isShown() && type.isInstance(view) && (text == null || text.toString().equals(String.valueOf(((TextView) view).getText()))
                || text.toString().equals(String.valueOf(((TextView) view).getHint())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
