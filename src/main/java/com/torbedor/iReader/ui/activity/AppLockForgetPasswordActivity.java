/*
 * Lays out a tip and a sign-in button in code, and the button opens the sign-in page for a result.
 * Only a successful sign-in unlocks the app and clears the stored pattern. It then either turns
 * the lock off or moves on to setting a new pattern, depending on the close_app_lock extra.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The app lock's "forgot password" page: a sign-in to the user's account stands for the pattern.
 * After it the stored pattern is dropped, and the lock is switched off ("close_app_lock") or a new
 * pattern is set.
 */
public class AppLockForgetPasswordActivity extends AppLockActivityBase {

    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView tip = new TextView(this);
        tip.setText(R.string.app_lock_forget_tip);
        root.addView(tip);
        Button login = new Button(this);
        login.setText(R.string.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AppLockForgetPasswordActivity.this, LoginActivity.class), REQUEST_LOGIN);
            }
        });
        root.addView(login);
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-in leaves the lock and its pattern untouched and keeps this
        // page open.
        if (requestCode != REQUEST_LOGIN || resultCode != Activity.RESULT_OK) {
            return;
        }
        APP.appIsLock = false;
        // The old pattern is cleared before either branch, so it is gone whichever path follows.
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
        if (getIntent().getBooleanExtra("close_app_lock", false)) {
            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
        } else {
            startActivity(new Intent(this, AppLockSetPasswordActivity.class));
        }
        // Closes in both cases; when a new pattern is to be set, the set-password page is started
        // first so it takes this page's place.
        finish();
    }

    @Override
    protected boolean isAppLockPage() {
        return true;
    }
}
