/*
 * Gathers device, network and locale details, builds file paths and query strings, and converts
 * units and dates. The device id, Android id, user agent and Wi-Fi address are kept in static
 * strings once a non-empty value is read, so later calls skip the system service. An empty result
 * leaves the cache empty and is queried again next time. Cell data flows from TelephonyManager
 * through getCellInfos into CellInfo objects, which getLocation turns into a JSON array. Schedule
 * and resource paths are resolved under the app-private "torbedor_ad" directory or AdStorage's
 * resource directory.
 */
package ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgNumManager {
	/** 缓存android id */
	private static String androidIdCache = "";
	/**
	 * Like androidIdCache, each of these is queried again whenever TextUtils.isEmpty reports it
	 * null or empty.
	 */
	private static String userAgentCache = "";
	private static String deviceIdCache = "";
	private static String wifiAddressCache = "";

	/**
	 * Adds 1 before truncating. For example, 10 dp at density 2.0 gives (int)(20 + 1) = 21.
	 */
	public static final int dipToPixel(Context context, int i) {
		return (int) (1.0f + TypedValue.applyDimension(1, i, context
				.getResources().getDisplayMetrics()));
	}

	/**
	 * Same rule for fractional dp: 1.5 dp at density 2.0 gives (int)(3 + 1) = 4.
	 */
	public static final int dipToPixel(Context context, float f) {
		return (int) (1.0f + TypedValue.applyDimension(1, f, context
				.getResources().getDisplayMetrics()));
	}

	/**
	 * dp转成px
	 */
	public static final int dipToPixel(Resources r, int arg0) {
		// Takes Resources directly, for callers that have no Context. It uses the same
		// add-1-then-truncate rule.
		return (int) (1.0f + TypedValue.applyDimension(1, arg0,
				r.getDisplayMetrics()));
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncating rounds to the nearest pixel: 15 sp at scaledDensity 1.5
		// gives (int)(22.5 + 0.5) = 23.
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * 判定是否为模拟器(虚拟机)
	 */
	public static boolean isEmulator() {
		// All three Build fields must match. Any single differing value makes this false.
		return "unknown".equals(Build.BOARD) && "generic".equals(Build.DEVICE)
				&& "generic".equals(Build.BRAND);
	}

	public static String getDeviceId(Context ctx) {
		// A null or empty id from TelephonyManager is stored and returned as it is, and is looked
		// up again on the next call.
		if (!TextUtils.isEmpty(deviceIdCache)) {
			return deviceIdCache;
		} else {
			try {
				if (ctx != null) {
					TelephonyManager tm = (TelephonyManager) ctx
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm != null)
						deviceIdCache = tm.getDeviceId();
				}
			} catch (Exception e) {
				// When the lookup throws, the cache is reset to empty so the next call retries.
				deviceIdCache = "";
			}
			return deviceIdCache;
		}
	}

	/**
	 * Not cached. Returns null when the context or the service is missing, or when the lookup
	 * throws.
	 */
	public static String getImsi(Context context) {
		String imsi = null;
		try {
			if (context != null) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					imsi = tm.getSubscriberId();
			}
		} catch (Exception e) {
		}
		return imsi;
	}

	public static String getWifiAddress(Context ctx) {
		if (!TextUtils.isEmpty(wifiAddressCache)) {
			return wifiAddressCache;
		} else {
			// The all-zero placeholder marks "no address" and is never cached. When no MAC is
			// read, the method returns whatever the cache already holds.
			String address = "00-00-00-00-00-00";
			if (ctx != null) {
				WifiManager wifimanage = (WifiManager) ctx
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifimanage.getConnectionInfo();
				if (wifiinfo != null) {
					String addr = wifiinfo.getMacAddress();
					if (!TextUtils.isEmpty(addr)) {
						address = addr;
					}
				}
			}
			if (address != null && !"00-00-00-00-00-00".equals(address)) {
				wifiAddressCache = address;
			}
			return wifiAddressCache;
		}
	}

	public static String getAndroidId(Context ctx) {
		if (!TextUtils.isEmpty(androidIdCache)) {
			return androidIdCache;
		} else {
			// A null context returns an empty string and leaves the cache untouched.
			if (ctx == null) return "";
			String aid = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (!TextUtils.isEmpty(aid))
				androidIdCache = aid;
			return androidIdCache;
		}
	}

	/**
	 * 网络类型: wifi为3; 移动网络按APN取值(cmwap为0, cmnet为1, uniwap为2, 3gwap为4,
	 * 3gnet为5, uninet为8, ctwap为9, ctnet或#777为10, 其他为1); 无网络为-1;
	 * 
	 * @param ctx
	 */
	public static int getNetworkType(Context ctx) {
		// Starts at 1. A connected mobile network whose APN matches none of the listed names
		// reports 1. So does a connected network that is neither Wi-Fi nor mobile.
		int networkType = 1;
		if (ctx == null)
			return -1;
		ConnectivityManager connectivityManager;
		NetworkInfo networkInfo;
		try {
			connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager
					.getActiveNetworkInfo();
			// No active network maps to -1, as does any exception while getting the service or the
			// network.
			if (networkInfo == null) {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = 3;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				String extraString = networkInfo.getExtraInfo();
				if (TextUtils.isEmpty(extraString)) {
					return 1;
				}
				// Lowercasing makes the APN match case-insensitive, so "CMWAP" yields 0.
				extraString = extraString.toLowerCase();
				if (extraString.equals("cmwap")) {
					networkType = 0;
				} else if (extraString.equals("cmnet")) {
					networkType = 1;
				} else if (extraString.equals("3gwap")) {
					networkType = 4;
				} else if (extraString.equals("3gnet")) {
					networkType = 5;
				} else if (extraString.equals("uniwap")) {
					networkType = 2;
				} else if (extraString.equals("uninet")) {
					networkType = 8;
				} else if (extraString.equals("ctwap")) {
					networkType = 9;
				} else if (extraString.equals("ctnet") || extraString.equals("#777")) {
					networkType = 10;
				}
			}
		} else {
			// When the active network is not connected, the first connected mobile entry in the
			// full list triggers the same APN mapping and returns at once.
			NetworkInfo[] networksInfo = connectivityManager
					.getAllNetworkInfo();
			if (networksInfo != null) {
				for (int i = 0, len = networksInfo.length; i < len; i++) {
					if (networksInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						if (networksInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							String extraString = networkInfo.getExtraInfo();
							if (TextUtils.isEmpty(extraString)) {
								return 1;
							}
							extraString = extraString.toLowerCase();
							if (extraString.equals("cmwap")) {
								networkType = 0;
							} else if (extraString.equals("cmnet")) {
								networkType = 1;
							} else if (extraString.equals("3gwap")) {
								networkType = 4;
							} else if (extraString.equals("3gnet")) {
								networkType = 5;
							} else if (extraString.equals("uniwap")) {
								networkType = 2;
							} else if (extraString.equals("uninet")) {
								networkType = 8;
							} else if (extraString.equals("ctwap")) {
								networkType = 9;
							} else if (extraString.equals("ctnet") || extraString.equals("#777")) {
								networkType = 10;
							}
							return networkType;
						}
					}
				}
				// Reached when no connected mobile entry was found in the list.
				networkType = -1;
			} else {
				networkType = -1;
			}
		}
		return networkType;
	}

	public static String getProductModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * Identifiers for one cell. getCellInfos fills one instance for the serving cell and one for
	 * each neighbouring cell.
	 */
	public static class CellInfo {
		static final String KEY_MCC = "mcc";
		static final String KEY_MNC = "mnc";
		static final String KEY_LAC = "lac";
		static final String KEY_CID = "cid";

		/**
		 * Each CellInfo instance holds its own values. toJsonObject reads the values of this
		 * instance.
		 */
		public String mobileCountryCode; // MCC phone's mobile
												// country code(移动国家代码)
		public String mobileNetworkCode; // MNC mobile network operator
												// code（移动网络代码）
		public int locationAreaCode; // LAC location area code（位置区域码）
		public int cellId; // CID cellid Unique number assigned to each
									// base station by an operator

		public String toJsonString() {
			JSONObject obj = this.toJsonObject();
			return obj != null ? obj.toString() : "";
		}

		/**
		 * Returns null if a put throws. toJsonString turns that into an empty string, and
		 * getLocation skips it.
		 */
		public JSONObject toJsonObject() {
			JSONObject obj = null;
			try {
				obj = new JSONObject();
				obj.put(KEY_CID, cellId);
				obj.put(KEY_LAC, locationAreaCode);
				obj.put(KEY_MCC, mobileCountryCode);
				obj.put(KEY_MNC, mobileNetworkCode);
			} catch (JSONException e) {
				obj = null;
			}

			return obj;
		}
	}

	/**
	 * Returns a JSON array string of cell objects. It returns "[]" when the network type matches
	 * neither branch in getCellInfos. It returns null when getCellInfos returns null, the context
	 * is null, or anything throws.
	 */
	public static String getLocation(Context ctx) {
		try {
			JSONArray array = new JSONArray();
			ArrayList<CellInfo> cells = getCellInfos(ctx);
			for (int i = 0; i < cells.size(); i++) {
				CellInfo cellInfo = cells.get(i);
				if (cellInfo != null) {
					JSONObject obj = cellInfo.toJsonObject();
					if (obj != null)
						array.put(obj);
				}
			}
			return array.toString();
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Picks GSM or CDMA handling from the telephony network type. Other types give an empty list,
	 * and a null cell location gives null.
	 */
	private static ArrayList<CellInfo> getCellInfos(Context context)
			throws Exception {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		ArrayList<CellInfo> CellID = new ArrayList<CellInfo>();
		CellInfo currentCell = new CellInfo();
		int type = manager.getNetworkType();
		if (type == TelephonyManager.NETWORK_TYPE_GPRS
				|| type == TelephonyManager.NETWORK_TYPE_EDGE
				|| type == 8) {
			GsmCellLocation gsm = (GsmCellLocation) manager.getCellLocation();
			if (gsm == null) {
				return null;
			}
			int lac = gsm.getLac();
			// MCC is the first three characters of the operator string and MNC the next two, so
			// "12345" gives "123" and "45". A shorter string throws, and getLocation catches it.
			String mcc = manager.getNetworkOperator().substring(0, 3);
			String mnc = manager.getNetworkOperator().substring(3, 5);
			int cid = gsm.getCid();
			currentCell.cellId = cid;
			currentCell.mobileCountryCode = mcc;
			currentCell.mobileNetworkCode = mnc;
			currentCell.locationAreaCode = lac;
			// 添加当前单元格信息
			CellID.add(currentCell);
			// Neighbour entries reuse the serving cell's MCC, MNC and LAC. Only the cell id comes
			// from each neighbour.
			List<NeighboringCellInfo> list = manager.getNeighboringCellInfo();
			int size = list.size();
			// 遍历获取所有附近小区cell信息
			for (int i = 0; i < size; i++) {
				CellInfo arroundCell = new CellInfo();
				arroundCell.cellId = list.get(i).getCid();
				arroundCell.mobileCountryCode = mcc;
				arroundCell.mobileNetworkCode = mnc;
				arroundCell.locationAreaCode = lac;
				CellID.add(arroundCell);
			}
		} else if (type == TelephonyManager.NETWORK_TYPE_CDMA
				|| type == TelephonyManager.NETWORK_TYPE_1xRTT
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_A) {
			CdmaCellLocation cdma = (CdmaCellLocation) manager
					.getCellLocation();
			if (cdma == null) {
				return null;
			}
			// For CDMA, the network id goes into the LAC field, the system id (as text) into MNC
			// and the base station id into cellId.
			int lac = cdma.getNetworkId();
			String mcc = manager.getNetworkOperator().substring(0, 3);
			String mnc = String.valueOf(cdma.getSystemId());
			int cid = cdma.getBaseStationId();
			currentCell.cellId = cid;
			currentCell.mobileCountryCode = mcc;
			currentCell.mobileNetworkCode = mnc;
			currentCell.locationAreaCode = lac;
			// 添加当前单元格的信息
			CellID.add(currentCell);
			List<NeighboringCellInfo> list = manager.getNeighboringCellInfo();
			int size = list.size();
			// 循环遍历相邻的cell信息
			for (int i = 0; i < size; i++) {
				CellInfo arroundCell = new CellInfo();
				arroundCell.cellId = list.get(i).getCid();
				arroundCell.mobileCountryCode = mcc;
				arroundCell.mobileNetworkCode = mnc;
				arroundCell.locationAreaCode = lac;
				CellID.add(arroundCell);
			}
		}
		return CellID;
	}

	/**
	 * Creates a new WebView to read its default user agent each time the cache is empty. If that
	 * throws, the cache is set to empty and retried later.
	 */
	public static String getUserAgent(Context ctx) {
		if (!TextUtils.isEmpty(userAgentCache)) {
			return userAgentCache;
		} else {
			try {
				WebView web = new WebView(ctx);
				WebSettings set = web.getSettings();
				userAgentCache = set.getUserAgentString();
			} catch (Exception e) {
				userAgentCache = "";
			}
			return userAgentCache;
		}
	}

	/**
	 * Returns the "schedule" file only if it already exists. If getDir returned something that is
	 * not a directory, it is deleted and requested again before the lookup.
	 */
	public static File getScheduleFile(Context ctx) {
		if (ctx == null) {
			return null;
		}
		File dir = ctx.getDir("torbedor_ad",
				Context.MODE_PRIVATE);
		if (dir == null) {
			return null;
		}

		File file = null;
		if (dir.isDirectory()) {
			file = new File(dir, "schedule");
			if (!file.exists()) {
				return null;
			}
		} else {
			dir.delete();
			dir = ctx.getDir("torbedor_ad",
					Context.MODE_PRIVATE);
			file = new File(dir, "schedule");
			if (!file.exists()) {
				return null;
			}
		}
		return file;
	}

	/**
	 * Unlike getScheduleFile, returns the schedule path whether or not the file exists, and never
	 * the File itself.
	 */
	public static String getScheduleFileString(Context ctx) {
		if (ctx == null) {
			return null;
		}
		File dir = ctx.getDir("torbedor_ad",
				Context.MODE_PRIVATE);
		if (dir == null) {
			return null;
		}

		if (dir.isDirectory()) {
			dir = new File(dir, "schedule");
		} else {
			dir.delete();
			dir = ctx.getDir("torbedor_ad",
					Context.MODE_PRIVATE);
			dir = new File(dir, "schedule");
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 根据文件param文件，创建保存路径，最终将报名 path.mime的路径
	 */
	public static File getAdRescourceFile(String pathUrl, int mime) {
		// Null when nothing exists at the computed path.
		String filePath = getAdResourceFileString(pathUrl, mime);
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		return file;
	}

	/**
	 * mime 0 maps to .jpeg, 2 to .gif and any other value to .zip. The file name is
	 * Md5Util.getMD5(pathUrl) plus that extension, so one URL always maps to the same file name.
	 */
	public static String getAdResourceFileString(String pathUrl, int mime) {
		String ext = "";
		if (mime == 0) {
			ext = ".jpeg";
		} else if (mime == 2) {
			ext = ".gif";
		} else {
			ext = ".zip";
		}
		File file = AdStorage.getAdResDir();
		// Returns an empty string when AdStorage provides no resource directory.
		if (file == null)
			return "";
		file = new File(file, Md5Util.getMD5(pathUrl) + ext);
		return file.getAbsolutePath();
	}

	protected static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	protected static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * 时间按指定格式转换成字符串
	 * 
	 * @param date
	 */
	public static final String getTimeFormatStr(Date date, String type) {
		// Builds a new SimpleDateFormat in the default locale on every call. type is any
		// SimpleDateFormat pattern, such as DATE_PATTERN.
		SimpleDateFormat sdf = new SimpleDateFormat(type);
		return sdf.format(date);
	}

	/**
	 * 根据date获取String为yyyy-MM-dd
	 * 
	 * @param date
	 */
	public static final String getDateDay(Date date) {
		if (date == null)
			return null;

		return getTimeFormatStr(date, DATE_PATTERN);
	}

	public static long parseDayTimeLong(String timeStr) {
		long mills = 0;
		// Expects DATE_TIME_PATTERN text and returns epoch milliseconds. Null or unparseable input
		// prints the error and returns 0.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
		Date date = new Date();
		try {
			date = sdf.parse(timeStr);
			mills = date.getTime();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return mills;

	}

	/**
	 * 获取系统时间
	 */
	public static long fixedNow() {
		long value = 0l;
		value = System.currentTimeMillis();
		return value;
	}

	/**
	 * 根据字典排序进行拼接
	 * 
	 * @param param
	 */
	public static final String getSortedParamStr(Map<String, String> param) {
		// Joins pairs as key=value with & in ascending key order. Empty keys and null or empty
		// values are skipped, and nothing is encoded. For example, {b=2, a=1, c=""} gives
		// "a=1&b=2".
		StringBuilder builder = new StringBuilder();
		{
			// 转换成String列表,好比排序
			List<String> keylist = new ArrayList<String>();
			{
				Set<String> keys = param.keySet();
				Iterator<String> iterator = keys.iterator();
				for (; iterator.hasNext();) {
					String key = iterator.next();
					if (!TextUtils.isEmpty(key)) {
						keylist.add(key);
					}
				}
			}
			Collections.sort(keylist);

			// 拼接成字符串
			{
				String key;
				String value;
				// Set after the first pair is written, so & precedes every kept pair except the
				// first.
				boolean bLine = false;
				for (int i = 0, j = keylist.size(); i < j; i++) {
					key = keylist.get(i);
					value = param.get(key);
					if (!TextUtils.isEmpty(value)) {
						if (false == bLine) {
							bLine = true;
						} else {
							builder.append("&");
						}
						for (int k = 0, temp = key.length(); k < temp; k++) {
							char c = key.charAt(k);
							builder.append(c);
						}
						builder.append("=");
						for (int k = 0, temp = value.length(); k < temp; k++) {
							char c = value.charAt(k);
							builder.append(c);
						}
					}
				}
			}
		}
		return builder.toString();
	}

	public static final String paramURL(Map<String, String> params) {
		// Follows the map's own iteration order, unlike getSortedParamStr. Entries with a null key
		// or value are skipped, and only values are URL-encoded.
		StringBuilder temp = new StringBuilder(10);
		temp.setLength(0);
		Iterator<Map.Entry<String, String>> iterator = params.entrySet()
				.iterator();
		Map.Entry<String, String> entry = null;
		String key = null;
		String value = null;
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (entry == null) {
				continue;
			}

			key = entry.getKey();
			value = entry.getValue();

			if (key == null || value == null) {
				continue;
			}

			temp.append(entry.getKey() + "="
					+ urlEncode(entry.getValue())
					+ "&");
		}

		// Every pair ends with &, so the last character is cut off. An ordered map {a=1, b=x y}
		// yields "a=1&b=x+y".
		String result = temp.toString();
		// 没有参数时无末尾的"&"可去
		if (result.length() == 0) {
			return result;
		}
		return result.substring(0, result.length() - 1);
	}

	/**
	 * 使用UTF-8格式编码
	 * 
	 * @param str
	 */
	public static String urlEncode(String str) {
		// On failure the input comes back unchanged, so a null input returns null.
		try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NullPointerException e) {
		}
		return str;
	}

	public static final String getPackageSignatureByPackageName(Context ctx,
			String packageName) {
		String signStr = null;
		// Hashes the bytes of the first signature with Md5Util.getMD5. Returns null when the
		// package is not found.
		PackageManager packageManager = ctx.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);

			// 签名
			signStr = Md5Util.getMD5(packageInfo.signatures[0].toByteArray());
			return signStr;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final String appendIntArrayBy(int[] array, char chr) {
		// Puts chr between elements and none after the last, so {1,2,3} with ',' gives "1,2,3". A
		// null or empty array gives "".
		String str = "";
		if (array == null || array.length <= 0)
			return str;
		
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length - 1; ++i) {
			builder.append(String.valueOf(array[i]));
			builder.append(chr);
		}

		builder.append(String.valueOf(array[array.length - 1]));
		return builder.toString();
	}

	public static final String appendStrArrayBy(String[] array, char chr) {
		// Same join for strings. A null element appears as "null".
		String str = "";
		if (array == null || array.length <= 0)
			return str;
		
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length - 1; ++i) {
			builder.append(array[i]);
			builder.append(chr);
		}
		
		builder.append(String.valueOf(array[array.length - 1]));
		return builder.toString();
	}
	

    public static String getLocaleLanguage(Context ctx) {
        Locale locale =  ctx.getResources().getConfiguration().locale;
        // Language and lowercased country joined by an underscore, so en and US give "en_us". An
        // empty country leaves a trailing underscore.
        String language = locale.getLanguage() + "_" + locale.getCountry().toLowerCase();
        return language;
    }
	
	public static void setNavVisibility(Activity activity) {
		// The hide-navigation, fullscreen and sticky immersive flags are applied only when
		// isCanImmersive returns true.
		if(!isCanImmersive(activity))
            return;
		
		// Immersive
		int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		
		activity.getWindow().getDecorView().setSystemUiVisibility(flag);
	}
	/**
	 *  判定是否可沉浸
	 * @param context
	 * @return 可沉浸为true，否则false
	 */
	public static boolean isCanImmersive(Context context) {
		// Needs API 19 or above. Beyond that, true only when the real size from getRealSize
		// differs from getWidth/getHeight: 1080x1920 reported against 1080x2040 real gives true. A
		// null display or a failed reflective call keeps the API-level result.
		boolean ret = (Build.VERSION.SDK_INT >= 19);
		if (ret) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			if (display == null)
				return ret;

			int display_heigh = display.getHeight();
			int display_width = display.getWidth();

			try {
				Method mt = Display.class.getMethod("getRealSize", Point.class);
				Point point = new Point();
				mt.setAccessible(true);
				mt.invoke(display, point);
				int raw_height = point.y;
				int raw_width = point.x;
				ret = !(raw_height == display_heigh && raw_width == display_width)
						;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
