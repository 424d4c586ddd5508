/*
 * Parses one daily delivery window from start and end strings of the form "H:M". It tests whether
 * a moment's local clock time falls inside the window by comparing minutes since midnight, with
 * both ends inclusive.
 */
package admodel;

import java.util.Date;

import org.json.JSONObject;

/**
 * 代表一天的投放时间段
 *
 */
class DailyTime {
	static final String STIME_KEY = "stime";
	static final String ETIME_KEY = "etime";

	public int startHour;
	public int startMin;
	public int endHour;
	public int endMin;

	/**
	 * A string without exactly one colon leaves that end at 0:00. A non-numeric part throws
	 * NumberFormatException, which fromJson catches before returning null.
	 */
	private DailyTime(String sTime, String eTime) {
		String[] HM = sTime.split(":");
		if (HM != null && HM.length == 2) {
			startHour = Integer.parseInt(HM[0]);
			startMin = Integer.parseInt(HM[1]);
		}

		HM = eTime.split(":");
		if (HM != null && HM.length == 2) {
			endHour = Integer.parseInt(HM[0]);
			endMin = Integer.parseInt(HM[1]);
		}
	}

	static DailyTime fromJson(JSONObject obj) {
		DailyTime dailyTime = null;
		if (obj != null) {
			try {
				String stime = obj.getString(STIME_KEY);
				String etime = obj.getString(ETIME_KEY);

				dailyTime = new DailyTime(stime, etime);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return dailyTime;
	}

	public boolean isInDaily(Date now) {
		int hour = now.getHours();
		int min = now.getMinutes();
		int curTime = hour * 60 + min;
		// For example, 9:30 to 18:00 spans minutes 570 to 1080, and 12:15 is minute 735, which is
		// inside. A window whose end is before its start matches no time.
		return startHour * 60 + startMin <= curTime && endHour * 60 + endMin >= curTime;
	}
}
