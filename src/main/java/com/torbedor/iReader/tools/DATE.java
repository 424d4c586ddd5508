package com.torbedor.iReader.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates in the device's time zone. */
public class DATE {

	private static final String YMD = "yyyy-MM-dd";

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	/** The time in ms corrected by the server's clock where it is known. */
	public static long getFixedTimeStamp() {
		return Util.getServerTimeOrPhoneTime();
	}

	public static long currDateLong() {
		return System.currentTimeMillis();
	}

	/** Today as yyyyMMdd. */
	public static int currDate() {
		return Integer.parseInt(format("yyyyMMdd", System.currentTimeMillis()));
	}

	/** Today as yyyy-MM-dd. */
	public static String getDateYMD() {
		return format(YMD, System.currentTimeMillis());
	}

	/** Now as HH:mm. */
	public static String getDateHM() {
		return format("HH:mm", System.currentTimeMillis());
	}

	/** The ms of "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", or 0 when it is neither. */
	public static long getDateLong(String date) {
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", YMD};
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return 0;
	}

	/** Compares two yyyy-MM-dd dates: negative, zero or positive as a is before, on or after b. */
	public static int compareYMD(String a, String b) {
		return Long.signum(getDateLong(a) - getDateLong(b));
	}

	/** The ms of the midnight that begins the day of time. */
	public static long getDayBegin(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** The count of calendar days from begin to end. */
	public static int betweenDay(Date begin, Date end) {
		// Rounded, as a day with a daylight-saving change is not 24 hours long.
		return (int) Math.round((getDayBegin(end.getTime()) - getDayBegin(begin.getTime())) / (24 * 3600 * 1000.0));
	}
}
