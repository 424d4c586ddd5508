/*
 * Decides when to show a dialog prompting the user to turn on notifications, shows it, and opens
 * the system app settings on confirm. Show count, last show time and cancel count are kept in
 * SPHelperTemp. canShowDialog reads them, showDialog and cancel update them, and onResume resets
 * all three when notifications go from on to off.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Date;

public class NotificationSwitchManager {

	private static final String USER_CANCEL_TIMES_KEY = "NOTIFICATION_SWITCH_USER_CANCEL_TIMES";
	private static final String SHOW_DIALOG_TIMES_KEY = "NOTIFICATION_SWITCH_SHOW_DIALOG_TIMES";
	private static final String SHOW_DIALOG_DATE_KEY = "NOTIFICATION_SWITCH_SHOW_DIALOG_DATE";

	public static void tryShowDialog(Context context, boolean isOverStatus) {
	}

	/**
	 * 判断是否可以显示通知开关弹窗
	 */
	public static boolean canShowDialog(Context context) {
		boolean result = false;
		// The prompt is suppressed while another bookshelf dialog is showing, after three cancels,
		// or when notifications are already enabled.
		if (!GlobalFieldRely.isShowingDialogOnBookshelf()) {
			SPHelperTemp helperTemp = SPHelperTemp.getInstance();
			int cancelTimes = helperTemp.getInt(USER_CANCEL_TIMES_KEY, 0);
			if (!(cancelTimes >= 3)) {
				boolean isEnable = isEnable(context);
				if (!isEnable) {
					int showTimes = helperTemp.getInt(SHOW_DIALOG_TIMES_KEY, 0);
					long showDateTimeMillis = helperTemp.getLong(SHOW_DIALOG_DATE_KEY, 0);
					// A stored date of 0, the default before any show, is measured from the epoch,
					// so the day gap is large.
					int betweenDay = DATE.betweenDay(new Date(showDateTimeMillis), new Date(System.currentTimeMillis()));
					// After 0 or 1 shows, a 5-day gap is needed. After 2 shows, a 15-day gap is
					// needed. From 3 shows on, result stays false.
					if (showTimes <= 1) {
						result = betweenDay >= 5;
					} else if (showTimes == 2) {
						result = betweenDay >= 15;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 用户点击了取消
	 */
	public static void cancel() {
		SPHelperTemp helperTemp = SPHelperTemp.getInstance();
		int cancelTimes = helperTemp.getInt(USER_CANCEL_TIMES_KEY, 0) + 1;
		helperTemp.setInt(USER_CANCEL_TIMES_KEY, cancelTimes);
	}

	/**
	 * Process-wide and starting as "off", so the first onResume after launch can never trigger the
	 * reset.
	 */
	private static String lastSwitchState = "off";

	/**
	 * 通知开关由开变关时，重置弹窗计数
	 */
	public static void onResume(Context context) {
		boolean enable = isEnable(context);
		String switchStatus = "";
		if (enable) {
			switchStatus = "on";
		} else {
			switchStatus = "off";
		}
		// Resets only on an on-to-off change, which lets the prompt sequence start over after the
		// user disables notifications again.
		if ("off".equals(switchStatus)) {
			if ("on".equals(lastSwitchState)) {
				SPHelperTemp helperTemp = SPHelperTemp.getInstance();
				helperTemp.setLong(SHOW_DIALOG_DATE_KEY, 0);
				helperTemp.setInt(SHOW_DIALOG_TIMES_KEY, 0);
				helperTemp.setInt(USER_CANCEL_TIMES_KEY, 0);
			}
		}
		lastSwitchState = switchStatus;
	}

	public static void showDialog(Context context, boolean isOverStatus) {
		String msg;
		if (isOverStatus) {
			msg = APP.getString(R.string.notification_switch_dialog_msg_overstatus);
		} else {
			msg = APP.getString(R.string.notification_switch_dialog_msg);
		}
		showDialog(context, msg, isOverStatus);
	}

	public static void showDialog(final Context context, String msg, final boolean isOverStatus) {
		if (context != null) {
			SPHelperTemp helperTemp = SPHelperTemp.getInstance();
			// The count and time are recorded before the dialog is shown, so they are updated
			// whatever the user then picks.
			int showTimes = helperTemp.getInt(SHOW_DIALOG_TIMES_KEY, 0) + 1;
			helperTemp.setInt(SHOW_DIALOG_TIMES_KEY, showTimes);
			helperTemp.setLong(SHOW_DIALOG_DATE_KEY, System.currentTimeMillis());
			String title = APP.getString(R.string.notification_switch_dialog_title);
			final ArrayMap<String, String> showEventData = new ArrayMap<>();
			showEventData.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
			showEventData.put("cli_res_type", "expose");
			BEvent.showEvent(showEventData, true, null);

			AlertDialogController dialogController = new AlertDialogController();
			View contentView = DefaultView.getDefaultContent(msg, null);
			boolean isCancel = true;
			boolean isTitleIcon = false;
			dialogController.showDialog(context, contentView, title, R.array.notification_switch, isCancel, isTitleIcon);
			dialogController.setListenerResult(new IDefaultFooterListener() {
				@Override
				public void onEvent(int event, Object msg) {
					ArrayMap<String, String> clickEventData = new ArrayMap<>();
					// Only the ok and cancel events are handled, so any other dismissal neither
					// opens settings nor adds to the cancel count.
					switch (event) {
					case 11: // ok
						clickEventData.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
						clickEventData.put("cli_res_type", "open");
						BEvent.clickEvent(clickEventData, true, null);
						NotificationSwitchManager.enable(context);
						break;
					case 12: // cancel
						clickEventData.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
						clickEventData.put("cli_res_type", "cancel");
						BEvent.clickEvent(clickEventData, true, null);
						NotificationSwitchManager.cancel();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	public static boolean isEnable(Context context) {
		return false;
	}

	public static boolean isEnableV19(Context context, String pkg, int uid) {
		return false;
	}

	public static boolean isEnableV26(Context context, String pkg, int uid) {
		return false;
	}

	public static void enable(Context context) {
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// API 9 and later open the app-details settings screen for this package by action and URI.
		// Older builds target the settings component directly and pass the package as an extra.
		if (Build.VERSION.SDK_INT >= 9) {
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= 8) {
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
		}
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
		context.startActivity(localIntent);
	}

}
