/*
 * Shows weekly reading minutes on a ReadTimeLayout, and the network state decides where the value
 * comes from. When online, the latest SignController data is shown and written to SPHelperTemp
 * under "shelfReadTime", "shelfTotalTime" and "shelfReadDate". When offline, that cache is read
 * back, increased by the local reading time, and shown only if it was saved in the current week.
 * clearReadTimeCache resets the same three keys.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpConstants;

import java.util.Calendar;
import java.util.Date;

public class ReadTimeHelper {
	/**
	 * Returns false for null; otherwise it compares only the WEEK_OF_YEAR numbers of now and the
	 * given date.
	 */
	public static boolean isSameWeekWithToday(Date mdt) {
		Calendar mCal = Calendar.getInstance();
		mCal.setFirstDayOfWeek(Calendar.MONDAY);
		boolean b = false;
		if (mdt != null) {
			Calendar nowCal = Calendar.getInstance();
			Calendar otherCal = Calendar.getInstance();
			nowCal.setTime(new Date());
			otherCal.setTime(mdt);
			int nowWeek = nowCal.get(Calendar.WEEK_OF_YEAR);
			int otherWeek = otherCal.get(Calendar.WEEK_OF_YEAR);
			b = nowWeek == otherWeek;
		}
		return b;
	}

	public static void refreshReadTimeView(ReadTimeLayout mTimeLayout) {
		if (mTimeLayout == null) {
			return;
		}
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			int shelfReadTime = SPHelperTemp.getInstance().getInt("shelfReadTime", 0);
			int shelfTotalTime = SPHelperTemp.getInstance().getInt("shelfTotalTime", -1);
			long shelfReadDate = SPHelperTemp.getInstance().getLong("shelfReadDate", System.currentTimeMillis());

            long localShelfReadTime =   Util.getLocalAllReadingTime()/60;
			if (localShelfReadTime>=Integer.MAX_VALUE) { // 大于Integer.MAX_VALUE就不处理了
				localShelfReadTime = 7*24*60; // 超出一周的时长，补充成一周最大的时长
			}
			int readTime =(int) localShelfReadTime;
			boolean isSameWeek =isSameWeekWithToday(Util.transferLongToDate("MM/dd/yyyy", shelfReadDate));
			// 缓存时间和today在同一周
			if (isSameWeek) {
				// Cached and local minutes are summed and capped at 7*24*60 = 10080, one week;
				// 10000 cached plus 200 local shows 10080.
				shelfReadTime += readTime;
				if (shelfReadTime > 7 * 24 * 60) {
					shelfReadTime = 7 * 24 * 60;
				}
				mTimeLayout.setReadTimeText(shelfReadTime);
			} else {
				// 换成错误的状态
				mTimeLayout.showError();
				// Only the minutes are reset here; the old date stays until the next online
				// refresh saves a new one.
				SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
			}
		} else {
			ReadTimeData data = SignController.getInstance().getReadTimeData();
			if (data == null) {
                mTimeLayout.setReadTimeText(0);
			} else {
				// Negative server minutes show as 0, and a total that is not positive is stored as
				// a full week of 10080.
				int shelfReadTime = data.mReadTime >= 0 ? data.mReadTime : 0;
				if (shelfReadTime > 7 * 24 * 60) {
					shelfReadTime = 7 * 24 * 60;
				}
                mTimeLayout.setReadTimeText(shelfReadTime);
				int shelfTotalTime = data.mTotalTime > 0 ? data.mTotalTime : 7 * 24 * 60;
				// 将shelfReadDate保存,其他两个值保存.
				SPHelperTemp.getInstance().setLong("shelfReadDate", System.currentTimeMillis());
				SPHelperTemp.getInstance().setInt("shelfReadTime", shelfReadTime);
				SPHelperTemp.getInstance().setInt("shelfTotalTime", shelfTotalTime);
			}
		}
	}

	/**
	 * Returns true only when the "yyyy-MM-dd HH:mm:ss" string parses and lies before the
	 * server-or-phone time; input that does not parse counts as not expired.
	 */
	static boolean isExpired(String time) {
		Date date = Util.stringToDate(time, "yyyy-MM-dd HH:mm:ss");
		if (date != null) {
			long t1 = date.getTime();
			long t2 = Util.getServerTimeOrPhoneTime();
			if (t1 < t2) {
				return true;
			}
		}
		return false;
	}

	static void clearReadTimeCache() {
		SPHelperTemp.getInstance().setLong("shelfReadDate", 0);
		SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
		SPHelperTemp.getInstance().setInt("shelfTotalTime", -1);
	}
}
