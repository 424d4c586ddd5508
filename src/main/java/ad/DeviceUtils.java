package ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;

import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Device facts, sizes, dates, parameters and file places for the ad module. */
public class DeviceUtils {

	/** getNetworkType: no connection, wifi, any other connection. */
	private static final int NET_NONE = -1;
	private static final int NET_WIFI = 3;
	private static final int NET_MOBILE = 1;

	public static int dipToPixel(Context context, int dip) {
		return dipToPixel(context.getResources(), dip);
	}

	public static int dipToPixel(Resources resources, int dip) {
		return (int) (dip * resources.getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/** Now by the server's clock where the app knows it. */
	public static long fixedNow() {
		return Util.getServerTimeOrPhoneTime();
	}

	/** The day as yyyyMMdd. */
	public static String getDateDay(Date date) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
	}

	/** The ms of "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "yyyyMMdd", or 0. */
	public static long parseDayTimeLong(String day) {
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
		for (String pattern : patterns) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				return format.parse(day).getTime();
			} catch (ParseException e) {
				// try the next form
			} catch (NullPointerException e) {
				return 0;
			}
		}
		return 0;
	}

	/** Hides the navigation and status bars until the user swipes them in. */
	public static void setNavVisibility(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** -1 without a connection, 3 on wifi, 1 on any other. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
	}

	/** The locale as lower-case language_country, e.g. "zh_cn". */
	public static String getLocaleLanguage(Context context) {
		return context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.US);
	}

	public static String getUserAgent(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				return WebSettings.getDefaultUserAgent(context);
			} catch (Exception e) {
				// fall back to the system's agent
			}
		}
		return System.getProperty("http.agent", "");
	}

	public static String getWifiAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** The phone's IMEI, or "" without the phone permission. */
	public static String getDeviceId(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str == null ? "" : str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String appendIntArrayBy(int[] values, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String appendStrArrayBy(String[] values, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/** key=value pairs sorted by key, values as they are: the text to sign. */
	public static String getSortedParamStr(Map<String, String> params) {
		return Util.getSortedParamStr(params);
	}

	/** key=value pairs with url-encoded values, joined with '&'. */
	public static String paramURL(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(urlEncode(entry.getValue()));
		}
		return sb.toString();
	}

	/** Where the ad schedule is kept, or null before AdStorage.init. */
	public static String getScheduleFileString(Context context) {
		String root = AdStorage.getAdRootFileString();
		return root == null ? null : new File(root, AdConstants.FILE_SCHEDULE).getAbsolutePath();
	}

	/** The stored ad schedule, or null when there is none. */
	public static File getScheduleFile(Context context) {
		String path = getScheduleFileString(context);
		return path != null && new File(path).exists() ? new File(path) : null;
	}

	/** Where the ad resource of the url is kept: its MD5 and type in the resource folder. */
	public static String getAdResourceFileString(String url, int type) {
		return new File(AdStorage.getAdResFileString(), MD5.getMD5(url) + "_" + type).getAbsolutePath();
	}

	/** The downloaded ad resource of the url, or null while it is missing. */
	public static File getAdRescourceFile(String url, int type) {
		if (AdStorage.getAdResFileString() == null) {
			return null;
		}
		File file = new File(getAdResourceFileString(url, type));
		return file.exists() ? file : null;
	}
}
