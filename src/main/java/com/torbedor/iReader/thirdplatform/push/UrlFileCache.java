/*
 * Maps a set of URLs to local cache files, downloading any that are missing, and hands the
 * URL-to-path map to the listener once every URL has a file. Each path is the cache directory plus
 * the MD5 of the URL, so a URL always resolves to the same file. Cache hits and download
 * completions both add to one shared map under a class-wide lock. Whichever addition brings the
 * map to the set's size triggers the callback.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class UrlFileCache {
    public interface OnFilesFinishListener {
        void onFinish(Map<String, String> list);
    }

    public UrlFileCache() {
    }

    public static void getUrlFiles(final Context context, final OnFilesFinishListener listener, HashSet<String> urls) {
        // Null or empty input reports null, not an empty map.
        if (urls == null || urls.isEmpty()) {
            if (listener != null) {
                listener.onFinish(null);
            }
            return;
        }
        final ArrayMap<String, String> filePaths = new ArrayMap<String, String>();
        // The set holds no duplicates, so each URL adds one distinct key. For example, with 3 URLs
        // of which 2 are cached, the loop brings the map to 2 and the third download's completion
        // makes it 3.
        final int total = urls.size();
        Iterator<String> iterator = urls.iterator();
        while (iterator.hasNext()) {
            final String url = iterator.next();
            // The cache key uses the bare URL, while the request below uses the URL with appended
            // parameters.
            final String filePath = PATH.getCacheDir() + MD5.getMD5(url);
            if (FILE.isExist(filePath)) {
                // This is the same lock the download callback uses, so the put and the size check
                // happen together.
                synchronized (UrlFileCache.class) {
                    filePaths.put(url, filePath);
                    if (filePaths.size() == total && listener != null) {
                        listener.onFinish(filePaths);
                    }
                }
                continue;
            }
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object obj) {
                    switch (event) {
                        // Only EVENT_ON_FINISH_FILE records the file. If some url never reports it,
                        // the map stays short of total and onFinish is not called.
                        case HttpConstants.EVENT_ON_FINISH_FILE:
                            synchronized (UrlFileCache.class) {
                                filePaths.put(url, filePath);
                                if (filePaths.size() == total && listener != null) {
                                    listener.onFinish(filePaths);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            httpChannel.getUrlFile(URL.appendURLParam(url), filePath);
        }
    }
}
