/*
 * Callback that receives one password string for a password change.
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * 修改密码回调接口
 * 
 *
 */
public interface ChangePwdListener
{
	public void onChangePWD(String oldPwd);
	
}
