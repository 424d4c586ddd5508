/*
 * Parses the sign-in server reply into SignData and builds default sign and digest records. It
 * also derives a per-user cache file path and keeps a server clock estimated from one synced
 * timestamp. parseSign hands the "tip" string to parseTipList, which fills tipList and tipListStr.
 * Dates are formatted as yyyyMMdd in the device's default time zone.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignHelper {
    /**
     * Zero means no server time has been set; localTimeBase holds the local clock reading at the
     * moment serverTime was set.
     */
    private static long serverTime = 0;
    private static long localTimeBase = 0;

    public static String getPath() {
        // The name joins the MD5 of the package name with the user key, so each package and
        // account pair gets its own .sign file in the backup directory.
        String path = PATH.getBackupDir() + getPackageMd5() + getUserKey() + ".sign";
        return path;
    }

    private static final String getPackageMd5() {
        return MD5.getMD5(ApkInstaller.getPackageName(APP.getAppContext()));
    }

    private static final String getUserKey() {
        String key = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(key)) {
            key = "";
        }
        // An empty or missing user name still yields a key of "&" followed by the customer id.
        key += "&" + Device.CUSTOMER_ID;
        return key;
    }

    public static SignData parseSign(String jsonContent) {
        if (TextUtils.isEmpty(jsonContent)) {
            return null;
        }
        SignData signData = null;
        try {
            JSONObject jobj = new JSONObject(jsonContent);
            int code = jobj.getInt("code");
            JSONObject jsonData = jobj.optJSONObject("body");
            // Null is returned only for empty input, a non-zero code or a missing body. Once
            // signData exists, any later parse failure is caught and the partly filled object is
            // returned.
            if ((code != 0) || (jsonData == null)) {
                return null;
            }
            signData = new SignData();
            signData.is_signed = (jsonData.optInt("isSigned") == 1);
            signData.userId = getUserID();
            // optInt gives 0 when "cacheTime" is absent, which replaces the field's default.
            signData.cacheTime = jsonData.optInt("cacheTime");
            //服务器返回信息是秒级的,转化成毫秒
            signData.current_ts = jsonData.optLong("currentTs");
            // currentTs is kept in seconds as sent; only the formatted date multiplies it by 1000
            // to get milliseconds.
            signData.formatDate = getFormatTime(signData.current_ts * 1000);

            JSONArray bottomArray = jsonData.optJSONArray("button");
            if(bottomArray != null && bottomArray.length() != 0) {
                // Only the first button entry is read; a missing icon, text or url throws and
                // stops parsing before the tips.
                JSONObject objectBottom = bottomArray.getJSONObject(0);
                if(objectBottom != null) {
                    signData.buttonIconUrl = objectBottom.getString("icon");
                    signData.buttonText = objectBottom.getString("text");
                    signData.buttonUrl = objectBottom.getString("url");
                }
            }


            // getString throws when "tip" is absent, so tipList stays unset.
            String tipString = jsonData.getString("tip");
            parseTipList(signData,tipString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public static void parseTipList(SignData signData,String tipListStr){
        if(signData==null){
            return;
        }
        if(TextUtils.isEmpty(tipListStr)){
            return;
        }
        try {
            JSONArray tipJsonArray = new JSONArray(tipListStr);
            // An empty array leaves tipList and tipListStr unchanged, so the SignData keeps any
            // earlier tips.
            if (tipJsonArray.length() > 0) {
                signData.tipListStr = tipJsonArray.toString();
                List<SignData.Tip> tipList = new ArrayList<>();
                for (int i = 0; i < tipJsonArray.length(); i++) {
                    JSONObject objectTip = tipJsonArray.getJSONObject(i);
                    if (objectTip != null) {
                        SignData.Tip tipNew = new SignData.Tip(objectTip.optString("id"), objectTip.optString("name"), objectTip.optString("url"));
                        tipList.add(tipNew);
                    }
                }

                // The list is assigned only after every entry parses. On an error, tipListStr may
                // already be updated while tipList keeps its old value.
                signData.tipList = tipList;
            }
        }catch (Exception e){
            LOG.e(e);
        }
    }

    public static SignData getDefaultSignData() {
        SignData signData = new SignData();
        signData.isDefault = true;
        return signData;
    }

    public static DigestData getDefaultBookDigest() {
        DigestData bookDigest = new DigestData();
        bookDigest.mDigest = APP.getString(R.string.sign_default_text1);
        bookDigest.mName = "";
        bookDigest.isDefault = true;
        bookDigest.mPic = "";
        return bookDigest;
    }

    public static String getUserID() {
        return Account.getInstance().getUserName();
    }

    /**
     * Records a server timestamp together with the local clock reading taken now. getServerTime
     * then adds the local time elapsed since: set to 1000 at local 5000 and read at local 5300, it
     * gives 1300.
     */
    public static void setServerTime(long time) {
        serverTime = time;
        localTimeBase = System.currentTimeMillis();
    }

    public static long getServerTime() {
        if (serverTime != 0) {
            return serverTime + (System.currentTimeMillis() - localTimeBase);
        } else {
            return System.currentTimeMillis();
        }
    }

    public static String getFormatToday() {
        return getFormatTime(System.currentTimeMillis());
    }

    public static String getFormatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(time));
    }

    public static void saveLog(String log) {

    }

    public static void saveLog(String name, String log) {

    }

}
