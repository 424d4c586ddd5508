package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.local.LocalScreen;
import com.vellelor.iReader.StartApp;

/** The start of the message tests: a user signed in from the mine tab. */
public class MessageScreens {

    /** Starts the app and logs in by code with the phone from the mine tab; returns the shelf, on the mine tab. */
    public static Activity signedIn(String phone) throws Exception {
        Activity shelf = StartApp.launch();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), phone);
        // The system's part: the login screen closed, the shelf is paused and resumed, the app's current screen again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shelf);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shelf);
        LocalScreen.run(1000);
        return shelf;
    }
}
