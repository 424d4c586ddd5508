package com.torbedor.iReader.account.Login.ui;

import com.torbedor.iReader.account.LoginType;

/**
 * 登录回调接口
 * 
 *
 */
public interface LoginListener
{
	/** 登录  */
	public void onLogin(LoginType loginType, String nameEncoded, String pwdEncoded);

}
