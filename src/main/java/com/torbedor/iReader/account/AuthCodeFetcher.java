/*
 * Fetches an authorization code by posting a signed request and blocking the calling thread until
 * the HTTP listener reports back. getAuthCode builds the parameters and starts the post, then
 * waits on lock. The listener parses a finished reply into authCode and calls signalDone, which
 * sets done and wakes the waiter. done is read under the same lock, so a reply that lands before
 * the wait starts is not missed. On an error or a non-zero code, authCode keeps its previous
 * value, which is null on a fresh instance.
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

public class AuthCodeFetcher
{
	class AuthCodeRequestKeys
	{
		static final String KEY_APP_ID = "app_id";
		static final String KEY_USER_NAME = "user_name";
		static final String KEY_SESSION_ID = "session_id";
		static final String KEY_TIMESTAMP = "timestamp";
		static final String KEY_PACKAGE_NAME = "package_name";
		static final String KEY_PACKAGE_HASH = "package_hash";
		static final String KEY_SIGN = "sign";
	}
	
	class AuthCodeResponseKeys
	{
		static final String KEY_CODE = "code";
		static final String KEY_MSG = "msg";
		static final String KEY_BODY = "body";
		static final String KEY_AUTH_CODE = "auth_code";	
	}
	
	String authCode;
	int code;
	boolean done;
	CachedHttpClient httpTask; 
	Object lock = new Object();
	
	/**
	 * Returns null on a fresh instance if the request fails, the server code is non-zero or the
	 * wait is interrupted; code keeps the last server code that was parsed.
	 */
	public String getAuthCode(String appID, String packageName, String crc)
	{
		Map<String, String> params = buildRequestParams(appID);
		CachedHttpClient channel = new CachedHttpClient(new HttpChannelListener() {

			@Override
			public void onHttpEvent(int msgType, Object obj) {
				switch (msgType)
				{
				case HttpConstants.EVENT_ON_FINISH_STRING:
					parseAuthCode((String)obj);
					signalDone();					
					break;
				case HttpConstants.EVENT_ON_ERROR:
					signalDone();
					break;
				default:
					break;
				}
			}
		});
		channel.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE), params);
		
		// The wait happens only once, and an interrupt ends it early, so authCode is returned as
		// it stands at that moment.
		synchronized (lock) {
			if (!done) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return authCode;
	}
	
	private void signalDone()
	{
		synchronized (lock) {
			done = true;
			lock.notifyAll();
		}
	}
	
	
	/**
	 * Puts user name, session id, a millisecond timestamp and the app id into a sorted map, signs
	 * their sorted string form, and only then adds sign, so the signature never covers itself.
	 */
	protected Map<String, String> buildRequestParams(String appID)
	{
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put(AuthCodeRequestKeys.KEY_USER_NAME, Account.getInstance().getUserName());
		params.put(AuthCodeRequestKeys.KEY_SESSION_ID, Account.getInstance().getUserSSID());
		params.put(AuthCodeRequestKeys.KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		params.put(AuthCodeRequestKeys.KEY_APP_ID, appID);
		String sortedParams = Util.getSortedParamStr(params);
		String sign = Account.getInstance().sign(sortedParams);
		params.put(AuthCodeRequestKeys.KEY_SIGN, sign);
		return params;
	}
	
	/**
	 * Returns true only when code is 0 and body.auth_code is present; code is stored even when
	 * non-zero, and any parse failure is printed and yields false.
	 */
	protected boolean parseAuthCode(String response)
	{
		boolean ok = false;
		try {
			JSONObject json = new JSONObject(response);
			code = json.getInt(AuthCodeResponseKeys.KEY_CODE);
			if (code == 0)
			{
				JSONObject body = json.getJSONObject(AuthCodeResponseKeys.KEY_BODY);
				authCode = body.getString(AuthCodeResponseKeys.KEY_AUTH_CODE);
				ok = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ok;
	}
	
}
