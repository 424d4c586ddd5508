/*
 * Requests an open-platform access token asynchronously and delivers it through an AuthCallback.
 * getAuthToken stores the callback and posts a signed map with the app id, package name and
 * package hash. The listener fills the shared AuthToken through parseTokenResponse, records
 * responseCode as its error number, and then calls onComplete with the result, the code and the
 * token. The token is created once in the constructor, so later calls write into the same object.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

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
 * Get Authorization token.
 */
public class AuthTokenRequest {
	
	int responseCode;
	AuthToken token;
	CachedHttpClient httpClient;
	AuthCallback callback;

	public AuthTokenRequest() {
		token = new AuthToken();
	}
	
	/**
	 *  Response keys.
	 */
	class AuthTokenResponseKeys {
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
		final static String OPEN_UID = "open_uid";
		final static String ACCESS_TOKEN = "access_token";
		final static String EXPIRES_IN = "expires_in";
	}

	class AuthTokenRequestKeys {
		final static String APP_ID = "app_id";
		final static String USER_NAME = "user_name";
		final static String SESSION_ID = "session_id";
		final static String TIMESTAMP = "timestamp";
		final static String PACKAGE_NAME = "package_name";
		final static String PACKAGE_HASH = "package_hash";
		final static String SIGN = "sign";
	}
	
	public void getAuthToken(String appID, String packageName, String hash,AuthCallback cb) {
		callback = cb;
		Map<String, String> param = buildParams(appID,packageName,hash);
		
		CachedHttpClient client = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object obj) {
				switch (what) {
				case HttpConstants.EVENT_ON_FINISH_STRING:
					// Both branches below pass the parse result unchanged, so the callback gets
					// true only when the code is 0 and both uid and access token are non-empty.
					boolean ret = parseTokenResponse((String) obj);
					token.setErrorNo(responseCode);
					if (!ret && callback != null) {
						callback.onComplete(ret, responseCode, token,null);
					} else if(ret && callback != null){
						callback.onComplete(ret, responseCode, token,null);
					}
					break;
				case HttpConstants.EVENT_ON_ERROR:
					// Only a "recv timeout" error sets responseCode to -1. Other errors report
					// whatever responseCode last held, which is 0 on a fresh object.
					if(obj != null && obj instanceof String && "recv timeout".equals(obj)){
						responseCode = -1;
					}
					token.setErrorNo(responseCode);
					if (callback != null) {
						callback.onComplete(false, responseCode, token,null);
					}
					break;
				default:
					break;
				}
			}
		});
		String ur = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_TOKEN);
		client.onPost(ur, param);
	}

	/**
	 * Build parameters.<br/>
	 * Parameter: app_id, user_name, session_id, timestamp, package_name, package_hash, sign.
	 */
	protected Map<String, String> buildParams(String id,String name,String hash) {
		// Signed keys come out of the TreeMap as app_id, package_hash, package_name, session_id,
		// timestamp, user_name. sign is put afterwards, so it is left out of the signed string.
		SortedMap<String, String> postMap = new TreeMap<String, String>();
		postMap.put(AuthTokenRequestKeys.USER_NAME, Account.getInstance().getUserName());
		postMap.put(AuthTokenRequestKeys.SESSION_ID, Account.getInstance().getUserSSID());
		postMap.put(AuthTokenRequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		postMap.put(AuthTokenRequestKeys.APP_ID, id);
		postMap.put(AuthTokenRequestKeys.PACKAGE_NAME, name);
		postMap.put(AuthTokenRequestKeys.PACKAGE_HASH, hash);
		String ret = Util.getSortedParamStr(postMap);
		String sign = Account.getInstance().sign(ret);
		postMap.put(AuthTokenRequestKeys.SIGN, sign);
		return postMap;
	}


	/**
	 * Parse response.
	 * @param data
	 * @return parse success:true,failure:false.
	 */
	protected boolean parseTokenResponse(String data) {
		boolean ret = false;
		try {
			JSONObject node = new JSONObject(data);
			// A missing field in a code-0 body makes getString or getLong throw, which is caught,
			// so the result is false while responseCode stays 0.
			responseCode = node.getInt(AuthTokenResponseKeys.CODE);
			if (responseCode == 0) {
				JSONObject body = node.getJSONObject(AuthTokenResponseKeys.BODY);
				String uid = body.getString(AuthTokenResponseKeys.OPEN_UID);
				String value = body.getString(AuthTokenResponseKeys.ACCESS_TOKEN);
				long expires = body.getLong(AuthTokenResponseKeys.EXPIRES_IN);
				// Token fields are set only when both uid and access token are non-empty;
				// otherwise the token keeps its earlier values.
				if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(value)) {
					token.setUid(uid);
					token.setToken(value);
					token.setExpire(expires);
					ret = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;

	}

}
