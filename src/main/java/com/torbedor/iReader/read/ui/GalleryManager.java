package com.torbedor.iReader.read.ui;

import android.app.Activity;
import com.torbedor.iReader.JNI.runtime.LayoutCore;

public class GalleryManager {

    public GalleryManager(Activity activity, LayoutCore core) {
    }
}
