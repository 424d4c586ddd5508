/*
 * Answers questions about the active network from the ConnectivityManager: whether it is
 * connected, whether it is wifi, and whether a mobile link is fast. Every query starts from
 * activeNetwork, which turns a missing service or any exception into null, and a null answers
 * false.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torbedor.iReader.app.APP;

/** The state of the active network connection. */
public class NetworkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isNetworkAvailable() {
		// Uses the application context, so callers need no Context of their own.
		NetworkInfo info = activeNetwork(APP.getAppContext());
		return info != null && info.isConnected();
	}

	public static boolean isWifiNetWork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** A mobile connection of 3G speed or better. */
	public static boolean isFastMobileNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// Only the listed 2G-era subtypes and UNKNOWN count as slow; any other subtype, including
		// ones added in later releases, counts as fast.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			default:
				return true;
		}
	}
}
