/*
 * Obtains an authorization code synchronously. getAuthCode posts a signed request and blocks the
 * calling thread on lock until the HTTP listener reports either a finished response or an error.
 * The listener parses the response into authCode and then calls signalDone, which sets done and
 * wakes the waiter. The method returns authCode as it stands when the wait ends, so it stays null
 * after an error, a non-zero code or a body without authorization_code.
 */
package com.torbedor.iReader.account;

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
 * Requests an authorization code.
 */
public class AuthCodeRequest {
	int responseCode;
	String authCode;
	CachedHttpClient httpClient;
	AuthCallback callback;
	boolean done;
	Object lock = new Object();

	/**
	 * Response keys.
	 */
	class AuthCodeResponseKeys {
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
		/**
		 * Authorization code inside the body.
		 */
		final static String AUTHORIZATION_CODE = "authorization_code";
	}

	class AuthCodeRequestKeys {
		final static String APP_ID = "app_id";
		final static String USER_NAME = "user_name";
		final static String SESSION_ID = "session_id";
		final static String TIMESTAMP = "timestamp";
		final static String PACKAGE_NAME = "package_name";
		final static String PACKAGE_HASH = "package_hash";
		final static String SIGN = "sign";
	}

	/**
	 * Posts the request and blocks until a response or a network error arrives.
	 */
	public String getAuthCode(String appID, String packageName, String hash) {
		Map<String, String> param = buildParams(appID);
		CachedHttpClient client = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object obj) {
				switch (what) {
				case HttpConstants.EVENT_ON_FINISH_STRING:
					parseAuthCode((String) obj);
					signalDone();
					break;

				case HttpConstants.EVENT_ON_ERROR:
					signalDone();
					break;
				}

			}
		});
		String ur = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_CODE);
		client.onPost(ur, param);
		// done is checked while lock is held, so a response that arrives before the wait still
		// counts and the call does not block waiting for it.
		synchronized (lock) {
			if (!done) {
				try {
					// If interrupted, the wait ends early and authCode is returned as it stands.
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return authCode;
	}

	private void signalDone() {
		synchronized (lock) {
			done = true;
			lock.notifyAll();
		}
	}

	/**
	 * Build parameters.<br/>
	 * Parameter: app_id, user_name, session_id, timestamp, sign.
	 */
	protected Map<String, String> buildParams(String id) {
		// The TreeMap orders the signed keys as app_id, session_id, timestamp, user_name. sign is
		// added afterwards, so it is not part of the signed string.
		SortedMap<String, String> postMap = new TreeMap<String, String>();
		postMap.put(AuthCodeRequestKeys.USER_NAME, Account.getInstance().getUserName());
		postMap.put(AuthCodeRequestKeys.SESSION_ID, Account.getInstance().getUserSSID());
		postMap.put(AuthCodeRequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		postMap.put(AuthCodeRequestKeys.APP_ID, id);
		String ret = Util.getSortedParamStr(postMap);
		String sign = Account.getInstance().sign(ret);
		postMap.put(AuthCodeRequestKeys.SIGN, sign);
		return postMap;
	}

	/**
	 * Parse response.
	 * @param data
	 * @return parse success:true,failure:false.
	 */
	protected boolean parseAuthCode(String data) {
		boolean ret = false;
		try {
			JSONObject node = new JSONObject(data);
			// responseCode keeps the server code even when it is non-zero. authCode is set only
			// when the code is 0.
			responseCode = node.getInt(AuthCodeResponseKeys.CODE);
			if (responseCode == 0) {
				JSONObject body = node.getJSONObject(AuthCodeResponseKeys.BODY);
				authCode = body.getString(AuthCodeResponseKeys.AUTHORIZATION_CODE);
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


}
