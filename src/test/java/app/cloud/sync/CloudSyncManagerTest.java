package app.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.vellelor.iReader.StartApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.AccountEndpoints;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncManagerTest {

    static final String PHONE = "13800000017";

    /**
     * A bookmark made in a book downloaded from the cloud shelf is backed up when the book is closed; on a clean
     * install (a JVM of its own, new app data) the same user downloads the book, and opening it brings the mark back.
     */
    @Test
    public void noteMadeInOneInstallShowsAfterACleanInstallOfTheSameUser() throws Exception {
        Activity shelf = CloudFragmentTest.signIn(PHONE);
        CloudEndpoints.putBook(Account.getInstance().getUserName(), 30001, CloudFragmentTest.BOOK + ".txt", "Mara Ellison", 0, System.currentTimeMillis());
        BookBrowserFragment page = CloudFragmentTest.downloadAndOpen(shelf, CloudFragmentTest.openCloudShelf(shelf));
        Activity reader = page.getActivity();
        tapText(reader, "书签");
        StartApp.waitUntil(() -> !page.mBook.getBookMarkList().isEmpty());
        String mark = page.mBook.getBookMarkList().get(0).mPositon;
        String unique = CloudHelper.getFileUnique(page.mBook.getBookItem());
        key(reader, KeyEvent.KEYCODE_BACK);
        key(reader, KeyEvent.KEYCODE_BACK);
        String usr = Account.getInstance().getUserName();
        StartApp.waitUntil(() -> CloudEndpoints.readingData(usr, unique) != null);
        assertNotNull("the mark is backed up when the book closes", CloudEndpoints.readingData(usr, unique));

        assertEquals("the second install finds the mark", 0, secondInstall(mark));
    }

    /** Runs {@link SecondInstall} in a JVM of its own on this stand-in, handing it the codes that the stand-in sends the phone. */
    private static int secondInstall(String mark) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Direader.server=" + System.getProperty("ireader.server"));
        command.add("-D" + Account.PROPERTY_TOKEN_KEY + "=" + System.getProperty(Account.PROPERTY_TOKEN_KEY));
        command.add("-Dcloud.mark=" + mark);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(SecondInstall.class.getName());
        Process install = new ProcessBuilder(command).redirectErrorStream(true).start();
        PrintStream input = new PrintStream(install.getOutputStream(), true);
        BufferedReader output = new BufferedReader(new InputStreamReader(install.getInputStream()));
        for (String line; (line = output.readLine()) != null; ) {
            System.out.println("second install: " + line);
            if (line.equals(SecondInstall.ASK_CODE)) {
                input.println(AccountEndpoints.codeSentTo(PHONE));
            }
        }
        return install.waitFor();
    }

    /** The same user on a clean install, run by the test above: the cloud shelf's book downloads, and opening it restores the mark. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class SecondInstall {

        static final String ASK_CODE = "code?";

        @Test
        public void theMarkComesBackWhenTheBookOpens() throws Exception {
            Activity shelf = StartApp.launch();
            Activity login = LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf));
            LoginViewPcode form = LoginActivityTest.find(login.getWindow().getDecorView(), LoginViewPcode.class, null);
            LoginActivityTest.find(form, EditText.class, "输入手机号").setText(PHONE);
            LoginActivityTest.find(form, TextView.class, "获取验证码").performClick();
            StartApp.waitUntil(() -> LoginActivityTest.find(form, TextView.class, "获取验证码") == null);
            System.out.println(ASK_CODE);
            LoginActivityTest.find(form, EditText.class, "输入验证码").setText(new BufferedReader(new InputStreamReader(System.in)).readLine());
            LoginActivityTest.find(form, TextView.class, "登录").performClick();
            LoginActivityTest.close(shelf, login);
            CloudFragmentTest.resume(shelf);

            BookBrowserFragment page = CloudFragmentTest.downloadAndOpen(shelf, CloudFragmentTest.openCloudShelf(shelf));
            StartApp.waitUntil(() -> !page.mBook.getBookMarkList().isEmpty());
            assertEquals(System.getProperty("cloud.mark"), page.mBook.getBookMarkList().get(0).mPositon);
            tapText(page.getActivity(), "书签笔记");
            StartApp.screenshot(page.getActivity(), "target/cloud-note-restored.png");
        }
    }

    /** Taps the reader's page above its middle, which shows the read menu, and then the menu's item of this text. */
    static void tapText(Activity reader, String text) throws Exception {
        View book = ((BookBrowserFragment) ((com.torbedor.iReader.app.ui.ActivityBase) reader).getCoverFragmentManager().getTopFragment()).getView();
        View root = reader.getWindow().getDecorView();
        if (LoginActivityTest.find(root, TextView.class, text) == null) {
            int[] at = new int[2];
            book.getLocationInWindow(at);
            long now = SystemClock.uptimeMillis();
            float x = at[0] + book.getWidth() / 2f, y = at[1] + book.getHeight() * 0.3f;
            reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            StartApp.waitUntil(() -> LoginActivityTest.find(root, TextView.class, text) != null);
        }
        LoginActivityTest.find(root, TextView.class, text).performClick();
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
