/*
 * Presenter behind the shared login fragment, which runs in one of several modes set by the
 * "LauncherFor" argument: login, change password, bind phone, new-device verify and new-device
 * bind. Clicks become LoginModel requests with mode-specific types and flags, and model callbacks
 * become view updates. Errors 30054 and 30055 push a fresh LoginFragment in NEED_VERIFY or
 * NEED_BIND mode carrying the submitted name, so one screen chains into the next. A finished login
 * is posted through a Handler: AccountLoginHelper.onFinish returns a delay, and after it an
 * ordered "MSG_NOTIFIY_LOGIN_FINISH" broadcast goes out, which the receiver registered in the
 * constructor listens for. onViewCreated must run before the click handlers, because it sets
 * launcherFor.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives account-bind results, since the constructor sets it as the model's bind callback.
 */
public class LoginPresenter extends FragmentPresenter<LoginFragment> implements LoginBroadReceiver.LoginFinishListener, LoginModel.GetPcodeListener, LoginModel.LoadingListener, LoginModel.LoginListener, AccountBindCallback {

    /**
     * One model per presenter; its bind, code, loading and login callbacks all come back to this
     * object.
     */
    private LoginModel loginModel;
    private LoginBroadReceiver loginReceiver;
    private LauncherByType launcherBy;
    private LauncherForType launcherFor;
    /**
     * Read from the arguments in onViewCreated; in verify and bind modes it replaces the usertoken
     * sent with the login.
     */
    private String loginUserName;
    /**
     * Phone number shown in change-password and verify modes; it stays null when the argument is
     * absent.
     */
    private String loginPhoneNum;
    /**
     * Set by the first code request and never reset, so every later back press asks for
     * confirmation.
     */
    private boolean pcodeRequested;
    /**
     * Name from the latest submit, passed on to the follow-up fragments that onLoginFailed opens.
     */
    private String loginName = "";
    /**
     * Runs posted tasks on the looper of the thread that built the presenter, which onLoginFinish
     * uses to defer its work.
     */
    private Handler handler = new Handler(Looper.myLooper());

    public LoginPresenter(LoginFragment view) {
        super(view);
        loginModel = new LoginModel(view.getActivity());
        loginModel.setBundingCallback(this);
        loginModel.setOnGetPcodeListener(this);
        loginModel.setOnLoadingListener(this);
        loginModel.setOnLoginListener(this);
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        // Priority 3, higher than the 2 that ForgetPwdPresenter registers for the same action.
        filter.setPriority(3);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults are set first, so missing arguments or missing keys leave Unknow and LOGIN.
        launcherBy = LauncherByType.Unknow;
        launcherFor = LauncherForType.LOGIN;
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            Serializable by = bundle.getSerializable("LauncherBy");
            Serializable foType = bundle.getSerializable("LauncherFor");
            // The casts expect the stored Serializable to be the matching enum; any other type
            // throws ClassCastException.
            launcherBy = by == null ? LauncherByType.Unknow : (LauncherByType) by;
            launcherFor = foType == null ? LauncherForType.LOGIN : (LauncherForType) foType;
            loginPhoneNum = bundle.getString("LoginPhoneNum");
            loginUserName = bundle.getString("LoginUserName");

            // Must follow the reads above only in order; it reads the separate "data" JSON string
            // in the same bundle.
            applySkipSetPwd(bundle);
        }
        showViewByLauncherFor();
        setCancelDialogListener();

        // Stores the time this login screen was shown, in milliseconds.
        SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());

        HashMap<String, String> map = new HashMap<>();
        // The origin is sent as the enum ordinal, so reordering LauncherByType changes the values
        // reported.
        map.put("origin", String.valueOf(launcherBy.ordinal()));
        BEvent.event("launchLogin", map);
    }

    private void showViewByLauncherFor() {
        // Every mode except NEED_VERIFY and NEED_BIND also pre-fills the device phone number; any
        // mode not listed falls back to the plain login view.
        switch (launcherFor) {
            case LOGIN:
                getView().showLoginView();
                getView().setDevicePhoneNumber();
                break;
            case CHANGE_PWD:
                getView().showChangePwdView(loginPhoneNum);
                getView().setDevicePhoneNumber();
                break;
            case BIND_PHONE:
                getView().showBindPhoneView();
                getView().setDevicePhoneNumber();
                break;
            case NEED_VERIFY:
                getView().showNewDeviceVerifyView(loginPhoneNum);
                break;
            case NEED_BIND:
                getView().showNewDeviceBindPhone();
                break;
            default:
                getView().showLoginView();
                getView().setDevicePhoneNumber();
                break;
        }
    }

    @Override
    public void onResume() {

    }

    public void onClickGetPcode(String phonenum, int sendType) {
        // Flag mapping by mode: CHANGE_PWD keeps flag "1" but sets model flag 2; BIND_PHONE sends
        // "4" only when a login already succeeded, so a logged-out bind sends "1";
        // CHANGE_PHONE_ORIGIN sends "2" and CHANGE_PHONE_NEW "3". The other branches leave the
        // model flag at whatever it held before.
        pcodeRequested = true;
        String flag = "1";
        if (launcherFor == LauncherForType.CHANGE_PWD) {
            loginModel.setFlag(2);
        } else if (launcherFor == LauncherForType.BIND_PHONE && PluginRely.isLoginSuccess()) {
            flag = "4";
        } else if (launcherFor == LauncherForType.CHANGE_PHONE_ORIGIN) {
            flag = "2";
        } else if (launcherFor == LauncherForType.CHANGE_PHONE_NEW) {
            flag = "3";
        }
        loginModel.getPcode(phonenum, sendType, flag);
    }

    public void onClickChangePWD(String oldPwd, String newPwd) {
        loginModel.changePwd(oldPwd, newPwd);
    }

    public void onClickPlatform(OnUiPlatformClickListener.Platform platform) {
        // Maps the UI platform to the name the model expects, for example sina becomes "weibo";
        // sms takes the separate SMS login path.
        switch (platform) {
            case qq:
                loginModel.platformLogin("qq");
                break;
            case sina:
                loginModel.platformLogin("weibo");
                break;
            case weixin:
                loginModel.platformLogin("weixin");
                break;
            case sms:
                loginModel.smsLogin();
                break;
            default:
                break;
        }
    }

    public void onClickForget() {
        if (getView() != null) {
            // Request code 1 matches the result code ForgetPwdPresenter sets together with the
            // "phone" extra.
            getView().getCoverFragmentManager().startFragmentForResult(new LoginForgetpwdFragment(), 1);
        }
    }

    /**
     * The mode overrides the caller's type: CHANGE_PWD becomes ChangePwd with model flag 2,
     * BIND_PHONE becomes BundPhone with flag 4, and NEED_VERIFY and NEED_BIND send loginUserName
     * as usertoken; NEED_BIND also sets flag 4, while NEED_VERIFY leaves the flag unchanged.
     */
    public void onClickSubimt(LoginType type, String name, String password, String usertoken) {
        loginName = name;
        if (launcherFor == LauncherForType.CHANGE_PWD) {
            loginModel.setFlag(2);
            type = LoginType.ChangePwd;
        } else if (launcherFor == LauncherForType.BIND_PHONE) {
            loginModel.setFlag(4);
            type = LoginType.BundPhone;
        } else if (launcherFor == LauncherForType.NEED_VERIFY) {
            type = LoginType.NeedVerify;
            usertoken = loginUserName;

            // Click analytics for the verify confirm; jumpUnBindPhonePage logs the same page with
            // a "change" action.
            EventMapData event = new EventMapData();
            event.page_type = "account_code";
            event.page_name = "验证码校验账号";
            event.cli_res_type = "confirm";
            Util.clickEvent(event);

        } else if (launcherFor == LauncherForType.NEED_BIND) {
            type = LoginType.NeedBindPhone;
            usertoken = loginUserName;
            loginModel.setFlag(4);
            EventMapData event = new EventMapData();
            event.page_type = "account_phone";
            event.page_name = "手机号校验账号";
            event.cli_res_type = "confirm";
            Util.clickEvent(event);
        }
        loginModel.torbedorLogin(type, name, password, usertoken);
    }

    private void setCancelDialogListener() {
        if (isViewAttached()) {
            ((ActivityBase) getView().getActivity()).setDialogListener(new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object object) {
                    loginModel.cancelSmsLogin();
                }
            }, null);
        }
    }

    @Override
    public void onGetPcode(String code) {
        getView().autoFillPcode(code);
    }

    @Override
    public void onGetPcodeFail(int errno) {
        if (isViewAttached()) {
            getView().showGetPcodeFaileView();
        }
    }

    @Override
    public void onGetPcoding(boolean success, boolean isTime, String msg) {
        if (isViewAttached()) {
            getView().showGetPcodeMsg(success, isTime, msg);
        }
    }

    @Override
    public void onBundStart() {
        if (isViewAttached()) {
            getView().showProgressDialog(APP.getString(R.string.progressing));
        }
    }

    @Override
    public void onBundComplete(boolean succ, int code, String mErrorMsg) {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
        if (succ) {
            onLoginFinish(succ);
        } else {
            APP.showToast(R.string.authorize_failure);
        }
    }

    @Override
    public void onBundCancel() {
    }

    public void onClickBack() {
        getView().getActivity().onBackPressed();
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
    public void onLoginSuccess(boolean kipSetPwd) {
        if (kipSetPwd && isViewAttached()) {
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getPcodeSid(), false));
        }
    }

    @Override
    public void onLoginFinish(final boolean loginSuccess) {
        if (isViewAttached()) {
            // The finish work is posted, not run inline, and isViewAttached is checked again at
            // each stage because the fragment may detach between posts. needFinishAnimation is
            // true only when AccountLoginHelper asks for no delay (0 ms).
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final int delayMillis = AccountLoginHelper.onFinish(loginSuccess);
                    if (isViewAttached()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isViewAttached()) {
                                    Intent it = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                                    it.putExtra("loginSuccess", loginSuccess);
                                    it.putExtra("needFinishAnimation", delayMillis == 0);
                                    ActionManager.sendOrderedBroadcast(it);
                                }
                            }
                        }, delayMillis);
                    }
                }
            });
            // Runs at once, before the posted tasks, and only for a successful password change.
            if (loginSuccess && launcherFor == LauncherForType.CHANGE_PWD) {
                LoginModel.changePasswordSuccEvent(2);
            }
        }
    }

    @Override
    public void onLoginFailed(int errorCode, String msg, String result) {
        // 30054 opens a NEED_VERIFY screen with the submitted name and, if the result JSON has
        // one, the phone; 30055 opens a NEED_BIND screen; any other code only toasts the server
        // message when it is non-empty.
        Bundle bundle = new Bundle();
        switch (errorCode) {
            case 30054://手机登录 校验账号
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_VERIFY);
                bundle.putString("LoginUserName", loginName);
                // An empty phone leaves "LoginPhoneNum" out of the bundle, so the next screen's
                // loginPhoneNum stays null.
                String phone = parsePhoneFromJson(result);
                if (!TextUtils.isEmpty(phone)) {
                    bundle.putString("LoginPhoneNum", phone);
                }
                LoginFragment fragmentVerify = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(fragmentVerify);
                break;
            case 30055:// 手机登录 绑定手机
                if (!isViewAttached()) {
                    break;
                }
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_BIND);
                bundle.putString("LoginUserName", loginName);
                LoginFragment fragmentBind = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(fragmentBind);
                break;

            default:
                if (!TextUtils.isEmpty(msg)) {
                    APP.showToast(msg);
                }
                break;
        }
    }

    /**
     * Returns body.phone from the JSON result, for example {"body":{"phone":"X"}} gives "X". Empty
     * input, unparsable JSON, a missing body or a missing phone all give "".
     */
    private String parsePhoneFromJson(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                JSONObject objj = json.optJSONObject("body");
                if (objj != null) {
                    return objj.optString("phone", "");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 是否拦截返回事件：已请求过验证码时弹窗确认是否退出
     */
    public boolean onBackPress() {
        // Returns true to consume the back press when a code has been requested and the host is an
        // ActivityBase; the dialog's OK (code 11) then finishes the view and reports an
        // unsuccessful finish. In every other case the failed finish is reported at once and false
        // lets the back press go on.
        if (pcodeRequested && isViewAttached() && (getView().getActivity() instanceof ActivityBase)) {
            ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
                @Override
                public void onEvent(int code, Object object) {
                    boolean isBtnOkClick = code == 11;
                    if (isBtnOkClick) {
                        if (isViewAttached()) {
                            getView().finish();
                            AccountLoginHelper.onFinish(false);
                        }
                    }
                }
            }, null);

            // Same dialog request format as in ForgetPwdPresenter, with the exit-confirmation
            // button labels.
            Message msg = new Message();
            String[] result = new String[2];
            result[0] = "登录提醒";
            result[1] = "未完成验证，是否退出";
            msg.what = ActivityBase.MSG_SHOW_DIALOG_BUTTONS;
            msg.arg1 = R.array.alert_btn_tip_exit_pcode;
            msg.arg2 = 0;
            msg.obj = result;
            ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            return true;
        } else {
            AccountLoginHelper.onFinish(false);
            return false;
        }
    }

    @Override
    public void onFinish(boolean loginSuccess) {
        if (isViewAttached()) {
            // The broadcast receiver chooses between this and onFinishWithoutAnimation; both
            // remove only this fragment from the cover manager.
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
        // Dismisses any open progress dialog, then releases the receiver registered in the
        // constructor.
        hideProgressDialog();
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    public void onClickUseAgreement() {
        OnlineUrlLauncher.startURL(URL.URL_USE_PROTOCOL);
    }

    public void onClickPrivacyPolicy() {
        OnlineUrlLauncher.startURL(URL.URL_PRIVACY_AGREEMENT);
    }

    /**
     * Reads the optional JSON string under "data"; loginFromBindPhone true sets the model's
     * kipSetPwd. An absent or unparsable string gives false, and setKipSetPwd is still called, so
     * it is always reset here.
     */
    private void applySkipSetPwd(Bundle bundle) {
        if (loginModel == null || bundle == null) return;
        boolean isLoginFromBindPhone = false;
        String data = bundle.getString("data");
        if (!StringUtil.isEmptyNull(data)) {
            try {
                JSONObject json = new JSONObject(data);
                isLoginFromBindPhone = json.optBoolean("loginFromBindPhone", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loginModel.setKipSetPwd(isLoginFromBindPhone);
    }

    /**
     * Opens the unbind page URL and logs a "change" click for the verify page.
     */
    public void jumpUnBindPhonePage() {
        String url = URL.URL_UNBIND_PAGE;
        OnlineUrlLauncher.startURL(url);

        EventMapData event = new EventMapData();
        event.page_type = "account_code";
        event.page_name = "验证码校验账号";
        event.cli_res_type = "change";
        Util.clickEvent(event);
    }

    /**
     * Builds the notice text view with 24 dp left, right and top margins and shows it in a dialog
     * using the agreement button labels; l receives the button results. Nothing happens when the
     * view is detached.
     */
    public void showAgreementDeniedDialog(IDefaultFooterListener l) {
        if (isViewAttached()) {

            TextView tvAgreementPrivacy = (TextView) View.inflate(getView().getActivity(), R.layout.dialog_agreement_privacy_policy, null);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rlp.leftMargin = Util.dipToPixel2(24);
            rlp.rightMargin = Util.dipToPixel2(24);
            rlp.topMargin = Util.dipToPixel2(24);
            tvAgreementPrivacy.setLayoutParams(rlp);
            tvAgreementPrivacy.setText("\u6839\u636e\u76f8\u5173\u653f\u7b56\u8981\u6c42\uff0c\u9700\u8981\u9605\u8bfb\u5e76\u540c\u610f\u201c\u4f7f\u7528\u534f\u8bae\u548c\u9690\u79c1\u7b56\u7565\u201d\u540e\u624d\u80fd\u8fdb\u884c\u767b\u5f55\u64cd\u4f5c\u3002");

            AlertDialogController dialogController = new AlertDialogController();
            dialogController.showDialog(getView().getActivity(), tvAgreementPrivacy, "", R.array.alert_login_agreement, true, false);
            dialogController.setListenerResult(l);
        }
    }

}
