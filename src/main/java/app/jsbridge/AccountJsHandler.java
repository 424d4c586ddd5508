/*
 * Handles account-related requests that arrive as JSON from a web page: it stores a token, opens
 * the login screen for phone binding, password change or sign-in, runs third-party OAuth binding,
 * sends SMS for auto-registration or phone binding, and opens an external listening app or its
 * download page. Every launch of LoginActivity uses request code 28672 and the same enter/exit
 * animation, so results return to the calling activity's onActivityResult. The static
 * accountCallback is the one state shared across calls; each binding task built in onAuthor gets
 * it. The SMS methods report results later, through APP messages or toasts.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.AccountInfoRequest;
import com.torbedor.iReader.account.AccountQueryCallback;
import com.torbedor.iReader.account.BindAccountTask;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.OAuthBundler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class AccountJsHandler {
    /**
     * Returns true from both hooks, so it never vetoes an account switch made by a binding task.
     * One instance serves every BindAccountTask that onAuthor creates.
     */
    private static IAccountChangeCallback accountCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            return true;
        }
    };

    /**
     * Built from the page's JSON text. After a successful bind it shows a toast and may navigate
     * to the page-supplied Url.
     */
    private static class BindingCallback implements AccountBindCallback {

        private String actionType;
        private String url;
        private String navIndex;

        /**
         * If data is not valid JSON the exception is swallowed and all three fields stay null.
         * run() then throws at actionType, and that exception is caught and printed there.
         * NavIndex defaults to "0", not "-1".
         */
        public BindingCallback(String data) {
            try {
                JSONObject json = new JSONObject(data);
                actionType = json.optString("ActionType", "");
                url = json.optString("Url", "");
                navIndex = json.optString("NavIndex", "0");
            } catch (Exception e) {
            }
        }

        @Override
        public void onBundStart() {
        }

        @Override
        public void onBundComplete(boolean end, int errorCode, String errorStr) {
            // Nothing happens unless end is true; errorCode and errorStr are not read here.
            if (end) {
                APP.showToast(APP.getString(R.string.authorize_sucess));
                Handler cruH = APP.getCurrHandler();
                // Navigation is posted to the current handler rather than run inline. If there is
                // no current handler, only the toast is shown.
                if (cruH != null)
                    cruH.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // act is captured before the finish() below, so the later launch
                                // still has an activity to start from even after it is finishing.
                                Activity act = APP.getCurrActivity();
                                // Only an ActionType of "goUrl", in any case, with a non-empty Url
                                // navigates. Any other action only shows the toast.
                                if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
                                    // The current screen is closed unless it is the bookshelf, so
                                    // the bookshelf stays underneath the new page.
                                    if (!(APP.getCurrActivity() instanceof ActivityBookShelf))
                                        APP.getCurrActivity().finish();

                                    // With NavIndex "-1" the URL opens through the boolean
                                    // overload, passing false. With any other value it opens
                                    // through the String overload with "", except when the
                                    // bookshelf is current, in which case no page is started.
                                    if (navIndex.equalsIgnoreCase("-1")) {
                                        if (act != null)
                                            OnlineUrlLauncher.startOnlineURL(act, url, false);
                                    } else {
                                        if (APP.getCurrActivity() instanceof ActivityBookShelf) {
                                            ActivityBookShelf currActivity = (ActivityBookShelf) APP.getCurrActivity();
                                        } else
                                            OnlineUrlLauncher.startOnlineURL(act, url, "");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            }
        }

        @Override
        public void onBundCancel() {
        }
    }

    /**
     * The whole JSON object's text becomes the token, not one of its fields. A null object stores
     * nothing. An empty object serializes to "{}", which is non-empty and so is stored.
     */
    public void setToken(JSONObject data) {
        String token = "";
        if (data != null && !data.toString().equals("")) {
            token = data.toString();
        }
        if (!StringUtil.isEmptyNull(token)) {
            Account.getInstance().setAccountToken(token, false);
        }
    }

    /**
     * 去听书
     * 
     * @param act
     * @param webView
     * @param data
     */
    public static final void do_launchTing(final Activity act, final WebView webView, final JSONObject data) {
        // All four keys are required. A missing key or null data throws, and the catch below shows
        // a failure toast.
        try {
            int minVersion = data.getInt("minVersion");
            String packageName = data.getString("packageName");
            String downloadUrl = data.getString("downloadUrl");
            String extice = data.getString("data");
            final boolean isInstalled = ApkInstaller.isInstalled(act, packageName, minVersion);
            // Records a "go_listening" event whose "tg" value is "1" when the target app is
            // installed at minVersion or later, and "0" otherwise.
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("tg", isInstalled ? "1" : "0");
            BEvent.event("go_listening", map);

            // If the app is installed it is opened with the page's "data" string. Otherwise the
            // download URL is loaded into the WebView on the UI thread, because Android requires
            // WebView calls to run on that thread.
            if (isInstalled)
                ApkInstaller.openApk(act, packageName, extice);
            else
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(downloadUrl);
                    }
                });

        } catch (Exception ex) {
            ex.printStackTrace();
            APP.showToast("启动听书失败");
        }
    }

    /**
     * 启动app内置的绑定手机页面
     * 
     * @param act
     * @param data
     */
    public void onBindPhone(final Activity act, final JSONObject data) {
        LauncherByType launcherBy = LauncherByType.JSBindPhone;
        LauncherForType launcherFor = LauncherForType.BIND_PHONE;

        // The page's JSON is forwarded as a string only when present, so the login screen must
        // accept a missing "data" extra.
        Intent intent = new Intent(act, LoginActivity.class);
        intent.putExtra("LauncherBy", launcherBy);
        intent.putExtra("LauncherFor", launcherFor);
        if (data != null) {
            intent.putExtra("data", data.toString());
        }

        act.startActivityForResult(intent, 28672);
        Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * 启动app内置的修改密码页面
     * 
     * @param act
     * @param data
     */
    public void onChangePassword(final Activity act, final JSONObject data) {
        // Both a stored account and a token are required. Without them the user gets a login
        // prompt and no request is sent.
        if (!Account.getInstance().hasAccount() || !Account.getInstance().hasToken()) {
            APP.showToast(R.string.please_login);
            return;
        }

        // The screen opens only after account info comes back. onStart shows a progress dialog,
        // and onComplete always hides it before branching.
        AccountInfoRequest queryer = new AccountInfoRequest();
        queryer.setAccountQueryCallback(new AccountQueryCallback() {

            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onComplete(boolean ret, Bundle param) {
                APP.hideProgressDialog();
                if (ret) {
                    LauncherByType launcherBy = LauncherByType.JSChangePwd;
                    LauncherForType launcherFor = LauncherForType.CHANGE_PWD;
                    // The bound phone number from the response prefills the login screen only when
                    // it is non-empty.
                    String phoneNum = param.getString("bindPhone");

                    Intent intent = new Intent(act, LoginActivity.class);
                    intent.putExtra("LauncherBy", launcherBy);
                    intent.putExtra("LauncherFor", launcherFor);
                    if (data != null) {
                        intent.putExtra("data", data.toString());
                    }
                    if (!TextUtils.isEmpty(phoneNum)) {
                        intent.putExtra("LoginPhoneNum", phoneNum);
                    }
                    act.startActivityForResult(intent, 28672);
                    Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
                } else {
                    // On failure the server's errmsg is shown; if that is empty, a generic
                    // network-error message is shown instead.
                    String msg = param.getString("errmsg");
                    if (TextUtils.isEmpty(msg)) {
                        APP.showToast(R.string.tip_net_error);
                    } else {
                        APP.showToast(msg);
                    }
                }
            }
        });
        // The callback is attached before the request starts, so onStart cannot be missed.
        queryer.getAccountInfo();
    }

    /**
     * 启动app内置的用户授权登录页面
     * 
     * @param act
     * @param data
     */
    public void onAuthor(final Activity act, final JSONObject data) {
        // Type is matched case-insensitively. Any value other than weibo, qq or ireader does
        // nothing.
        String Type = data.optString("Type", "");
        if (Type.equalsIgnoreCase("weibo")) {
            // The weibo and qq branches differ only in the platform string. Each posts to the
            // application handler and builds a fresh BindAccountTask with a new BindingCallback
            // parsed from the same data. It is wrapped in OAuthBundler against the application
            // context.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BindAccountTask bundler = new BindAccountTask();
                    BindingCallback handler = new BindingCallback(data.toString());
                    bundler.setBundingCallback(handler);
                    bundler.setAccountChangeCallback(accountCallback);
                    OAuthBundler callbackBundler = new OAuthBundler(bundler);
                    callbackBundler.tryAuthorBundler(APP.getAppContext(), "weibo");
                }
            });
        } else if (Type.equalsIgnoreCase("qq")) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BindAccountTask bundler = new BindAccountTask();
                    BindingCallback handler = new BindingCallback(data.toString());
                    bundler.setBundingCallback(handler);
                    bundler.setAccountChangeCallback(accountCallback);
                    OAuthBundler callbackBundler = new OAuthBundler(bundler);
                    callbackBundler.tryAuthorBundler(APP.getAppContext(), "qq");
                }
            });
        } else if (Type.equalsIgnoreCase("ireader")) {
            // 是否是切换账户，如果是则需要传入true
            boolean switchuser = false;
            if (data != null) {
                // optBoolean yields false when BySwitchUser is missing or is not a boolean.
                switchuser = data.optBoolean("BySwitchUser");
            }
            LauncherByType launcherBy = switchuser ? LauncherByType.JSSwitchUser : LauncherByType.JSAuthor;

            // Unlike the other launches, this one sets no LauncherFor extra.
            // verifyLoginState(null) runs right after the activity is started, without waiting for
            // its result.
            Intent intent = new Intent(act, LoginActivity.class);
            intent.putExtra("data", data.toString());
            intent.putExtra("LauncherBy", launcherBy);
            act.startActivityForResult(intent, 28672);
            Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
            Account.getInstance().verifyLoginState(null);
        }
    }

    public void onClearThirdplatorm(JSONObject data) {
        try {
            // A missing platform key passes "" to clear. Any exception is swallowed.
            String thirdplatorm = data.optString("platform", "");
            ThirdAuthorManager.clear(APP.getAppContext(), thirdplatorm);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true once the SMS send and the progress dialog have both been started. It returns
     * false if any of the four keys is missing, because getString throws before anything is sent.
     */
    public boolean onAccountAutoRegister(JSONObject data) {
        boolean ret = false;
        try {
            String numb = data.getString("TailNo");
            String command = data.getString("Command");
            String url = data.getString("RedirectUrl");
            String checkUrl = data.getString("CheckUrl");
            // Result 1 forwards obj as APP message 16; any other result sends empty message 19.
            // The check and redirect URLs travel as one "|"-joined string, for example "c|r" for
            // CheckUrl "c" and RedirectUrl "r".
            SmsSender.sendSMS(numb, command, new SmsSender.SmsResultCallback() {
                @Override
                public void onResult(int result, Object obj) {
                    if (result == 1)
                        APP.sendMessage(16, obj);
                    else
                        APP.sendEmptyMessage(19);
                }
            }, checkUrl + "|" + url, null);
            // Cancelling the dialog asks SmsSender to stop waiting for a result.
            APP.showProgressDialog(APP.getString(R.string.app_auto_register),
                    new APP.ProgressDialogListener() {
                        @Override
                        public void onCancel(Object param) {
                            SmsSender.smsCancelResult();
                        }
                    }, null);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Works like onAccountAutoRegister, but ResultUrl alone is the check URL. On result 1 obj is
     * forwarded as message 13; any other result shows a bind-error toast. Both the result callback
     * and the extra Runnable hide the progress dialog. A missing key logs and returns false.
     */
    public boolean onAccountBindPhone(JSONObject data) {
        boolean ret = false;
        try {
            String numb = data.getString("TailNo");
            String commond = data.getString("Command");
            String checkUrl = data.getString("ResultUrl");
            SmsSender.sendSMS(numb, commond, new SmsSender.SmsResultCallback() {
                @Override
                public void onResult(int result, Object obj) {
                    APP.hideProgressDialog();
                    if (result == 1)
                        APP.sendMessage(13, obj);
                    else
                        APP.showToast(R.string.app_bind_phone_num_error);
                }
            }, checkUrl, new Runnable() {
                @Override
                public void run() {
                    APP.hideProgressDialog();
                }
            });
            APP.showProgressDialog(APP.getString(R.string.app_bind_phone_num),
                    new APP.ProgressDialogListener() {
                        @Override
                        public void onCancel(Object param) {
                            SmsSender.smsCancelResult();
                        }
                    }, null);
            ret = true;
        } catch (Exception e) {
            LOG.E("json", "onBindPhone");
        }
        return ret;
    }

}
