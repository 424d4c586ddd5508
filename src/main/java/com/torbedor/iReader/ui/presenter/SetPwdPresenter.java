/*
 * Presenter for the set-password fragment used in the login flow. It works in one of two modes,
 * chosen by the isForgetPwd argument. The constructor wires a LoginModel with pcodeSid from the
 * arguments and registers a LoginBroadReceiver for two actions, and onDestroy unregisters it.
 * onClickChangePwd hands the password to LoginModel, whose loading and login callbacks return
 * here. onLoginFinish then sends an ordered broadcast after a delay. The listener methods onFinish
 * and onFinishWithoutAnimation close the fragment with or without an animation.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;

public class SetPwdPresenter extends FragmentPresenter<LoginSetpwdFragment> implements LoginBroadReceiver.LoginFinishListener
        , LoginModel.LoadingListener, LoginModel.LoginListener {

    // 发送结束广播前的延迟，为0时需要结束动画
    private int finishDelayMillis;
    private LoginBroadReceiver loginBroadReceiver;
    private final LoginModel loginModel;
    private boolean isForgetPwd;

    public SetPwdPresenter(LoginSetpwdFragment view) {
        super(view);
        // getView() is usable here because the super constructor has already received the view.
        // The fragment's arguments must be set beforehand: a missing pcodeSid passes null, and a
        // missing isForgetPwd reads as false.
        loginModel = new LoginModel(view.getActivity());
        loginModel.setOnLoadingListener(this);
        loginModel.setOnLoginListener(this);
        loginModel.setPcodeSid(getView().getArguments().getString("pcodeSid"));
        isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");
        loginBroadReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        intentFilter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // Priority 1 places this receiver in the order used by the ordered broadcasts sent from
        // onLoginFinish.
        intentFilter.setPriority(1);
        ActionManager.registerBroadcastReceiver(loginBroadReceiver, intentFilter);
    }

    public void onClickBack() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
        }
    }

    public void onClickChangePwd(String pwd) {
        loginModel.changePwd(pwd, isForgetPwd);
    }

    @Override
    public void showProgressDialog(String msg) {
        if (isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onLoginSuccess(boolean needSetPwd) {
    }

    @Override
    public void onLoginFinish(boolean loginSuccess) {
        if (isViewAttached()) {
            // isViewAttached is checked again in each posted step, because the fragment may detach
            // between posting and running.
            getView().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // In forgot-password mode the delay is never assigned, so it stays 0 and the
                    // broadcast asks for the finish animation.
                    if (!isForgetPwd) {
                        finishDelayMillis = AccountLoginHelper.onFinish(loginSuccess);
                    }
                    if (isViewAttached()) {
                        getView().getHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (isViewAttached()) {
                                    Intent it = new Intent();
                                    // The action depends on the mode: a normal login finish, or a
                                    // password change success when resetting a forgotten password.
                                    it.setAction(!isForgetPwd ? "MSG_NOTIFIY_LOGIN_FINISH" : "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
                                    it.putExtra("loginSuccess", loginSuccess);
                                    // e.g. a delay of 0 sends needFinishAnimation true, while a
                                    // delay of 300 sends false.
                                    it.putExtra("needFinishAnimation", finishDelayMillis == 0);
                                    ActionManager.sendOrderedBroadcast(it);
                                }
                            }
                        }, finishDelayMillis);
                    }
                }
            });
            // The success event is logged immediately rather than after the delayed broadcast, and
            // only outside forgot-password mode.
            if (loginSuccess && !isForgetPwd) {
                LoginModel.changePasswordSuccEvent(1);
            }
        }
    }

    @Override
    public void onLoginFailed(int errorCode, String msg, String errUrl) {
        switch (errorCode) {
            default:
                return;
        }
    }

    @Override
    public void onFinish(boolean loginSuccess) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation(getView());
        }
    }

    @Override
    public void onFinishWithoutAnimation(boolean loginSuccess) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered after super.onDestroy, so the receiver stays registered until this point.
        ActionManager.unregisterBroadcastReceiver(loginBroadReceiver);
    }

}
