/*
 * Uses a bare FrameLayout as the whole content view and starts the message fragment in it through
 * the cover fragment manager.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Message and privacy settings: hosts {@link FragmentMessageNotification}.
 */
public class ActivityMessageNotification extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container is attached before the fragment is placed in it.
        setContentView(container);
        getCoverFragmentManager().startFragment(new FragmentMessageNotification(), container);
    }
}
