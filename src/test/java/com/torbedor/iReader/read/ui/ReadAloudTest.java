package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginUtil;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
     * With the read-aloud plugin installed, the top bar's read-aloud speaks the page from its
     * first line on and the page follows the sentence read; the notification's play button pauses
     * and resumes, the media button skips a sentence, the reading goes on into the next chapter,
     * and the notification's exit stops it.
     */
    @Test
    public void readAloudPlaysPausesSkipsGoesOnAndStops() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        installPlugin();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.play_tts));
        // Not on Wi-Fi here: the app asks before it plays, and the user goes on.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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

    /**
     * The plugin as an install leaves it in its folder: its manifest, which names the stand-in's
     * class, the folder of this install and its apk. (The app's installer can't be used here: it
     * wipes the plugin's folder, where PluginUtil keeps the downloaded package, before unpacking it.)
     */
    private static void installPlugin() throws Exception {
        String dir = PluginUtil.getPlugDir("plugin_tts");
        new File(dir + "1").mkdirs();
        Files.write(Paths.get(dir + "plugin.meta"), ("{\"name\":\"plugin_tts\",\"version\":\"2.0\",\"minVersion\":\"0.0.0\","
                + "\"maxVersion\":\"0.0.0\",\"mainClass\":\"plugin_tts.TtsPlay\",\"fileList\":[{\"fileName\":\"plugin.apk\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get(dir + "1/plugin.apk"), "plugin_tts.TtsPlay".getBytes(StandardCharsets.UTF_8));
        assertTrue(PluginUtil.writePathInfo("plugin_tts", "1"));
    }
}
