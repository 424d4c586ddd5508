/*
 * Debug logger that, once enabled, sends each message to Logcat and appends it, with a timestamp
 * and level, to a text file on external storage. The file is opened lazily by the first logged
 * message, which deletes any earlier copy. One RandomAccessFile is shared by e, v and w, and all
 * three are synchronized on the class, so their lines do not interleave.
 */
package debuglog;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileLogger {
	static RandomAccessFile logFile;
	private static boolean initialized;
	/**
	 * Off by default: nothing is logged and no file is created until enable(true) is called.
	 */
	private static boolean enabled = false;

	/**
	 * Runs once per process because of the initialized flag. If opening the file fails, logFile
	 * stays null and later calls reach only Logcat, with no retry.
	 */
	public static void init() {
		if (!initialized) {
			initialized = true;
			File f = new File("/mnt/sdcard/" + "vlog.txt");
			if (f.exists()) {
				f.delete();
			}

			try {
				// Mode "rws" makes each write update both the content and the metadata on storage
				// synchronously.
				logFile = new RandomAccessFile(f.getAbsolutePath(), "rws");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static void enable(boolean value) {
		enabled = value;
	}

	public synchronized static void e(String tag, String msg) {
		if (enabled) {
			if (TextUtils.isEmpty(msg))
				msg = "Null";
			init();
			Log.e(tag, msg);
			try {
				if (logFile != null) {
					// Seeks to the current end before every write so that each line is appended.
					logFile.seek(logFile.length());
					logFile.write((timestamp() + "/err:" + tag + "\t" + msg + "\n").getBytes());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized static void v(String tag, String msg) {
		if (enabled) {
			if (TextUtils.isEmpty(msg))
				msg = "Null";
			init();
			Log.v(tag, msg);
			try {
				if (logFile != null) {
					logFile.seek(logFile.length());
					logFile.write((timestamp() + "/info:" + tag + "\t" + msg
							+ "\n").getBytes());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized static void w(String tag, String msg) {
		if (enabled) {
			if (TextUtils.isEmpty(msg))
				msg = "Null";
			init();
			Log.w(tag, msg);
			try {
				if (logFile != null) {
					logFile.seek(logFile.length());
					logFile.write((timestamp() + "/warn:" + tag + "\t" + msg
							+ "\n").getBytes());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String timestamp() {
		// "hh" is a 12-hour field with no AM/PM marker, so a morning time and an evening time look
		// alike. getBytes on the lines uses the platform's default charset.
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd hh:mm:ss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}
}
