package com.torbedor.iReader.tools;

import android.app.NotificationManager;
import android.content.Context;

/** Tidies what the app shows outside itself when it crashes. */
public class CrashNotifier {

	/** Removes the app's notifications, which would otherwise outlive the crashed process. */
	public static void onCrash(Context context) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.cancelAll();
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}
}
