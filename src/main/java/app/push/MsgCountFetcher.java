/*
 * fetch opens an HttpChannel and listens on it before requesting the URL with the common
 * parameters appended. A finished response calls exactly one of onSuccess or onFail, and so does a
 * network error. Other event types are ignored.
 */
package app.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server, per message module, how many new messages there are and when the newest came.
 */
public class MsgCountFetcher {

    public static class MsgCount {
        public String type;
        public int num;
        /** Time of the newest message, 0 when there is none. */
        public long time;
    }

    public interface FetchCallback {
        void onSuccess(List<MsgCount> msgCountList);

        void onFail(Exception e);
    }

    public void fetch(String url, final FetchCallback callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                // The response is expected as {"code":0,"body":[{"type":…,"num":…,"time":…}]}.
                if (eventType == HttpConstants.EVENT_ON_FINISH_STRING) {
                    List<MsgCount> counts = new ArrayList<MsgCount>();
                    try {
                        JSONObject root = JSON.parseObject((String) data);
                        int code = root.getIntValue("code");
                        if (code != 0) {
                            // A non-zero code becomes a JSONCodeException carrying the server's
                            // msg and is passed to onFail.
                            throw new JSONCodeException(code, root.getString("msg"));
                        }
                        JSONArray body = root.getJSONArray("body");
                        // A missing body gives an empty list and still counts as success.
                        for (int i = 0; body != null && i < body.size(); i++) {
                            // Each element is mapped onto MsgCount by field name.
                            counts.add(body.getObject(i, MsgCount.class));
                        }
                    } catch (Exception e) {
                        callback.onFail(e);
                        // The early return keeps onSuccess from running after a failure. onSuccess
                        // is called outside the try, so an exception it throws is not reported as
                        // onFail.
                        return;
                    }
                    callback.onSuccess(counts);
                } else if (eventType == HttpConstants.EVENT_ON_ERROR) {
                    // For errors, the event data is reported as the exception message.
                    callback.onFail(new Exception(String.valueOf(data)));
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url));
    }
}
