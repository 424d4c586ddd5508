/*
 * Builds the request URL from the book and chapter ids and fetches it as a string through an
 * HttpChannel. In the HTTP callback it parses the answer, then posts the outcome through a
 * main-looper handler. A network error and an answer that can't be read both reach the listener as
 * onLoadFail.
 */
package com.torbedor.iReader.ui.fetcher;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * Asks the server whether the book's chapter can be read through a membership. The answer is
 * {"code":0,"body":{"vBuy":1,"isVipUser":0,"isVipBook":1,"svip":{...}}}; anything else is a
 * failure. The listener hears on the main thread.
 */
public class VipFetcher {

    public interface VipLoadListener {
        void onLoadSuccess(VipBean bean);

        void onLoadFail();
    }

    private static final String URL_VIP = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Vip";

    private final VipLoadListener mListener;
    /**
     * Posts results to the main thread, whichever thread the HTTP callback runs on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public VipFetcher(VipLoadListener listener) {
        mListener = listener;
    }

    public void fetchVip(String bookId, String chapterId) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int eventType, Object data) {
                // Other event types are ignored; only finish and error reach the listener.
                if (eventType == HttpConstants.EVENT_ON_FINISH_STRING || eventType == HttpConstants.EVENT_ON_ERROR) {
                    // A null bean stands for both a network error and a bad answer; it is final so
                    // the Runnable can capture it.
                    final VipBean bean = eventType == HttpConstants.EVENT_ON_ERROR ? null : parse((String) data);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bean != null) {
                                mListener.onLoadSuccess(bean);
                            } else {
                                mListener.onLoadFail();
                            }
                        }
                    });
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL_VIP + "&bid=" + bookId + "&cid=" + chapterId));
    }

    private static VipBean parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing code reads as -1 and counts as a failure.
            if (obj.optInt("code", -1) != 0) {
                return null;
            }
            // getJSONObject throws when body is missing, which the catch turns into null.
            return bean(obj.getJSONObject("body"));
        } catch (Exception e) {
            return null;
        }
    }

    private static VipBean bean(JSONObject obj) {
        VipBean bean = new VipBean();
        // optInt gives 0 for missing fields, so absent flags read as 0.
        bean.vBuy = obj.optInt("vBuy");
        bean.isVipUser = obj.optInt("isVipUser");
        bean.isVipBook = obj.optInt("isVipBook");
        JSONObject svip = obj.optJSONObject("svip");
        if (svip != null) {
            // Recursion fills the nested tier the same way; its own svip stays null unless the
            // answer nests one more.
            bean.svip = bean(svip);
        }
        return bean;
    }
}
