/*
 * Builds GET paths for a module's message groups or for one group's message list, URL-encoding
 * each query value. Each request goes through a fresh HttpChannel. Because the paths begin with
 * "/", ActionFetcher.buildUrl resolves them against the server root. The reply JSON becomes a
 * DataResult holding a MsgBody. A nonzero code, a missing body, a parse error or a network error
 * all end in onFail, and only a complete result reaches onComplete.
 */
package com.torbedor.iReader.message.data;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

/**
 * Fetches the message lists: the groups of a module, and the messages of a group page by page
 * from the last id seen (empty for the first page).
 */
public class MsgFetcher {

    public void fetchGroups(String moduleType, DataCallback<DataResult<MsgBody>> callback) {
        fetch("/zybk/api/message/groups?moduleType=" + encode(moduleType), callback);
    }

    public void fetchMessage(String moduleType, String groupType, String lastId, DataCallback<DataResult<MsgBody>> callback) {
        fetch("/zybk/api/message/list?moduleType=" + encode(moduleType) + "&groupType=" + encode(groupType)
                + "&lastId=" + encode(lastId), callback);
    }

    /**
     * A null value becomes an empty one, so a null lastId sends "lastId=" with nothing after it.
     * Uri.encode escapes separators, so a value such as "a&b" is sent as "a%26b" and cannot split
     * the query.
     */
    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    private void fetch(String path, final DataCallback<DataResult<MsgBody>> callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                if (eventType == HttpConstants.EVENT_ON_FINISH_STRING) {
                    try {
                        JSONObject root = JSON.parseObject((String) data);
                        int code = root.getIntValue("code");
                        // The code is checked before the body is read, and the server's msg
                        // travels inside the JSONCodeException.
                        if (code != 0) {
                            throw new JSONCodeException(code, root.getString("msg"));
                        }
                        DataResult<MsgBody> result = new DataResult<MsgBody>();
                        result.code = code;
                        result.msg = root.getString("msg");
                        // Maps the "body" object onto MsgBody through its setters. An absent body
                        // gives null.
                        result.body = root.getObject("body", MsgBody.class);
                        if (result.body == null) {
                            throw new JSONCodeException(code, "no body");
                        }
                        callback.onComplete(result);
                    } catch (Exception e) {
                        callback.onFail(e);
                    }
                } else if (eventType == HttpConstants.EVENT_ON_ERROR) {
                    // The error data is wrapped as text, and null data becomes the string "null".
                    callback.onFail(new Exception(String.valueOf(data)));
                }
            }
        });
        // For example, "/zybk/api/message/groups?moduleType=x" does not start with "?", so the
        // base is URL.URL_BASE_PHP rather than the app entry.
        channel.getUrlString(ActionFetcher.buildUrl(path));
    }
}
