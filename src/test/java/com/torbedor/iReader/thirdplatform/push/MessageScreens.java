package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbedor.iReader.local.LocalScreen;

/** A step of the message tests that the system takes. */
public class MessageScreens {

    /** When the screen on top of this one closes, this one is paused and resumed, and is the app's current screen again. */
    public static void backInFront(Activity screen) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        LocalScreen.run(1000);
    }
}
