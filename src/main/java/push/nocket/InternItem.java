/*
 * Turns a pushed payload into an action code, a typed body and a validity window. When isDec is
 * set, parserData first runs the text through EncodeUtil.decode and then DES decryption with the
 * fixed DESKEY. It then copies action, body.type, body.data and the expire start and end times
 * into a new item. Any parse or decrypt failure yields null instead of an exception. isValid then
 * checks the current time against that window.
 */
package push.nocket;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import util.EncodeUtil;
import util.Logger;

public class InternItem {
    public static final int ACTION_NOTIFY = 1;

    public static final String DESKEY = "DES_KEY_PLACEHOLDER";

    private static final String INTERN_ITEM_TAG = "InternIten";

    /**
     * Non-static inner class, so each body is tied to the InternItem that creates it in mBody.
     */
    public class ItemBody {
        public int mTypeId;
        public String mData;
    }

    /**具体行为，继续拆分数据得到执行行为的类型*/
    public int mAction;// 1.notify

    public ItemBody mBody = new ItemBody();

    /**有效期开始时间*/
    public long mStartTime;

    /**有效期结束时间*/
    public long mEndTime;

    /**
     * Returns null for null or empty data and for JSON missing any required key. It also returns
     * null when decryption fails, because desDecrypt returns null and new String(null) throws, and
     * that exception is caught below.
     */
    public static InternItem parserData(String data, boolean isDec) {
        InternItem item = null;

        if(!TextUtils.isEmpty(data)) {
            try {
                JSONObject jobj;
                if(isDec) {
                    byte[] bufDec = desDecrypt(EncodeUtil.decode(data), DESKEY);
                    // Decodes the decrypted bytes with the platform default charset.
                    String strDec = new String(bufDec);
                    Logger.e("parserData:解密后数据:" + strDec);
                    jobj  = new JSONObject(strDec);
                } else {
                    Logger.e("原始的数据:" + data);
                    jobj  = new JSONObject(data);
                }

                item = new InternItem();

                item.mAction = jobj.getInt("action");

                JSONObject jbody = jobj.getJSONObject("body");
                item.mBody.mTypeId = jbody.getInt("type");
                // data must be a JSON object; it is stored as its re-serialized string.
                item.mBody.mData = jbody.getJSONObject("data").toString();

                JSONObject jexpire = jobj.getJSONObject("expire");
                item.mStartTime = jexpire.getLong("start_time");
                item.mEndTime = jexpire.getLong("end_time");
            } catch (JSONException e) {
                e.printStackTrace();
                item = null;
            } catch (Exception e) {
                e.printStackTrace();
                item = null;
            }
        }

        return item;
    }

    /**
     * Both bounds are exclusive: with start 1000 and end 2000, now at 1000 or 2000 gives false and
     * 1500 gives true.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        if(now > mStartTime && now < mEndTime) {
            return true;
        }
        return false;
    }

    /**
     * DES解密数据
     */
    public static byte[] desDecrypt(byte[] datasource, String password) {
        // Any failure, such as a key shorter than eight bytes or bad padding, returns null rather
        // than throwing.
        try {
            SecureRandom random = new SecureRandom();
            DESKeySpec desKey = new DESKeySpec(password.getBytes());
            //创建一个密匙工厂，然后用它把DESKeySpec转换成
            //一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            //Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");
            //用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, securekey, random);
            //真正开始解密操作

            return cipher.doFinal(datasource);
        } catch (Exception e) {
        }
        return null;
    }
}
