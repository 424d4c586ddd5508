/*
 * Callback that requests a verification code for a phone number, with an int type.
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * 获取验证码回调接口
 *
 */
public interface PcodeListener
{
	public void onGetPcode(String phone, int type);
	
}
