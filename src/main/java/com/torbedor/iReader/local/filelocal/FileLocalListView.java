/*
 * A list view that keeps a few values for others to read and applies none of them itself. sortType
 * is only stored, and the touch coordinates are overwritten on every dispatched event, including
 * moves and releases, so they always hold the latest touch.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torbedor.iReader.ui.view.OverScrollListView;

import app.book.LabelCallListener;

/**
 * 本地目录浏览的列表。记下最近一次触摸的位置，长按菜单据此弹出；点分组标题时交给 mListenerLabelCall。
 */
public class FileLocalListView extends OverScrollListView {

	public LabelCallListener mListenerLabelCall;
	private int sortType;
	private int downX;
	private int rawY;

	public FileLocalListView(Context context) {
		super(context);
	}

	public FileLocalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileLocalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded before the event is passed on, so handlers fired by this same event already see
		// its position. x is relative to the view, while y is the raw screen position.
		downX = (int) ev.getX();
		rawY = (int) ev.getRawY();
		return super.dispatchTouchEvent(ev);
	}

	public void setListenerLabelCall(LabelCallListener listener) {
		mListenerLabelCall = listener;
	}

	public int getDownX() {
		return downX;
	}

	public int getRawY() {
		return rawY;
	}

	/** 1 按时间，2 按名称，3 按大小 */
	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public int getSortType() {
		return sortType;
	}
}
