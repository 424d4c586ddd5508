/*
 * Puts a response cache in front of the inherited POST. onPost builds a key from the URL, a
 * version number and the parameters, emits any stored body as EVENT_ON_CACHE_STRING, then sends
 * the network request. A CacheEventListener sits between the engine and the caller's listener and
 * forwards every event. When caching is on, it also saves finished string bodies to the entry, or
 * closes the entry on error. useCache and cacheFile are shared by onPost and that listener, so
 * they reflect only the latest call.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class CachedHttpClient extends BaseHttpClient {
	/**
	 * Entry for the most recent onPost that had caching on. A later call with caching off leaves
	 * it in place.
	 */
	private CacheFile cacheFile;
	private boolean useCache = false;
	private CacheEventListener eventForwarder = new CacheEventListener();

	/**
	 * Each event is forwarded first and cached after, so the caller gets the body even if save
	 * fails. With a null original listener nothing is forwarded or saved.
	 */
	class CacheEventListener implements HttpChannelListener {
		HttpChannelListener originalListener;

		public void setOriginalHttpEvent(HttpChannelListener listenr) {
			originalListener = listenr;
		}

		@Override
		public void onHttpEvent(int message, Object param1) {
			if (originalListener != null) {
				originalListener.onHttpEvent(message, param1);
				if (useCache && message == HttpConstants.EVENT_ON_FINISH_STRING && cacheFile != null
						&& param1 instanceof String) {
					cacheFile.save((String) param1);
				} else if (useCache && message == HttpConstants.EVENT_ON_ERROR && cacheFile != null) {
					cacheFile.close();
				}
			}
		}
	}

	/**
	 * super binds the caller's listener directly. Rebinding to eventForwarder afterwards replaces
	 * it, so every event passes through the cache step.
	 */
	public CachedHttpClient(HttpChannelListener listener) {
		super(listener);
		eventForwarder.setOriginalHttpEvent(listener);
		bindListener(eventForwarder);
	}

	@Override
	protected HttpLogger createLogger() {
		return new HttpLogger() {
			@Override
			public void I(String tag, String info) {
				LOG.I(tag, info);
			}

			@Override
			public void E(String tag, String info) {
				LOG.E(tag, info);
			}
		};
	}

	@Override
	protected NetWork createNetworkInfo() {
		return new NetWork() {
			@Override
			public int getNetWorkType() {
				return Device.getNetType();
			}
		};
	}

	/**
	 * With caching on, a non-empty cached body reaches the listener synchronously before the
	 * request is sent. The fresh body later overwrites it in the entry.
	 */
	public void onPost(String url, HashMap<String, String> paramArray, boolean useCache, int version) {
		this.useCache = useCache;
		if (this.useCache) {
			cacheFile = new FileResponseCache(handleError(url) + version + joinParams(paramArray));
			if (cacheFile.exists()) {
				String cache = cacheFile.load();
				if (!TextUtils.isEmpty(cache)) {
					eventForwarder.onHttpEvent(HttpConstants.EVENT_ON_CACHE_STRING, cache);
				}
			}
		}
		super.onPost(url, paramArray);
	}

	/**
	 * Joins each key and value with no separator, in map iteration order, so {a=1,b=2} may give
	 * "a1b2". A null or empty map gives "".
	 */
	private String joinParams(Map<String, String> params) {
		String temp = "";

		if (params != null && params.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.append(entry.getKey()).append(entry.getValue());
			}
			temp = builder.toString();
		}

		return temp;
	}

	// Builds the cache key: the url without per-user query params, plus the account's url params.
	private String handleError(String url) {
		StringBuilder sb = new StringBuilder();
		try {
			int index = url.indexOf("?");
			final int len = url.length();

			String urlBase = index >= 0 ? url.substring(0, index) : url;
			sb.append(urlBase);
			sb.append("?");

			// Query parts that start with any listed prefix are dropped. Each kept part gets a
			// trailing "&", so the account param follows directly.
			if (index > 0) {
				final String[] pas = url.substring(index + 1, len).split("&");
				final int size = pas.length;
				String line;
				for (int i = 0; i < size; i++) {
					line = pas[i];
					if (!line.startsWith("usr") && !line.startsWith("rgt") && !line.startsWith("zysid")
							&& !line.startsWith("zyeid") && !line.startsWith("p1=") && !line.startsWith("p3=")
							&& !line.startsWith("p21=")) {
						sb.append(line);
						sb.append("&");
					}
				}
			}
			sb.append(Account.getInstance().getUrlParam());
		} catch (Exception e) {
			sb.setLength(0);
			sb.append(url);
		}
		return sb.toString();
	}

	@Override
	protected String filterUrl(String originUrl) {
		return UrlTransformer.transformUrl(originUrl);
	}
}
