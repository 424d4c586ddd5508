package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * The settings screen: hosts {@link FragmentSetting}, its page on top, to which the base hands the
 * app's messages to this screen (e.g. the update check's "show the update").
 */
public class ActivityMySetting extends ActivityBase {

    private FragmentSetting mSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        mSetting = new FragmentSetting();
        getCoverFragmentManager().startFragment(mSetting, container);
    }
}
