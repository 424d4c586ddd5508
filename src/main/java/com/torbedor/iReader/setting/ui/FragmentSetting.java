/*
 * Builds the whole settings page in code as a white scrolling column in a fixed order. Each tap,
 * switch or choice is forwarded to the presenter made in the constructor. The static helpers
 * newList, wrap and addRow are shared with the other settings screens of this package. The account
 * rows and the logout row depend on the sign-in state when the view is built. The app-lock switch
 * gets no listener until onResume, which first syncs it to the config.
 */
package com.torbedor.iReader.setting.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.vellelor.xincao.midu.R;

/**
 * The settings page: one row a setting screen or action, each handed to {@link SettingPresenter};
 * night mode is a switch, and the logout row shows only while an account is signed in.
 */
public class FragmentSetting extends BaseFragment<SettingPresenter> {

    /** The choices of the rest reminder and the light-up time (minutes, 0 off) and of the progress style. */
    private static final int[] MINUTES_REST = {0, 15, 30, 60, 90};
    private static final int[] MINUTES_LIGHT_UP = {1, 5, 10, 30};
    /**
     * Values of the progress-style choice. Their texts come from the setting_progress_styles
     * array, matched by index, so the array needs at least as many entries as there are values.
     */
    private static final int[] PROGRESS_STYLES = {0, 1};

    /**
     * Receives the value of the picked choice, not its index.
     */
    private interface Chooser {
        void choose(int value);
    }

    /**
     * Null when the page was built without an account.
     */
    private View mLogoutRow;
    private Switch mAppLock;
    /**
     * Kept in a field so onResume can detach and reattach the same listener around its own
     * setChecked.
     */
    private final CompoundButton.OnCheckedChangeListener mAppLockListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { mPresenter.checkAppLock(isChecked); }
    };

    public FragmentSetting() {
        setPresenter(new SettingPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = newList(getActivity());
        // Captured once; the listeners use the presenter that exists when the view is built.
        final SettingPresenter p = mPresenter;
        // The account rows are decided when the view is built. Signing in later adds nothing until
        // the view is rebuilt.
        if (Account.getInstance().hasAccount()) {
            addRow(list, R.string.setting_account_safety, new View.OnClickListener() {
                public void onClick(View v) { p.onSettingAccountSafety(); }
            });
            addRow(list, R.string.setting_user_info, new View.OnClickListener() {
                public void onClick(View v) { p.jumpToUserInfo(); }
            });
        }
        addRow(list, R.string.setting_message_notification, new View.OnClickListener() {
            public void onClick(View v) { p.onSettingMessageNotification(); }
        });
        addRow(list, R.string.setting_read_set, new View.OnClickListener() {
            public void onClick(View v) { p.onSettingReadSet(); }
        });
        // Night mode starts from the general config's mEnableNight, and each toggle goes to
        // checkNightMode.
        addSwitch(list, R.string.setting_night_mode, ConfigMgr.getInstance().getGeneralConfig().mEnableNight,
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { p.checkNightMode(isChecked); }
                });
        addRow(list, R.string.win_eye_protect_mode, new View.OnClickListener() {
            public void onClick(View v) { p.onSettingProtectEyes(); }
        });
        Config_Read read = ConfigMgr.getInstance().getReadConfig();
        addSwitch(list, R.string.setting_traditional, read.mLanguage, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { p.checkLanguage(isChecked); }
        });
        // Each choice row opens on the config's current value. For example, an mRestMindTime of 30
        // shows the text that minutes made for 30.
        addChoice(list, R.string.setting_rest_mind, MINUTES_REST, minutes(MINUTES_REST), read.mRestMindTime, new Chooser() {
            public void choose(int value) { p.setRestMindTime(value); }
        });
        addChoice(list, R.string.setting_light_up, MINUTES_LIGHT_UP, minutes(MINUTES_LIGHT_UP), read.mCustomLightUpTime, new Chooser() {
            public void choose(int value) { p.setLightUpTime(value); }
        });
        addChoice(list, R.string.setting_progress_style, PROGRESS_STYLES,
                getResources().getStringArray(R.array.setting_progress_styles), read.mCustomReadProgStyle, new Chooser() {
            public void choose(int value) { p.setProgressStyle(value); }
        });
        addRow(list, R.string.win_auto_buy, new View.OnClickListener() {
            public void onClick(View v) { p.onSettingAutoBuy(); }
        });
        // Created unchecked and with no listener. onResume sets its real state and attaches
        // mAppLockListener, so it relies on this view existing first.
        mAppLock = addSwitch(list, R.string.setting_app_lock, false, null);
        addRow(list, R.string.setting_read_prefer, new View.OnClickListener() {
            public void onClick(View v) { p.jumpToPrefer(); }
        });
        addRow(list, R.string.setting_backup, new View.OnClickListener() {
            public void onClick(View v) { p.jumpTobackUp(); }
        });
        addRow(list, R.string.setting_skin, new View.OnClickListener() {
            public void onClick(View v) { p.startSkin(); }
        });
        addRow(list, R.string.setting_font, new View.OnClickListener() {
            public void onClick(View v) { p.startFont(); }
        });
        addRow(list, R.string.setting_plugin, new View.OnClickListener() {
            public void onClick(View v) { p.startPluginList(); }
        });
        addRow(list, R.string.setting_check_update, new View.OnClickListener() {
            public void onClick(View v) { p.checkUpdate(); }
        });
        addRow(list, R.string.setting_clear_cache, new View.OnClickListener() {
            public void onClick(View v) { p.clearCache(); }
        });
        addRow(list, R.string.setting_about, new View.OnClickListener() {
            public void onClick(View v) { p.onSettingAbout(); }
        });
        addRow(list, R.string.setting_use_agreement, new View.OnClickListener() {
            public void onClick(View v) { p.onClickUseAgreement(); }
        });
        addRow(list, R.string.setting_privacy_policy, new View.OnClickListener() {
            public void onClick(View v) { p.onClickPrivacyPolicy(); }
        });
        if (Account.getInstance().hasAccount()) {
            mLogoutRow = addRow(list, R.string.logout_account, new View.OnClickListener() {
                public void onClick(View v) { p.logout(); }
            });
        }
        return wrap(list);
    }

    /** The app lock's switch shows whether the lock is on, also after its screens set or cleared it. */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is removed first so that showing the stored state does not call
        // checkAppLock. Without this sync, the switch would stay at the false it was built with.
        mAppLock.setOnCheckedChangeListener(null);
        mAppLock.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock);
        mAppLock.setOnCheckedChangeListener(mAppLockListener);
    }

    /** After logout: the account's rows go. */
    public void onRefreshLogOut() {
        // Only the logout row is hidden; the account rows above it stay until the view is rebuilt.
        if (mLogoutRow != null) {
            mLogoutRow.setVisibility(View.GONE);
        }
    }

    /**
     * Shared with the other settings screens: a white vertical list with 16 dp padding.
     */
    static LinearLayout newList(android.content.Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(16);
        list.setPadding(pad, pad, pad, pad);
        list.setBackgroundColor(Color.WHITE);
        return list;
    }

    /**
     * The list must have no parent yet, because a view can be added to only one parent.
     */
    static ScrollView wrap(LinearLayout list) {
        ScrollView scroll = new ScrollView(list.getContext());
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(list);
        return scroll;
    }

    /**
     * Sets the state before the listener, so building the row never fires it. A null listener
     * leaves the switch without any reaction until one is set.
     */
    private static Switch addSwitch(LinearLayout list, int title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch sw = new Switch(list.getContext());
        sw.setText(title);
        sw.setChecked(checked);
        sw.setPadding(0, Util.dipToPixel2(12), 0, Util.dipToPixel2(12));
        sw.setOnCheckedChangeListener(listener);
        list.addView(sw);
        return sw;
    }

    /**
     * A row showing its title and current choice; a tap lists the choices (values, with their
     * texts), and the one picked is shown and handed on.
     */
    private void addChoice(LinearLayout list, final int title, final int[] values, final String[] texts, int current,
                           final Chooser chooser) {
        final TextView row = addRow(list, title, null);
        // Keyed by value, in the order of values, and texts needs an entry for every value. A
        // duplicate value keeps its first place but takes the later text.
        final Map<Integer, String> items = new LinkedHashMap<Integer, String>();
        for (int i = 0; i < values.length; i++) {
            items.put(values[i], texts[i]);
        }
        // Four spaces separate the title from the current choice's text, here and after each pick.
        row.setText(getString(title) + "    " + String.valueOf(items.get(current)));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every tap from the same items map.
                final ListDialogHelper dialog = new ListDialogHelper(getActivity(), items);
                dialog.buildDialogSys(getActivity(), new OnZYItemClickListener() {
                    @Override
                    public void onItemClick(ZYDialog d, AdapterView<?> parent, View view, int position, long id) {
                        // The dialog row is marked by position, but the value comes from id, which
                        // this code treats as a key of items. The row text is rebuilt from that
                        // key.
                        dialog.updateView(position);
                        chooser.choose((int) id);
                        row.setText(getString(title) + "    " + items.get((int) id));
                    }
                }).show();
            }
        });
    }

    /** The texts of choices in minutes, 0 being off. */
    private String[] minutes(int[] values) {
        // One text per value, at the same index. For example, MINUTES_REST gives the off text,
        // then setting_minutes formatted with 15, 30, 60 and 90.
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            texts[i] = values[i] == 0 ? getString(R.string.setting_off) : getString(R.string.setting_minutes, values[i]);
        }
        return texts;
    }

    /** A clickable text row of the settings lists. */
    static TextView addRow(LinearLayout list, int title, View.OnClickListener listener) {
        // Black 16 sp text with 14 dp of padding above and below. The row is returned so callers
        // can keep it or change its text.
        TextView row = new TextView(list.getContext());
        row.setText(title);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        int pad = Util.dipToPixel2(14);
        row.setPadding(0, pad, 0, pad);
        // addChoice passes null here and sets its own listener afterwards.
        row.setOnClickListener(listener);
        list.addView(row);
        return row;
    }
}
