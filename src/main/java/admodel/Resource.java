/*
 * Reads the first entry of a resource array as a URL and a type, and reports whether the resource
 * is ready. An empty URL needs nothing; otherwise DeviceUtils must find a local file for the URL
 * and type.
 */
package admodel;

import android.text.TextUtils;

import ad.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代表广告的一个资源
 *
 */
public class Resource {
	static final String URL_KEY = "url";
	static final String TYPE_KEY = "type";

	private String url;
	private int type;

	/**
	 * Only index 0 is read, and further entries are ignored. If that entry cannot be read, url
	 * stays null, which isPrepared treats as ready.
	 */
	static Resource fromJson(JSONArray resources) {
		if (null == resources || resources.length() == 0)
			return null;
		
		Resource resource = new Resource();
		try {
			JSONObject obj = resources.getJSONObject(0);
			resource.type = obj.optInt(TYPE_KEY);
			resource.url = obj.optString(URL_KEY);
		} catch (Throwable e) {
		}
		return resource;
	}

	public int getResourceType() {
		return type;
	}

	public String getResourceUrl() {
		return url;
	}

	//资源是否已经准备好了
	public boolean isPrepared() {
		return TextUtils.isEmpty(url)
				|| DeviceUtils.getAdRescourceFile(url, type) != null;
	}
}
