/*
 * Supplies the cells of a quick-jump index, starting with twenty-seven labels, A to Z then '#'.
 * Each label is drawn as a centered TextView 48dp tall. Subclasses answer isExist with the list
 * position of a label's header row, and that answer decides both whether a cell can be tapped and
 * whether it is black or light gray.
 */
package com.torbedor.iReader.local.fileindex;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 快速定位栏的格子：A 到 Z 与 #。列表里没有的字母显示为灰色、点不了；
 * 子类用 isExist 给出字母标题行在列表里的位置（没有时 -1）。
 */
public abstract class FileIndexBaseAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Subclasses may insert extra labels. getCount, getItem and isEnabled all read this list, so
	 * cell positions follow whatever order it ends with.
	 */
	protected ArrayList<String> labels = new ArrayList<String>();

	public FileIndexBaseAdapter(Context context) {
		this.context = context;
		for (char c = 'A'; c <= 'Z'; c++) {
			labels.add(String.valueOf(c));
		}
		labels.add("#");
	}

	/** 标题为 name 的标题行在列表里的位置，没有时 -1 */
	public abstract int isExist(String name);

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each cell instead of treating every
		// cell as clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return isExist(labels.get(position)) >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					Util.dipToPixel(context, 48)));
		}
		view.setText(labels.get(position));
		// isEnabled calls isExist again, so the color reflects the list as it is at draw time, not
		// when the adapter was built.
		view.setTextColor(isEnabled(position) ? Color.BLACK : Color.LTGRAY);
		return view;
	}
}
