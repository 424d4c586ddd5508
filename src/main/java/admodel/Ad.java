/*
 * Parses one ad record from a JSON object into its platform, its first resource and a list of
 * placements, and then picks which placement to show for a position. fromJson builds the platform
 * and resource first and rejects the whole record if either fails or the placement array is empty.
 * getValidPlacement checks the position text, a supported platform and a prepared resource before
 * it scans the placements in list order.
 */
package admodel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代表一条原始的广告记录
 *
 */
public class Ad {
	static final String ADID_KEY = "adid";
	static final String PLATFORM_KEY = "platform";
	static final String RESOURCE_KEY = "resource";
	static final String PLACEMENT_KEY = "placement";

	private String adId;
	private Resource resource;
	private Platform platform;
	private List<Placement> placements = new ArrayList<Placement>();

	private Ad() {
	}

	public String getAdId() {
		return adId;
	}

	public Resource getResource() {
		return resource;
	}

	public Platform getPlatform() {
		return platform;
	}

	public List<Placement> getPlacements() {
		return placements;
	}
	
	/**
	 * Returns null for null input, for a missing key, or when the platform or resource is null or
	 * there are no placements. Any throw is swallowed, and a throw after the Ad has been created
	 * still returns it with the placements added so far.
	 */
	static Ad fromJson(JSONObject obj) {
		if (obj == null)
			return null;
		Ad ad = null;
		try {
			String adid = obj.getString(ADID_KEY);
			JSONArray adarray = obj.getJSONArray(PLACEMENT_KEY);
			JSONObject jsPlatform = obj.getJSONObject(PLATFORM_KEY);
			JSONArray jsResources = obj.getJSONArray(RESOURCE_KEY);
			
			Platform platform = Platform.fromJson(jsPlatform);
			Resource resource = Resource.fromJson(jsResources);
			if (platform == null || resource == null 
					|| adarray == null || adarray.length() <= 0)
				return null;
			
			ad = new Ad();
			ad.adId = adid;
			ad.platform = platform;
			ad.resource = resource;
			for (int i = 0; i < adarray.length(); i++) {
				Placement placement = Placement
						.fromJson(adarray.getJSONObject(i));
				// Placements that fail to parse are skipped, so the list can be shorter than the
				// JSON array.
				if (null != placement)
					ad.placements.add(placement);
			}
		} catch (Throwable e) {
		}
		return ad;
	}
	
	public Placement getValidPlacement(String position) {

		Placement placement = null;
		if (TextUtils.isEmpty(position)) {
			return placement;
		}

		if (null == platform || !platform.isSupportedPlatfrom()) {
			return placement;
		}

		// A null resource counts as ready; only a resource that is present but not prepared blocks
		// every placement.
		if (null != resource && !resource.isPrepared())//资源没有准备好
			return placement;
		// The first match in list order wins. When the platform sets a show time above 0, any
		// time-valid placement qualifies; with no show time, the placement must also carry an
		// action.
		for (int i = 0; i < placements.size(); i++) {
			placement = placements.get(i);
			if (null != placement && position.equals(placement.getPositionId())
					&& placement.isInTimeLimit()) {
				if(!platform.isNoLimitShow() 
						|| placement.getAction().hasAction())
					return placement;
			}
		}
		return null;
	}

	/**
	 * True only for a supported platform whose resource exists but is not prepared yet; AdPool
	 * uses this to list ads that still need their resource.
	 */
	public boolean isResourceNotPrepared () {

		return platform != null 
				&& platform.isSupportedPlatfrom()
				&& resource != null 
				&& !resource.isPrepared();
	}
}
