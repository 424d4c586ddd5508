package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

/**
 * One book's reading data as restored from the cloud: its base info (name, type, read position,
 * last update, device), its bookmarks, highlight notes and scale notes.
 */
public class NoteRestoreResponse {

	public String mBookName;
	public int mBookType;
	public String mBookUnique;
	public String mReadpostion;
	public float mReadpercent;
	public long mLastUpdateDate;
	public String mDeviceName;

	public ArrayList<BookMark> mBookMarkArrayList;
	public ArrayList<BookHighLight> mHighLightArrayList;
	public ArrayList<PercentIdeaBean> mScaleNoteList;

	public void putMark(BookMark mark) {
		if (mBookMarkArrayList == null) {
			mBookMarkArrayList = new ArrayList<BookMark>();
		}
		mBookMarkArrayList.add(mark);
	}

	public void putNote(BookHighLight note) {
		if (mHighLightArrayList == null) {
			mHighLightArrayList = new ArrayList<BookHighLight>();
		}
		mHighLightArrayList.add(note);
	}

	public void putScaleNote(PercentIdeaBean note) {
		if (mScaleNoteList == null) {
			mScaleNoteList = new ArrayList<PercentIdeaBean>();
		}
		mScaleNoteList.add(note);
	}
}
