/*
 * Base class for login flows. It parses a server login reply into result fields, decides whether
 * the reply may replace the signed-in account, and writes the account data. It then makes sure the
 * account is registered and has a zyeid. applyLoginResponse reads loginType, source, loginName and
 * the forget flag, so these must be set before it runs. A class-wide stamp keeps only the most
 * recently started task valid, and two static helpers add a timestamp and signature to request
 * parameters.
 */
package com.torbedor.iReader.account;

import android.os.SystemClock;

import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录流程基类
 */
public abstract class AccountLoginBase implements AccountTaskGuard {
    // 账户登录相关通用参数
    protected LoginType loginType;
    protected UserAccount source; // 登录账户来源
    protected String loginName;
    protected int resultCode;
    protected String message;
    /**
     * Used as the current account name for NeedBindPhone logins instead of Account's user name;
     * empty by default.
     */
    protected String pendingName = "";
    protected boolean isForget;
    protected boolean newlyBound;
    protected boolean mergedFlag;
    protected String pcodeSid;
    protected IAccountChangeCallback accountChangeCallback;
    
    /**
     * Shared by all tasks; holds the start time of the latest newTask, or the time of the last
     * clearTask.
     */
    private static long taskStamp;
    private long taskStartTime;

    public static final int ERR_CODE_NET_IO = -1;
    public static final int ERR_CODE_FORBID_USR_SWITCH = -2;
    public static final int ERR_CODE_USR_CANCEL = -10; // 用户取消
    // URL公共参数
    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_SIGN = "sign";

    class LoginResponseKeys {
        // [return] login result code
        static final String KEY_CODE = "code";

        // [return] extra messages
        static final String KEY_MSG = "msg";

        // [return] user info
        static final String KEY_BODY = "body";

        // [sub-return for KEY_BODY] user name
        static final String KEY_NAME = "name";

        // [sub-return for KEY_BODY] register type
        static final String KEY_REG_TYPE = "reg_type";

        // [sub-return for KEY_BODY] nick name
        static final String KEY_NICK = "nick";

        // [sub-return for KEY_BODY] head icon url
        static final String KEY_AVATAR = "avatar";
        
        // [sub-return for KEY_BODY] login token
        static final String KEY_TOKEN = "token";
        
        // [sub-return for KEY_BODY] new phone number after bound
        static final String KEY_NEW_PHONE = "newphone";
        
        // [sub-return for KEY_BODY] pcode sid
        static final String KEY_PCODE_SID = "pcode_sid";
        
        // [sub-return for KEY_BODY] whether is first bound.
        static final String KEY_NEWLY_BIND = "is_newly_bind";
        
        // [sub-return for KEY_BODY] whether account have merged with other.
        static final String KEY_MERGED_FLAG = "merged_flag";
        
        // [sub-return for KEY_BODY] Zy ID
        static final String KEY_ZYEID = "zyeid";
        
        // [sub-return for KEY_BODY] phone number
        static final String KEY_PHONE = "phone";
    }

    /**
     * 重置任务标记，使已开始的任务失效
     */
    public static void clearTask() {
        // Moving the shared stamp makes isVaild return false for every started task, since none
        // has this start time.
        synchronized (AccountLoginBase.class) {
            taskStamp = SystemClock.uptimeMillis();
        }
    }

    /**
     * Start time and shared stamp get the same value, so this task stays valid until another
     * newTask or clearTask. For example, if task A starts at 100 and task B at 150, A.isVaild is
     * then false while B's is true.
     */
    @Override
    public void newTask() {
        synchronized (AccountLoginBase.class) {
            taskStartTime = SystemClock.uptimeMillis();
            taskStamp = taskStartTime;
        }
    }

    @Override
    public boolean isVaild() {
        synchronized (AccountLoginBase.class) {
            return taskStamp == taskStartTime;
        }
    }

    public void setAccountChangeCallback(IAccountChangeCallback c) {
        accountChangeCallback = c;
    }

    /**
     * 登录请求结果可应用到当前账户
     */
    protected boolean applyLoginResponse(String json) {
        boolean success = false;
        try {
            JSONObject root = new JSONObject(json);
            resultCode = root.getInt(LoginResponseKeys.KEY_CODE);
            message = root.getString(LoginResponseKeys.KEY_MSG);
            // A nonzero code returns false, with resultCode and message kept for the caller; a
            // missing code or msg throws and also returns false.
            if (resultCode == 0) {
                JSONObject body = root.getJSONObject(LoginResponseKeys.KEY_BODY);
                String userName = body.getString(LoginResponseKeys.KEY_NAME);
                String userType = body.getString(LoginResponseKeys.KEY_REG_TYPE);
                String userToken = body.optString(LoginResponseKeys.KEY_TOKEN, "");
                String userNick = body.optString(LoginResponseKeys.KEY_NICK, "");
                String userAvatar = body.optString(LoginResponseKeys.KEY_AVATAR, "");
                String userzyeid = body.optString(LoginResponseKeys.KEY_ZYEID, "");
                // Unlike the other optional fields, pcodeSid falls back to null rather than an
                // empty string.
                pcodeSid = body.optString(LoginResponseKeys.KEY_PCODE_SID, null);
                newlyBound = body.optBoolean(LoginResponseKeys.KEY_NEWLY_BIND, false);
                mergedFlag = body.optBoolean(LoginResponseKeys.KEY_MERGED_FLAG, false);
                String phone = body.optString(LoginResponseKeys.KEY_PHONE, "");

                // Logins that cannot switch account fail with ERR_CODE_FORBID_USR_SWITCH when the
                // reply names another user. When switching is allowed, the callback may veto it,
                // which returns false but leaves resultCode at 0.
                if(!canSwitchAccount() && isNameChanged(userName)) {
                    resultCode = ERR_CODE_FORBID_USR_SWITCH;
                } else if(accountChangeCallback != null && canSwitchAccount()
                        && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                    // 账户切换被拒绝
                } else {
                    // Forgot-password flows succeed without touching the stored account or
                    // triggering tryFixAccount.
                    if (loginType != LoginType.Forget && !isForget) {
                        // 更新账户信息
                        Account.getInstance().updateAccount(source, userName, userType, userNick, userAvatar, userToken);
                        Account.getInstance().setAccountZyeid(userzyeid);
                        Account.getInstance().saveLoginRecord(loginName, loginType);
                        tryFixAccount();
                    }
                    success = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Password change and both phone-binding types return false, which makes applyLoginResponse
     * reject a reply for a different user.
     */
    protected boolean canSwitchAccount() {
        return loginType != LoginType.ChangePwd
                && loginType != LoginType.BundPhone
                && loginType != LoginType.NeedBindPhone;
    }

    protected boolean isNameChanged(String newName) {
        return !currentAccountName().equals(newName);
    }

    private String currentAccountName() {
        if(loginType == LoginType.NeedBindPhone) {
            return pendingName;
        }
        return Account.getInstance().getUserName();
    }

    /**
     * <b>params must not be null<br>
     * postData add<br>
     * timestamp: up to millisecond.(long)<br>
     * sign: 加密串.(String)</b>
     */
    public static void addSignParam(Map<String, String> postData ) {
        // The timestamp is added before sorting so the hash covers it; the sign is added
        // afterwards, so it is not part of the string it signs. The map must be mutable.
        postData.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis())); //时间戳
        // 生成Hash加密串
        String signHash =  Security.hash(Util.getSortedParamStr(postData));
        postData.put(KEY_SIGN, signHash);
    }

    /**
     * Uses the same timestamp-then-sign order as addSignParam, but the signature comes from the
     * current Account instead of Security.hash.
     */
    public static void addUserSignParam(Map<String, String> postData) {
        postData.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String rawData = Util.getSortedParamStr(postData);
        String signData = Account.getInstance().sign(rawData);
        postData.put(KEY_SIGN, signData);
    }

    /**
     * Registration takes priority: the zyeid fixer runs only when an account already exists.
     */
    public static void tryFixAccount() {
        // 无账户时先注册
        if (!Account.getInstance().hasAccount()) {
            RegisterTask register = new RegisterTask();
            register.register();
        } else if (!Account.getInstance().hasZyEid()) {
            AccountZyeidFixer fixer = new AccountZyeidFixer();
            fixer.fix(Account.getInstance().getUserName());
        }

    }

    public void setIsForget(boolean isForget) {
        this.isForget = isForget;
    }

}
