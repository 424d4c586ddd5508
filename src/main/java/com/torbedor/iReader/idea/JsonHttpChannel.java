/*
 * Turns a string HTTP response into a JsonResponse: the text must be a JSON object with an integer
 * code and a string msg, and code 0 means success with a body string handed to the subclass's
 * parseBody. On success, the listener's onSuccessOnThread runs on the thread that delivered the
 * HTTP event, and its return value is posted to onSuccess on the main thread. Failures go to
 * onFail, and other HTTP events are forwarded to onHttpEvent, both posted to the main thread.
 * Nothing is delivered while no listener is set.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析的网络请求类
 */
public abstract class JsonHttpChannel<T> extends HttpChannel{
	/** json请求的回调监听 **/
	private JsonResponseListener<T> listener;
	
	private final static String TAG = "HttpJsonChannel";
	private Handler handler = new Handler(Looper.getMainLooper());;

	public JsonHttpChannel() {
		// Installs its own HttpEventListener on the base class, so callers supply a
		// JsonResponseListener through setOnHttpJsonEventListener instead.
		super.setOnHttpEventListener(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(BaseHttpRequest absHttpChannel, int event,
					Object Obj) {
				// The listener is read when the event arrives, so it must be set before the
				// response comes back or the response is dropped.
				if (listener != null) {
					//收到返回数据，解析json
					if (HttpConstants.EVENT_ON_FINISH_STRING == event && Obj instanceof String) {
						try {
							//将页面表体信息转换成code,msg和body
							JSONObject json = new JSONObject((String) Obj);
							int code = json.getInt("code");
							String msg = json.getString("msg");

							// With code 0, a missing body key still throws JSONException and is
							// reported as a -9999 failure.
							if (code == 0) {
								//获取body的json数据。
								String body = json.getString("body");
								/** 根据实际需求， 解析响应数据  **/
								JsonResponse<T> resoult = new JsonResponse<T>();
								resoult.code = code;
								resoult.msg = msg;
								//调用抽象方法进行实际的body内容的解析。
								resoult.body = parseBody(body);
								// Whatever onSuccessOnThread returns, including null, is what
								// onSuccess receives.
								JsonResponse<T> response = processOnThread(resoult);
								postSuccess(response);
							} else {
								//错误时的回调
								postFail(code, msg);
							}
						} catch (JSONException e) {
							// -9999 covers text that is not a JSON object, a missing code or msg,
							// and any JSONException thrown by parseBody.
							postFail(-9999, "invalid json" + e.getMessage());
							Log.v(TAG, e.getMessage());
						}
					} else if (event == HttpConstants.EVENT_ON_ERROR) {
						//请求出错
						postFail(event, "EVENT_ON_ERROR");
					} else {
						// Events other than a string finish or an error reach the listener
						// unchanged on the main thread. An error event goes to onFail with the
						// event constant itself as the error code.
						postHttpEvent(absHttpChannel, event, Obj);
					}
				}
			}
		});
	}

	/**
	 * 设置http链接的监听器。
	 */
	public void setOnHttpJsonEventListener(JsonResponseListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public void getUrlString(String url) {
		// A null or empty URL is ignored: no request is made and no callback ever fires.
		if (!TextUtils.isEmpty(url)) {
			super.getUrlString(url);
		}
	}

	@Override
	public void getUrlString(String url, byte[] postData) {
		if (!TextUtils.isEmpty(url)) {
			super.getUrlString(url, postData);
		}

	}
	
	
	/**
	 * 解析body部分
	 */
	protected abstract T parseBody(String json) throws JSONException;
	
	/**
	 * Runs on the thread that delivered the HTTP event, before anything is posted to the main
	 * thread.
	 */
	private JsonResponse<T> processOnThread(final JsonResponse<T> resoult){
		if (listener != null) {
			JsonResponse<T> response = listener.onSuccessOnThread(resoult);
			return response;
		}
		
		return null;
	}
	private void postSuccess(final JsonResponse<T> resoult) {
		if (listener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onSuccess(resoult);
				}
			});

		}
	}
	private void postFail(final int errorCode, final String msg) {
		if (listener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onFail(errorCode, msg);
				}
			});

		}
	}
	private void postHttpEvent(final BaseHttpRequest absHttpChannel, final int event,
			final Object Obj) {
		if (listener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onHttpEvent(absHttpChannel, event, Obj);
				}
			});

		}
	}
}
