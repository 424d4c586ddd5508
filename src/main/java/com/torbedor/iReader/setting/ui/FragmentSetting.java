package com.torbedor.iReader.setting.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.xincao.midu.R;

/**
 * The settings page: one row a setting screen or action, each handed to {@link SettingPresenter};
 * night mode is a switch, and the logout row shows only while an account is signed in.
 */
public class FragmentSetting extends BaseFragment<SettingPresenter> {

    private View mLogoutRow;

    public FragmentSetting() {
        setPresenter(new SettingPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = newList(getActivity());
        final SettingPresenter p = mPresenter;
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
        Switch night = new Switch(getActivity());
        night.setText(R.string.setting_night_mode);
        night.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        night.setPadding(0, Util.dipToPixel2(12), 0, Util.dipToPixel2(12));
        night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                p.checkNightMode(isChecked);
            }
        });
        list.addView(night);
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

    /** After logout: the account's rows go. */
    public void onRefreshLogOut() {
        if (mLogoutRow != null) {
            mLogoutRow.setVisibility(View.GONE);
        }
    }

    static LinearLayout newList(android.content.Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(16);
        list.setPadding(pad, pad, pad, pad);
        list.setBackgroundColor(Color.WHITE);
        return list;
    }

    static ScrollView wrap(LinearLayout list) {
        ScrollView scroll = new ScrollView(list.getContext());
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(list);
        return scroll;
    }

    /** A clickable text row of the settings lists. */
    static TextView addRow(LinearLayout list, int title, View.OnClickListener listener) {
        TextView row = new TextView(list.getContext());
        row.setText(title);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        int pad = Util.dipToPixel2(14);
        row.setPadding(0, pad, 0, pad);
        row.setOnClickListener(listener);
        list.addView(row);
        return row;
    }
}
