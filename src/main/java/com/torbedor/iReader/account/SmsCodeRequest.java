/*
 * Asks the server to send a verification code to a phone number, using the given send type and
 * flag, and reports the outcome through a SmsCodeListener. send builds a signed form map, fires
 * onStart and posts the map. The listener then parses the reply into responseCode, message,
 * interval and remains before calling onComplete. setCountryCode and setListener must be called
 * before send to take effect for that request.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import org.json.JSONObject;

/**
 * 短信验证码接口
 */
public class SmsCodeRequest {

	/**
	 * This counter is shared by every instance. send pre-increments it, so the first request in
	 * the process sends times=1, the second sends 2, and so on.
	 */
	public static int sRequestPcodeTime = 0;

	public static final int SEND_TYPE_SMS = 0;
	public static final int SEND_TYPE_PHONE = 1;

	private int responseCode;
	private String message;
	private int interval;
	private int remains;
	private CachedHttpClient httpClient;
	private String countryCode;

	private SmsCodeListener listener;

	public static class SmsCodeRequestKeys {
		public static final String FLAG_LOGIN = "1";
		public static final String FLAG_BIND_ORIGIN_PHONE = "2";
		public static final String FLAG_BIND_NEW_PHONE = "3";
		public static final String FLAG_BIND_PHONE = "4";
		final static String IMEI = "imei";
		final static String DEVICE = "device";
		final static String TIMES = "times";
		final static String CHANNEL_ID = "channelId";
		final static String VERSION_ID = "versionId";
		final static String PHONE = "phone";
		final static String SEND_TYPE = "sendType";
		final static String FLAG = "flag";
		final static String COUNTRY_CODE = "country_code";

	}

	public static class SmsCodeResponseKeys {
		final static String CODE = "code";
		final static String MSG = "msg";
		final static String BODY = "body";
		final static String INTERVAL = "interval";
		final static String REMAINS = "remains";
	}

	enum SendType {
		sms,
		phone
	}

	public void send(String phonenum, final int sendType, String flag) {
		ArrayMap<String, String> postData = new ArrayMap<String, String>();
		// country_code is sent only when one was set and is non-empty.
		if (!TextUtils.isEmpty(countryCode)) {
			postData.put(SmsCodeRequestKeys.COUNTRY_CODE, countryCode);
		}

		postData.put(SmsCodeRequestKeys.DEVICE, DeviceInfor.mModelNumber);
		postData.put(SmsCodeRequestKeys.TIMES, String.valueOf(++sRequestPcodeTime));
		postData.put(SmsCodeRequestKeys.CHANNEL_ID, Device.CUSTOMER_ID);
		postData.put(SmsCodeRequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
		postData.put(SmsCodeRequestKeys.IMEI, DeviceInfor.getIMEI());
		postData.put(SmsCodeRequestKeys.PHONE, phonenum);
		postData.put(SmsCodeRequestKeys.SEND_TYPE, String.valueOf(sendType));
		postData.put(SmsCodeRequestKeys.FLAG, flag);
		// Every field, including flag, is in the map before addSignParam runs.
		AccountLoginBase.addSignParam(postData);
		httpClient = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object obj) {
				switch (what) {
					case HttpConstants.EVENT_ON_FINISH_STRING:
						boolean ret = parseSmsCodeResponse((String) obj);
						if (listener != null) {
							listener.onComplete(ret, responseCode, message, sendType, remains);
						}
						break;
					case HttpConstants.EVENT_ON_ERROR:
						if (listener != null) {
							// On a network error the code is -1, and the last argument is the
							// interval from the last parsed reply, or 0 if none was parsed.
							listener.onComplete(false, -1, message, sendType, interval);
						}
						break;
					default:
						break;
				}
			}
		});
		if (listener != null) {
			listener.onStart();
		}
		String ur = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PCODE_GET);
		httpClient.onPost(ur, postData);
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}


	public void setListener(SmsCodeListener callback) {
		this.listener = callback;
	}

	private boolean parseSmsCodeResponse(String str) {
		boolean ret = false;
		try {
			JSONObject jb = new JSONObject(str);
			responseCode = jb.getInt(SmsCodeResponseKeys.CODE);
			message = jb.optString(SmsCodeResponseKeys.MSG);
			JSONObject body = jb.optJSONObject(SmsCodeResponseKeys.BODY);
			// A missing interval or remains defaults to 120. If the reply has no body object, body
			// is null, optInt throws, the exception is swallowed, and the result is false even for
			// code 0.
			interval = body.optInt(SmsCodeResponseKeys.INTERVAL, 120);
			remains = body.optInt(SmsCodeResponseKeys.REMAINS, 120);
			if (responseCode == 0) {
				ret = true;
			}
		} catch (Exception e) {
		}
		return ret;
	}
}
