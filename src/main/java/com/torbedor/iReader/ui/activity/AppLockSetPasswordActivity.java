/*
 * Sets up a gesture pattern in two steps. The first completed pattern is held in firstPassword and
 * the user is asked to draw it again; a matching second pattern is saved through the pattern view,
 * the lock is marked open and the screen closes. With open_app_lock, saving also turns the lock
 * switch on and registers a ScreenFitlerReceiver for user-present and screen-off broadcasts, kept
 * in APP.receiver. The reset link drops the first pattern to start over. While locked, Back or
 * navigation needs two presses within three seconds to exit the app, and entering multi-window
 * mode closes the screen.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

/**
 * 设置或修改应用锁密码界面
 */

public class AppLockSetPasswordActivity extends AppLockActivityBase implements View.OnClickListener {
    private LocusPassWordView passwordView;
    private TextView remindView;
    /**
     * Reset link, visible only while a first pattern is waiting for confirmation.
     */
    private View resetView;

    /**
     * Counts Back or navigation presses while locked, for the two-press exit rule.
     */
    private int errorCount;
    /**
     * Empty means the first step; otherwise it holds the first pattern until it is confirmed or
     * reset.
     */
    private String firstPassword;
    //open_app_lock:是否开启应用锁
    private boolean openAppLock;

    private Animation shakeAnimation;

    /**
     * Clears the press count three seconds after a first press, so a later press counts as the
     * first again.
     */
    private Runnable clearErrorCountTask = new Runnable() {
        @Override
        public void run() {
            errorCount = 0;
        }
    };

    public AppLockSetPasswordActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openAppLock = getIntent().getBooleanExtra("open_app_lock", false);
        // 全屏显示
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.app_lock_set_password);
        initViews();
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);
        resetView = findViewById(R.id.tv_reset_password);
        resetView.setOnClickListener(this);
        // INVISIBLE keeps the link's space in the layout while it is hidden before a first pattern
        // exists.
        resetView.setVisibility(View.INVISIBLE);

        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {
                // When opening the lock, this event fires on every second-step attempt before the
                // pattern is checked, including too-short and mismatched ones.
                if (openAppLock && !TextUtils.isEmpty(firstPassword)) {
                    BEvent.event("affirm_password");
                }
                // A too-short pattern leaves firstPassword as it is, so the current step does not
                // change.
                if ("-1".equals(mPassword)) {
                    remindView.setTextColor(AppLockSetPasswordActivity.this.getResources().getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_short);
                    remindView.startAnimation(shakeAnimation);
                } else {
                    if (TextUtils.isEmpty(firstPassword)) {
                        // First step: the pattern is stored, the view cleared, the prompt switched
                        // to confirmation and the reset link shown.
                        firstPassword = mPassword;
                        passwordView.clearPassword();
                        remindView.setTextColor(AppLockSetPasswordActivity.this.getResources().getColor(R.color.white));
                        remindView.setText(R.string.app_lock_resetpassword);
                        resetView.setVisibility(View.VISIBLE);
                    } else {
                        if (firstPassword.equals(mPassword)) {
                            APP.appIsLock = false;
                            //两次输入一致，保存手势密码
                            passwordView.resetPassWord(mPassword);
                            passwordView.clearPassword();
                            APP.showToast(R.string.app_lock_setpassword_ok);
                            // The receiver is registered on the application context after finish,
                            // so it outlives this screen and stays reachable through APP.receiver.
                            AppLockSetPasswordActivity.this.finish();
                            if (openAppLock) {
                                //在设置中将应用锁开关打开时，需要做开关设置
                                ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
                                APP.receiver = new ScreenFitlerReceiver();
                                IntentFilter intentfilter = new IntentFilter();
                                intentfilter.addAction(Intent.ACTION_USER_PRESENT);
                                intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
                                getApplicationContext().registerReceiver(APP.receiver, intentfilter);
                            }
                        } else {
                            // A mismatch keeps firstPassword, so the user can retry the
                            // confirmation or use the reset link.
                            remindView.setTextColor(AppLockSetPasswordActivity.this.getResources().getColor(R.color.color_common_text_accent));
                            remindView.setText(R.string.app_lock_resetpassword_error);
                            remindView.startAnimation(shakeAnimation);
                            passwordView.clearPassword();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset_password:
                // Returns to the first step with the default prompt and hides the reset link.
                firstPassword = null;
                remindView.setTextColor(this.getResources().getColor(R.color.white));
                remindView.setText(R.string.app_lock_def_remind);
                resetView.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First Back while locked shows a toast and consumes the key. A second one within
            // three seconds closes without the push-right animation and exits the app.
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
    public void finish() {
        super.finish();
        // The push-right exit animation is used for normal closes; paths that call super.finish
        // directly skip it.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected boolean isAppLockPage() {
        return true;
    }

    @Override
    public void onNavigationClick(View view) {
        // Same two-press exit rule as Back while locked; when unlocked a single tap closes the
        // screen.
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

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Entering multi-window mode closes the screen with a toast; leaving it does nothing.
        if (isInMultiWindowMode) {
            // 设置应用锁密码时进入分屏，不可以使用，Toast提示并finish掉界面
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }
}
