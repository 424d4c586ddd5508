/*
 * Uses a bare FrameLayout as the content view and starts the backup fragment inside it through the
 * cover fragment manager.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Backup and restore: hosts {@link FragmentSettingBackup}.
 */
public class ActivitySettingBackup extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        getCoverFragmentManager().startFragment(new FragmentSettingBackup(), container);
    }
}
