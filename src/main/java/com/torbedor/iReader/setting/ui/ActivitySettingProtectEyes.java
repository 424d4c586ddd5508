/*
 * Builds a padded vertical column in code, with the switch first and the description below it.
 * Each toggle is written straight through Util.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * Eye protection: a switch that lays a warm filter over the screen (or takes it away), with what
 * it does.
 */
public class ActivitySettingProtectEyes extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = Util.dipToPixel2(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        Switch protect = new Switch(this);
        protect.setText(R.string.win_eye_protect_mode);
        // Starts from the read config's stored flag. It is set before the listener is attached, so
        // showing it triggers no change.
        protect.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        protect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is handed on at once. The screen keeps no state of its own and
                // reads the flag again only when reopened.
                Util.changeProtectEyesMIUILocal(isChecked);
            }
        });
        root.addView(protect);
        TextView desc = new TextView(this);
        desc.setText(R.string.win_eye_protect_desc);
        // Top padding only, to separate the text from the switch.
        desc.setPadding(0, pad, 0, 0);
        root.addView(desc);
        setContentView(root);
    }
}
