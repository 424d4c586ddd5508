package com.torbedor.iReader.account;

/**
 * 账户加载结果
 */
public interface AccountLoadCallback {
	/**
	 * @param result token 与账户数据都加载成功
	 * @param hasAccount 加载到有效账户数据
	 */
	void onAccountLoadResult(boolean result, boolean hasAccount);
}
