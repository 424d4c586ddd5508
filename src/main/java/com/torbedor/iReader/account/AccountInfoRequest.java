/*
 * Fetches the signed-in user's profile from one of two server endpoints and reports it through an
 * AccountQueryCallback. getAccountInfo posts device, user name, token and IMEI to the K12
 * user-info URL, while getIAccountInfo posts a signed user_name, session_id and timestamp map to
 * the other user-info URL. In both, the listener sends a finished response string to
 * parseAccountInfo and turns a network error into onComplete(false) with errno -1. The callback
 * must be set before a request starts, or onStart and onComplete are skipped.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 帐号信息接口
 */
public class AccountInfoRequest {

	private CachedHttpClient httpClient;

	private AccountQueryCallback callback;


	public void getAccountInfo() {
		ArrayMap<String, String> postData = new ArrayMap<String, String>();
		postData.put("device", DeviceInfor.mModelNumber);
		postData.put("userName", Account.getInstance().getkUser());
		postData.put("token", Account.getInstance().getkToken());
		postData.put("imei", DeviceInfor.getIMEI());
		// addSignParam runs before channelId and versionId are put, so it sees only device,
		// userName, token and imei in the map.
		AccountLoginBase.addSignParam(postData);
		postData.put("channelId", Device.CUSTOMER_ID);
		postData.put("versionId", Device.APP_UPDATE_VERSION);
		CachedHttpClient client = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object obj) {
				switch (what) {
					case HttpConstants.EVENT_ON_FINISH_STRING:
						parseAccountInfo((String) obj);
						break;
					case HttpConstants.EVENT_ON_ERROR:
						if (callback != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("errno", -1);
							callback.onComplete(false, bundle);
						}
						break;
				}
			}
		});
		if (callback != null) {
			callback.onStart();
		}
		String ur = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_USER_INFO);
		client.onPost(ur, postData);
	}

	public void getIAccountInfo() {
		Map<String, String> postData = buildIAccountParams();
		CachedHttpClient client = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object obj) {
				switch (what) {
					case HttpConstants.EVENT_ON_FINISH_STRING:
						parseAccountInfo((String) obj);
						break;
					case HttpConstants.EVENT_ON_ERROR:
						if (callback != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("errno", -1);
							callback.onComplete(false, bundle);
						}
						break;
				}
			}
		});
		if (callback != null) {
			callback.onStart();
		}
		String ur = URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO);
		client.onPost(ur, postData);
	}

	public void setAccountQueryCallback(AccountQueryCallback callback) {
		this.callback = callback;
	}

	class AccountInfoRequestKeys {
		final static String USER_NAME = "user_name";
		final static String SESSION_ID = "session_id";
		final static String TIMESTAMP = "timestamp";
		final static String SIGN = "sign";
	}

	/**
	 * The TreeMap visits keys in ascending order (session_id, timestamp, user_name) when the sign
	 * input string is built. The sign entry is put only after Account signs that string, so it is
	 * not part of its own input. The millisecond timestamp makes each call's signature differ.
	 */
	protected Map<String, String> buildIAccountParams() {
		SortedMap<String, String> postMap = new TreeMap<String, String>();
		postMap.put(AccountInfoRequestKeys.USER_NAME, Account.getInstance().getUserName());
		postMap.put(AccountInfoRequestKeys.SESSION_ID, Account.getInstance().getUserSSID());
		postMap.put(AccountInfoRequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		String ret = Util.getSortedParamStr(postMap);
		String sign = Account.getInstance().sign(ret);
		postMap.put(AccountInfoRequestKeys.SIGN, sign);
		return postMap;
	}

	/**
	 * Response keys.
	 */
	class AccountInfoResponseKeys {
		/**
		 * Error code
		 */
		final static String CODE = "code";
		/**
		 * Error string
		 */
		final static String MSG = "msg";
		/**
		 * Body of the response packet.
		 */
		final static String BODY = "body";
		final static String PHONE = "phone";
		final static String SEX = "SEX";
		final static String NICK = "nick";
		final static String AVATAR = "avatar";
	}

	/**
	 * Parse response.
	 * @param data
	 * @return parse success:true,failure:false.
	 */
	protected boolean parseAccountInfo(String data) {
		// code stays 0 and errMsg stays empty if the data is not valid JSON or has no integer
		// code, so a malformed response reports errno 0 through the failure path.
		int code = 0;
		String errMsg = "";
		Bundle extInfo = new Bundle();
		try {
			JSONObject node = new JSONObject(data);
			code = node.getInt(AccountInfoResponseKeys.CODE);
			// If the code is 0 but the body is missing or not an object, getJSONObject throws,
			// which also ends in the failure path with errno 0.
			if (code == 0) {
				JSONObject object = node.getJSONObject(AccountInfoResponseKeys.BODY);
				if (object != null) {
					// The account is updated, and true returned, whether or not a callback is
					// registered.
					Account.getInstance().updateAccountExtInfo(object.toString());
					if (callback != null) {
						fillExtInfo(object.toString(), extInfo);
						callback.onComplete(true, extInfo);
					}
					return true;
				}
			} else {
				errMsg = node.optString(AccountInfoResponseKeys.MSG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached for a non-zero code, with errno set to that code and errmsg set to the
		// server's msg, or empty if absent.
		if (callback != null) {
			extInfo.putInt("errno", code);
			extInfo.putString("errmsg", errMsg);
			callback.onComplete(false, extInfo);
		}
		return false;
	}

	/**
	 * Missing keys become empty strings through optString, and the phone is read from bindPhone
	 * rather than the PHONE key. A parse error is swallowed and leaves the bundle partly or wholly
	 * empty.
	 */
	private void fillExtInfo(String str, Bundle extInfo) {
		try {
			JSONObject object = new JSONObject(str);
			String avatar = object.optString(AccountInfoResponseKeys.AVATAR);
			String nick = object.optString(AccountInfoResponseKeys.NICK);
			String phone = object.optString("bindPhone");
			extInfo.putString("nick", nick);
			extInfo.putString("avatar", Util.convertAvatar(avatar));
			extInfo.putString("bindPhone", phone);
			extInfo.putString("bindWechat", object.optString("bindWechat"));
			extInfo.putString("bindQQ", object.optString("bindQQ"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
