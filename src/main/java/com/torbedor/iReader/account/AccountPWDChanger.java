/*
 * Sends password reset and change requests to the account server and reports the outcome through a
 * PasswordChangeCallback. Each request method builds a form map, adds sign parameters with
 * AccountLoginBase.addSignParam, calls onStart and posts through a new CachedHttpClient. All
 * requests share one listener, which passes the result, resultCode and message to onComplete. The
 * callback is read both before posting and when the response arrives, so set it before starting a
 * request.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountPWDChanger extends AccountLoginBase {
    /**
     * Holds only the latest client; every client reports to the same httpListener, so a response
     * does not say which method started it.
     */
    private CachedHttpClient postTask;

    private PasswordChangeCallback passWordChangeCallback;

    public enum ChangeType {
        RestByPcodeSid, ChangeByOldPwd,ChangeByPcode
    }

    /**
     * Posts only the pcode sid, the new password and the sign parameters, with no session, device,
     * version or channel fields and without calling checkPasswordFormat.
     */
    public void restBySid(String pcodeSid, String pwd) {
        ArrayMap<String, String> postData = new ArrayMap<>();
        postData.put(RequestKeys.PCODE_SID, pcodeSid);
        postData.put(RequestKeys.PASSWORD, pwd);

        AccountLoginBase.addSignParam(postData);
        postTask = new CachedHttpClient(httpListener);

        if (passWordChangeCallback != null){
            passWordChangeCallback.onStart();
        }
        postTask.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PASSWORD_REST), postData);
    }

    public void changeBySid(String pcodeSid, String pwd) {
        // On a bad format the user sees a toast from checkPasswordFormat, and no request is sent
        // and no callback fires.
        if (checkPasswordFormat(pwd)==false){
            return;
        }
        ArrayMap<String, String> postData = new ArrayMap<>();
        postData.put(RequestKeys.PCODE_SID, pcodeSid);
        postData.put(RequestKeys.PASSWORD, pwd);
        postData.put(RequestKeys.SESSION_ID, Account.getInstance().getUserSSID());

        postData.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        postData.put(RequestKeys.VERSION_ID, Device.getP3());
        postData.put(RequestKeys.CHANNEL_ID, Device.getP2());

        AccountLoginBase.addSignParam(postData);
        postTask = new CachedHttpClient(httpListener);
        if (passWordChangeCallback != null){
            passWordChangeCallback.onStart();
        }
        postTask.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_SID), postData);
    }

    public void changeByPassword(String oldPwd, String newPwd) {
        if (checkPasswordFormat(newPwd)==false){
            return;
        }

        ArrayMap<String, String> postData = new ArrayMap<>();
        // Identifies the user by the current Account user name and session id, alongside the old
        // and new passwords.
        postData.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
        postData.put(RequestKeys.OLD_PWD, oldPwd);
        postData.put(RequestKeys.NEW_PWD, newPwd);
        postData.put(RequestKeys.SESSION_ID, Account.getInstance().getUserSSID());

        postData.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        postData.put(RequestKeys.VERSION_ID, Device.getP3());
        postData.put(RequestKeys.CHANNEL_ID, Device.getP2());

        AccountLoginBase.addSignParam(postData);
        postTask = new CachedHttpClient(httpListener);
        if (passWordChangeCallback != null){
            passWordChangeCallback.onStart();
        }
        postTask.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_PWD), postData);
    }

    private HttpChannelListener httpListener = new HttpChannelListener() {

        @Override
        public void onHttpEvent(int what, Object msg) {
            switch (what) {
                // A transport error reports false with code -1 and the inherited message field as
                // it already stands, since this branch does not set it.
                case HttpConstants.EVENT_ON_ERROR:
                    boolean result = false;
                    if (passWordChangeCallback != null){
                        passWordChangeCallback.onComplete(result, -1, message);
                    }
                    break;
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    String responseStr = (String) msg;
                    // Success is whatever applyLoginResponse returns for the raw response string;
                    // resultCode and message are then read from inherited fields.
                    result = applyLoginResponse(responseStr);
                    
                    if (passWordChangeCallback != null){
                        passWordChangeCallback.onComplete(result, resultCode, message);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void setPassWordChangeCallback(PasswordChangeCallback callback) {
        passWordChangeCallback = callback;
    }

    /**
     * Form field names used as keys in the POST body.
     */
    class RequestKeys {
        static final String PCODE_SID = "pcode_sid";
        static final String PASSWORD = "password";
        static final String USER_NAME = "user_name";
        static final String PHONE = "phone";
        static final String PCODE = "pcode";
        static final String OLD_PWD = "old_pwd";
        static final String NEW_PWD = "new_pwd";
        static final String DEVICE = "device";
        static final String SESSION_ID = "session_id";
        static final String VERSION_ID = "version_id";
        static final String CHANNEL_ID = "channel_id";
    }

    class ResponseKeys {
        static final String CODE = "code";
        static final String MSG = "msg";
        static final String BODY = "body";
    }

    private boolean checkPasswordFormat(String pwd){
        // Requires 6 to 16 characters, letters and digits only, with at least one digit and one
        // letter: "abc123" passes, "abcdef" fails for lack of a digit, and "abc_12" fails on the
        // underscore.
        String reg = "^(?=.*\\d)(?=.*[A-Za-z])[\\dA-Za-z]{6,16}$";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(pwd);
        if (!matcher.matches()) {
            APP.showToast(R.string.login_pwd_format_error);
            return false;
        }

        return true;
    }
}
