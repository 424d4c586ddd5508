package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * The settings screen: hosts {@link FragmentSetting}, and hands it the app's messages to this
 * screen that the base doesn't handle (e.g. the update check's "show the update").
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

    @Override
    protected void onHandleMessage(Message msg) {
        mSetting.onMessage(msg);
    }
}
