package com.torbedor.iReader.tools;

import android.os.SystemClock;
import android.util.Log;

import com.torbedor.iReader.app.PATH;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logging, over android.util.Log. Upper-case methods take a tag, lower-case ones log under
 * the default tag.
 */
public class LOG {

	public static final String TAG = "iReader";

	private static final String LOG_FILE = "ireader.log";

	/** Once set, every error is also appended to the log file. */
	private static boolean sErrMonitor;

	private static long sLastTime;

	public static void D(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void I(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void W(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void E(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		if (sErrMonitor) {
			log2File(tag + ": " + msg);
		}
	}

	public static void E(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
		if (sErrMonitor) {
			log2File(tag + ": " + msg + "\n" + Log.getStackTraceString(e));
		}
	}

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		D(TAG, msg);
	}

	public static void e(String msg) {
		E(TAG, msg);
	}

	public static void e(Throwable e) {
		E(TAG, String.valueOf(e), e);
	}

	public static void e(String msg, Throwable e) {
		E(TAG, msg, e);
	}

	/** Logs msg with the milliseconds passed since the previous call. */
	public static void time(String msg) {
		long now = SystemClock.elapsedRealtime();
		long passed = sLastTime == 0 ? 0 : now - sLastTime;
		sLastTime = now;
		Log.d("time", msg + " +" + passed + "ms");
	}

	/** Debug line of the real-time event upload, with the event config it concerns. */
	public static void dRealtime(Object config, String msg) {
		Log.d("realtime", msg + " config: " + config);
	}

	public static void enableErrMonitor() {
		sErrMonitor = true;
	}

	/** Appends a time-stamped line to the log file in the app's log folder. */
	public static synchronized void log2File(String msg) {
		FileWriter writer = null;
		try {
			String dir = PATH.getLogDir();
			FILE.createDir(dir);
			writer = new FileWriter(dir + LOG_FILE, true);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.write(time + " " + msg + "\n");
		} catch (Exception e) {
			Log.e(TAG, "log2File", e);
		} finally {
			FILE.close(writer);
		}
	}
}
