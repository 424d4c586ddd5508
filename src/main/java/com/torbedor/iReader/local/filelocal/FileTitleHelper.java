/*
 * Static helpers for the local file list. Time-group headers come from comparing a file time with
 * the three midnights that dayTimes returns. Paths are checked against the storage volumes that
 * getVolumePaths finds. isLegalDir and getRelativelyPath both accept a path only if it equals a
 * root exactly or continues with a separator after it.
 */
package com.torbedor.iReader.local.filelocal;

import android.os.Environment;

import com.torbedor.iReader.app.APP;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 本地文件列表的分组标题与路径：按时间分组的标题（1 今天、2 昨天、3 一周内、4 更早），
 * 存储卷，以及相对存储卷根目录的显示路径。
 */
public class FileTitleHelper {

	public static final char TITLE_TODAY = 1;
	public static final char TITLE_YESTERDAY = 2;
	public static final char TITLE_WEEK = 3;
	public static final char TITLE_EARLIER = 4;

	private static final String[] TIME_TITLES = { "今天", "昨天", "一周内", "更早" };

	/** 时间分组标题的文字 */
	public static String changeTitle(char title) {
		if (title >= TITLE_TODAY && title <= TITLE_EARLIER) {
			// The constants run from 1 to 4, so title - 1 indexes the array. Any other char, such
			// as a letter header, is shown as itself.
			return TIME_TITLES[title - 1];
		}
		return String.valueOf(title);
	}

	/** 今天、昨天、七天前零点的时刻 */
	public static long[] dayTimes() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday = c.getTimeInMillis();
		// The calendar is already one day back, so six more days lands on midnight seven days
		// before today.
		c.add(Calendar.DAY_OF_MONTH, -6);
		return new long[] { today, yesterday, c.getTimeInMillis() };
	}

	/** 时刻所在的时间分组，daytimes 取自 {@link #dayTimes()} */
	public static char changeTime(long[] daytimes, long time) {
		// Checks run newest first and each boundary is inclusive. Example: a file modified at
		// 23:00 yesterday is below today's midnight but at or above yesterday's, so it gets 2.
		if (time >= daytimes[0]) {
			return TITLE_TODAY;
		}
		if (time >= daytimes[1]) {
			return TITLE_YESTERDAY;
		}
		if (time >= daytimes[2]) {
			return TITLE_WEEK;
		}
		return TITLE_EARLIER;
	}

	/** 列表里显示的文件日期 */
	public static String changeTimetwo(long time) {
		// Formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}

	/** 已挂载、可读的存储卷根目录（由各卷上本应用的外部文件目录上溯得到） */
	public static String[] getVolumePaths() {
		ArrayList<String> list = new ArrayList<String>();
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (new File(external).isDirectory()) {
			list.add(external);
		}
		File[] dirs = APP.getAppContext().getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null) {
					continue;
				}
				String path = dir.getAbsolutePath();
				// An app's external files directory lies under <volume>/Android/data/, so cutting
				// at this marker leaves the volume root. A path without the marker is used whole.
				int index = path.indexOf("/Android/data/");
				String root = index > 0 ? path.substring(0, index) : path;
				File rootFile = new File(root);
				// The contains check drops the primary volume when it is reached a second time
				// through this route.
				if (rootFile.isDirectory() && rootFile.canRead() && !list.contains(root)) {
					list.add(root);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/** 能进入浏览的目录：存在、可读，且在某个存储卷之内 */
	public static boolean isLegalDir(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File dir = new File(path);
		if (!dir.isDirectory() || !dir.canRead()) {
			return false;
		}
		for (String volume : getVolumePaths()) {
			// Requiring a separator after the volume stops a sibling folder whose name merely
			// begins with the volume path from matching.
			if (path.equals(volume) || path.startsWith(volume + File.separator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * path 相对 rootPath 的显示路径，以 "/" 开头；path 不在 rootPath 之下时抛出 IllegalArgumentException
	 */
	public static String getRelativelyPath(String rootPath, String path) {
		if (rootPath == null || path == null) {
			throw new IllegalArgumentException("no path");
		}
		if (path.equals(rootPath)) {
			return File.separator;
		}
		// Appending the separator before the prefix check stops '/sdcard2/x' from passing as a
		// path under '/sdcard'. Example: root '/sdcard' and path '/sdcard/Books/a' give
		// '/Books/a'.
		String root = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!path.startsWith(root)) {
			throw new IllegalArgumentException(path + " is not under " + rootPath);
		}
		return File.separator + path.substring(root.length());
	}
}
