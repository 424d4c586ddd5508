/*
 * Logs in by SMS: login() texts a fresh UUID to a number chosen by SIM type, then a background
 * poller asks the server until it reports the login for that id. The channel and text format are
 * read from preferences by SIM type, with built-in defaults when the lookup throws or yields
 * empty. After a successful send, SmsLoginPoller posts signed parameters at least 3 seconds apart,
 * resends on HTTP errors and on code 30016, and gives up after about 15 seconds. Results reach the
 * AccountLoginCallback through onLoginFailed or, via the Handler made in login(),
 * onLoginSucceeded; setSMSLoginCancel() stops further polling.
 */
package com.torbedor.iReader.account;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;
import java.util.UUID;

public class SmsLoginTask extends AccountLoginBase {
    private static final int MSG_LOGIN_SUCCESS              = 100;
    private static final int MSG_LOGIN_FAILED               = 200;

    private static final String DEFAULT_SMS_CHANNEL         = "12114";
    private static final String DEFAULT_SMS_FORMAT          = "阅读#REG:%s";

    /**
     * Made anew by each login() and sent both in the SMS text and as unique_id in every poll, so
     * the text and the polls carry the same id.
     */
    private String uniqueId;
    private Handler handler;

    private CachedHttpClient    httpTask;
    /**
     * Time of the latest poll request, shared by all retries; it starts at 0, so the first poll
     * never waits.
     */
    private long lastSendTime;

    private AccountLoginCallback loginCallback;

    /**
     * 登录是否已取消
     */
    private boolean loginCancelled = false;

    /**
     * 短信登录
     * 发送带唯一 id 的短信，发送成功后轮询服务器获取登录结果
     */
    public void login() {
        // Cleared first so that a task cancelled earlier can poll again.
        loginCancelled = false;

        newTask();

        // new Handler() binds to the calling thread's Looper, so login() must run on a thread that
        // has one; success messages are handled on that thread.
        initHandler();
        uniqueId = generateUniqueId();
        if (loginCallback != null) {
            loginCallback.onLoginStart();
        }
        String SIM_MOBILE = String.valueOf(0);
        String SIM_UNICOM = String.valueOf(1);
        String SIM_TELECOM = String.valueOf(3);
        String SMSChannelKey = "login_sms_channel_unknow"; //短信通道：0 移动，1 联通，3 电信
        String SMSFormatKey = "login_sms_format_unknow";
        String simType = DeviceInfor.getSimType();
        if (!TextUtils.isEmpty(simType)) {
            if (SIM_UNICOM.equals(simType)) {
                SMSChannelKey = "login_sms_channel_unicom";
                SMSFormatKey = "login_sms_format_unicom";
            } else if (SIM_TELECOM.equals(simType)) {
                SMSChannelKey = "login_sms_channel_telecom";
                SMSFormatKey = "login_sms_format_telecom";
            } else if (SIM_MOBILE.equals(simType)) {
                SMSChannelKey = "login_sms_channel_cmcc";
                SMSFormatKey = "login_sms_format_cmcc";
            }
        }
        String sms_content = null;
        String sms_channel = null;
        // A bad format string from preferences makes String.format throw; the empty catch leaves
        // the content null and the checks below fall back to the defaults.
        try {
            String sms_format = SPHelper.getInstance().getString(SMSFormatKey, DEFAULT_SMS_FORMAT);
            sms_channel = SPHelper.getInstance().getString(SMSChannelKey, DEFAULT_SMS_CHANNEL);
            sms_content = String.format(sms_format, uniqueId);
        } catch (Exception e) {

        }
        if (TextUtils.isEmpty(sms_channel)) {
            sms_channel = DEFAULT_SMS_CHANNEL;
        }
        if (TextUtils.isEmpty(sms_content)) {
            sms_content = String.format(DEFAULT_SMS_FORMAT, uniqueId);
        }
        LOG.E("LOG", "channel:" + sms_channel);
        // Polling starts only on result 1; result 0 fails only when a login callback is set, and
        // the trailing runnable also reports ERROR_CODE_SEND_SMS.
        SmsSender.sendSMS(sms_channel, sms_content, new SmsSender.SmsResultCallback() {
            @Override
            public void onResult(int result, Object o) {
                // 当短信发送失败时
                if (result == 0 && loginCallback != null) {
                    onLoginFailed(ERROR_CODE_SEND_SMS);
                }else if (result == 1){
                    // Polling runs on its own thread because sendLoginRequest may sleep between
                    // requests.
                    Thread requestThread = new SmsLoginPoller();
                    requestThread.start();
                }
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                onLoginFailed(ERROR_CODE_SEND_SMS);
            }
        });

    }

    public void setSMSLoginCancel() {
        loginCancelled = true;
    }

    public void setAccountLoginCallback(AccountLoginCallback callbak) {
        this.loginCallback = callbak;
    }

    /**
     * 请求参数
     */
    private Map<String, String> currentAccountName() {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(SmsLoginParamKeys.KEY_VER, "1.0");
        postData.put(SmsLoginParamKeys.KEY_CHANNEL_ID, Device.CUSTOMER_ID);
        postData.put(SmsLoginParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        postData.put(SmsLoginParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
        postData.put(SmsLoginParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
        String user_name = Account.getInstance().getUserName();
        postData.put(SmsLoginParamKeys.KEY_USER_NAME, user_name);
        postData.put(SmsLoginParamKeys.KEY_UNIQUE_ID, uniqueId);
        // 手机号绑定 1
        postData.put(SmsLoginParamKeys.KEY_IS_BINDME, "1");
        // addSignParam runs last so every key above is in the map it receives.
        addSignParam(postData);
        return postData;
    }

    /**
     * 生成随机id
     */
    private String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 消息Handler
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOGIN_SUCCESS:
                        onLoginSucceeded();
                        break;
                    case MSG_LOGIN_FAILED:
                        onLoginFailed(msg.arg1);
                        break;
                }
            }
        };
    }

    /**
     * 登录失败做的一些处理
     *
     * @param errCode 错误码(提示优先使用服务器消息，如果没有则提示STR_SMS_LOGIN_FAIL)
     */
    private void onLoginFailed(int errCode) {
        // Marks the task cancelled so that a running poller stops at its next check and no new
        // request is started after a failure.
        setSMSLoginCancel();
        // 错误码非用户取消和成功都提示错误信息,否则不提示
        if (errCode != ERROR_CODE_TASK_CANCEL && errCode != 0) {
            // Shows the kept server message with the fail tip appended, or the stock text when
            // there is none, then clears message so it is not shown again.
            APP.showToast(TextUtils.isEmpty(message)?AppStrings.STR_SMS_LOGIN_FAIL:message+APP.getString(R.string.login_fail_tip));
            message = "";
        }
        handler.removeMessages(MSG_LOGIN_FAILED);
        if (loginCallback != null) {
            loginCallback.onLoginComplete(false, null, errCode, "", null,false,false);
        }
    }

    private void onLoginSucceeded() {
        APP.showToast(AppStrings.STR_SMS_LOGIN_SUCC);
        handler.removeMessages(MSG_LOGIN_FAILED);

        if (loginCallback != null && loginCallback != null) {
            // pcodeSid, newlyBound and mergedFlag are passed on as the base task holds them after
            // the response was applied.
            loginCallback.onLoginComplete(true, null, 0, "",pcodeSid,newlyBound,mergedFlag);
        }
    }

    /**
     * 请求参数key值
     */
    class SmsLoginParamKeys {
        static final String KEY_UNIQUE_ID = "unique_id";
        static final String KEY_IMEI = "imei";
        static final String KEY_DEVICE = "device";
        static final String KEY_CHANNEL_ID = "channel_id";
        static final String KEY_VERSION_ID = "version_id";
        static final String KEY_USER_NAME = "user_name";
        static final String KEY_IS_BINDME = "is_bindme";
        static final String KEY_VER = "ver";
    }

    /**
     * Local codes are negative; server result codes also reach onLoginFailed, and only
     * ERROR_CODE_TASK_CANCEL and 0 skip the toast.
     */
    public static final int ERROR_CODE_SEND_SMS = -1;
    public static final int ERROR_CODE_TIME_OUT = -2;
    public static final int ERROR_CODE_HTTP_ERR = -3;
    public static final int ERROR_CODE_TASK_CANCEL = -4;
    /**
     * A server result code that makes the poller send another request instead of failing; spacing
     * and timeout still apply to it.
     */
    private static final int ERROR_CODE_NEED_RESEND = 30016;

    private class SmsLoginPoller extends Thread {

        private static final int POLL_INTERVAL_MS = 3000;
        private static final int TIMEOUT_MS = 15000;

        /**
         * Stays 0 until the first sendLoginRequest records the start; the 15 s timeout is measured
         * from there.
         */
        private long startTime ;

        private SmsLoginPoller() {
        	this.startTime = 0;
        }

        @Override
        public void run() {
            super.run();
            sendLoginRequest();
        }
        
        private void sendLoginRequest() {
            if (loginCancelled) {
            	return;
            }
            
            if (checkTimeout()) {
                return;
            }

            try {
                long time = System.currentTimeMillis() - lastSendTime;
                // time > 0 skips the wait if the clock went back. Example: a send 1,000 ms ago
                // gives a 2,000 ms sleep, so requests are at least 3 s apart.
                if (time < POLL_INTERVAL_MS && time > 0) {
                    Thread.sleep(POLL_INTERVAL_MS - time);
                    LOG.I("LOGIN","sleep " + (POLL_INTERVAL_MS - time));
                }
            } catch (InterruptedException e) {
                // 被中断时直接发送请求
                e.printStackTrace();
            }

            // Stamped before the POST, so the next spacing is measured from this send and not from
            // its reply.
            lastSendTime = System.currentTimeMillis();
            Map<String, String> postData = currentAccountName();
            // A fresh client for each request, all sharing httpListener, which calls
            // sendLoginRequest again for retries.
            httpTask = new CachedHttpClient(httpListener);
            httpTask.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), postData);
        }

        private boolean checkTimeout() {
            boolean timeout = false;
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                onLoginFailed(ERROR_CODE_TIME_OUT);
                timeout = true;
            }
            return timeout;
        }

		private HttpChannelListener httpListener = new HttpChannelListener() {
            @Override
            public void onHttpEvent(int type, Object obj) {
                switch (type) {
                    // HTTP 出错，重新发送请求
                    case HttpConstants.EVENT_ON_ERROR:
                    	// An invalid task ends with ERROR_CODE_TASK_CANCEL, which reports
                    	// completion without a toast.
                    	if (!isVaild()) {
                    		onLoginFailed(ERROR_CODE_TASK_CANCEL);
                    		break;
                    	}
                        sendLoginRequest();
                        break;
                    // HTTP 成功，返回数据
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (!isVaild()) {
                            onLoginFailed(ERROR_CODE_TASK_CANCEL);
                            break;
                        }
                        boolean ret = applyLoginResponse((String) obj);
                        if(ret){
                        	// Success goes through the handler so that onLoginSucceeded runs on
                        	// the thread login() was called on, not on the poller's.
                        	handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                        }else{
                            if(resultCode == ERROR_CODE_NEED_RESEND){
                                sendLoginRequest();
                            }else{
                                onLoginFailed(resultCode);
                            }
                        }
                        break;
                    // This status fails the login at once with no retry; an invalid task ignores
                    // it.
                    case HttpConstants.EVENT_ON_HTTPS_ERR_STATUS:
                        if (isVaild()) {
                            onLoginFailed(ERROR_CODE_HTTP_ERR);
                        }
                        break;
                }
            }
        };
    }
}
