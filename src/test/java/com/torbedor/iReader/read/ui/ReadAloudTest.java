package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMainTest;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {

    /**
     * From the launcher on a clean install, read aloud first asks for its plugin: 下载安装 opens the
     * plugin page, which downloads the plugin that the server's side-menu config offers and installs
     * it. Back in the reader, read aloud speaks the page from its first line on and the page follows
     * the sentence read; the notification's play button pauses and resumes, the media button skips a
     * sentence, the reading goes on into the next chapter, and the notification's exit stops it.
     */
    @Test
    public void readAloudPlaysPausesSkipsGoesOnAndStops() throws Exception {
        File story = ShelfReader.txt("story.txt");
        ShelfReader.importBooks(story, ShelfReader.txt("other.txt"));
        Activity shelf = StartApp.launch();
        ActivityPluginMainTest.pluginListArrives();
        ShelfReader r = ShelfReader.tapOnShelf(shelf, story).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.play_tts));
        // A clean install has no plugin: the app offers it, and 下载安装 opens the plugin page.
        while (Shadows.shadowOf(r.reader).getNextStartedActivity() != null) {
            // What was started before: the reader itself.
        }
        confirm(R.string.install_tts_plugin);
        StartApp.waitUntil(() -> Shadows.shadowOf(r.reader).peekNextStartedActivity() != null);
        ReflectionHelpers.callInstanceMethod(Activity.class, r.reader, "performPause");
        Activity plugins = SettingRun.next();
        assertEquals(ActivityPluginMain.class, plugins.getClass());
        confirm(R.string.download_tip); // not on Wi-Fi here: the page asks before it downloads
        StartApp.waitUntil(() -> new PluginLoader("plugin_tts").isInstall(0, true));
        SettingRun.shot(plugins, "plugins-tts");
        assertNotNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "听书插件"));
        assertTrue(new PluginLoader("plugin_tts").isInstall(0, true));
        plugins.finish();
        ReflectionHelpers.callInstanceMethod(Activity.class, r.reader, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));

        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.play_tts));
        // Not on Wi-Fi here: the app asks before it plays, and the user goes on.
        confirm(R.string.play_tip);
        StartApp.waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's speech service is ready
        // The device speaks each sentence at once; the steps are the looper's tasks.
        stepUntil(() -> spoken().size() >= 3);
        assertEquals("第1章 The first part", spoken().get(0));
        assertEquals("Line 1 of part 1.", spoken().get(2));

        Object controller = ReflectionHelpers.getField(r.page, "mTTSController");
        broadcast(APP.getPackageName() + "com.torbedor.iReader.tts.play",
                () -> ReflectionHelpers.callInstanceMethod(controller, "getTTSStatus") == TTSStatus.Pause);
        int paused = spoken().size();
        r.screenshot("reader-tts");
        assertEquals(paused, spoken().size());
        broadcast(APP.getPackageName() + "com.torbedor.iReader.tts.play", () -> spoken().size() > paused + 1);
        // The sentence that the pause cut off is spoken again from its start.
        assertEquals(spoken().get(paused - 1), spoken().get(paused));

        int before = spoken().size();
        broadcast("com.torbedor.iReader.mediabutton.nextmedia", () -> spoken().size() > before);
        stepUntil(() -> spoken().contains("第2章 The second part"));
        assertEquals(1, r.page.mCore.getChapIndexCur());
        assertTrue(r.page.mCore.getPageContent().startsWith("第2章 The second part"));

        broadcast(APP.getPackageName() + "com.torbedor.iReader.tts.exit", speech::isShutdown);
        int stopped = spoken().size();
        ShelfReader.idle();
        assertEquals(stopped, spoken().size());
    }

    /** The app's question with this title, once it shows, answered with its positive button. */
    private static void confirm(int title) throws InterruptedException {
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && APP.getString(title).equals(String.valueOf(Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        assertEquals(APP.getString(title), String.valueOf(Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private static void stepUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 10000 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A broadcast of the notification's or the media buttons', delivered in turn with the speech's steps. */
    private static void broadcast(String action, java.util.function.BooleanSupplier done) {
        APP.getAppContext().sendBroadcast(new Intent(action));
        stepUntil(done);
    }

    private static List<String> spoken() {
        return Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }
}
