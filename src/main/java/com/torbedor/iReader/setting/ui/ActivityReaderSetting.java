/*
 * Builds a scrolling vertical list of switches in code, with no layout file. onCreate picks the
 * set, and each add method reads the current values and calls addSwitch. addSwitch ties every
 * switch to a Setter that writes one value through the shared SettingHelper. Each switch shows the
 * value read when the page opened, so changes made elsewhere show only after it is reopened.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * Reading settings, one switch a setting, written through {@link SettingHelper}. The
 * "setting_type" extra picks the set: "cartoon" for the comic reader's, else the book reader's.
 * The result is RESULT_OK once anything changed, so the reader re-reads its config.
 */
public class ActivityReaderSetting extends ActivityBase {

    public static final String SETTING_TYPE = "setting_type";
    public static final String TYPE_CARTOON = "cartoon";

    /**
     * One helper serves the whole page; every Setter writes through it.
     */
    private final SettingHelper mHelper = new SettingHelper();
    private LinearLayout mList;

    /**
     * One write per switch, so addSwitch needs no knowledge of which setting it controls.
     */
    private interface Setter {
        void set(boolean on);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp of padding around the list, converted to pixels for the current screen.
        int pad = Util.dipToPixel2(16);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setPadding(pad, pad, pad, pad);
        // A missing intent, a missing extra or any value other than "cartoon" falls back to the
        // book reader's set.
        String type = getIntent() == null ? null : getIntent().getStringExtra(SETTING_TYPE);
        if (TYPE_CARTOON.equals(type)) {
            addCartoonSettings();
        } else {
            addReadSettings();
        }
        ScrollView scroll = new ScrollView(this);
        // The list is the ScrollView's only child, so a long set scrolls as one column.
        scroll.addView(mList);
        setContentView(scroll);
    }

    private void addReadSettings() {
        // Current values come from the shared read config, read once here. Only the animation
        // switch reads the general config instead.
        Config_Read read = ConfigMgr.getInstance().getReadConfig();
        addSwitch(R.string.setting_read_immersive, read.mEnableShowImmersive, new Setter() {
            public void set(boolean on) { mHelper.setReadShowImmersive(on); }
        });
        addSwitch(R.string.setting_read_show_state, read.mEnableShowSysBar, new Setter() {
            public void set(boolean on) { mHelper.setReadShowState(on); }
        });
        addSwitch(R.string.setting_read_top_infobar, read.mEnableShowTopInfobar, new Setter() {
            public void set(boolean on) { mHelper.setReadShowTopinfobar(on); }
        });
        addSwitch(R.string.setting_read_bottom_infobar, read.mEnableShowBottomInfobar, new Setter() {
            public void set(boolean on) { mHelper.setReadShowBottominfobar(on); }
        });
        addSwitch(R.string.setting_read_battery_number, read.mEnableShowBatteryNumber, new Setter() {
            public void set(boolean on) { mHelper.setReadShowBattarytype(on); }
        });
        addSwitch(R.string.setting_read_volume_key, read.mEnableVolumeKey, new Setter() {
            public void set(boolean on) { mHelper.setReadSoundkey(on); }
        });
        addSwitch(R.string.setting_read_fullscreen_next, read.mEnableFullScreenNextPage, new Setter() {
            public void set(boolean on) { mHelper.setFullscreenNextpage(on); }
        });
        addSwitch(R.string.setting_read_disable_anim, ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation,
                new Setter() {
                    public void set(boolean on) { mHelper.setSoftOpenBookEffect(on); }
                });
        addSwitch(R.string.setting_read_real_book, read.mEnableRealBook, new Setter() {
            public void set(boolean on) { mHelper.setGlobalRealBook(on); }
        });
        addSwitch(R.string.setting_read_two_page, read.mEnableTwoPage, new Setter() {
            public void set(boolean on) { mHelper.setGroupItemReadHBookCover(on); }
        });
        addSwitch(R.string.setting_read_cloud, read.mEnableAutoCloud, new Setter() {
            public void set(boolean on) { mHelper.setReadCloudSysch(on); }
        });
    }

    private void addCartoonSettings() {
        // The comic switches take their starting state from CartoonHelper rather than from the
        // read config.
        addSwitch(R.string.setting_cartoon_double_click_zoom, CartoonHelper.isDoubleClickZoomable(), new Setter() {
            public void set(boolean on) { mHelper.setDoubleClickZoomEffect(on); }
        });
        addSwitch(R.string.setting_cartoon_sensor, CartoonHelper.isSensorEnable(), new Setter() {
            public void set(boolean on) { mHelper.setSensorEffect(on); }
        });
        addSwitch(R.string.setting_cartoon_network_alert, CartoonHelper.isNetworkAlertEnable(), new Setter() {
            public void set(boolean on) { mHelper.setNetworkEffect(on); }
        });
    }

    private void addSwitch(int title, boolean checked, final Setter setter) {
        Switch sw = new Switch(this);
        sw.setText(title);
        // The state is set before the listener is attached, so showing the stored value neither
        // writes it back nor marks the result.
        sw.setChecked(checked);
        int pad = Util.dipToPixel2(12);
        sw.setPadding(0, pad, 0, pad);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle writes at once and leaves the result RESULT_OK, even one undone right
                // after. With no toggle, this code never sets the result.
                setter.set(isChecked);
                setResult(RESULT_OK);
            }
        });
        mList.addView(sw);
    }
}
