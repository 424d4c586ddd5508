/*
 * Registers the device as an account with the server, with register() throttled to one call per
 * 120 seconds across all instances. register() posts signed device parameters to the K12 register
 * endpoint. An HTTP error, or a reply that fails to parse, moves on to startAutoRegister(), which
 * posts the same parameters to the auto-register endpoint and calls itself again on HTTP errors.
 * Both parsers store the returned user in Account once the optional accountChangeCallback approves
 * the switch. The RegisterCallback hears onRegisterStart on every attempt and onRegisterComplete
 * with the outcome and resultCode.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterTask extends AccountLoginBase {

    class RegisterParamKeys {
        static final String KEY_IMEI           = "imei";
        static final String KEY_DEVICE         = "device";
        static final String KEY_CHANNEL_ID     = "channel_id";
        static final String KEY_VERSION_ID     = "version_id";
        static final String KEY_IS_CREATE_ZYEID = "is_create_zyeid";
        static final String KEY_CLIENT_ID      = "client_id";
    }

    class RegisterResponseKeys {
        static final String KEY_CODE           = "code";
        static final String KEY_BODY           = "body";
        static final String KEY_NAME           = "name";
        static final String KEY_REG_TYPE       = "reg_type";
        static final String KEY_NICK           = "nick";
        static final String KEY_ZYEID          = "zyeid";
        static final String KEY_PHONE          = "phone";
    }

    /**
     * With 3, HTTP errors lead to at most three auto-register requests from one instance; a failed
     * first parse starts one more that does not count toward it.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private static final int REGISTER_INTERVAL_MS = 120 * 1000;

    /**
     * Private and only ever incremented, so the limit covers every call on this instance rather
     * than each register() call separately.
     */
    private int retryCount;

    /**
     * Static, so the 120 s throttle is shared by every RegisterTask in the process;
     * startAutoRegister() also refreshes it, so a retry chain pushes the next allowed register()
     * further out.
     */
    private static long lastRegisterTime = 0;

    private RegisterCallback registerCallback;

    private CachedHttpClient httpTask;

    public void register() {
        long curTime = System.currentTimeMillis();
        // Math.abs also blocks a call when the clock went back by less than the interval. Example:
        // last at 1,000,000 ms and now 1,060,000 ms gives 60,000 < 120,000, so the call returns
        // without any callback.
        if (Math.abs(curTime - lastRegisterTime) < REGISTER_INTERVAL_MS) {
            return;
        } else {
            lastRegisterTime = curTime;
        }

        newTask();
        httpTask = new CachedHttpClient(new HttpChannelListener() {
            @Override
            public void onHttpEvent(int type, Object obj) {
                switch (type) {
                    // EVENT_ON_ERROR is an HTTP error. Each one retries on the auto-register
                    // endpoint until retryCount reaches MAX_RETRY_COUNT, then failure is reported
                    // with code -1.
                    case HttpConstants.EVENT_ON_ERROR:
                        if (!isVaild()) {
                            break;
                        }
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            startAutoRegister();
                        } else if(registerCallback != null) {
                            registerCallback.onRegisterComplete(false, -1);
                        }
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (!isVaild()) {
                            break;
                        }
                        // False covers a nonzero code, a missing required field, bad JSON or a
                        // vetoed switch; each falls back to auto-register without touching
                        // retryCount.
                        boolean ret = parseRegisterResponse((String) obj);
                        if (!ret) {
                            startAutoRegister();
                        } else if (registerCallback != null) {
                            registerCallback.onRegisterComplete(ret, resultCode);
                        }
                        break;
                }
            }
        });

        Map<String, String> postData = currentAccountName();
        if (registerCallback != null) {
            // Also called at the start of each startAutoRegister(), so one register() can report
            // several starts before a single completion.
            registerCallback.onRegisterStart();
        }
        httpTask.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_REGIST), postData);
    }

    public void setRegisterCallback(RegisterCallback callback) {
        this.registerCallback = callback;
    }

    /**
     * 请求参数
     */
    private Map<String, String> currentAccountName() {
        ArrayMap<String, String> requestData = new ArrayMap<>();
        requestData.put(RegisterParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
        requestData.put(RegisterParamKeys.KEY_CLIENT_ID, Account.getInstance().getUserID());
        requestData.put(RegisterParamKeys.KEY_CHANNEL_ID, Device.CUSTOMER_ID);
        requestData.put(RegisterParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        requestData.put(RegisterParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
        requestData.put(RegisterParamKeys.KEY_IS_CREATE_ZYEID, "1");
        // Signing runs after every other key is put, so it receives the complete map.
        addSignParam(requestData);
        return requestData;
    }

    private boolean parseRegisterResponse(String result) {
        boolean success = false;
        try {
            JSONObject object = new JSONObject(result);
            // getInt throws when code is missing or not numeric; the catch below turns that into
            // false and leaves resultCode at its earlier value.
            resultCode = object.getInt(RegisterResponseKeys.KEY_CODE);
            if (resultCode == 0) {
                object = object.getJSONObject(RegisterResponseKeys.KEY_BODY);

                // name and reg_type are required because getString throws when they are absent,
                // while nick, zyeid and phone default to empty strings.
                String name = object.getString(RegisterResponseKeys.KEY_NAME);
                String regType = object.getString(RegisterResponseKeys.KEY_REG_TYPE);
                String nick = object.optString(RegisterResponseKeys.KEY_NICK, "");
                String zyeid = object.optString(RegisterResponseKeys.KEY_ZYEID,"");
                String phone = object.optString(RegisterResponseKeys.KEY_PHONE, "");

                // The optional accountChangeCallback can veto the switch from the current user
                // name to the new one; a veto returns false before Account is touched.
                if( accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), name)) {
                    return false;
                }

                // The seventh argument is empty here, whereas the auto-register path passes
                // UserToken in that place; the zyeid is set only after the update.
                Account.getInstance().updateAccount("","",null,name,regType,nick,"",phone);
                Account.getInstance().setAccountZyeid(zyeid);

                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    class AutoRegisterResponseKeys {
        static final String KEY_STATUS = "Status";
        static final String KEY_OK = "OK";
        static final String KEY_DATA = "Data";
        static final String KEY_USER_NAME = "UserName";
        static final String KEY_RGT = "Rgt";
        static final String KEY_NICK_NAME = "NickName";
        static final String KEY_USER_TOKEN = "UserToken";
        static final String KEY_ZYEID = "zyeid";
        static final String KEY_USER_INFO = "userInfo";
        static final String KEY_PHONE = "phone";//新注册用户的手机号
    }

    private void startAutoRegister() {
        final long curTime = System.currentTimeMillis();
        // Each attempt refreshes the static throttle time without checking the interval, so
        // retries are never blocked by it.
        lastRegisterTime = curTime;

        newTask();
        httpTask = new CachedHttpClient(new HttpChannelListener() {
            @Override
            public void onHttpEvent(int type, Object obj) {
                switch (type) {
                    case HttpConstants.EVENT_ON_ERROR:
                        if (!isVaild()) {
                            break;
                        }
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            startAutoRegister();
                        } else if(registerCallback != null) {
                            registerCallback.onRegisterComplete(false, -1);
                        }
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (!isVaild()) {
                            break;
                        }
                        // Unlike in register(), a false parse here is final: completion is
                        // reported with whatever resultCode already holds, since this parser never
                        // sets it.
                        boolean ret = parseAutoRegisterResponse((String) obj);
                        if (registerCallback != null) {
                            registerCallback.onRegisterComplete(ret, resultCode);
                        }
                        break;
                }
            }
        });

        Map<String, String> postData = currentAccountName();
        if (registerCallback != null) {
            registerCallback.onRegisterStart();
        }
        httpTask.onPost(URL.appendURLParamNoSign(URL.URL_AUTO_REGISTER), postData);
    }

    private boolean parseAutoRegisterResponse(String result) {
        boolean success = false;
        try {
            JSONTokener jsonParser = new JSONTokener(result);
            // nextValue() may yield a value that is not an object; the cast then throws and the
            // catch reports failure.
            JSONObject object = (JSONObject) jsonParser.nextValue();
            String status = object.getString(AutoRegisterResponseKeys.KEY_STATUS);
            // Status is compared ignoring case, so "ok" also counts; any other value returns false
            // with Account unchanged.
            if (status != null && status.equalsIgnoreCase(AutoRegisterResponseKeys.KEY_OK)) {
                object = object.getJSONObject(AutoRegisterResponseKeys.KEY_DATA);

                final String userName = object.getString(AutoRegisterResponseKeys.KEY_USER_NAME);
                final String rgt = object.getString(AutoRegisterResponseKeys.KEY_RGT);
                final String nickName = object.optString(AutoRegisterResponseKeys.KEY_NICK_NAME, "");
                final String token = object.optString(AutoRegisterResponseKeys.KEY_USER_TOKEN, "");
                final String zyeid = object.optString(AutoRegisterResponseKeys.KEY_ZYEID, "");

                String phone = "";
                // phone is nested under userInfo and stays empty when that object or its key is
                // absent.
                JSONObject userInfo = object.optJSONObject(AutoRegisterResponseKeys.KEY_USER_INFO);
                if (userInfo != null) {
                    phone = userInfo.optString(AutoRegisterResponseKeys.KEY_PHONE, "");
                }

                if( accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                    return false;
                }

                Account.getInstance().updateAccount("","",null,userName,rgt,nickName,token,phone);
                Account.getInstance().setAccountZyeid(zyeid);

                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}
