/*
 * Loads the user's profile for the “mine” screen: each fetch first parses a cached copy from disk,
 * then posts the user name and sign parameters to MineUrls.URL_DATA. Both sources go through
 * parseResponse, which builds a UserProfile and reports it to the Callback. Only a network
 * response that parses is written back to the cache, on a background thread. A caller can
 * therefore get onSuccess twice for one fetch, first from the cache.
 */
package mine;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import user.UserProfile;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MineDataFetcher implements HttpEventListener {
    private static final String TAG = "MineDataFetcher";
    /**
     * The lock is static, so cache writes from every instance run one at a time.
     */
    private static Object lock = new Object();
    private HttpChannel channel;
    private boolean fetching;
    private Callback callback;

    public MineDataFetcher(Callback callback) {
        this.callback = callback;
    }

    public void fetch() {
        if (!fetching) {
            // Cleared again on EVENT_ON_ERROR, EVENT_ON_FINISH_STRING, or an encoding failure.
            fetching = true;
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("usr", Account.getInstance().getUserName());
            AccountLoginBase.addUserSignParam(postData);
            String param = Util.getUrledParamStr(postData);

            channel = new HttpChannel();
            channel.setOnHttpEventListener(this);
            try {
                // The cached profile reaches the callback before the request is started; an empty
                // read or unparsable cached text is skipped without calling onFail.
                cacheResponse();
                channel.getUrlString(URL.appendURLParamNoSign(MineUrls.URL_DATA), param.getBytes("UTF-8"));
                LOG.D(TAG, "fetch param:" + param);
            } catch (UnsupportedEncodingException e) {
                fetching = false;
                e.printStackTrace();
                callback.onFail(e);
            }
        }
    }

    public void cacheResponse() {
        String path = getCachePath();
        String json = FILE.read(path);
        if (!TextUtils.isEmpty(json)) parseResponse(json, true);
    }

    private String getCachePath() {
        // The file name is the hash code of the converted URL, so it can be negative, e.g.
        // cacheDir + "-1234", and changing the URL leaves the old cache file unread.
        return PATH.getCacheDir() + URL.toConversion(URL.appendURLParamNoSign(MineUrls.URL_DATA)).hashCode();
    }

    @Override
    public void onHttpEvent(BaseHttpRequest httpClient, int what, Object obj) {
        switch (what) {
            case HttpConstants.EVENT_ON_ERROR: {
                fetching = false;
                // EVENT_ON_ERROR is reported to the callback as a network error.
                callback.onFail(new NetworkErrorException());
            }
            break;
            case HttpConstants.EVENT_ON_FINISH_STRING: {
                fetching = false;
                String json = (String) obj;
                parseResponse(json, false);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The callback runs before the cache write, and parse failures of cached text never reach
     * onFail.
     */
    private boolean parseResponse(String json, boolean fromCache) {
        LOG.D(TAG, "parseResponse json  " + json);
        boolean result;
        try {
            UserProfile data = new UserProfile(json);
            callback.onSuccess(data);
            if (!fromCache) saveToCache(getCachePath(), json);
            result = true;
        } catch (JSONException | JSONCodeException e) {
            e.printStackTrace();
            if (!fromCache) callback.onFail(e);
            result = false;
        }
        return result;
    }

    /**
     * A new thread is started for each save, and getBytes uses the platform default charset.
     */
    private void saveToCache(final String path, final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    FILE.createDirWithFile(path);
                    FILE.writeFile(json.getBytes(), path);
                }
            }
        }).start();
    }

    /**
     * onFail receives UnsupportedEncodingException, NetworkErrorException, JSONException or
     * JSONCodeException from this class.
     */
    public interface Callback {
        void onSuccess(UserProfile data);

        void onFail(Exception e);
    }
}
