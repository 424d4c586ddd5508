package com.torbedor.iReader.message.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one message action to the server. A path starting with "?" is a query of the app entry
 * ("?ca=..."), any other path is taken from the server root.
 */
public class ActionFetcher {

    static String buildUrl(String path) {
        String base = path.startsWith("?") ? URL.URL_BASE_PHP + "/zybook3/app/app.php" : URL.URL_BASE_PHP;
        return URL.appendURLParam(base + path);
    }

    /** Posts the parameters; the server's reply comes back as a DataResult with its code. */
    public void fetch(String path, Map<String, String> params, final ActionCallback<Object> callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                if (eventType == HttpConstants.EVENT_ON_FINISH_STRING) {
                    try {
                        JSONObject root = JSON.parseObject((String) data);
                        DataResult<Object> result = new DataResult<Object>();
                        result.code = root.getIntValue("code");
                        result.msg = root.getString("msg");
                        result.body = root.get("body");
                        callback.onActionSuccess(result);
                    } catch (Exception e) {
                        callback.onActionFailed(e);
                    }
                } else if (eventType == HttpConstants.EVENT_ON_ERROR) {
                    callback.onActionFailed(data);
                }
            }
        });
        channel.onPost(buildUrl(path), params == null ? new HashMap<String, String>() : params);
    }

    /** Gets the path; the reply text comes back as it is. */
    public void fetchByGet(String path, final ActionCallback<String> callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                if (eventType == HttpConstants.EVENT_ON_FINISH_STRING) {
                    callback.onActionSuccess((String) data);
                } else if (eventType == HttpConstants.EVENT_ON_ERROR) {
                    callback.onActionFailed(data == null ? null : String.valueOf(data));
                }
            }
        });
        channel.getUrlString(buildUrl(path));
    }
}
