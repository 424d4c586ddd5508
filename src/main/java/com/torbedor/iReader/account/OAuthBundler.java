/*
 * Runs third-party sign-in and account binding. tryAuthorBundler starts authorization through
 * ThirdAuthorManager with one per-instance callback, which routes every result into
 * handleAuthorCallback. On a successful authorization the event field chooses between loginByOAuth
 * and bindByOAuth. Each posts a form built by buildPostData through a fresh HttpChannel to its own
 * URL. Binding reports start and completion to the optional IBundingThirdCallback. Login, on
 * response code 0, fills a UserAccount and hands it to the BindAccountTask given at construction.
 * The event and callback fields are read when authorization returns, so setEvent and
 * setIBundingThirdCallback must be called before then.
 */
package com.torbedor.iReader.account;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdAuthor.AuthToken;
import com.torbedor.iReader.thirdAuthor.IAuthorCallback;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.OnHttpEventListener;

import org.json.JSONObject;

public class OAuthBundler {
    /**
     * Optional; every use is null-checked, so leaving it unset just silences binding results.
     */
    private IBundingThirdCallback bindingCallback;
    public static final int EVENT_LOGIN = 0;
    public static final int EVENT_BIND = 1;
    /**
     * Defaults to login; any value other than EVENT_LOGIN or EVENT_BIND makes a successful
     * authorization only log and send no request.
     */
    private int event = EVENT_LOGIN;
    /**
     * Receives the parsed login result; if null, a successful login response is parsed but nothing
     * is done with it.
     */
    private BindAccountTask bundler;

    /**
     * Built once per instance, so repeated tryAuthorBundler calls all report back through the same
     * event and bindingCallback.
     */
    private IAuthorCallback authorCallback = new IAuthorCallback() {

        @Override
        public void onAuthorCallback(String authorType, int status, AuthToken token, String msg) {
            handleAuthorCallback(authorType, status, token, msg);
        }
    };

    public OAuthBundler(BindAccountTask bundler) {
        this.bundler = bundler;
    }

    public void setEvent(int mEvent) {
        this.event = mEvent;
    }

    public void setIBundingThirdCallback(IBundingThirdCallback bindingCallback) {
        this.bindingCallback = bindingCallback;
    }

    /**
     * type_ is handed back as authorType and ends up as the "platform" form field of the request.
     */
    public void tryAuthorBundler(Context ctx, String type_) {
        ThirdAuthorManager.thirdAuthor(ctx, type_, authorCallback);
    }

    private void handleAuthorCallback(String authorType, int status, AuthToken token, String msg) {
        // Only status 1 leads to a request. Every other status completes bindingCallback as a
        // failure with the platform's message.
        switch (status) {
            case 1: // 授权成功
                // In this branch token is dereferenced without a check, so a status of 1 must come
                // with a non-null token.
                String thirdUid = token.mUid;
                String thirdToken = token.mAccessToken;
                // expires is used only in the log line below and is not sent to the server.
                String expires = String.valueOf(token.mExpiresIn);
                if (event == EVENT_LOGIN) {
                    loginByOAuth(authorType, thirdUid, thirdToken);
                } else if (event == EVENT_BIND) {
                    bindByOAuth(authorType, thirdUid, thirdToken);
                }
                LOG.I("Author", "AuthorCallbackBundler authorType:" + authorType + " uid:" + thirdUid + " expires:" + expires);
                break;
            default:
                if (bindingCallback != null) {
                    bindingCallback.onBundComplete(false, msg);
                }
                break;

        }
    }

    /** 绑定 */
    public void bindByOAuth(String platform, String thirdUid, String thirdToken) {
        // onBundStart fires before the request is built, so a listener sees start ahead of any
        // completion from this call.
        if (bindingCallback != null) {
            bindingCallback.onBundStart();
        }
        HttpChannel mChannel = new HttpChannel(new OnHttpEventListener() {

            @Override
            public void onHttpEvent(int what, Object data) {
                switch (what) {
                    case HttpConstants.EVENT_ON_ERROR:
                        // The error payload's toString becomes the failure message, so data is
                        // expected to be non-null here.
                        LOG.E("AuthorCallbackBundler ", "bindByOAuth AuthorCallbackBundler EVENT_ON_ERROR data:" + data.toString());
                        if (bindingCallback != null) {
                            bindingCallback.onBundComplete(false, data.toString());
                        }
                        break;

                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        LOG.E("AuthorCallbackBundler ", "bindByOAuth AuthorCallbackBundler EVENT_ON_FINISH_STRING data:" + data.toString());
                        try {
                            String json = (String) data;
                            JSONObject root = new JSONObject(json);

                            // A missing code defaults to -1 and counts as failure; for example
                            // {"msg":"ok"} gives onBundComplete(false, "ok").
                            int code = root.optInt("code", -1);
                            String msg = root.optString("msg", "");
                            if (bindingCallback != null) {
                                bindingCallback.onBundComplete(code == 0, msg);// 用code == 0来判断
                            }

                        } catch (Exception e) {
                            if (bindingCallback != null) {
                                bindingCallback.onBundComplete(false, "");
                            }
                            LOG.e(e);
                        }
                        break;
                }
            }

        });
        // false adds the current account's userName and token, so the server binds the third-party
        // identity to the signed-in user.
        ArrayMap<String, String> postData = buildPostData(false, platform, thirdUid, thirdToken);
        // The URL is built without a signature because the sign parameter travels in the post body
        // from buildPostData.
        mChannel.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_BINDBYOAUTH), postData);
    }

    /**
     * islogin true leaves out userName and token, since a login request has no current session
     * yet.
     */
    private ArrayMap<String, String> buildPostData(boolean islogin, String platform, String thirdUid, String thirdToken) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("device", DeviceInfor.mModelNumber);
        if (!islogin) {
            postData.put("userName", Account.getInstance().getkUser());
            postData.put("token", Account.getInstance().getkToken());
        }
        postData.put("platform", platform);
        postData.put("uid", thirdUid);
        postData.put("authToken", thirdToken);
        postData.put("channelId", Device.CUSTOMER_ID);
        postData.put("versionId", Device.APP_UPDATE_VERSION);
        postData.put("imei", DeviceInfor.getIMEI());
        postData.put("pkgName", APP.getPackageName());
        // authMode is put after addSignParam runs, so it is not among the fields present when the
        // sign parameter is added.
        AccountLoginBase.addSignParam(postData);
        postData.put("authMode", "token");
        return postData;
    }

    /** 登录 */
    public void loginByOAuth(String platform, String thirdUid, String thirdToken) {
        // Unlike binding, this path never calls bindingCallback; network errors are only logged.
        HttpChannel mChannel = new HttpChannel(new OnHttpEventListener() {

            @Override
            public void onHttpEvent(int what, Object data) {
                switch (what) {
                    case HttpConstants.EVENT_ON_ERROR:
                        LOG.E("AuthorCallbackBundler ", "get AuthorCallbackBundler EVENT_ON_ERROR data:" + data.toString());
                        break;

                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        LOG.E("AuthorCallbackBundler ", "get AuthorCallbackBundler EVENT_ON_FINISH_STRING");
                        try {
                            String json = (String) data;
                            JSONObject root = new JSONObject(json);
                            int code = root.optInt("code", -1);
                            String msg = root.optString("msg");
                            if (code == 0) {
                                // getJSONObject and getString throw when body or any of its keys
                                // is missing, which lands in the catch and only prints the trace.
                                JSONObject body = root.getJSONObject("body");
                                if (bundler != null) {
                                    UserAccount kAccountData = new UserAccount();
                                    kAccountData.kuser = body.getString("userName");
                                    kAccountData.ktoken = body.getString("token");
                                    String usrMsg = body.optString("usrMsg");
                                    UserAccount.parseUserInfo(usrMsg, kAccountData);
                                    // source, avatar and nick are set on the task before bunding
                                    // is called, so they are already in place when it runs.
                                    bundler.source = kAccountData;
                                    bundler.setAvatar(kAccountData.kuserAvatar);
                                    bundler.setNick(kAccountData.kuserNick);
                                    // uid and authToken come from the server response, not from
                                    // the third-party token used for the request.
                                    bundler.bunding("free", 0, body.getString("uid"), body.getString("authToken"), String.valueOf(0));
                                }
                            } else {
                                // A non-zero code shows the server's msg to the user as a toast.
                                APP.showToast(msg);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                }
            }

        });
        ArrayMap<String, String> postData = buildPostData(true, platform, thirdUid, thirdToken);
        mChannel.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_LOGINBYOAUTH), postData);
    }

}
