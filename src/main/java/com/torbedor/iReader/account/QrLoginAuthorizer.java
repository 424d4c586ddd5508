/*
 * Confirms a QR-code login by posting the scanned parameters together with the current K12 user,
 * token and device identity to the QR login endpoint. authorize stores the listener, adds these
 * fields and a signature into the caller's map, and posts it. The HTTP listener sends a finished
 * reply to handleResult and an error to notifyStatus. cancel sets a flag that both handlers check
 * first, so once it is set no status or toast follows.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QrLoginAuthorizer
{
	private class QrParamKeys
	{
		static final String KEY_USER_NAME = "userName";
		static final String KEY_TOKEN = "token";
		static final String KEY_TIMESTAMP = "timestamp";
		static final String KEY_SIGN = "sign";
	}
	
	/**
	 * The caller's map, changed in place when authorize adds user, token, device and signature
	 * entries.
	 */
	private HashMap<String, String> params;
	private boolean cancelled = false;
	private QrAuthorizeListener authorizeCallback;
	
	private CachedHttpClient httpTask;
	
	public QrLoginAuthorizer(HashMap<String, String> params)
	{
		this.params = params;
	}
	
	public void authorize(QrAuthorizeListener l)
	{
		authorizeCallback = l;
		// The listener is stored even when params is null or empty, but then no request is sent
		// and no status is ever reported.
		if (params == null || params.isEmpty())
			return;
		httpTask = new CachedHttpClient(new HttpChannelListener() {

			@Override
			public void onHttpEvent(int msgType, Object obj) {
				if (msgType == HttpConstants.EVENT_ON_FINISH_STRING) {
					handleResult((String) obj);
				} else if (msgType == HttpConstants.EVENT_ON_ERROR) {
					notifyStatus(2);
				}
			}
		});
		params.put(QrParamKeys.KEY_USER_NAME, Account.getInstance().getkUser());
		params.put(QrParamKeys.KEY_TOKEN, Account.getInstance().getkToken());
		params.put("imei", DeviceInfor.getIMEI());
		params.put("device", DeviceInfor.mModelNumber);
		// Runs after the user, token and device entries are added, so they are in the map it sees.
		AccountLoginBase.addSignParam(params);		
		httpTask.onPost(URL.appendURLParam(URL.URL_ACCOUNT_K12_QR_LOGIN), params);		
	}

	/**
	 * Cancel authorize.
	 */
	public void cancel()
	{
		cancelled = true;
	}
	
	private void handleResult(String response)
	{
		if (cancelled)
			return;

		try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            // Code 0 reports success (1). Any other server code reports a failure (3).
            if (code == 0)
            {
            	// The success toast is shown only here, so a rejected or unparseable reply shows
            	// no toast.
            	APP.showToast(com.torbedor.iReader.app.AppStrings.STR_AUTHORIZE_SUCESS);
            	if (authorizeCallback != null)
            		authorizeCallback.onQRAuthorizeResult(1);
            }
            else
            {
            	notifyStatus(3);
            }
        } catch (JSONException e) {
        	notifyStatus(3);
        }
	}
	
	/**
	 * Status values used here: 1 success, 2 network error, 3 rejected or unparseable response.
	 */
	private void notifyStatus(int status)
	{
		if (cancelled)
			return;
		if (authorizeCallback != null)
    		authorizeCallback.onQRAuthorizeResult(status);
	}
	
	/**
	 * Reads "sn" and "code" from the given JSON; null if either is missing.
	 */
	public static final HashMap<String, String> parser(JSONObject jsonq) {
		HashMap<String, String> p = new HashMap<String, String>();
		try {
			p.put("sn", jsonq.getString("sn"));
			p.put("code", jsonq.getString("code"));
		} catch (JSONException e) {
			p = null;
			e.printStackTrace();
		}
		return p;
	}


}
