package com.torbedor.iReader.cloud3.vo;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One book of the cloud note list: its name, type, read position and the counts of its
 * bookmarks, notes and scale notes. The JSON keys are those the note upload writes.
 */
public class NoteBook implements Serializable {

	private static final long serialVersionUID = 1L;

	public String mUnique;
	public String mBookName;
	public int mBookType;
	public String mReadpostion;
	public float mReadpercent;
	public long mLastUpdateTime;
	public int mMarknums;
	public int mNotenums;
	public int mScaleNotenums;
	public int mTotalNoteNum;
	/** Selected in the list's edit mode. */
	public boolean mEdit;

	public void parser(JSONObject obj) {
		mUnique = obj.optString("bookid", "");
		mBookName = obj.optString("name", "");
		mBookType = obj.optInt("type", 0);
		mReadpostion = obj.optString("readpostion", "");
		mReadpercent = (float) obj.optDouble("readpercent", 0);
		mLastUpdateTime = obj.optLong("updatetime", 0);
		mMarknums = obj.optInt("marknum", 0);
		mNotenums = obj.optInt("notenum", 0);
		mScaleNotenums = obj.optInt("noteScaleNum", 0);
		mTotalNoteNum = mMarknums + mNotenums + mScaleNotenums;
	}
}
