/*
 * Reports analytics events for the reading-preference page. Each static method builds an
 * EventMapData with page type read_prefer and the same fixed page name, puts the caller's entry
 * string into the ext map under the key entry, and hands the event to Util for reporting.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class PreferenceEvents {

	public PreferenceEvents() {
	}

	/**
	 * Reports that the page was shown, through Util.showEvent with result type show.
	 */
	public static void eventShowPref(String entry) {
		EventMapData event = new EventMapData();
		event.page_type = "read_prefer";
		event.page_name = "\u9605\u8bfb\u504f\u597d\u9875\u9762";
		event.cli_res_type = "show";
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		event.ext = map;
		Util.showEvent(event);
	}

	/**
	 * Reports the open action, through Util.clickEvent. It differs from eventJumpPref only in the
	 * result type string.
	 */
	public static void eventButtonPref(String entry) {
		EventMapData event = new EventMapData();
		event.page_type = "read_prefer";
		event.page_name = "\u9605\u8bfb\u504f\u597d\u9875\u9762";
		event.cli_res_type = "open";
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		event.ext = map;
		Util.clickEvent(event);
	}

	/**
	 * Sends the same click event as eventButtonPref, but with result type restore.
	 */
	public static void eventJumpPref(String entry) {
		EventMapData event = new EventMapData();
		event.page_type = "read_prefer";
		event.page_name = "\u9605\u8bfb\u504f\u597d\u9875\u9762";
		event.cli_res_type = "restore";
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("entry", entry);
		event.ext = map;
		Util.clickEvent(event);
	}
}
