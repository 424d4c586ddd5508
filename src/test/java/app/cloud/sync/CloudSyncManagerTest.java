package app.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.read.ui.ShelfReader;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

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
import org.robolectric.shadows.ShadowDialog;
import stubs.server.AccountEndpoints;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncManagerTest {

    static final String PHONE = "13800000017";
    static final String NOTE = "Written on the first phone";

    /**
     * A note written on a line of a book downloaded from the cloud shelf is backed up with the reading place when the
     * book is closed; on a clean install (a JVM of its own, new app data) the same user downloads the book, and opening
     * it brings the note back, listed in the contents, and offers the place, where the reader goes once confirmed.
     */
    @Test
    public void noteMadeInOneInstallShowsAfterACleanInstallOfTheSameUser() throws Exception {
        Activity shelf = CloudFragmentTest.signIn(PHONE);
        String usr = Account.getInstance().getUserName();
        CloudEndpoints.putBook(usr, 30001, CloudFragmentTest.BOOK + ".ebk3", "Mara Ellison", 0, System.currentTimeMillis());
        ShelfReader reader = CloudFragmentTest.downloadAndOpen(shelf, CloudFragmentTest.openCloudShelf(shelf));
        reader.tapPage(0.9f);
        String place = reader.page.mCore.getPosition();
        reader.longPress(0.5f, 0.3f);
        String line = reader.page.mCore.getHighlightContent(-1, 0);
        reader.tapText("笔记");
        Dialog idea = ShadowDialog.getLatestDialog();
        ((EditText) idea.findViewById(R.id.share_edit_note)).setText(NOTE);
        ShelfReader.tap(idea, LoginActivityTest.find(idea.getWindow().getDecorView(), TextView.class, "发表"), 0.5f, 0.5f);
        String unique = CloudHelper.getFileUnique(reader.page.mBook.getBookItem());
        // A store book's idea leaves the read menu open, which the back key closes first.
        reader.reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        reader.leave();
        StartApp.waitUntil(() -> CloudEndpoints.readingData(usr, unique) != null);
        assertNotNull("the note is backed up when the book closes", CloudEndpoints.readingData(usr, unique));

        assertEquals("the second install finds the note and the place", 0, secondInstall(line, place));
    }

    /** Runs {@link SecondInstall} in a JVM of its own on this stand-in, handing it the codes that the stand-in sends the phone. */
    private static int secondInstall(String noted, String place) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Direader.server=" + System.getProperty("ireader.server"));
        command.add("-D" + Account.PROPERTY_TOKEN_KEY + "=" + System.getProperty(Account.PROPERTY_TOKEN_KEY));
        command.add("-Dcloud.line=" + noted);
        command.add("-Dcloud.place=" + place);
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

    /** The window of the shown dialog that offers another install's reading place, or null. */
    static View offer() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && LoginActivityTest.find(dialog.getWindow().getDecorView(), TextView.class, "同步阅读进度") != null
                ? dialog.getWindow().getDecorView() : null;
    }

    /** The same user on a clean install, run by the test above: the cloud shelf's book downloads, and opening it restores the note and the place. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class SecondInstall {

        static final String ASK_CODE = "code?";

        @Test
        public void theNoteAndThePlaceComeBackWhenTheBookOpens() throws Exception {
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

            ShelfReader reader = CloudFragmentTest.downloadAndOpen(shelf, CloudFragmentTest.openCloudShelf(shelf));
            String line = System.getProperty("cloud.line");
            StartApp.waitUntil(() -> !DBAdapter.getInstance().queryHighLightsList(reader.page.mBook.getBookItem().mID).isEmpty());
            BookHighLight note = DBAdapter.getInstance().queryHighLightsList(reader.page.mBook.getBookItem().mID).get(0);
            assertEquals(line, note.summary);
            assertTrue(note.remark, note.remark.contains(NOTE));
            // The other install's reading place is offered; confirmed, the reader goes there.
            StartApp.waitUntil(() -> offer() != null);
            SettingRun.shot(reader.reader, "cloud-place-offered");
            LoginActivityTest.find(offer(), TextView.class, "确定").performClick();
            StartApp.waitUntil(() -> System.getProperty("cloud.place").equals(reader.page.mCore.getPosition()));
            assertEquals(System.getProperty("cloud.place"), reader.page.mCore.getPosition());
            reader.tapPage(0.5f);
            reader.tapText("书签笔记");
            reader.tapText("读书笔记");
            StartApp.waitUntil(() -> reader.text(line) != null);
            reader.screenshot("cloud-note-restored");
            assertNotNull(reader.text(line));
        }
    }

}
