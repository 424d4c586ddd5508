/*
 * Wraps package-manager lookups and activity starts for other apps: installing and removing a
 * package file, launching an app or a web page, and reading installed version codes. Every
 * activity start goes through start, which adds the new-task flag when the context is not an
 * activity. When nothing can handle the intent, start logs the error instead of throwing. The
 * version checks each read a single PackageInfo lookup, which yields null for a package that isn't
 * installed.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/** Installs, opens and queries other apps' packages. */
public class ApkInstaller {

	private static final String TAG = "ApkInstaller";
	private static final String APK_MIME = "application/vnd.android.package-archive";
	/** The FileProvider that the manifest declares for sharing files. */
	private static final String PROVIDER_SUFFIX = ".provider";

	public static void install(Context context, String apkPath) {
		install(context, apkPath, true);
	}

	/**
	 * Hands the package file to the system installer. With checkArchive, a file the package manager
	 * can't read as a package is not handed on.
	 */
	public static void install(Context context, String apkPath, boolean checkArchive) {
		if (context == null || !FILE.isExist(apkPath)) {
			return;
		}
		// getPackageArchiveInfo returns null for a file it can't parse, so a broken file is
		// dropped here instead of reaching the installer.
		if (checkArchive && context.getPackageManager().getPackageArchiveInfo(apkPath, 0) == null) {
			LOG.E(TAG, "not a package: " + apkPath);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(apkPath);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, APK_MIME);
		start(context, intent);
	}

	public static void uninstall(Context context, String packageName) {
		start(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	public static PackageInfo getApkPackageInfo(Context context, String packageName) {
		try {
			// A package that isn't installed throws NameNotFoundException. It becomes null here,
			// which the isInstalled checks rely on.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isInstalled(Context context, String packageName) {
		return getApkPackageInfo(context, packageName) != null;
	}

	/** Installed in minVersion or a later version. */
	public static boolean isInstalled(Context context, String packageName, int minVersion) {
		PackageInfo info = getApkPackageInfo(context, packageName);
		// For example, an installed versionCode of 5 passes for minVersion 5 but not for 6.
		return info != null && info.versionCode >= minVersion;
	}

	/** Installed in exactly this version. */
	public static boolean isInstalledVersion(Context context, String packageName, int versionCode) {
		PackageInfo info = getApkPackageInfo(context, packageName);
		return info != null && info.versionCode == versionCode;
	}

	/** Installed in a version older than versionCode. */
	public static boolean isApkUpdate(Context context, String packageName, int versionCode) {
		PackageInfo info = getApkPackageInfo(context, packageName);
		// For example, an installed 5 with versionCode 6 gives true, while a package that isn't
		// installed gives false.
		return info != null && info.versionCode < versionCode;
	}

	public static void openApk(Context context, String packageName) {
		openApk(context, packageName, null);
	}

	/** Starts the package's launcher activity, with data as the "data" extra when given. */
	public static void openApk(Context context, String packageName, String data) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			LOG.E(TAG, "no launcher: " + packageName);
			return;
		}
		if (data != null) {
			intent.putExtra("data", data);
		}
		start(context, intent);
	}

	public static void openBrower(Context context, String url) {
		if (!StringUtil.isEmpty(url)) {
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** The app's label. */
	public static String getApkName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// startActivity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Failures such as having no app to handle the intent are logged, so callers never see
		// them.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			LOG.E(TAG, "start " + intent, e);
		}
	}
}
