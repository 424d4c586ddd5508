package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.app.PATH;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFontsTest {

    /** At the first start the welcome screen copies the app's two fonts from its assets into the font folder. */
    @Test
    public void firstStartCopiesTheFontsFromTheAssets() throws Exception {
        StartApp.launch();
        StartApp.waitUntil(() -> new File(PATH.getFontDir() + "Noto Serif.ftf").exists());
        assertEquals(759720, new File(PATH.getFontDir() + "FZYouH.ttf").length());
        assertEquals(380660, new File(PATH.getFontDir() + "Noto Serif.ftf").length());
    }
}
