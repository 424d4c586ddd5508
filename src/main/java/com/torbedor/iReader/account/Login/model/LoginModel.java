package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.AccountLoginCallback;
import com.torbedor.iReader.account.AccountLoginRequest;
import com.torbedor.iReader.account.AccountPWDChanger;
import com.torbedor.iReader.account.BindAccountTask;
import com.torbedor.iReader.account.IBundingThirdCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.OAuthBundler;
import com.torbedor.iReader.account.PasswordChangeCallback;
import com.torbedor.iReader.account.SmsCodeListener;
import com.torbedor.iReader.account.SmsCodeRequest;
import com.torbedor.iReader.account.SmsLoginTask;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * What the login screens do: ask for a verification code, log in with phone and code or name and
 * password, change or reset the password, and sign in through a third party or by SMS. Results go
 * to the screen's listeners, on the main thread. The account backend is the app's server (its
 * loopback stand-in in runs), so a login that it doesn't know is refused.
 */
public class LoginModel {

    /** Verification code for a login (1), a password change (2) or a phone binding (4). */
    private int flag = 1;
    private boolean kipSetPwd;
    private String pcodeSid;
    private String phoneNum;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AccountBindCallback bundingCallback;
    private GetPcodeListener getPcodeListener;
    private LoadingListener loadingListener;
    private LoginListener loginListener;
    private SmsLoginTask smsLoginTask;

    public LoginModel(Context context) {
        this.context = context;
    }

    public void setBundingCallback(AccountBindCallback callback) {
        bundingCallback = callback;
    }

    public void setOnGetPcodeListener(GetPcodeListener listener) {
        getPcodeListener = listener;
    }

    public void setOnLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void setOnLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /** Whether a successful login goes on to the set-password step. */
    public void setKipSetPwd(boolean kipSetPwd) {
        this.kipSetPwd = kipSetPwd;
    }

    public void setPcodeSid(String pcodeSid) {
        this.pcodeSid = pcodeSid;
    }

    public String getPcodeSid() {
        return pcodeSid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void getPcode(String phone, int sendType, String requestFlag) {
        phoneNum = phone;
        SmsCodeRequest request = new SmsCodeRequest();
        request.setListener(new SmsCodeListener() {
            @Override
            public void onStart() {
                showLoading(APP.getString(R.string.progressing));
            }

            @Override
            public void onComplete(final boolean success, final int code, final String msg, int type, final int interval) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (getPcodeListener == null) {
                            return;
                        }
                        if (success) {
                            getPcodeListener.onGetPcoding(true, true, String.valueOf(interval));
                        } else {
                            getPcodeListener.onGetPcoding(false, true, msg);
                            getPcodeListener.onGetPcodeFail(code);
                        }
                    }
                });
            }
        });
        request.send(phone, sendType, requestFlag);
    }

    /**
     * Phone and code, name and password, or a verification step: on success a login ends, or goes
     * on to setting a password when the flow asks for one.
     */
    public void torbedorLogin(final LoginType type, String name, String password, String usertoken) {
        phoneNum = name;
        AccountLoginRequest request = new AccountLoginRequest();
        request.setAccountLoginCallback(new AccountLoginCallback() {
            @Override
            public void onLoginStart() {
                showLoading(APP.getString(R.string.progressing));
            }

            @Override
            public void onLoginComplete(final boolean success, final String result, final int code, final String msg,
                                        final String sid, boolean newlyBound, boolean merged) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (loginListener == null) {
                            return;
                        }
                        if (!success) {
                            loginListener.onLoginFailed(code, msg, result);
                            return;
                        }
                        pcodeSid = sid;
                        boolean setPwd = type == LoginType.Forget || type == LoginType.ChangePwd || kipSetPwd;
                        loginListener.onLoginSuccess(setPwd);
                        if (!setPwd) {
                            loginListener.onLoginFinish(true);
                        }
                    }
                });
            }
        });
        request.login(type, name, password, usertoken);
    }

    /** Changes the password with the old one. */
    public void changePwd(String oldPwd, String newPwd) {
        AccountPWDChanger changer = newChanger();
        changer.changeByPassword(oldPwd, newPwd);
    }

    /** Sets the password after a verified code: a reset when it was forgotten, else a change. */
    public void changePwd(String pwd, boolean isForgetPwd) {
        AccountPWDChanger changer = newChanger();
        if (isForgetPwd) {
            changer.restBySid(pcodeSid, pwd);
        } else {
            changer.changeBySid(pcodeSid, pwd);
        }
    }

    /** The dialog shows once the changer sends: a badly formed password is refused before that. */
    private AccountPWDChanger newChanger() {
        AccountPWDChanger changer = new AccountPWDChanger();
        changer.setPassWordChangeCallback(new PasswordChangeCallback() {
            @Override
            public void onStart() {
                showLoading(APP.getString(R.string.progressing));
            }

            @Override
            public void onComplete(final boolean success, final int code, final String msg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (loginListener == null) {
                            return;
                        }
                        if (success) {
                            loginListener.onLoginFinish(true);
                        } else {
                            loginListener.onLoginFailed(code, msg, null);
                        }
                    }
                });
            }
        });
        return changer;
    }

    /** Signs in through the platform's authorization; the account is then bound on the server. */
    public void platformLogin(String platform) {
        BindAccountTask bundler = new BindAccountTask();
        bundler.setBundingCallback(bundingCallback);
        OAuthBundler oAuthBundler = new OAuthBundler(bundler);
        oAuthBundler.setEvent(OAuthBundler.EVENT_LOGIN);
        // A refused authorization ends as a failed binding, which the screen tells.
        oAuthBundler.setIBundingThirdCallback(new IBundingThirdCallback() {
            @Override
            public void onBundStart() {
            }

            @Override
            public void onBundComplete(boolean success, final String msg) {
                if (success) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bundingCallback != null) {
                            bundingCallback.onBundComplete(false, -1, msg);
                        }
                    }
                });
            }
        });
        oAuthBundler.tryAuthorBundler(context, platform);
    }

    public void smsLogin() {
        smsLoginTask = new SmsLoginTask();
        smsLoginTask.setAccountLoginCallback(new AccountLoginCallback() {
            @Override
            public void onLoginStart() {
                showLoading(APP.getString(R.string.progressing));
            }

            @Override
            public void onLoginComplete(boolean success, String result, int code, String msg, String sid,
                                        boolean newlyBound, boolean merged) {
                hideLoading();
                if (loginListener != null) {
                    if (success) {
                        loginListener.onLoginFinish(true);
                    } else {
                        loginListener.onLoginFailed(code, msg, result);
                    }
                }
            }
        });
        smsLoginTask.login();
    }

    public void cancelSmsLogin() {
        if (smsLoginTask != null) {
            smsLoginTask.setSMSLoginCancel();
        }
    }

    private void showLoading(String msg) {
        if (loadingListener != null) {
            loadingListener.showProgressDialog(msg);
        }
    }

    private void hideLoading() {
        if (loadingListener != null) {
            loadingListener.hideProgressDialog();
        }
    }

    /**
     * Whether the channel shows the agreement inside the code page instead of below the login
     * pages. No channel of this build does.
     */
    public static boolean checkChannelSupport() {
        return false;
    }

    private static void event(String pageType, String pageName, String type, boolean click) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.cli_res_type = type;
        if (click) {
            Util.clickEvent(data);
        } else {
            Util.showEvent(data);
        }
    }

    private static String loginPage(int tab) {
        return tab == 0 ? "login_pcode" : "login_password";
    }

    public static void loginShowEvent(int tab) {
        event(loginPage(tab), "登录", "show", false);
    }

    public static void agreementClickEvent(int tab) {
        event(loginPage(tab), "登录", "agreement", true);
    }

    public static void privacyClickEvent(int tab) {
        event(loginPage(tab), "登录", "privacy", true);
    }

    /** type 1: set a password after a code, 2: change it with the old one. */
    public static void changePasswordShowEvent(int type) {
        event("change_password", "修改密码", "show" + type, false);
    }

    public static void changePasswordSuccEvent(int type) {
        event("change_password", "修改密码", "success" + type, true);
    }

    public interface GetPcodeListener {
        void onGetPcode(String code);

        void onGetPcodeFail(int errno);

        /** success: a code is on its way and msg is the seconds until another may be asked. */
        void onGetPcoding(boolean success, boolean isTime, String msg);
    }

    public interface LoadingListener {
        void showProgressDialog(String msg);

        void hideProgressDialog();
    }

    public interface LoginListener {
        /** needSetPwd: the flow goes on to setting a password. */
        void onLoginSuccess(boolean needSetPwd);

        void onLoginFinish(boolean loginSuccess);

        void onLoginFailed(int errorCode, String msg, String result);
    }
}
