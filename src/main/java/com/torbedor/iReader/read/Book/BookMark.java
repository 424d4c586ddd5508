/*
 * Bookmark record holding position, percent, style, summary and time, which can turn itself into
 * the JSON object used for cloud sync. Its uniquecheck key is derived from the book's unique value
 * together with the mark position.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.idea.bean.JSONSerializable;
import com.torbedor.iReader.tools.StringUtil;
import app.cloud.sync.CloudHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMark implements JSONSerializable {
	public BookMark() {
	}

	public void setID(long id) {
		mID = id;
	}

	public void setBookID(long id) {
		mBookID = id;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setStyle(int style) {
		mStyle = style;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}

	public void setPositon(String positon) {
		mPositon = positon;
	}

	public void setPercent(float percent) {
		mPercent = percent;
	}

	public long mID;
	public long mDate;
	public long mBookID;
	public int mStyle;
	public String mSummary;
	public String mPositon;
	public float mPercent;
	public String mBookUnique;

	@Override
	public JSONObject getJSONObject() {
		String uniquecheck = CloudHelper.getMark_Uni(mBookUnique, mPositon);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uniquecheck", uniquecheck);
			jsonObject.put("marksummary", StringUtil.isEmpty(mSummary) ? "" : mSummary);
			jsonObject.put("markpostion", mPositon);
			jsonObject.put("markpercent", mPercent);
			jsonObject.put("markstyle", mStyle);
			jsonObject.put("marktime", mDate);
		} catch (JSONException e) {
		}
		return jsonObject;
	}
}
