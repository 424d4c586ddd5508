package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

/**
 * The plug-in loading screen in its own window: the extras ("pluginId", "pluginVersion", "url")
 * go to the loading page, which closes this activity once the plug-in is entered.
 */
public class LoadPluginActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        Bundle extras = getIntent().getExtras();
        getCoverFragmentManager().startFragment(LoadPluginFragment.newInstance(extras == null ? new Bundle() : extras), container);
    }
}
