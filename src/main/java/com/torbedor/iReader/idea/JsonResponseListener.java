/*
 * Receives JsonHttpChannel results: onSuccessOnThread may replace the result before onSuccess gets
 * it on the main thread, and onFail reports the error code and message.
 */
package com.torbedor.iReader.idea;

import com.torbedor.net.HttpEventListener;

/**
 * json响应的回调接口类
 * <p>Description: 采用json解析的http请求的回调监听接口。
 
 */

public interface JsonResponseListener<T> extends HttpEventListener {
	/**在子线程中回调**/
	public JsonResponse<T> onSuccessOnThread(JsonResponse<T> resoult);
	
	/**在主UI线程回调，默认在onSuccessOnThread执行之后执行这里**/
	public void onSuccess(JsonResponse<T> resoult);
	public void onFail(int errorCode, String msg);
}
