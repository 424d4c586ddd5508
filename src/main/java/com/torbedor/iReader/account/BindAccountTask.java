/*
 * Binds a third-party platform login to the current account by posting an encrypted bind payload
 * and reporting progress through an AccountBindCallback. bunding checks its inputs, calls newTask,
 * builds the request and posts it. The shared httpListener then reports onBundCancel whenever
 * isVaild() is false, and a result otherwise. The platform credentials are serialized to JSON and
 * encrypted with a random eight-digit key, and that key is itself encrypted with RsaUtil and sent
 * alongside. The optional nick, avatar and merged values are read when the request is built, so
 * they must be set before bunding.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

public class BindAccountTask extends AccountLoginBase {
	
	class BindInfoKeys
	{
		static final String KEY_DES_KEY = "DesKey";
		static final String KEY_DATA = "Data";
		
		static final String KEY_UID = "uid";
		static final String KEY_PKG_NAME = "pkg_name";
		static final String KEY_PLATFORM = "platform";
		static final String KEY_AUTH_MODE = "auth_mode";
		static final String KEY_AUTH_TOKEN = "auth_token";
		static final String KEY_EXPIRES_IN = "expires_in";
		static final String KEY_REFRESH_TOKEN = "refresh_token";
		static final String KEY_REFRESH_EXPIRES_IN = "refresh_expires_in";
		static final String KEY_NICK = "nick";
		static final String KEY_AVATAR = "avatar";
	}
	
	class BindRequestKeys
	{
	    static final String KEY_BIND_INFO = "bindinfo";
	    static final String KEY_IMEI = "imei";
	    static final String KEY_DEVICE = "device";
	    static final String KEY_CHANNEL_ID = "channel_id";
	    static final String KEY_VERSION_ID = "version_id" ;
	    static final String KEY_VER = "ver";
	    static final String KEY_USER_NAME="user_name";
	    static final String KEY_IS_BIND_ME ="is_bindme";
	    static final String KEY_IS_MERGE_ME ="is_mergeme";
	}
    /**
     * May be null, in which case every callback below is skipped.
     */
    public AccountBindCallback mBundingCallback;
    
    private String nick;
    private String avatar;
    
    private boolean merged;
    
    private CachedHttpClient httpTask;
    
    /**
     * A finished reply goes through applyLoginResponse, and its result, resultCode and message are
     * passed to onBundComplete; a network error reports failure with code -1 and an empty message.
     */
    private HttpChannelListener httpListener = new HttpChannelListener(){
        @Override
        public void onHttpEvent(int msgType, Object obj) {
            boolean ret = false;
            switch (msgType) {
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if(!isVaild()) {
                        if(mBundingCallback != null)
                            mBundingCallback.onBundCancel();
                        break;
                    }
                    ret = applyLoginResponse((String) obj);
                    LOG.I("LOG", "Ret:" + ret + " mErrorno:" + resultCode);
                    if(mBundingCallback != null)
                        mBundingCallback.onBundComplete(ret, resultCode, message);
                    break;

                case HttpConstants.EVENT_ON_ERROR:
                    LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                    if(!isVaild()) {
                        if(mBundingCallback != null)
                            mBundingCallback.onBundCancel();
                        break;
                    }

                    if(mBundingCallback != null)
                        mBundingCallback.onBundComplete(false, -1, "");
                    break;
            }
        }
    };
    
    /**
     * Sends no refresh token or refresh expiry, so those keys are left out of the payload.
     */
    public void bunding(String platform, int authMode, String uid, String token, String expires){
        bunding(platform, authMode, uid, token, expires,null,null);
    }
    
    public void bunding(String platform, int authMode, String uid, String token, String expires, String refreshToken, String refreshExpires) {
        // Platform, uid and token are required; if any is empty, onBundCancel fires and nothing is
        // sent.
        if(TextUtils.isEmpty(platform) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            if(mBundingCallback != null)
                mBundingCallback.onBundCancel();
            return;
        }
        newTask();

        Map<String, String> params = buildBindRequest(platform, authMode, uid, token, expires, refreshToken, refreshExpires);
        httpTask = new CachedHttpClient(httpListener);
        // onBundStart fires only after the request map is built and before the post begins.
        if(mBundingCallback != null)
            mBundingCallback.onBundStart();
        httpTask.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PLATFORM_LOGIN), params);
    }


    public void setBundingCallback(AccountBindCallback cb) {
        mBundingCallback = cb;
    }

    /**
     * These setters keep their values on the instance and are reused by every later bunding call
     * until changed.
     */
    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public void setNick(String nick){
        this.nick = nick;
    }

    public void setAvatar(String avatar){
        this.avatar = avatar;
    }

    /**
     * 生成账号绑定数据
     */
    private Map<String, String> buildBindRequest(String platform, int authMode, String uid, String token, String expires, String refreshToken, String refreshExpires) {
        // Stays null if any step below throws; the catch also resets it to null.
        Map<String, String> data = null;
        try {
        	SecureRandom random = new SecureRandom();
            data = new ArrayMap<String, String>();

            JSONObject objBundInfo = new JSONObject();
            objBundInfo.put(BindInfoKeys.KEY_PKG_NAME, DeviceInfor.getApkPackageName());
            objBundInfo.put(BindInfoKeys.KEY_PLATFORM, platform);
            objBundInfo.put(BindInfoKeys.KEY_AUTH_MODE, authMode);
            objBundInfo.put(BindInfoKeys.KEY_UID, uid);
            objBundInfo.put(BindInfoKeys.KEY_AUTH_TOKEN, token);
            objBundInfo.put(BindInfoKeys.KEY_EXPIRES_IN, expires);
            // Nick, avatar and the refresh values are added only when non-empty, so the server
            // sees the key as absent rather than blank.
            if(!TextUtils.isEmpty(this.nick)) {
                objBundInfo.put(BindInfoKeys.KEY_NICK, this.nick);
            }
            if(!TextUtils.isEmpty(avatar)) {
                objBundInfo.put(BindInfoKeys.KEY_AVATAR, avatar);
            }
            if(!TextUtils.isEmpty(refreshToken)){
                objBundInfo.put(BindInfoKeys.KEY_REFRESH_TOKEN, refreshToken);
            }
            if(!TextUtils.isEmpty(refreshExpires)){
                objBundInfo.put(BindInfoKeys.KEY_REFRESH_EXPIRES_IN, refreshExpires);
            }

            String bundInfo = objBundInfo.toString();
            // nextInt(89999999) returns 0 to 89999998, so adding 10000000 gives 10000000 to
            // 99999999, always eight decimal digits; for example, 0 becomes 10000000.
            String desKey = String.valueOf(random.nextInt(89999999)+10000000);
            
            // The random key is sent under DesKey after RsaUtil encryption, and the same plain key
            // encrypts the payload for Data, so both must come from this one desKey.
            String str_key=com.torbedor.iReader.tools.RsaUtil.encrypt(desKey,"MIGfMA0GCSvSYLd6RBDHOJYXX0KCNQLKwEUSnZWQLsJjoNp5nlqbBaO7vJWp33wjp5S5ag8kGyI357OF/AyzyJvElvVbQD78lELgL2UTOLYldLRvmadTGVyfKAeKfZ3BGgYMsvmbMHf+oUJ5OV7lYs7iffXvvpe5yHVImFzsCADmV+udMCcz0RUDr+6/R9LH1Z6nHNW2/KIx1aP0/kUVPUWF");
            JSONObject objBindInfo = new JSONObject();
            objBindInfo.put(BindInfoKeys.KEY_DES_KEY, str_key);
            // The payload is UTF-8 encoded, encrypted with IpsCipher under desKey and then Base64
            // encoded so it can sit inside a JSON string.
            objBindInfo.put(BindInfoKeys.KEY_DATA, BASE64.encode(com.torbedor.iReader.tools.IpsCipher.encryptIPS(bundInfo.getBytes("UTF-8"), desKey)));

            String strBindInfo = objBindInfo.toString();
            data.put(BindRequestKeys.KEY_BIND_INFO, strBindInfo);
            data.put(BindRequestKeys.KEY_IMEI, DeviceInfor.getIMEI());
            data.put(BindRequestKeys.KEY_VER, "1.0");
            data.put(BindRequestKeys.KEY_CHANNEL_ID, Device.CUSTOMER_ID);
            data.put(BindRequestKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
            data.put(BindRequestKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
            data.put(BindRequestKeys.KEY_USER_NAME, Account.getInstance().getUserName());
            // is_bindme is always sent as 1, while is_mergeme is sent only when merged is set.
            data.put(BindRequestKeys.KEY_IS_BIND_ME, "1");
            if(merged)
            	data.put(BindRequestKeys.KEY_IS_MERGE_ME, "1");
            // Called after every other entry is in place, so whatever it derives from the map sees
            // the full parameter set.
            addSignParam(data);

        } catch (Exception e) {
            // Any JSON, encoding or encryption failure drops the partial map, and the method
            // returns null.
            data = null;
        }
        return data;
    }
    

    
}
