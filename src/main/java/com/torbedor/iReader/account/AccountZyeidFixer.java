/*
 * Fetches the account's zyeid from the server and stores it in Account when the reply has code 0
 * and a nonempty value. fix posts the user name, signed through AccountLoginBase.addSignParam, and
 * reports start and completion to callback when one is set. A static lastFixTime throttles all
 * instances together to one request per two minutes.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;

import org.json.JSONObject;

public class AccountZyeidFixer {
    private CachedHttpClient fixChannel;
    private FixListener callback;
    private int resultCode;
    private static long lastFixTime;


    private static final int FIX_INTERVAL_MS = 2 * 60 * 1000;

    class FixRequestKeys {
        // [param] args for fix account request
        static final String KEY_USER_NAME = "user_name";
    }

    class FixResponseKeys {
        static final String KEY_CODE = "code";
        static final String KEY_BODY = "body";
        static final String KEY_ZYEID = "zyeid";
    }


    public void fix(String name) {
        long curTime = System.currentTimeMillis();
        // Math.abs also throttles after the clock moves backward. For example, a call 90 s after
        // the last one returns without a request, while one at 120 s proceeds. The time is stored
        // before sending, so failed requests count too.
        if (Math.abs(curTime - lastFixTime) < FIX_INTERVAL_MS) {
            return;
        }

        lastFixTime = curTime;

        fixChannel = new CachedHttpClient(new HttpChannelListener() {
            @Override
            public void onHttpEvent(int event, Object obj) {
                switch (event) {
                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                        boolean result = parseFixResult((String) obj);
                        if (callback != null) {
                            callback.onFixComplete(result, resultCode);
                        }
                        break;
                    }
                    case HttpConstants.EVENT_ON_ERROR:
                        if (callback != null) {
                            // Network failures report -1 here; a server code read by
                            // parseFixResult is reported from resultCode instead.
                            callback.onFixComplete(false, -1);
                        }
                        break;
                }
            }

        });

        Map<String, String> postData = buildFixParams(name);
        if (callback != null) {
            callback.onFixStart();
        }

        // post the request
        fixChannel.onPost(URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID), postData);
    }

    private Map<String, String> buildFixParams(String name) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(FixRequestKeys.KEY_USER_NAME, name);
        AccountLoginBase.addSignParam(postData);
        return postData;
    }


    /**
     * Returns false on a nonzero code, an empty zyeid or malformed JSON; resultCode holds the
     * server code whenever one was read.
     */
    private boolean parseFixResult(String json) {
        boolean success = false;
        try {
            JSONObject root = new JSONObject(json);
            resultCode = root.getInt(FixResponseKeys.KEY_CODE);
            if (resultCode == 0) {
                JSONObject body = root.getJSONObject(FixResponseKeys.KEY_BODY);
                String zyeid = body.getString(FixResponseKeys.KEY_ZYEID);
                if (!TextUtils.isEmpty(zyeid)) {
                    Account.getInstance().setAccountZyeid(zyeid);
                    success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

}
