/*
 * Sends a phone number and verification code to one of three account endpoints chosen by the event
 * type, and reports the outcome through BindPhoneCallback. bind checks its inputs, calls newTask,
 * builds the signed parameters and posts them. The listener ignores replies while isVaild() is
 * false, and otherwise routes a finished body to applyLoginResponse. That override reads code and
 * msg and reports success only when code is 0. For the change-phone flows, setEvent must be called
 * before bind, because the URL is chosen when bind runs.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;

import org.json.JSONObject;

public class BindPhoneTask extends AccountLoginBase
{
    class BindPhoneKeys
    {
        static final String KEY_PHONE = "phone";
        static final String KEY_PCODE = "pCode";
        static final String KEY_IMEI = "imei";
        static final String KEY_DEVICE = "device";
        static final String KEY_CHANNEL_ID = "channelId";
        static final String KEY_VERSION_ID = "versionId";
        static final String KEY_VER = "ver";
        static final String KEY_USER_NAME = "userName";
        static final String KEY_TOKEN = "token";
    }
    
    /**
     * Values for setEvent, each selecting an endpoint in currentAccountName; a new task defaults
     * to EVENT_BIND_PHONE.
     */
    public static final int EVENT_BIND_PHONE = 1 ;
    public static final int EVENT_CHANGE_PHONE_ORIGIN = 2 ;
    public static final int EVENT_CHANGE_PHONE_NEW = 3 ;
    
    private BindPhoneCallback callback;
    private CachedHttpClient httpTask;

	private int eventType=EVENT_BIND_PHONE;
    
    public void setEvent(int evType){
    	eventType=evType;
    }

    /**
     * A network error reports failure with the localized net-error string; a finished body reaches
     * the callback only through applyLoginResponse.
     */
    private HttpChannelListener httpListener = new HttpChannelListener()
    {
        @Override
        public void onHttpEvent(int msgType, Object obj)
        {
            switch (msgType)
            {

                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if (isVaild())
                    {
                        String json = (String) obj;
                        applyLoginResponse(json);
                    }
                    break;
                case HttpConstants.EVENT_ON_ERROR:
                    if (isVaild())
                    {
                        //异常回调
                        if (callback != null)
                        {
                            callback.onBindCallBack(false, APP.getString(R.string.tip_net_error));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * 绑定手机
     * @param phone 手机号码
     * @param pcode 验证码
     */
    public void bind(String phone, String pcode)
    {
        // An empty phone or code returns silently, without any callback.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pcode))
            return;
        newTask();
        String url  = URL.appendURLParam(currentAccountName());
        Map<String, String> params = buildParams(phone, pcode);
        httpTask = new CachedHttpClient(httpListener);
        httpTask.onPost(url, params);
    }
    
	/**
	 * Any event value other than the two change-phone constants falls back to the bind endpoint.
	 */
	private String currentAccountName() {
		if (eventType==EVENT_CHANGE_PHONE_ORIGIN)
			return URL.URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN;
		if (eventType==EVENT_CHANGE_PHONE_NEW)
			return URL.URL_ACCOUNT_K12_CHANGE_PHONE_NEW;
		return URL.URL_ACCOUNT_K12_BINDPHONE;
	}

	public void setBindPhoneCallback(BindPhoneCallback callback)
    {
        this.callback = callback;
    }

    /**
     * 生成账号绑定数据
     */
    private Map<String, String> buildParams(String phone, String pcode)
    {
        ArrayMap<String, String> data = new ArrayMap<String, String>();

        data.put(BindPhoneKeys.KEY_PHONE, phone);
        // Identifies the request with the K12 user and token rather than the iReader user name.
        data.put(BindPhoneKeys.KEY_USER_NAME, Account.getInstance().getkUser());
        data.put(BindPhoneKeys.KEY_TOKEN, Account.getInstance().getkToken());
        data.put(BindPhoneKeys.KEY_PCODE, pcode);
        data.put(BindPhoneKeys.KEY_CHANNEL_ID, Device.CUSTOMER_ID);
        data.put(BindPhoneKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        data.put(BindPhoneKeys.KEY_IMEI, DeviceInfor.getIMEI());
        data.put(BindPhoneKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
        // Runs after every other entry is added, so it sees the complete map.
        addSignParam(data);
        return data;
    }

    @Override
    protected boolean applyLoginResponse(String json)
    {
        boolean rtn = false;
        try
        {
            JSONObject root = new JSONObject(json);

            // getInt and getString throw if code or msg is missing, and that lands in the catch
            // below.
            resultCode = root.getInt("code");
            message = root.getString("msg");

            if (resultCode != 0)
            {
                if (callback != null)
                {
                    callback.onBindCallBack(false, message);
                }
            }
            else
            {
                if (callback != null)
                {
                    callback.onBindCallBack(true, message);
                }
                rtn = true;
            }
        }
        catch (Throwable e)
        {
            if (callback != null)
            {
                // If parsing failed before msg was read, message still holds whatever it held
                // before this response.
                callback.onBindCallBack(false, message);
            }
            // 账号信息未能正确返回
            LOG.e(e);
        }
        return rtn;
    }

    /**
     * 绑定手机号回调
     */
    public interface BindPhoneCallback
    {
        public void onBindCallBack(boolean isSucess, String message);
    }
}
