/*
 * Parses the ad platform record: a required numeric id, an optional access type and show time, and
 * an optional list of key/value pairs kept in a map. isNoLimitShow treats a show time of zero or
 * less as unlimited. isSupportedPlatfrom checks the id against AdConstants.SUPPORT_AD_PLATFORM,
 * which Ad uses to reject ads from other platforms.
 */
package admodel;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import ad.AdConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代表广告是哪个平台
 *
 */
public class Platform {
	static final String ID_KEY = "id";
	static final String ACCESS_TYPE_KEY = "accesstype";
	static final String SHOW_TIME_KEY = "showtime";
	static final String MAP_KEY = "map";
	static final String KEY_KEY = "key";
	static final String VALUE_KEY = "value";

	private int platformId;
	private int accessType;
	private int showTime;
	private ArrayMap<String, String> keyValues = new ArrayMap<String, String>();

	Platform() {
	}

	public int getPlatformId() {
		return platformId;
	}

	public int getAccessType() {
		return accessType;
	}

	public int getShowTime() {
		return showTime;
	}
	
	public boolean isNoLimitShow() {
		return showTime <= 0;
	}

	static Platform fromJson(JSONObject obj) {
		if (obj == null)
			return null;

		Platform pm = null;
		try {
			int pid = obj.getInt(ID_KEY);
			int atype = obj.optInt(ACCESS_TYPE_KEY);
			int stime = obj.optInt(SHOW_TIME_KEY);
			// Pairs with an empty key or value are skipped, and a later duplicate key overwrites
			// the earlier value. An element that is not an object throws, which makes the whole
			// platform null.
			JSONArray jkvs = obj.optJSONArray(MAP_KEY);
			ArrayMap<String, String> kvs = new ArrayMap<String, String>();
			if (jkvs != null) {
				for (int i = 0; i < jkvs.length(); i++) {
					JSONObject item = jkvs.getJSONObject(i);
					String k = item.optString(KEY_KEY);
					String v = item.optString(VALUE_KEY);
					if (TextUtils.isEmpty(k) || TextUtils.isEmpty(v))
						continue;
					kvs.put(k, v);
				}
			}

			pm = new Platform();
			pm.platformId = pid;
			pm.accessType = atype;
			pm.showTime = stime;
			pm.keyValues = kvs;
		} catch (Throwable e) {
			pm = null;
		}
		return pm;
	}
	
	public boolean isSupportedPlatfrom() {
		for (int i = 0; i < AdConstants.SUPPORT_AD_PLATFORM.length; i++) {
			if (AdConstants.SUPPORT_AD_PLATFORM[i] == platformId) {
				return true;
			}
		}
		return false;
	}
}
