/*
 * Unlinks a third-party platform from the current account. unbind() posts the stored user name,
 * token, platform and device data to the unbind endpoint, and httpListener turns the reply into
 * one UnBindCallback call: success when the JSON code is 0, and failure for any other code, an
 * HTTP error or a parse exception. Events arriving once isVaild() is false are dropped without a
 * callback.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;

import org.json.JSONObject;

public class UnbindTask extends AccountLoginBase {

    /**
     * 解绑回调
     */
    public interface UnBindCallback {
        void onUnBindCallBack(boolean successed, String msg);
    }

    class UnbindParamKeys {
        static final String KEY_IMEI        = "imei";
        static final String KEY_DEVICE      = "device";
        static final String KEY_CHANNEL_ID  = "channelId";
        static final String KEY_VERSION_ID  = "versionId";
        static final String KEY_USER_NAME   = "userName";
        static final String KEY_TOKEN 	    = "token";
        static final String KEY_PLATFORM    = "platform";
    }

    /**
     * Optional; when it is null, replies are still parsed but nobody hears the outcome.
     */
    private UnBindCallback      unBindCallback;
    private CachedHttpClient    httpTask;

    private HttpChannelListener  httpListener = new HttpChannelListener() {
        @Override
        public void onHttpEvent(int type, Object obj) {
            switch (type) {
                // EVENT_ON_ERROR is an HTTP error and is reported as failure with the text of the
                // event object.
                case HttpConstants.EVENT_ON_ERROR:
                    if (!isVaild()) {
                        break;
                    }
                    if (unBindCallback != null) {
                        unBindCallback.onUnBindCallBack(false, obj.toString());
                    }
                    break;
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if (!isVaild()) {
                        break;
                    }
                    String result = (String) obj;
                    // The boolean result is ignored here, because applyLoginResponse reports
                    // through the callback itself.
                    applyLoginResponse(result);
                    break;
            }
        }
    };

    /**
     * 解除绑定
     * @param platform 平台标识
     */
    public void unbind(final String platform) {
        // An empty platform returns with neither a request nor a callback.
        if (TextUtils.isEmpty(platform)) {
            return;
        }
        newTask();
        // The URL goes through appendURLParam, whereas RegisterTask and SmsLoginTask use
        // appendURLParamNoSign.
        String url = URL.appendURLParam(currentAccountName());
        Map<String, String> requestData = buildUnbindParams(platform);
        httpTask = new CachedHttpClient(httpListener);
               httpTask.onPost(url, requestData);

    }

    private String currentAccountName() {
        return URL.URL_ACCOUNT_K12_UNBIND_OAUTH;
    }

    /**
     * 设置解绑回调
     */
    public void setUnBindPhoneCallback(final UnBindCallback unBindCallback) {
        this.unBindCallback = unBindCallback;
    }

    /**
     * 包装请求参数
     */
    private Map<String, String> buildUnbindParams(String platform) {
        ArrayMap<String, String> postData = new ArrayMap<>();
        postData.put("userName", Account.getInstance().getkUser());
        postData.put("token", Account.getInstance().getkToken());
        postData.put(UnbindParamKeys.KEY_PLATFORM, platform);
        postData.put(UnbindParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
        postData.put(UnbindParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
        // channelId and versionId are put after addSignParam, so they are not in the map when it
        // runs.
        addSignParam(postData);
        postData.put("channelId",Device.CUSTOMER_ID);
        postData.put("versionId",Device.APP_UPDATE_VERSION);
        return postData;
    }

    /**
     * 解析解绑结果，code 为 0 表示解绑成功，并回调结果
     * @param result
     */
    @Override
    protected boolean applyLoginResponse(String result) {
        boolean success = false;
        try {
            JSONObject object = new JSONObject(result);
            // A missing code defaults to -1 and a missing msg to empty text, so a reply without a
            // code counts as failure.
            resultCode = object.optInt("code",-1);
            message = object.optString("msg","");
            if(resultCode != 0){
                if(unBindCallback != null){
                    unBindCallback.onUnBindCallBack(false, message);
                }
            }else{
                if(unBindCallback != null){
                    unBindCallback.onUnBindCallBack(true, message);
                }
                success = true;
            }
        } catch (Throwable e) {
            // On bad JSON, message keeps whatever it held before this reply, because it is
            // assigned only after the code is read.
            if(unBindCallback != null){
                unBindCallback.onUnBindCallBack(false, message);
            }
            LOG.e(e);
        }
        return success;
    }
}
