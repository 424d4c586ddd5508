/*
 * Lets listeners implement only onSuccess and onFail: the thread hook returns the result
 * unchanged, and other HTTP events are ignored.
 */
package com.torbedor.iReader.idea;

import com.torbedor.net.BaseHttpRequest;

/**
 * json适配器
 * <p>Description: json解析请求的适配
 
 */

public abstract class JsonResponseAdapter<T> implements JsonResponseListener<T> {

	@Override
	public JsonResponse<T> onSuccessOnThread(JsonResponse<T> resoult) {
		return resoult;
	}

	@Override
	public void onHttpEvent(BaseHttpRequest absHttpChannel, int event,
			Object Obj) {

	}
	
}
