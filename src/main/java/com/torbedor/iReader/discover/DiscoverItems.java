/*
 * Builds the list of rows for the discover page, either from a server JSON reply or from a fixed
 * built-in set. The JSON constructor rejects any reply whose code is not 0 by throwing
 * JSONCodeException with the server message. Otherwise it turns each element of body into a
 * LineItemData. The no-argument constructor instead fills six rows that use local drawables and
 * the addresses from DiscoverUrls.
 */
package com.torbedor.iReader.discover;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverItems {
	/**
	 * Rows in the order they are read or added; only the constructors fill it.
	 */
	public List<LineItemData> mList = new ArrayList<LineItemData>();
	
	public DiscoverItems(String json) throws JSONException, JSONCodeException {
		JSONObject jo = new JSONObject(json);
		int code = jo.getInt("code");
		if(code != 0) {
			String message = jo.getString("msg");
			throw new JSONCodeException(code, message);
		}
		// body, msg on error, and each element's focus object are required and throw JSONException
		// when missing, while the other fields fall back to 0 or an empty string.
		JSONArray array = jo.getJSONArray("body");
		int len = array.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = array.getJSONObject(i);
			LineItemData item = new LineItemData();
			item.id = obj.optInt("id");
			item.title = obj.optString("title");
			item.url = obj.optString("url");
			item.icon = obj.optString("icon");
			fillFocus(item, obj.getJSONObject("focus"));
			mList.add(item);
		}
	}
	
	private void fillFocus(LineItemData item, JSONObject obj) {
		item.focus.id = obj.optInt("id");
		item.focus.isShow = obj.optBoolean("isShow");
		item.focus.paper = obj.optString("paper");
		item.focus.style = obj.optString("style");
	}
	
	public DiscoverItems() {
		// Built-in rows set no id or icon; resId picks the drawable and focus keeps its defaults.
		LineItemData circle = new LineItemData();
		circle.title = "圈子";
		circle.resId = R.drawable.discover_icon_circle;
		circle.url = DiscoverUrls.CIRCLE;
		mList.add(circle);
	
		LineItemData free = new LineItemData();
		free.title = "今日免费";
		free.resId = R.drawable.discover_icon_free_today;
		free.url = DiscoverUrls.FREE;
		mList.add(free);
		
		LineItemData sign = new LineItemData();
		sign.title = "签到";
		sign.resId = R.drawable.discover_icon_sign;
		sign.url = DiscoverUrls.SIGN;
		mList.add(sign);
		
		LineItemData mission = new LineItemData();
		mission.title = "任务";
		mission.resId = R.drawable.discover_icon_mission;
		mission.url = DiscoverUrls.TASK;
		mList.add(mission);
		
		LineItemData activity = new LineItemData();
		activity.title = "活动";
		activity.resId = R.drawable.discover_activity_task;
		activity.url = DiscoverUrls.ACTIVITY;
		mList.add(activity);
		
		LineItemData epbook = new LineItemData();
		epbook.title = "iReader阅读器";
		epbook.resId = R.drawable.discover_icon_e_paper_book;
		epbook.url = DiscoverUrls.EPBOOK;
		mList.add(epbook);
	}
}
