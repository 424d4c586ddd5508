/*
 * Reports either a finished result with state, items, total and code, or an error message.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.List;

/**
 * 异步回调
 */
public interface ResultCallback<T> {
	void onFinish(int state, List<T> list, int total, int code);

	void onError(String result);
}
