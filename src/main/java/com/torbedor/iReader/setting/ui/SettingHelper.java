/*
 * Maps settings-screen choices onto their effects. Reader toggles go to ConfigChanger, comic
 * options go to CartoonHelper, and two web URLs are stored in a private SharedPreferences file
 * named by SETTING_HEPLER.
 */
package com.torbedor.iReader.setting.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

public class SettingHelper {
    public static final String KEY_AUTO_BUY_URL = "AutoBuyUrl";
    public static final String KEY_ACCOUNT_SAFETY_URL = "AccountSafetyUrl";
    public static final String SETTING_HEPLER= "SettingHepler";

    /**
     * Opened once in the constructor with the app's preference mode; only the URL setters write to
     * it.
     */
    private SharedPreferences preferences;

    /**
     * Each helper owns its own ConfigChanger, through which every reader toggle is routed.
     */
    protected ConfigChanger configChanger = new ConfigChanger();


    public SettingHelper() {
        preferences = APP.getAppContext().getSharedPreferences(SETTING_HEPLER, APP.getPreferenceMode());
    }

    public void setProgressShowStyle(int which) {
        configChanger.restReadProgStyleTo(which);
    }

    public void setReadShowImmersive(boolean isSelected) {
        configChanger.enableShowImmersive(isSelected);
    }

    public void setReadShowState(boolean isSelected) {
        configChanger.enableShowSysBar(isSelected);
    }

    public void setReadShowTopinfobar(boolean isSelected) {
        configChanger.enableShowTopInfoBar(isSelected);
    }

    public void setReadShowBottominfobar(boolean isSelected) {
        configChanger.enableShowBottomInfoBar(isSelected);
    }

    public void setReadShowBattarytype(boolean isSelected) {
        configChanger.enableShowBatteryNumber(isSelected);
    }

    public void setReadSoundkey(boolean isSelected) {
        configChanger.enableVolumeKey(isSelected);
    }

    public void setFullscreenNextpage(boolean isSelected) {
        configChanger.enableFullScreenNextPage(isSelected);
    }

    public void setSoftOpenBookEffect(boolean isSelected) {
        // A true argument disables the animation, so selecting this option turns the open-book
        // effect off.
        configChanger.disableAnimation(isSelected);
    }

    public void setGlobalRealBook(boolean isSelected) {
        configChanger.enableGlobalRealBook(isSelected);
    }

    public void setGroupItemReadHBookCover(boolean isSelected) {
        // The cover option is routed to the two-page toggle.
        configChanger.enableTwoPage(isSelected);
    }


    public void setSleepValue(int value) {
        configChanger.restMindTimeTo(value);
    }

    public void setLightValue(int value) {
        configChanger.customLightUpTimeTo(value);
    }

    public void setReadCloudSysch(boolean isSelected) {
        configChanger.enableCloud(isSelected);
    }

    public void setDoubleClickZoomEffect(boolean isSelected) {
        CartoonHelper.setDoubleClickZoomable(isSelected);
    }

    public void setSensorEffect(boolean isSelected) {
        CartoonHelper.setSensorEnable(isSelected);
    }

    public void setNetworkEffect(boolean isSelected) {
        CartoonHelper.setNetworkAlertEnable(isSelected);
    }

    public void setAccountSafetyURL(String value) {
        if (!TextUtils.isEmpty(value) && (value.startsWith("http://") || value.startsWith("https://"))) {
            Util.setSetting(preferences, KEY_ACCOUNT_SAFETY_URL, value);
        }
    }

    public void setAutoBuy(String value) {
        if (!TextUtils.isEmpty(value) && (value.startsWith("http://") || value.startsWith("https://"))) {
            Util.setSetting(preferences, KEY_AUTO_BUY_URL, value);
        }
    }

    public String getAutoBuyURL() {
        String url = "";
        return url;
    }

}
