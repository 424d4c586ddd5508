/*
 * Turns an app-scheme URI into an in-app action, chosen by its path: a book detail page, a web
 * page, opening a book for reading, or adding a book to the shelf. onJumpScheme matches the path
 * and calls one handler. Each handler reads the bookid, traceid, from and pageid query values,
 * appends the tracking values to the target URL through buildUrl, and starts the action through
 * OnlineUrlLauncher, BookOpener or PluginRely. Each handler also logs a BEvent that carries the
 * scheme version read from the manifest metadata by getAppMetaIntData. isMatchScheme and
 * isSupportScheme are separate checks that callers can run before dispatching.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpConstants;

import java.util.HashMap;
import java.util.List;

public class SchemeJump {

	/**
	 * onJumpScheme compares the whole path exactly, so a trailing slash or a change of case
	 * matches none of these paths.
	 */
	private static final String PATH_SHOW_DETAIL = "/showdetail";
	private static final String PATH_READ_BOOK = "/readbook";
	private static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
	private static final String PATH_OPEN_URL = "/openurl";

	private static final String PARAM_PVER = "pver";
	private static final String PARAM_FROM = "from";
	private static final String PARAM_TRACE_ID = "traceid";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_PAGE_ID = "pageid";

	public static final String SCHEME_QUERY_PARMETER_BOOKID = "bookid";
	public static final String SCHEME_QUERY_PARMETER_BACKFROM = "backfrom";
	public static final String SCHEME_QUERY_PARMETER_CLOSEBACK = "closeback";
	public static final String SCHEME_QUERY_PARMETER_URL = "url";

	/**
	 * isMatchScheme compares against these entries exactly and with case.
	 */
	public static final String[] SCHEME = {"ireader"};

	/**
	 * Only the path decides the branch; the scheme and host are not checked here. An empty path,
	 * or a path that matches no branch, does nothing.
	 */
	public static void onJumpScheme(Uri uri) {
		String path = uri.getPath();
		if (TextUtils.isEmpty(path)) {
			return;
		} else {
			if (path.equals(PATH_OPEN_URL)) {
				openUrl(uri);
			} else if (path.equals(PATH_SHOW_DETAIL)) {
				showDetail(uri);
			} else if (path.equals(PATH_DOWNLOAD_BOOK)) {
				downloadBook(uri);
			} else if (path.equals(PATH_READ_BOOK)) {
				readBook(uri);
			}
		}
	}

	private static void showDetail(Uri uri) {
		String bookId = uri.getQueryParameter("bookid");
		String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
		String from = uri.getQueryParameter(PARAM_FROM);
		String pageid = uri.getQueryParameter(PARAM_PAGE_ID);

		// getBooleanQueryParameter gives false for a missing value and for "false" or "0"; any
		// other value present gives true.
		boolean closeBack = uri.getBooleanQueryParameter(SCHEME_QUERY_PARMETER_CLOSEBACK, false);
		boolean backFrom = uri.getBooleanQueryParameter(SCHEME_QUERY_PARMETER_BACKFROM, false);

		// A missing bookid stops here, before anything is launched or logged.
		if (TextUtils.isEmpty(bookId)) {
			return;
		}

		String url = URL.URL_BOOK_ONLINE_DETAIL3 + bookId;

		// The detail URL carries the caller's from value as appkey, plus the traceid and pageid,
		// so the page sees where the jump came from.
		OnlineUrlLauncher.startUrl(buildUrl(traceId, from, pageid, url), closeBack, backFrom, from, false);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("bookid", bookId);
		map.put("traceId", traceId);
		map.put("from", from);
		map.put("pageid", pageid);
		map.put("schemeVersion", getSchemeVersion());
		BEvent.event("scm_detail", map);
	}

	private static void openUrl(Uri uri) {
		String url = uri.getQueryParameter(SCHEME_QUERY_PARMETER_URL);
		// getQueryParameter has already decoded the value once, so this decodes a doubly encoded
		// link. An empty or missing url is not rejected by the host check below and goes on to
		// launch.
		url = Uri.decode(url);
		// Only a page of the app's own server opens in the app's web view.
		if (!TextUtils.isEmpty(url) && !(url.startsWith("http")
				&& TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL.URL_BASE_PHP).getHost()))) {
			return;
		}
		String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
		String from = uri.getQueryParameter(PARAM_FROM);
		String pageid = uri.getQueryParameter(PARAM_PAGE_ID);

		url = buildUrl(traceId, from, pageid, url);
		boolean closeBack = uri.getBooleanQueryParameter(SCHEME_QUERY_PARMETER_CLOSEBACK, false);
		boolean backFrom = uri.getBooleanQueryParameter(SCHEME_QUERY_PARMETER_BACKFROM, false);

		// With neither flag set, the page opens on top of the current activity. If either
		// closeBack or backFrom is set, or the url is empty, startUrl receives the flags and the
		// from value.
		if (!TextUtils.isEmpty(url) && (!closeBack && !backFrom)) {
			OnlineUrlLauncher.startOnlineURLWith(APP.getCurrActivity(), url);
		} else {
			OnlineUrlLauncher.startUrl(url, closeBack, backFrom, from, false);
		}

		HashMap<String, String> map = new HashMap<>();
		map.put("traceId", traceId);
		map.put("from", from);
		map.put("pageid", pageid);
		map.put("schemeVersion", getSchemeVersion());
		BEvent.event("scm_bkstore", map);
	}

	/**
	 * The bookid and type values must both be integers. Any failure, including a parse failure,
	 * ends in the catch, so nothing opens and no event is logged.
	 */
	private static void readBook(Uri uri) {
		try {
			String bookId = uri.getQueryParameter("bookid");
			String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
			String from = uri.getQueryParameter(PARAM_FROM);
			String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
			String type = uri.getQueryParameter(PARAM_TYPE);

			// A missing or non-numeric bookid, such as "abc", throws NumberFormatException here,
			// before the type is even parsed.
			int iBookId = Integer.valueOf(bookId);
			int iType = Integer.parseInt(type);

			// This base URL already holds a "?", so the "&name=value" pairs that buildUrl appends
			// form a valid query.
			String url = URL.URL_BUTTONINFO + "?bid=" + bookId;

			url = buildUrl(traceId, from, pageId, url);

			BookOpener.openBook(iBookId, iType, url);

			HashMap<String, String> map = new HashMap<>();
			map.put("traceId", traceId);
			map.put("from", from);
			map.put("bookid", bookId);
			map.put("pageid", pageId);
			map.put("schemeVersion", getSchemeVersion());
			BEvent.event("scm_rdbook", map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each non-empty value in a fixed order: appkey, then traceid, then pageid. Each is
	 * added with a leading "&", and the existing query is not checked. Example: url "u?bid=5",
	 * from "a", no traceId, pageid "p" gives "u?bid=5&appkey=a&pageid=p".
	 */
	private static String buildUrl(String traceId, String from, String pageid, String url) {
		if (!TextUtils.isEmpty(from)) {
			url += "&appkey=" + from;
		}
		if (!TextUtils.isEmpty(traceId)) {
			url += "&traceid=" + traceId;
		}

		if (!TextUtils.isEmpty(pageid)) {
			url += "&pageid=" + pageid;
		}
		return url;
	}

	private static void downloadBook(Uri uri) {
		// With no network, a toast is shown and neither the event nor the shelf add happens.
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			APP.showToast(R.string.tip_net_error);
			return;
		}
		String bookId = uri.getQueryParameter("bookid");
		String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
		String from = uri.getQueryParameter(PARAM_FROM);
		String pageid = uri.getQueryParameter(PARAM_PAGE_ID);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("traceId", traceId);
		map.put("from", from);
		map.put("bookid", bookId);
		map.put("pageid", pageid);
		map.put("schemeVersion", getSchemeVersion());
		// The event is logged before the shelf add, so it is sent even when bookid is empty or
		// fails to parse below.
		BEvent.event("scm_dlbook", map);

		if (!TextUtils.isEmpty(bookId)) {
			try {
				PluginRely.addToBookShelf(Integer.parseInt(bookId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns false for a null or empty scheme, and true only if the scheme equals one of the
	 * entries in SCHEME.
	 */
	public static boolean isMatchScheme(String scheme) {
		if (!TextUtils.isEmpty(scheme)) {
			for (int i = 0; i < SCHEME.length; i++) {
				if (SCHEME[i].equals(scheme)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the int as a string, so a missing metadata entry is reported as "-1".
	 */
	private static String getSchemeVersion(){
		return "" + getAppMetaIntData("com.vellelor.xincao.midu","schemeVersion");
	}

	/**
	 * Returns -1 if the package is not found or the key is absent. If the key holds a non-int
	 * value, Bundle.getInt returns its default of 0.
	 */
	public static int getAppMetaIntData(String packageName,String key){

		try {
			PackageManager pm  = APP.getAppContext().getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle aBundle =appInfo.metaData;
			if (aBundle != null && aBundle.containsKey(key)){
				return aBundle.getInt(key);
			}
		}
		catch (PackageManager.NameNotFoundException e){
			Log.e("getMetaDataBundle",e.getMessage(),e);
		}
		return -1;
	}


	/**
	 * Returns true if at least one activity on the device can handle ACTION_VIEW for this URI.
	 * Empty input returns false without querying.
	 */
	public static boolean isSupportScheme(String schemeUrl){
		PackageManager pm  = APP.getAppContext().getPackageManager();
		if (TextUtils.isEmpty(schemeUrl)) {
			return false;
		}
		List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl)), 0);
		return infos != null && infos.size() > 0;
	}
}
