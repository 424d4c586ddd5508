package com.torbedor.iReader.account;

/**
 * 注册过程回调
 */
public interface RegisterCallback {
	void onRegisterStart();

	/**
	 * @param success 注册成功
	 * @param code 服务端返回码，网络错误时为 -1
	 */
	void onRegisterComplete(boolean success, int code);
}
