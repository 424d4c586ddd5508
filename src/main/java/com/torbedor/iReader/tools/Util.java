package com.torbedor.iReader.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.vellelor.xincao.midu.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/** The app's common helpers: sizes, dates, clicks, URLs, reflection, colours and files. */
public class Util {

	private static final String TAG = "Util";

	/** Key of the involution that encrypt applies to each character. */
	private static final int ENCRYPT_KEY = 0x5A;

	/** Darkening of night mode: 40 % black over the colours. */
	private static final float NIGHT_DIM = 0.6f;
	private static final int NIGHT_SHADOW_COLOR = 0x66000000;

	private static final int QUICK_CLICK_INTERVAL = 500;
	private static long sLastClickTime;

	/** Server time less phone time, in ms; known once a response's Date header was read. */
	private static long sServerTimeOffset;
	private static boolean sServerTimeKnown;

	/** Shared by the bookmark and backup lists: set the time, then format it. */
	public static final Date mDate = new Date();
	public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	/** Window positions of the first two books of the shelf grid, and the gap between them. */
	public static final int[] position1 = new int[2];
	public static final int[] position2 = new int[2];
	public static int distance;

	// ---------------------------------------------------------------- sizes

	public static int dipToPixel(Context context, float dip) {
		return dipToPixel(context.getResources(), dip);
	}

	public static int dipToPixel(Resources resources, float dip) {
		return (int) (dip * resources.getDisplayMetrics().density);
	}

	/** Rounded to the nearest pixel, by the app's display. */
	public static int dipToPixel2(float dip) {
		return dipToPixel2(APP.getAppContext(), dip);
	}

	public static int dipToPixel2(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float dipToPixel3(Context context, float dip) {
		return dip * context.getResources().getDisplayMetrics().density;
	}

	public static float dipToPixel4(float dip) {
		return dipToPixel3(APP.getAppContext(), dip);
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int inToPixel(Context context, float inches) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, inches,
				context.getResources().getDisplayMetrics());
	}

	public static int getStatusBarHeight() {
		Resources res = APP.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/** Height of the navigation bar below the activity's content. */
	public static int getBottomStatusHeight(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return 0;
		}
		DisplayMetrics real = new DisplayMetrics();
		DisplayMetrics shown = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		activity.getWindowManager().getDefaultDisplay().getMetrics(shown);
		return Math.max(0, real.heightPixels - shown.heightPixels);
	}

	/** Height of Meizu's smart bar; 0 on other phones. */
	public static int getMZSmartBarHeight() {
		if (!isFlyme()) {
			return 0;
		}
		Resources res = APP.getResources();
		int id = res.getIdentifier("mz_action_button_min_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public static int calculateA2B(Point a, Point b) {
		return (int) Math.hypot(a.x - b.x, a.y - b.y);
	}

	// ---------------------------------------------------------------- activities and views

	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		if (activity != null) {
			activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}

	/** The slide from the right that a newly started page comes in with. */
	public static void setStartActivitTransition(Activity activity) {
		overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}

	public static void setContentDesc(View view, String desc) {
		if (view != null) {
			view.setContentDescription(desc);
		}
	}

	public static void limitInputLength(TextView editText, int maxLength) {
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	/** Side padding of content shown in the middle of an alert dialog. */
	public static void applyAlertDialogCenterMargin(ViewGroup view) {
		int side = dipToPixel2(24);
		int top = dipToPixel2(12);
		view.setPadding(side, top, side, top);
	}

	public static void setPopupWindowLayoutType(PopupWindow popupWindow, int layoutType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			popupWindow.setWindowLayoutType(layoutType);
		} else {
			setField(popupWindow, "mWindowLayoutType", layoutType);
		}
	}

	public static void OpenHardwareAccelerated(View view) {
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	/** The touch feedback of the theme behind a title bar's navigation button. */
	public static void setActionBarBackground(View view, Activity activity) {
		TypedValue value = new TypedValue();
		if (view != null && activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
			view.setBackgroundResource(value.resourceId);
		}
	}

	/** A cursor of the colour, 2dp wide. */
	public static void setCursorColor(EditText editText, int color) {
		GradientDrawable cursor = new GradientDrawable();
		cursor.setColor(color);
		cursor.setSize(dipToPixel2(2), 0);
		if (Build.VERSION.SDK_INT >= 29) {
			editText.setTextCursorDrawable(cursor);
			return;
		}
		Object editor = getField(editText, "mEditor");
		if (editor != null) {
			setField(editor, "mCursorDrawable", new Drawable[]{cursor, cursor});
		}
	}

	/** Keeps the accessibility service from driving web views, as some versions crash there. */
	public static void disableAccessibility(Context context) {
		if (Build.VERSION.SDK_INT != 17) {
			return;
		}
		try {
			AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			if (am != null && am.isEnabled()) {
				Method setState = getMethod(AccessibilityManager.class, "setState", int.class);
				if (setState != null) {
					setState.invoke(am, 0);
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public static void determinFirstPosition(View view) {
		if (view != null) {
			view.getLocationInWindow(position1);
			measureDistance(view);
		}
	}

	public static void determinSecondPosition(View view) {
		if (view != null) {
			view.getLocationInWindow(position2);
			measureDistance(view);
		}
	}

	private static void measureDistance(View view) {
		if (position1[0] != 0 || position1[1] != 0) {
			if (position2[0] != 0) {
				distance = position2[0] - position1[0] - view.getWidth();
			}
		}
	}

	/** Loads the picture at url into the view, cached on disk by the url's MD5. */
	public static void setCover(final ImageView view, final String url) {
		if (view == null || StringUtil.isEmpty(url)) {
			return;
		}
		view.setTag(url);
		String path = PATH.getCacheDir() + MD5.getMD5(url);
		VolleyLoader.getInstance().get(url, path, new ImageListener() {
			@Override
			public void onResponse(ImageContainer container, boolean isImmediate) {
				if (url.equals(view.getTag()) && !BitmapUtil.isRecycle(container.mBitmap)) {
					view.setImageBitmap(container.mBitmap);
				}
			}

			@Override
			public void onErrorResponse(ErrorVolley error) {
			}
		});
	}

	/** Loads the picture at url into a download list's cover, cached like the ImageView form. */
	public static void setCover(final com.torbedor.iReader.batch.ui.view.BookCoverView view, final String url) {
		if (view == null || StringUtil.isEmpty(url)) {
			return;
		}
		view.setTag(url);
		VolleyLoader.getInstance().get(url, PATH.getCacheDir() + MD5.getMD5(url), new ImageListener() {
			@Override
			public void onResponse(ImageContainer container, boolean isImmediate) {
				if (url.equals(view.getTag()) && !BitmapUtil.isRecycle(container.mBitmap)) {
					view.setImageBitmap(container.mBitmap, !isImmediate);
				}
			}

			@Override
			public void onErrorResponse(ErrorVolley error) {
			}
		});
	}

	// ---------------------------------------------------------------- clicks and events

	public static boolean inQuickClick() {
		return inQuickClick(QUICK_CLICK_INTERVAL);
	}

	/** True when the last click was less than interval ms ago; the click is recorded either way. */
	public static synchronized boolean inQuickClick(long interval) {
		long now = System.currentTimeMillis();
		boolean quick = now - sLastClickTime < interval && now >= sLastClickTime;
		sLastClickTime = now;
		return quick;
	}

	public static boolean doubleClickFilter(long interval) {
		return inQuickClick(interval);
	}

	public static synchronized void resetLastClickTime() {
		sLastClickTime = 0;
	}

	public static void clickEvent(EventMapData data) {
		BEvent.clickEvent(data);
	}

	public static void showEvent(EventMapData data) {
		BEvent.showEvent(data);
	}

	// ---------------------------------------------------------------- reflection

	/** The field, of the class or a super class, made accessible; null when there is none. */
	public static Field getFieldInClass(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		return null;
	}

	public static Object getField(Object object, String name) {
		Field field = object == null ? null : getFieldInClass(object.getClass(), name);
		try {
			return field == null ? null : field.get(object);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/** Sets the nearest field of that name; false when there is none. */
	public static boolean setField(Object object, String name, Object value) {
		Field field = object == null ? null : getFieldInClass(object.getClass(), name);
		if (field == null) {
			return false;
		}
		try {
			field.set(object, value);
			return true;
		} catch (IllegalAccessException e) {
			LOG.e(e);
			return false;
		}
	}

	/** Sets the field of that name in the class and in every super class that declares one. */
	public static void setFieldAllClass(Object object, String name, Object value) {
		for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(object, value);
			} catch (NoSuchFieldException e) {
				// not declared here
			} catch (Exception e) {
				LOG.e(e);
			}
		}
	}

	/** The method, of the class or a super class, made accessible; null when there is none. */
	public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look in the super class
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- streams and files

	public static void close(Closeable closeable) {
		FILE.close(closeable);
	}

	public static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/** The stream's text in UTF-8, read to the end; the stream is closed. */
	public static String readString(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			FILE.close(in);
		}
	}

	/** The file's text, or null when it can't be read. */
	public static String readString(String path) {
		return FILE.read(path);
	}

	public static String readJson(String path) {
		return FILE.read(path);
	}

	/** Copies the asset to dir + name, unless that file is there already. */
	public static boolean copy(Context context, String assetName, String dir, String name) {
		String target = dir + name;
		if (FILE.isExist(target)) {
			return true;
		}
		try {
			return FILE.copy(context.getAssets().open(assetName), target) >= 0;
		} catch (IOException e) {
			LOG.E(TAG, "copy asset " + assetName, e);
			return false;
		}
	}

	/** The name with the characters that file systems refuse replaced by '_'. */
	public static String getLegalFileName(String name) {
		return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
	}

	/** Writes and deletes a probe file in the app's folder; what happened, for error reports. */
	public static String testWriteFile() {
		String path = PATH.getCacheDir() + "write_test_" + System.currentTimeMillis();
		String error = FILE.writeFileReturnError("test".getBytes(), path);
		FILE.delete(path);
		return error == null ? "testWriteFile ok" : "testWriteFile fail: " + error;
	}

	public static boolean getSDCardState() {
		return StorageUtil.hasSdcard();
	}

	/** Shows the no-storage toast when there is no SD card; true then. */
	public static boolean toastSdcard() {
		if (StorageUtil.hasSdcard()) {
			return false;
		}
		APP.showToast(R.string.tip_sdcard_error);
		return true;
	}

	public static Uri getFileUrl(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
		}
		return Uri.fromFile(file);
	}

	/** The file path behind a media content uri, or "" when it has none. */
	public static String parseUriFile(Activity activity, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				return path == null ? "" : path;
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			close(cursor);
		}
		return "";
	}

	/**
	 * The path inside a FileProvider uri whose first segment names the root, e.g.
	 * content://host/root/sdcard/a.txt gives /sdcard/a.txt when that file exists; else "".
	 */
	public static String parseUriByFileProviderRoot(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			return "";
		}
		StringBuilder path = new StringBuilder();
		for (int i = 1; i < segments.size(); i++) {
			path.append('/').append(segments.get(i));
		}
		return new File(path.toString()).exists() ? path.toString() : "";
	}

	/** Copies what the content uri holds into dir under its shown name; the copy's path or "". */
	public static String parseAndCopyUriFile(Activity activity, Uri uri, String dir) {
		String name = null;
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			close(cursor);
		}
		if (StringUtil.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		if (StringUtil.isEmpty(name)) {
			return "";
		}
		String target = dir + getLegalFileName(name);
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			return in != null && FILE.copy(in, target) >= 0 ? target : "";
		} catch (Exception e) {
			LOG.e(e);
			return "";
		}
	}

	// ---------------------------------------------------------------- urls and parameters

	public static String urlEncode(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/** The url with param appended after '?' or '&'. */
	public static String pinUrlParam(String url, String param) {
		if (StringUtil.isEmpty(url) || StringUtil.isEmpty(param)) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + param;
	}

	/** key=value pairs sorted by key and joined with '&', values as they are: the text to sign. */
	public static String getSortedParamStr(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		return sb.toString();
	}

	public static String getUrledParamStr(Map<String, String> params) {
		return getUrledParamStr(params, null);
	}

	/** key=value pairs with url-encoded values, joined with '&'; firstKey's pair comes first. */
	public static String getUrledParamStr(Map<String, String> params, String firstKey) {
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(firstKey) && params.containsKey(firstKey)) {
			sb.append(firstKey).append('=').append(urlEncode(params.get(firstKey)));
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getKey().equals(firstKey)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(urlEncode(entry.getValue()));
		}
		return sb.toString();
	}

	/** Avatar paths that the server gives relative to itself made absolute. */
	public static String convertAvatar(String avatar) {
		if (StringUtil.isEmptyNull(avatar)) {
			return "";
		}
		if (avatar.startsWith("http://") || avatar.startsWith("https://")) {
			return avatar;
		}
		return URL.URL_BASE_PHP + (avatar.startsWith("/") ? "" : "/") + avatar;
	}

	/** Where the first chapters of a book are fetched on their own. */
	public static String getBookChapTmpDownloadURL(int bookId, int chapterId) {
		return URL.URL_BASE_PHP + "/zybook3/app/chap.php?bid=" + bookId + "&cid=" + chapterId;
	}

	// ---------------------------------------------------------------- text

	/**
	 * Exchanges each character with its partner under a fixed key; applying it twice gives the text
	 * back, so the same call writes and reads the app's scrambled caches.
	 */
	public static String encrypt(String str) {
		if (str == null) {
			return null;
		}
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ ENCRYPT_KEY);
		}
		return new String(chars);
	}

	/** DES with the key's first eight bytes; null on failure. */
	public static byte[] desEncrypt(byte[] data, String key) {
		try {
			return IpsCipher.crypt(Cipher.ENCRYPT_MODE, data, key);
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
	}

	public static byte[] desDecrypt(byte[] data, String key) {
		try {
			return IpsCipher.crypt(Cipher.DECRYPT_MODE, data, key);
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
	}

	public static String getMaxLenStr(String str, int maxLength) {
		return str == null || str.length() <= maxLength ? str : str.substring(0, maxLength);
	}

	public static String getClearBookName(String bookName) {
		return StringUtil.getBookNameNoQuotation(bookName);
	}

	/** Counts from ten thousand on in 万, with one decimal, e.g. 12345 gives "1.2万". */
	public static String getFormatNum(int num) {
		if (num < 10000) {
			return String.valueOf(num);
		}
		return new DecimalFormat("0.#").format(num / 10000f) + "万";
	}

	/** The seconds as mm:ss, or h:mm:ss from an hour on. */
	public static String getFormatDuration(long seconds) {
		long h = seconds / 3600;
		long m = seconds % 3600 / 60;
		long s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
	}

	/** The bytes in megabytes with one decimal, e.g. "12.5M". */
	public static String fastFileSizeToM(long bytes) {
		return new DecimalFormat("0.0").format(bytes / 1048576.0) + "M";
	}

	/** The size with a short unit, e.g. "1.5M", "20K", "300B"; "" for nothing. */
	public static String getFileSizeFormatStr(long size) {
		if (size <= 0) {
			return "";
		}
		DecimalFormat format = new DecimalFormat("0.#");
		if (size >= 1073741824L) {
			return format.format(size / 1073741824.0) + "G";
		} else if (size >= 1048576L) {
			return format.format(size / 1048576.0) + "M";
		} else if (size >= 1024L) {
			return format.format(size / 1024.0) + "K";
		}
		return size + "B";
	}

	// ---------------------------------------------------------------- dates

	/** Now by the server's clock where it is known, else by the phone's. */
	public static long getServerTimeOrPhoneTime() {
		return System.currentTimeMillis() + (sServerTimeKnown ? sServerTimeOffset : 0);
	}

	public static long getServerTime() {
		return getServerTimeOrPhoneTime();
	}

	/** Learns the server's clock from the Date header of a response's headers map. */
	public static void setServerTimeFromHeader(Object headers) {
		if (!(headers instanceof Map)) {
			return;
		}
		Object date = ((Map<?, ?>) headers).get("date");
		if (date == null) {
			date = ((Map<?, ?>) headers).get("Date");
		}
		if (date == null) {
			return;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			sServerTimeOffset = format.parse(date.toString()).getTime() - System.currentTimeMillis();
			sServerTimeKnown = true;
		} catch (ParseException e) {
			LOG.e(e);
		}
	}

	public static String getTimeFormatStr(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	public static String getTimeFormatStr(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** The time cut to what the pattern shows, e.g. to its day for "MM/dd/yyyy". */
	public static Date transferLongToDate(String pattern, long time) {
		return stringToDate(getTimeFormatStr(time, pattern), pattern);
	}

	/** The text parsed by the pattern, or null when it doesn't fit. */
	public static Date stringToDate(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getyyyy_MM_dd(long time) {
		return getTimeFormatStr(time, "yyyy-MM-dd");
	}

	public static String getHH_mm(long time) {
		return getTimeFormatStr(time, "HH:mm");
	}

	public static String getDateStr(Date date) {
		return getTimeFormatStr(date, "yyyy-MM-dd");
	}

	/** Today as yyyyMMdd. */
	public static int getCurrDate() {
		return Integer.parseInt(getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd"));
	}

	/** True when the yyyyMMdd date is today. */
	public static boolean isToday(int date) {
		return date == getCurrDate();
	}

	/** True when both times fall on the same day. */
	public static boolean compareToday(long time, long today) {
		return DATE.getDayBegin(time) == DATE.getDayBegin(today);
	}

	public static long getTimePassed(long time) {
		return System.currentTimeMillis() - time;
	}

	/** "刚刚", minutes or hours ago within a day, else the date of time. */
	public static String getTimeString(long passed, long time) {
		if (passed < 60000L) {
			return "刚刚";
		} else if (passed < 3600000L) {
			return passed / 60000L + "分钟前";
		} else if (passed < 86400000L) {
			return passed / 3600000L + "小时前";
		}
		return getyyyy_MM_dd(time);
	}

	// ---------------------------------------------------------------- colours

	private static boolean isNight() {
		return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
	}

	/** The colour dimmed as night mode shows it, when night mode is on. */
	public static int getNightColor(int color) {
		if (!isNight()) {
			return color;
		}
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * NIGHT_DIM),
				(int) (Color.green(color) * NIGHT_DIM), (int) (Color.blue(color) * NIGHT_DIM));
	}

	/** The shade laid over images in night mode; transparent otherwise. */
	public static int getNightShadowColor() {
		return isNight() ? NIGHT_SHADOW_COLOR : Color.TRANSPARENT;
	}

	/** Dims the colours as night mode shows them, when night mode is on; null otherwise. */
	public static ColorMatrixColorFilter getNightModeColorFilter() {
		if (!isNight()) {
			return null;
		}
		ColorMatrix matrix = new ColorMatrix();
		matrix.setScale(NIGHT_DIM, NIGHT_DIM, NIGHT_DIM, 1f);
		return new ColorMatrixColorFilter(matrix);
	}

	/** The colour a fraction of the way from start to end. */
	public static int getColor(float fraction, int start, int end) {
		int a = (int) (Color.alpha(start) + (Color.alpha(end) - Color.alpha(start)) * fraction);
		int r = (int) (Color.red(start) + (Color.red(end) - Color.red(start)) * fraction);
		int g = (int) (Color.green(start) + (Color.green(end) - Color.green(start)) * fraction);
		int b = (int) (Color.blue(start) + (Color.blue(end) - Color.blue(start)) * fraction);
		return Color.argb(a, r, g, b);
	}

	public static int getAlphaColor(float alpha, int color) {
		return (color & 0x00ffffff) | ((int) (alpha * 255) << 24);
	}

	/**
	 * The hex colour (RRGGBB, or AARRGGBB whose alpha is dropped) with the given alpha, in the
	 * RRGGBBAA order that CSS reads after '#'.
	 */
	public static String colorChangeAlpha(String color, String alpha) {
		String rgb = color.length() > 6 ? color.substring(color.length() - 6) : color;
		return rgb + alpha;
	}

	public static ColorStateList createColorStateList(int normal, int pressed, int disabled) {
		int[][] states = {{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}};
		return new ColorStateList(states, new int[]{pressed, disabled, normal});
	}

	/** A rounded rectangle of the colour with an outline of strokeColor when strokeWidth > 0. */
	public static Drawable getShapeRoundBg(int strokeWidth, int strokeColor, int radius, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(radius);
		drawable.setColor(color);
		if (strokeWidth > 0) {
			drawable.setStroke(strokeWidth, strokeColor);
		}
		return drawable;
	}

	public static int getNotificationIconId() {
		return R.mipmap.icon;
	}

	// ---------------------------------------------------------------- reading

	/** Seconds the user read today, as the task database sums them. */
	public static int getTodayReadingTime() {
		return TaskDatabase.getInstance().queryTodayAcculateReadTime(Account.getInstance().getUserName(),
				DATE.getDateYMD());
	}

	/** Seconds the user read on this phone, all days together. */
	public static long getLocalAllReadingTime() {
		return TaskDatabase.getInstance().queryAccumulateReadTimeTask(Account.getInstance().getUserName());
	}


	/** Turns the in-app eye protection on or off: the setting and the screen filter. */
	public static void changeProtectEyesMIUILocal(boolean enable) {
		new ConfigChanger().enableProtectEyes(enable);
		if (enable) {
			ScreenFilterService.startService(APP.getAppContext());
		} else {
			ScreenFilterService.stopService(APP.getAppContext());
		}
	}

	public static void setSetting(SharedPreferences preferences, String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	// ---------------------------------------------------------------- ideas

	/** Sorts the ideas by their place in the chapter. */
	public static void sortServerIdeaBeanList(List<? extends IdeaItem> ideas) {
		Collections.sort(ideas, new Comparator<IdeaItem>() {
			@Override
			public int compare(IdeaItem a, IdeaItem b) {
				return Double.compare(a.getGroupId(), b.getGroupId());
			}
		});
	}

	/** The ideas of added that current doesn't hold yet, by their unique key. */
	public static ArrayList<IdeaItem> getDifferent(ArrayList<IdeaItem> current, ArrayList<IdeaItem> added) {
		HashSet<String> keys = new HashSet<String>();
		for (IdeaItem item : current) {
			keys.add(item.getUnique());
		}
		ArrayList<IdeaItem> result = new ArrayList<IdeaItem>();
		for (IdeaItem item : added) {
			if (keys.add(item.getUnique())) {
				result.add(item);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- device and packages

	public static int getCpuCoreNum() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static boolean isVivoPhone() {
		return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
	}

	public static boolean isMIUI() {
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || !StringUtil.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
	}

	public static boolean isFlyme() {
		return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
	}

	/** True on a phone of the brand running Android older than 5.0. */
	public static boolean isBrandAndLowerAndroid50(String brand) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
				&& (brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER));
	}

	private static String getSystemProperty(String key) {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			return (String) clazz.getMethod("get", String.class).invoke(null, key);
		} catch (Exception e) {
			return null;
		}
	}

	public static PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (Exception e) {
			return null;
		}
	}

	/** The MD5 of the package's signing certificate in hex, or null. */
	public static String getPackageSignatureByPackageName(Context context, String packageName) {
		PackageInfo info = getPackageInfoByPackageName(context, packageName);
		if (info == null || info.signatures == null || info.signatures.length == 0) {
			return null;
		}
		return MD5.getMD5(info.signatures[0].toByteArray());
	}

	/** The package of the process with that id, or null. */
	public static String getPackageNameByPid(Context context, int pid) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == pid) {
					int colon = process.processName.indexOf(':');
					return colon < 0 ? process.processName : process.processName.substring(0, colon);
				}
			}
		}
		return null;
	}

	/** The first package of the user id, or null. */
	public static String getPackageNameByUidForZyGame(Context context, int uid) {
		String[] packages = context.getPackageManager().getPackagesForUid(uid);
		return packages == null || packages.length == 0 ? null : packages[0];
	}

	// ---------------------------------------------------------------- engine events

	/** The key code the layout engine gets; it takes Android's codes. */
	public static int getJNIKeyEventCode(KeyEvent event) {
		return event.getKeyCode();
	}

	public static int getJNIKeyEventAction(KeyEvent event) {
		return event.getAction();
	}

	public static int getJNIMotionEventAction(MotionEvent event) {
		return event.getActionMasked();
	}
}
