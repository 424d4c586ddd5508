/*
 * Gesture-pattern unlock screen for the app lock. initViews wires the pattern view and opens the
 * set-password screen if no pattern is stored. Each completed pattern is rejected as too short,
 * verified, or marked wrong with a shake. A correct pattern clears APP.appIsLock; with
 * close_app_lock it also turns the lock off, clears the stored pattern and unregisters the screen
 * receivers, and with setting_in it then opens the set-password screen. While the app is locked,
 * Back or the toolbar navigation must be pressed twice within three seconds to exit the app,
 * tracked by errorCount.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

/**
 * 应用锁解锁界面
 */

public class AppLockActivity extends AppLockActivityBase implements View.OnClickListener {
    private LocusPassWordView passwordView;
    private TextView remindView;
    private View forgetPasswordView;
    /**
     * Counts Back or navigation presses while locked, not wrong patterns; reset after three
     * seconds by clearErrorCountTask and in onPause.
     */
    private int errorCount;
    //从设置界面进入
    private boolean settingIn;
    /**
     * From the close_app_lock extra; when true, a successful unlock also turns the lock off, and
     * the flag is passed on to the forget-password screen.
     */
    private boolean closeAppLock;
    private Animation shakeAnimation;

    /**
     * Posted 3000 ms after a first press; once it has run, the next press counts as the first
     * again.
     */
    private Runnable clearErrorCountTask = new Runnable() {
        @Override
        public void run() {
            errorCount = 0;
        }
    };

    public AppLockActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.isWeixinOpen = false;
        settingIn = getIntent().getBooleanExtra("setting_in", false);
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);
        // 全屏显示
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // FLAG_FORCE_NOT_FULLSCREEN is cleared first because it would override FLAG_FULLSCREEN.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_main);
        initViews();
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // is_exit2 closes this screen with no animation. is_exit opens the set-password screen and
        // then closes this one. super.finish skips the push-right animation of the overridden
        // finish, and if both flags are set both branches run.
        if (intent.getBooleanExtra("is_exit2", false)) {
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }
        if (intent.getBooleanExtra("is_exit", false)) {
            Intent mIntent = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(mIntent);
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        forgetPasswordView = findViewById(R.id.forgetPassword);
        forgetPasswordView.setVisibility(View.VISIBLE);
        forgetPasswordView.setOnClickListener(this);

        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);
        // With no stored pattern the set-password screen opens on top, while this screen stays
        // underneath with its listener still wired.
        if (passwordView.isPasswordEmpty()) {
            Intent intent = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);

        }
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {

                // The listener treats "-1" as a too-short pattern and shows a prompt without
                // clearing the entry.
                if ("-1".equals(mPassword)) {
                    remindView.setTextColor(AppLockActivity.this.getResources().getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_short);
                    remindView.startAnimation(shakeAnimation);
                } else {
                    if (passwordView.verifyPassword(mPassword)) {
                        APP.appIsLock = false;
                        if (closeAppLock) {
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
                            // unregisterReceiver throws IllegalArgumentException for a receiver
                            // that is not registered; any such exception is swallowed here.
                            try {
                                if (null != APP.receiver)
                                    getApplicationContext().unregisterReceiver(APP.receiver);
                                if (null != APP.screenFitlerReceiver)
                                    getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                            } catch (Exception e) {
                            }
                        }
                        // This screen closes first and then, for setting_in, the set-password
                        // screen opens with its own push-left transition.
                        AppLockActivity.this.finish();
                        if (settingIn) {

                            Intent intent = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);

                            startActivity(intent);
                            Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {
                        remindView.setTextColor(AppLockActivity.this.getResources().getColor(R.color.color_common_text_accent));
                        remindView.setText(R.string.app_lock_password_error);
                        remindView.startAnimation(shakeAnimation);
                        // A wrong pattern clears the entry and puts the view in its error state;
                        // the code sets no limit on attempts.
                        passwordView.clearPassword();
                        passwordView.error();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets the count, so presses before and after a pause never add up to
        // an exit.
        errorCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First Back while locked shows a toast and consumes the key. A second one within
            // three seconds cancels the reset task, closes without the push-right animation and
            // exits the app, and the key still reaches the base handler.
            if (APP.appIsLock) {
                errorCount++;
                if (errorCount == 1) {
                    APP.showToast(R.string.app_exist);
                    getHandler().postDelayed(clearErrorCountTask, 3000);
                    return true;
                } else {
                    getHandler().removeCallbacks(clearErrorCountTask);
                    super.finish();
                    APP.onAppExit();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgetPassword:
                //忘记应用锁密码
                Intent intent = new Intent(AppLockActivity.this, AppLockForgetPasswordActivity.class);
                // Forwards closeAppLock so the forget-password flow knows whether the lock is
                // being turned off.
                intent.putExtra("close_app_lock", closeAppLock);
                startActivity(intent);
                Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The push-right exit animation is used for normal closes only; paths that call
        // super.finish directly skip it.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected boolean isAppLockPage() {
        return true;
    }

    @Override
    public void onNavigationClick(View view) {
        // Same two-press exit rule as Back while locked; when unlocked a single tap closes with
        // the normal animation.
        if (APP.appIsLock) {
            errorCount++;
            if (errorCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(clearErrorCountTask, 3000);
            } else {
                getHandler().removeCallbacks(clearErrorCountTask);
                super.finish();
                APP.onAppExit();
            }
        } else {
            finish();
        }
    }
}
