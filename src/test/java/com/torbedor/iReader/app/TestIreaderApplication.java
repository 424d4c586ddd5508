package com.torbedor.iReader.app;

import android.content.Context;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app under Robolectric, which takes a class of this name in place of the manifest's
 * application: the storage card is mounted before the app starts, as on a phone, so the app keeps
 * its files in the test's own storage folder and each run is a new install.
 */
public class TestIreaderApplication extends IreaderApplication {

    @Override
    protected void attachBaseContext(Context base) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.attachBaseContext(base);
    }
}
