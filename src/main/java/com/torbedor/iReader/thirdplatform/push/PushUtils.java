/*
 * Push helpers: one reads a string from the app's manifest meta-data, and one kills this app's
 * processes that carry a given name suffix.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.torbedor.iReader.app.APP;

import java.util.List;

public class PushUtils {

	public PushUtils() {
	}

	/***
	 * 读取meta-data内容
	 */
	public static String readMetaData(String key) {

		String pkgName = APP.getAppContext().getPackageName();
		String keyValue = null;

		try {
			ApplicationInfo appInfo = APP.getAppContext().getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

			// Returns null when there is no meta-data, when the key is absent, or when the lookup
			// throws; exceptions are printed, not rethrown.
			if (appInfo == null || appInfo.metaData == null)
				return null;

			keyValue = appInfo.metaData.getString(key);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return keyValue;
	}

	public static void stopProcess(Context context, String processName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> run = manager.getRunningAppProcesses();

		// Android names a private process "<package>:<name>", so "channel" in package p matches
		// "p:channel".
		String processFullName = context.getPackageName() + ":" + processName;

		// Every matching process is killed; if none matches, nothing happens.
		for (ActivityManager.RunningAppProcessInfo ra : run) {
			if (ra.processName.equals(processFullName)) {
				Process.killProcess(ra.pid);
			}
		}
	}
}
