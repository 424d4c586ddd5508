package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

/**
 * WLAN传书：承载传书列表页（WifiSendlistFragment）的界面，从书架“添加”菜单打开
 */
public class WifiSendActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        getCoverFragmentManager().startFragment(new WifiSendlistFragment(), container);
    }
}
