package com.vellelor.iReader;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host device of the tests and the start command has its external storage mounted, so the app's
 * folders (PATH) lie in Robolectric's temporary external storage, not at the host's root.
 * robolectric.properties adds it to every run.
 */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
