/*
 * Holds one delivery period as a start time and an expiry time in epoch milliseconds, parsed from
 * day strings. It tests whether the corrected current time from DeviceUtils lies within the
 * period, with both ends inclusive.
 */
package admodel;

import ad.DeviceUtils;

import org.json.JSONObject;

/**
 * 代表一个投放生命周期
 *
 */
public class LifeCycle {
	static final String SDAY_KEY = "sday";
	static final String EDAY_KEY = "eday";

	private long startTime;
	private long expireTime;

	public long getStartTime() {
		return startTime;
	}

	public long getExpireTime() {
		return expireTime;
	}
	
	public boolean isInLifeCycle() {
		long now = DeviceUtils.fixedNow();
		return now >= startTime && now <= expireTime;
	}

	static LifeCycle fromJson(JSONObject obj) {
		if (obj == null)
			return null;

		LifeCycle cycle = null;
		try {
			String sday = obj.getString(SDAY_KEY);
			String eday = obj.getString(EDAY_KEY);
			long start = DeviceUtils.parseDayTimeLong(sday);
			long end = DeviceUtils.parseDayTimeLong(eday);
			// A day string that DeviceUtils parses to 0 counts as invalid, and the start must be
			// strictly before the end. Schedule therefore drops a period whose two days are equal.
			if(start == 0 || end == 0 || start >= end)
				return null;

			cycle = new LifeCycle();
			cycle.startTime = start;
			cycle.expireTime = end;
		} catch (Throwable e) {
			cycle = null;
		}
		return cycle;
	}

}
