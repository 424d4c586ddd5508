/*
 * Callback reporting the chosen password-change method as BY_PHONE (1) or BY_OLD_PWD (0).
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * 修改密码类型的回调
 *
 */
public interface ChangePwdTypeListener
{
    /**
     * 手机找回
     */
    int BY_PHONE  = 1;
    /**
     *   密码找回
     */
    int BY_OLD_PWD = 0;

    public void onClick(int type);
    
}
