/*
 * Holds two groups of account fields, K12 account data and iReader client account data, all
 * starting as empty strings. copyOf copies every field except userNick and userAvatar.
 * updateKAccount copies only the K12 group, including phone and bindings, and leaves the iReader
 * identity untouched. parseUserInfo fills the profile fields of an existing instance from a JSON
 * string.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class UserAccount
{
    // [1]K币账号信息
    //@{
    // K12账号
    public String kuser = "";
    // K12 Token 
    public String ktoken = "";
    // K12 昵称
    public String kuserNick = "";
    //K12 头像 
    public String kuserAvatar = "";
    // K12 绑定的手机号码
    public String userPhone = "";
    /**
     * Bound WeChat and QQ identifiers, filled from bindWechat and bindQQ by parseUserInfo.
     */
    public String bindWechat = "";
    public String bindQQ = "";
    //@}
    
    // [2]用户iReader客户端账号
    //@{ 
    // iReader账号ID
    public String userID = "";
    // iReader账号用户名
    public String userName = "";
    // iReader账号昵称
    public String userNick = "";
    // iReader账号头像
    public String userAvatar = "";
    public String userType = "";
    public String zyeid = "";
    //@}
    
    public static final String USER_NICK = "nick";
    public static final String USER_AVATAR = "avatar";
    public static final String USER_PHONE = "bindPhone";
    public static final String USER_BIND_WECHAT = "bindWechat";
    public static final String USER_BIND_QQ = "bindQQ";
    
    // 判断账号是否有效，和是否登陆过无直接关系
    public boolean hasKAccount()
    {
    	return !TextUtils.isEmpty(kuser) && !TextUtils.isEmpty(ktoken);
    }
    
    // 判断账号信息是否完整
    public boolean isVaild()
    {
    	return !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userType);
    }
    
    /**
     * A null source leaves this object unchanged; userNick and userAvatar are never copied.
     */
    public void copyOf(UserAccount src)
    {
        if (src != null)
        {
            userID = src.userID;
            userName = src.userName;
            kuser = src.kuser;
            ktoken = src.ktoken;
            userType = src.userType;
            kuserNick = src.kuserNick;
            kuserAvatar = src.kuserAvatar;
            zyeid = src.zyeid;
            userPhone = src.userPhone;
            bindWechat = src.bindWechat;
            bindQQ = src.bindQQ;
        }
    }
    
    /**
     * A null source is ignored; userID, userName, userType and zyeid keep their current values.
     */
    public void updateKAccount(UserAccount src)
    {
    	if ( src != null )
    	{
    		kuser = src.kuser;
            ktoken = src.ktoken;
            kuserNick = src.kuserNick;
            kuserAvatar = src.kuserAvatar;
            userPhone  = src.userPhone;
            bindWechat = src.bindWechat;
            bindQQ = src.bindQQ;
    	}
    }
    
    /**
     * Modifies and returns the passed instance. optString gives an empty string for absent keys,
     * so any missing field overwrites the current value with empty. Invalid JSON is logged and
     * leaves the instance unchanged, and a null userAccount also ends in the catch and is returned
     * as null.
     */
    public static UserAccount parseUserInfo(String result , UserAccount userAccount) {
        try
        {
            JSONObject extInfoJson = new JSONObject(result);

            // 得到用户头像
            userAccount.kuserAvatar = Util.convertAvatar(extInfoJson.optString(USER_AVATAR));
            // 得到用户昵称
            userAccount.kuserNick = extInfoJson.optString(USER_NICK);
            // 得到K12绑定的手机
            userAccount.userPhone = extInfoJson.optString(USER_PHONE);
            // 得到绑定QQ号码
            userAccount.bindQQ = extInfoJson.optString(USER_BIND_QQ);
            // 得到绑定微信号码
            userAccount.bindWechat = extInfoJson.optString(USER_BIND_WECHAT);
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        return userAccount;
    }
    
    
}
