/*
 * Fetches a server time stamp over HTTP and hands it to a DrmTimeStampListener. It also keeps a
 * per-book byte array in shared preferences, Base64-encoded under a key made of SP_KEY_DRM_PREFIX
 * plus the book path name. Results from getTimeStamp go to whatever listener the field holds when
 * the response arrives, so setDRMTimeStampListener should be called before the request. The static
 * getDrmCore and setDrmCore pair shares no state with the time stamp path.
 */
package com.torbedor.iReader.core.drm;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import app.dns.DnsManager;

import org.json.JSONObject;

public class DRMHelper {
    private HttpChannel httpChannel;

    private DrmTimeStampListener timeStampListener;

    public DRMHelper() {
    }

    public void setDRMTimeStampListener(DrmTimeStampListener l) {
        timeStampListener = l;
    }

    public void getTimeStamp() {
        LOG.time("DRMHelper getTimeStamp 1");
        // A network type of -1 is reported at once as an error with a null message, and no request
        // is sent.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (timeStampListener != null) {
                timeStampListener.onError(null);
            }
        } else {
            LOG.time("DRMHelper getTimeStamp 2");
            // Each call builds a new channel and overwrites the field.
            httpChannel = new HttpChannel();
            LOG.time("DRMHelper getTimeStamp 2.1");
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int event, Object obj) {
                    switch (event) {
                        // Event 0 forwards the raw response object, or null, as the error message.
                        case 0:
                            if (timeStampListener != null)
                                timeStampListener.onError((String) (obj == null ? null : obj));
                            break;
                        case 5:
                            // Event 5 treats obj as the response body. An empty or null parse
                            // result is reported as an error carrying that raw body.
                            String timeStamp = parseTimeStamp((String) obj);
                            if (!TextUtils.isEmpty(timeStamp)) {
                                if (timeStampListener != null)
                                    timeStampListener.onComplete(timeStamp);
                            } else {
                                if (timeStampListener != null)
                                    timeStampListener.onError((String) (obj == null ? null : obj));
                            }
                            break;
                    }
                }
            });
            LOG.time("DRMHelper getTimeStamp 2.2");
            // Common parameters are appended without a signature, and then DnsManager may rewrite
            // the URL before the GET is sent.
            String url = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);
            LOG.time("DRMHelper getTimeStamp 2.3");
            url = DnsManager.getInstance().getFixedUrl(url);
            LOG.time("DRMHelper getTimeStamp 2.4");
            httpChannel.getUrlString(url);
            LOG.time("DRMHelper getTimeStamp 3");
        }
    }

    /**
     * Returns body.timeStamp only when the top-level code is 0. Any other code, or any exception
     * while parsing, returns null. For example, {"code":0,"body":{"timeStamp":"X"}} yields "X".
     */
    private String parseTimeStamp(String response) {
        String timeStamp = null;
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            if (code == 0) {
                JSONObject body = json.getJSONObject("body");
                timeStamp = body.getString("timeStamp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeStamp;
    }

    public static final String SP_KEY_DRM_PREFIX = "DRM_CORE_PREFIX_";

    /**
     * Copies the stored bytes into the caller's drmCore buffer and returns true only when a value
     * exists and its decoded length equals drmCore.length. For a 16-byte buffer, a stored value
     * that decodes to 16 bytes is copied. Any other length leaves the buffer untouched and returns
     * false, as do an empty name or a null buffer.
     */
    @Keep
    public static boolean getDrmCore(String bookPathName, byte[] drmCore) {
        if (!TextUtils.isEmpty(bookPathName)) {
            if (null != drmCore) {
                String key = SP_KEY_DRM_PREFIX + bookPathName;
                String drmIdStr = SPHelper.getInstance().getString(key, null);
                if (drmIdStr != null) {
                    byte[] tempDrmCore = Base64.decode(drmIdStr, Base64.DEFAULT);
                    if (tempDrmCore.length == drmCore.length) {
                        System.arraycopy(tempDrmCore, 0, drmCore, 0, drmCore.length);
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Overwrites any earlier value for the same book. Base64.DEFAULT may insert line breaks, which
     * Base64.decode in getDrmCore accepts.
     */
    @Keep
    public static void setDrmCore(String bookPathName, byte[] drmCore) {
        String key = SP_KEY_DRM_PREFIX + bookPathName;
        SPHelper.getInstance().setString(key, new String(Base64.encode(drmCore, Base64.DEFAULT)));
    }

}
