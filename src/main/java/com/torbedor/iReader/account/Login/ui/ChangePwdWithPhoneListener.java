/*
 * Callback that passes pCode and a new password for the phone-based password change.
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * 通过手机号修改密码的回调
 *
 */
public interface ChangePwdWithPhoneListener
{
    public void onChangePWD(String pCode, String pwd);
}
