/*
 * Builds its list with FragmentSetting's static row helpers. Both rows go through startLogin and
 * differ only in the LauncherForType passed.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * Account safety: change the password, or bind a phone number, each on the login screen opened
 * for that purpose.
 */
public class ActivitySettingAccountSafety extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = FragmentSetting.newList(this);
        FragmentSetting.addRow(list, R.string.setting_change_pwd, new View.OnClickListener() {
            public void onClick(View v) { startLogin(LauncherForType.CHANGE_PWD); }
        });
        FragmentSetting.addRow(list, R.string.setting_bind_phone, new View.OnClickListener() {
            public void onClick(View v) { startLogin(LauncherForType.BIND_PHONE); }
        });
        // wrap puts the list in a white ScrollView, which becomes the whole content.
        setContentView(FragmentSetting.wrap(list));
    }

    private void startLogin(LauncherForType launcherFor) {
        Intent intent = new Intent(this, LoginActivity.class);
        // The login screen learns that it was opened from the person page and for which task, and
        // it receives the account's current phone number.
        intent.putExtra(LoginActivity.INTENT_EXTRAS_LAUNCHER_BY, LauncherByType.Person);
        intent.putExtra(LoginActivity.INTENT_EXTRAS_LAUNCHER_FOR, launcherFor);
        intent.putExtra(LoginActivity.INTENT_EXTRAS_LOGIN_PHONE, Account.getInstance().getUserPhone());
        startActivity(intent);
        // Called right after startActivity, so it replaces the default transition for this launch.
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }
}
