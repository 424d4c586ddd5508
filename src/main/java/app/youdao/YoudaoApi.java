/*
 * Wraps two Youdao note endpoints as asynchronous POSTs whose outcome reaches the registered
 * IYoudaoApiListener. Each call first checks the held OAuthToken. If the token is missing or
 * invalid, it reports an authorization failure without any network work. Each request gets a new
 * CachedHttpClient, whose events are mapped to onSuccess or onFail. On a status 500,
 * parseErrorCode reads the body to tell authorization failures from other errors. Set the listener
 * before calling, since outcomes with no listener are dropped.
 */
package app.youdao;

import android.os.Bundle;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpResult;

import oauth.OAuthToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class YoudaoApi {

	private static final String CREATE_NOTE_URL = "https://note.youdao.com/yws/open/note/create.json";
	private static final String USER_INFO_URL = "https://note.youdao.com/yws/open/user/get.json";

	private OAuthToken token;
	private String clientId;
	/**
	 * Read when each HTTP event arrives, not when the request starts, so replacing it mid-request
	 * sends that request's result to the new listener.
	 */
	private IYoudaoApiListener listener;


	public YoudaoApi(OAuthToken token, String clientId) {
		this.token = token;
		this.clientId = clientId;
	}

	public void setOAuthor2AccessToken(OAuthToken token) {
		this.token = token;
	}

	/**必须设置此事件回调来获悉相关数据*/
	public void setIYoudaoApiListener(IYoudaoApiListener listener) {
		this.listener = listener;
	}

	public void getUserInfo() {
		if (token == null || !token.isValid()) {
			if (listener != null) {
				listener.onFail(true);
			}
			return;
		}
		String tokenStr = token.getToken();

		// Here the token travels as the form value oauth_token; createNote sends it in an
		// Authorization header instead.
		Map<String, String> postValues = new HashMap<String, String>();
		postValues.put("oauth_token", tokenStr);

		CachedHttpClient httpClient = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object o) {
				switch (what) {
				// Success always carries an empty Bundle; the response body is not read.
				case HttpConstants.EVENT_ON_FINISH_STRING: // request succeeded
					if (listener != null) {
						listener.onSuccess(new Bundle());
					}
					break;
				case HttpConstants.EVENT_ON_HTTPS_ERR_STATUS: // request failed
					if (o != null && o instanceof HttpResult) {
						HttpResult errResult = (HttpResult) o;
						// Only a 500 whose JSON error field is 207 counts as an authorization
						// failure here; any other status or code, or a payload that is not an
						// HttpResult, reports onFail(false).
						if (errResult.statusCode == 500 && parseErrorCode(errResult.data) == 207
								&& listener != null) {
							listener.onFail(true);
							break;
						}
					}
					if (listener != null) {
						listener.onFail(false);
					}
					break;
				default:
					break;
				}
			}
		});
		httpClient.onPost(USER_INFO_URL, postValues);
	}

	public void createNote(String source, String authorName, String title, String content) {
		if (token == null || !token.isValid()) {
			if (listener != null) {
				listener.onFail(true);
			}
			return;
		}
		String tokenStr = token.getToken();

		Map<String, String> postFormDatas = new HashMap<String, String>();
		postFormDatas.put("source", source);
		postFormDatas.put("author", authorName);
		postFormDatas.put("title", title);
		postFormDatas.put("content", content);

		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Example: clientId abc and token xyz give the value OAuth oauth_consumer_key="abc",
		// oauth_token="xyz".
		String authValue = "OAuth oauth_consumer_key="
				+ "\"" + clientId + "\"" + ", "
				+ "oauth_token="
				+ "\"" + tokenStr + "\"";
		extraHeaders.put("Authorization", authValue);

		CachedHttpClient httpClient = new CachedHttpClient(new HttpChannelListener() {
			@Override
			public void onHttpEvent(int what, Object o) {
				switch (what) {
				case HttpConstants.EVENT_ON_FINISH_STRING: // request succeeded
					if (listener != null) {
						listener.onSuccess(new Bundle());
					}
					break;
				case HttpConstants.EVENT_ON_HTTPS_ERR_STATUS: // request failed
					if (o != null && o instanceof HttpResult) {
						HttpResult errResult = (HttpResult) o;
						// Unlike getUserInfo, error 1001 is also treated as an authorization
						// failure here.
						if (errResult.statusCode == 500) {
							int errCode = parseErrorCode(errResult.data);
							// error codes treated as authorization failures
							if (listener != null && (errCode == 207 || errCode == 1001)) {
								listener.onFail(true);
								break;
							}
						}
					}
					if (listener != null) {
						listener.onFail(false);
					}
					break;
				default:
					break;
				}
			}
		});
		httpClient.onPostByFormData(CREATE_NOTE_URL, extraHeaders, postFormDatas);
	}

	/**
	 * Returns the integer error field of a JSON body and logs it with the optional message. If the
	 * body is not JSON or has no integer error field, it logs the raw data and returns 0, which
	 * matches neither authorization code.
	 */
	public int parseErrorCode(String data) {
		int error = 0;
		try {
			JSONObject object = new JSONObject(data);
			error = object.getInt("error");
			//err msg
			String errMsg = object.optString("message");
			LOG.E("Youdao", "Youdao API error:" + error + ",msg:" + errMsg);
		} catch (JSONException ignore) {
			LOG.E("Youdao", "Youdao API error:" + data);
		}
		return error;
	}

}
