/*
 * Keeps one shared avatar frame configuration, backed by a JSON string stored in SPHelperTemp
 * under AvatarFrameParser.cacheKey(). requestData fetches the configuration over HTTP. On a
 * success code it hands the "data" object to saveData, which parses it into memory and persists
 * the raw string, and then tells the registered listener. getData re-reads the cached string on
 * every call, so readers see the last saved payload. One ReentrantLock serialises getData,
 * saveData and resetData over the shared data field and the cache.
 */
package com.torbedor.iReader.uploadicon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AvatarFrameManager {

    private AvatarData data = new AvatarData();
    private MineRely.IRequestListener requestListener;
    private ReentrantLock lock = new ReentrantLock();
    private static AvatarFrameManager instance;

    private AvatarFrameManager() {
    }

    /**
     * 获取单例
     */
    public static AvatarFrameManager getInstance() {
        // Checks once without locking for the common case, then again under the class lock so two
        // callers arriving together create only one instance.
        if (instance == null) {
            synchronized (AvatarFrameManager.class) {
                if (instance == null) {
                    instance = new AvatarFrameManager();
                }
            }
        }
        return instance;
    }

    public AvatarData getData() {
        lock.lock();
        try {
            // A missing or empty entry (default "") leaves the in-memory data as it is: the
            // initial AvatarData, the last saved one or a reset one.
            String json = SPHelperTemp.getInstance().getString(AvatarFrameParser.cacheKey(), "");
            if (!TextUtils.isEmpty(json)) {
                data = AvatarFrameParser.parse(json);
            }
            return data;
        } finally {
            lock.unlock();
        }
    }

    public void requestData() {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest absHttpChannel, int what, Object obj) {
                switch (what) {
                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                        String result = (String) obj;
                        try {
                            JSONObject response = new JSONObject(result);
                            // A missing code defaults to "-1", so only an explicit "0" counts as
                            // success; any other code is dropped and the listener is not called.
                            String code = response.optString("code", "-1");
                            if ("0".equals(code)) {
                                JSONObject datas = response.optJSONObject("data");
                                saveData(datas.toString());
                                if (requestListener != null) {
                                    requestListener.onLoadComplete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        });
        httpChannel.getUrlString(URL.appendURLParam(URL.URL_AVATAR_FRAME));
    }

    /**
     * store avatar frame config
     */
    public void saveData(String data) {
        lock.lock();
        try {
            // The in-memory object is replaced before the raw string is persisted, and both come
            // from the same input string.
            this.data = AvatarFrameParser.parse(data);
            SPHelperTemp.getInstance().setString(AvatarFrameParser.cacheKey(), data);
        } finally {
            lock.unlock();
        }
    }

    /**
     * reset avatar frame config
     */
    public void resetData() {
        lock.lock();
        try {
            // Clears only the in-memory object; the cached string is untouched, so the next
            // getData re-parses it if it is non-empty.
            data.reset();
        } finally {
            lock.unlock();
        }
    }

    public void setRequestListener(MineRely.IRequestListener requestListener) {
        // Not guarded by the lock; the HTTP callback reads this field after a successful response.
        this.requestListener = requestListener;
    }
}
