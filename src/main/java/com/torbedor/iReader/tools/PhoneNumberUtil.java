package com.torbedor.iReader.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class PhoneNumberUtil {

	/**
	 * The SIM's own number without the +86 country prefix, or "" when it is unknown or the phone
	 * permission is not granted.
	 */
	public static String getPhoneNumber(Context context) {
		if (context == null || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			if (number == null) {
				return "";
			}
			return number.startsWith("+86") ? number.substring(3) : number;
		} catch (Exception e) {
			LOG.e(e);
			return "";
		}
	}
}
