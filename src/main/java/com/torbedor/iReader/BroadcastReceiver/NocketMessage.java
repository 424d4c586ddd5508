/*
 * Parses a nocket message from an encoded string: the string is decoded, DES-decrypted with a
 * fixed key, then read as JSON into an action, a body (type id, user name, data) and an expire
 * window. parserData returns null on any failure, so callers only null-check. isValid checks the
 * window against phone time.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.text.TextUtils;

import util.EncodeUtil;
import util.Logger;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class NocketMessage {
    /**
     * 操作类型：通知
     */
    public static final int ACTION_NOTIFY = 1;

    private static final String TAG = "InternIten";
    /**
     * 解密DES使用
     */
    public static final String DESKEY = "CHANGEME";

    /**
     * Inner class, so each body belongs to a NocketMessage; mBody is created with the message and
     * is never null.
     */
    public class NocketMessageBody {
        public int mTypeId; //type id：消息type id
        public String mUserName; //user_name 判断该消息是否为当前用户收到
        public String mData; //data 当前消息的具体内容
    }

    /**
     * 此消息的一些操作：1 通知
     */
    public int mAction;
    /**
     * 此消息的body
     */
    public NocketMessageBody mBody = new NocketMessageBody();

    /**
     * 此消息生效的起始时间
     */
    public long mStartTime;
    /**
     * 此消息生效的结束时间
     */
    public long mEndTime;


    /**
     * 把原始数据解析为消息
     * @return 解析失败返回null
     */
    public static NocketMessage parserData(String data, boolean isDec) {
        NocketMessage internItem = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonDesec = null;
                if (isDec) {
                    // If desDecrypt returns null, new String(null) throws below, and the catch
                    // turns that into a null result.
                    byte[] bufDec = desDecrypt(EncodeUtil.decode(data), DESKEY);
                    String decryptData = new String(bufDec);
                    Logger.e("parserData:解密后数据:" + decryptData);
                    jsonDesec = new JSONObject(decryptData);
                } else {
                    Logger.e("原始的数据:" + data);
                    jsonDesec = new JSONObject(data);
                }
                internItem = new NocketMessage();
                // action, body, body.type, expire, start_time and end_time are required; any of
                // them missing throws and yields null.
                internItem.mAction = jsonDesec.getInt("action");
                JSONObject bodyJson = jsonDesec.getJSONObject("body");
                internItem.mBody.mTypeId = bodyJson.getInt("type");
                // optString gives an empty string when user_name is absent, which the receiver
                // treats as no match.
                internItem.mBody.mUserName = bodyJson.optString("user_name");
                // mData stays null when "data" is absent or not an object.
                JSONObject objData = bodyJson.optJSONObject("data");
                if (objData != null) {
                    internItem.mBody.mData = objData.toString();
                }
                JSONObject objExpire = jsonDesec.getJSONObject("expire");
                internItem.mStartTime = objExpire.getLong("start_time");
                internItem.mEndTime = objExpire.getLong("end_time");
            } catch (JSONException e) {
                e.printStackTrace();
                internItem = null;
            } catch (Exception e) {
                e.printStackTrace();
                internItem = null;
            }
        }
        return internItem;
    }

    /**
     * 判断是否有效
     */
    public boolean isValid() {
        long currentTime = System.currentTimeMillis();
        // Both ends are exclusive: with start 1000 and end 2000, only times 1001 to 1999 are
        // valid.
        if (currentTime > mStartTime && currentTime < mEndTime
                ) {
            return true;
        }
        return false;
    }

    /**
     * Description 根据键值进行解密 
     *  
     * @param key 密钥
     * @return 解密失败返回null
     */
    public static byte[] desDecrypt(byte[] data, String key) {

        // Any failure, such as a key shorter than 8 bytes for DESKeySpec or a wrong padding, is
        // swallowed and returns null.
        byte[] bt = null;
        try {
            // 一个随机数源 (可选).
            SecureRandom sr = new SecureRandom();

            // 一个DESKeySpec 对象
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            // 创建一个秘密密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            // 将 DESKeySpec 对象转换成一个SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(dks);

            // Cipher 对象实际完成解密
            Cipher cipher = Cipher.getInstance("DES");

            // 初始化 Cipher 对象，设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            // 正式执行解密操作
            bt = cipher.doFinal(data);
        } catch (Exception e) {

        }
        // null means decryption failed; otherwise these are the plaintext bytes.
        return bt;
    }
}
