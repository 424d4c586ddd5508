/*
 * Callback with no arguments, fired when the forgotten-password action is chosen.
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * 忘记密码回调接口
 *
 */
public interface ForgetPwdListener
{
	public void onClickForget();
	
}
