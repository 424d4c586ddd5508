/*
 * Builds and posts a binary upload over OkHttp. buildFormBody makes a form-style string from extra
 * parameters, an optional raw body string, the topic and the message's MD5; packBody puts that
 * string and the raw message bytes each behind a four-byte length. openUrl returns only the status
 * code, while postUrlString rewrites the URL through UrlTransformer first and returns the response
 * text. Parameters and bodyString stay on the instance for every later request until openUrl fails
 * and clears the parameters.
 */
package app.logupload;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.UrlTransformer;
import neterror.NetworkErrorUploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUploader {

    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_MESSAGE_MD5 = "messageMD5";
    /**
     * Raw text spliced into the form string as it is; StringUtil.isEmptyNull decides whether it is
     * left out.
     */
    private String bodyString = null;
    /**
     * 增加参数的定义，可以在客户端增加一些埋点必需的信息.
     */
    private ArrayMap<String, String> parameters = new ArrayMap<String, String>();

    private final static int CONNECT_TIMEOUT = 5 * 1000; // 5秒
    private final static int READ_TIMEOUT = 20 * 1000; // 20秒

    public HttpUploader() {
    }

    /**
     * Throws when indexOf finds '=' or '&' past index 0, because buildFormBody joins pairs with
     * those characters unescaped. A repeated key replaces its earlier value.
     */
    public void addParameter(String key, String value) throws IOException {
        if ((key.indexOf("=") > 0) || (key.indexOf("&") > 0) || (value.indexOf("=") > 0) || (value.indexOf("&") > 0)) {
            throw new IOException("The parameter can not has '=' or '&'");
        }
        parameters.put(key, value);
    }

    public void setBodyStr(String bodyStr) {
        bodyString = bodyStr;
    }

    /**
     * Gives the HTTP status, or 0 when anything at all is thrown; the body is never read. Only a
     * failure empties the extra parameters.
     */
    public int openUrl(String topic, String urlStr, byte[] message) throws Exception {
        int resCode = 0;
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody;//请求体
            Request.Builder requestBuilder = new Request.Builder().url(urlStr);
            requestBuilder.addHeader("Content-Type", CONTENT_TYPE_FORM);
            byte[] postEntity = buildFormBody(topic, message);
            requestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE_FORM), postEntity);
            requestBuilder.post(requestBody);
            Request okHttpRequest = requestBuilder.build();
            Call call = okHttpClient.newCall(okHttpRequest); //创建请求
            Response response = call.execute(); //执行请求
            resCode = response.code();
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
            clearParameters();
            resCode = 0;
        }

        return resCode;
    }

    /**
     * Returns text only for status 200, otherwise null. Errors reach NetworkErrorUploader only for
     * URLs with the pflog path; other endpoints just print the trace.
     */
    public String postUrlString(String topic, String urlStr, byte[] message) throws Exception {
        String rs_content = null;
        try {
            urlStr = UrlTransformer.transformUrl(urlStr);
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody;//请求体
            Request.Builder requestBuilder = new Request.Builder().url(urlStr);
            requestBuilder.addHeader("Content-Type", CONTENT_TYPE_FORM);
            byte[] postEntity = buildFormBody(topic, message);
            requestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE_FORM), postEntity);
            requestBuilder.post(requestBody);
            Request okHttpRequest = requestBuilder.build();
            Call call = okHttpClient.newCall(okHttpRequest); //创建请求
            Response response = call.execute(); //执行请求
            int statusCode = response.code();
            if (statusCode == 200) {
                // string() reads the whole body and closes it, so this path needs no explicit
                // close.
                rs_content = response.body().string();
            } else {
                response.close();
                if (!StringUtil.isEmpty(urlStr) && urlStr.contains("log_agent/pflog?user_id=")) {
                    NetworkErrorUploader.getInstance().postMonitorNetError(urlStr, null, statusCode);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!StringUtil.isEmpty(urlStr) && urlStr.contains("log_agent/pflog?user_id=")) {
                NetworkErrorUploader.getInstance().postMonitorNetError(urlStr, e, 0);
            }
        }

        return rs_content;
    }

    private void clearParameters() {
        parameters.clear();
    }

    /**
     * One parameter k=v, no bodyString and topic t give "k=v&topic=t&messageMD5=" plus 32 hex
     * digits. The checksum covers the raw message only.
     */
    private byte[] buildFormBody(String topic, byte[] message) throws IOException {
        StringBuilder paramters = new StringBuilder();
        for (String key : parameters.keySet()) {
            paramters.append(key);
            paramters.append("=");
            paramters.append(parameters.get(key));
            paramters.append("&");
        }
        if (!StringUtil.isEmptyNull(bodyString)) {
            paramters.append(bodyString);
            paramters.append("&");
        }
        paramters.append(KEY_TOPIC);
        paramters.append("=");
        paramters.append(topic);
        paramters.append("&");
        paramters.append(KEY_MESSAGE_MD5);
        paramters.append("=");
        paramters.append(md5Hex(message));
        byte[] entityBytes = packBody(paramters.toString(), message);
        return entityBytes;
    }

    /**
     * Each of the 16 digest bytes becomes two hex digits, so the result is always 32 characters.
     */
    private String md5Hex(byte[] value) throws IOException {
        MessageDigest md = null;
        byte[] buf;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(value);
            buf = md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Can't find algorithm of MD5!");
        }
        StringBuffer sb = new StringBuffer();
        for (byte b : buf) {
            sb.append(toHexPadded(b, 2));
        }
        return sb.toString();
    }

    /**
     * The 0xFF mask stops sign extension: byte -1 gives "ff", not "ffffffff"; byte 10 gives "a",
     * padded to "0a".
     */
    private String toHexPadded(byte value, int minlength) {
        String h = Integer.toHexString(value & 0xFF);
        if (h.length() < minlength) {
            for (int i = 0; i < minlength - h.length(); i++) {
                h = "0" + h;
            }
        }
        return h;
    }

    /**
     * Params "topic=t" (7 bytes) and a 3-byte message give 4 + 7 + 4 + 3 = 18 bytes. Params use
     * the platform default charset.
     */
    private byte[] packBody(String params, byte[] messages) throws IOException {
        byte[] p = params.getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(transformInt2Bytes(p.length));
        bos.write(p);
        bos.write(transformInt2Bytes(messages.length));
        bos.write(messages);
        return bos.toByteArray();
    }

    /**
     * (32 + 8 - 1) / 8 = 4 bytes, most significant first since shift starts at 24 and drops by 8:
     * 258 becomes 00 00 01 02.
     */
    public static byte[] transformInt2Bytes(int num) {
        byte[] bytes =
                new byte[(Integer.SIZE + Byte.SIZE - 1) / Byte.SIZE];
        for (int offset = 0, shift = (bytes.length - 1) * Byte.SIZE, i = 0;
             i < bytes.length;
             offset += Byte.SIZE, shift -= Byte.SIZE, i++) {
            bytes[i] = (byte) (num >>> shift);
        }
        return bytes;
    }

    /*
     * 生成随机字符串
     */
    static String randomString() {

        StringBuffer _sb = new StringBuffer();
        long time = 0;
        // Eleven characters, one per t; time % 3 picks the kind. For 0 the cast binds to time
        // before % 9, so a digit 0 to 8 is appended; 1 adds an uppercase letter and 2 a lowercase
        // one.
        for (int t = 1; t < 12; t++) {

            time = System.currentTimeMillis() + t;

            if (time % 3 == 0) {
                _sb.append((char) time % 9);
            } else if (time % 3 == 1) {

                _sb.append((char) (time % 26 + 65));
            } else {
                _sb.append((char) (time % 26 + 97));
            }
        }
        return _sb.toString();
    }
}
