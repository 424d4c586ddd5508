/*
 * Turns the “mine” tab JSON into a UserInfo plus account, VIP and voucher sections. The
 * no-argument constructor yields a logged-out profile whose sections keep their MineUrls default
 * links. The JSON constructor throws JSONCodeException for a non-zero code and JSONException when
 * the body or any of its four objects is missing, so a profile built from JSON always has mIsLogin
 * true.
 */
package user;

import android.text.TextUtils;

import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.tools.Util;
import mine.MineUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public final boolean mIsLogin;
    public final UserInfo mUserInfo =new UserInfo();
    public final Account mAccount=new Account();
    public final Vip mVIP=new Vip();
    public final Voucher mVoucher=new Voucher();

    public UserProfile() {
        mIsLogin = false;
    }

    public UserProfile(String json) throws JSONException, JSONCodeException {
            JSONObject joRoot = new JSONObject(json);
            // A non-zero code needs a msg field; without it getString throws JSONException
            // instead.
            int code = joRoot.getInt("code");
            if (code != 0) {
                String msg = joRoot.getString("msg");
                throw new JSONCodeException(code, msg);
            }
            JSONObject joBody = joRoot.getJSONObject("body");
            JSONObject joUser = joBody.getJSONObject("userInfo");
            mUserInfo.mTitle = joUser.optString("nick");
            mUserInfo.mAvatar = joUser.optString("avatar");
            mUserInfo.mIsVIP = joUser.optBoolean("isVip");
            mUserInfo.mLv = joUser.optString("rank");
            mUserInfo.mBookCount = joUser.optInt("readBook");
            // Local reading time is divided by 60 with truncation, e.g. 150 gives 2.
            mUserInfo.mTimeTody = Util.getTodayReadingTime() / 60;
            // Server readTime plus the local total is divided by 3600 and truncated: 5000 + 2200 =
            // 7200 gives 2.
            mUserInfo.mTimeTotal = (int) ((joUser.optInt("readTime") + Util
                    .getLocalAllReadingTime()) / 3600);
            mUserInfo.mIsVerification = joUser.optBoolean("verification");


        // Fields read with opt* fall back to empty string, 0 or false, but getJSONObject here
        // throws when the section is absent.
        JSONObject joAccount = joBody.getJSONObject("account");
        mAccount.setUrl(joAccount.optString("url"));
        mAccount.mBalance = joAccount.optInt("balance");
        mAccount.mVoucher = joAccount.optInt("voucher");
        mAccount.setRechargeUrl(joAccount.optString("rechargeUrl"));

        JSONObject joVip = joBody.getJSONObject("vip");
        mVIP.mExpireTime = joVip.optString("expireTime");
        mVIP.setUrl(joVip.optString("url"));

        JSONObject joVoucher = joBody.getJSONObject("voucher");
        mVoucher.mDesc = joVoucher.optString("desc");
        mVoucher.setUrl(joVoucher.optString("url"));

        mIsLogin = true;
    }


    /**
     * Inner, non-static classes, each instantiated once by UserProfile's field initialisers.
     */
    public class Voucher {
        public String mDesc;
        private String url = MineUrls.URL_LIPIN;
        /**
         * Null or empty input keeps the current link, so a server that omits url leaves the
         * MineUrls default; the Vip and Account setters behave the same.
         */
        public void setUrl(String str) {
            if (!TextUtils.isEmpty(str)) {
                url = str;
            }
        }
        public String getUrl() {
            return url;
        }
    }

    public class Vip {
        public String mExpireTime;
        private String url = MineUrls.URL_VIP;
        public void setUrl(String str) {
            if (!TextUtils.isEmpty(str)) {
                url = str;
            }
        }
        public String getUrl() {
            return url;
        }
    }

    public class Account {
        public int mBalance;
        public int mVoucher;
        private String rechargeUrl = MineUrls.URL_RECHARGE;
        private String url = MineUrls.URL_ACCOUNT;
        public void setRechargeUrl(String str) {
            if (!TextUtils.isEmpty(str)) {
                rechargeUrl = str;
            }
        }
        public String getRechargeUrl() {
            return rechargeUrl;
        }
        public void setUrl(String str) {
            if (!TextUtils.isEmpty(str)) {
                url = str;
            }
        }
        public String getUrl() {
            return url;
        }
    }
}
