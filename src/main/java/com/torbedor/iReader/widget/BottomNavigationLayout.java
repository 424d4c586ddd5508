/*
 * Builds its children in code: select, delete, a count label, then add; the three buttons share,
 * by equal weight, the width the count label leaves.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;

/**
 * 本地书导入页底部的操作栏：全选（tag 1）、删除（tag 3）、加入书架（tag 2，带选中数）。
 * 点击交给 setBottomClickListener 设置的监听，监听按 tag 区分按钮。
 */
public class BottomNavigationLayout extends LinearLayout {

	public static final int TAG_SELECT_ALL = 1;
	public static final int TAG_ADD = 2;
	public static final int TAG_DELETE = 3;

	private TextView selectText;
	private TextView delText;
	private TextView addText;
	private TextView countText;

	public BottomNavigationLayout(Context context) {
		super(context);
		init(context);
	}

	public BottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Runs from both constructors, so the fields exist before any setter is called; delete and add
	 * start disabled beside a count of (0) until callers enable them through the getters.
	 */
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		selectText = addButton(context, APP.getString(R.string.public_select_all), TAG_SELECT_ALL);
		delText = addButton(context, APP.getString(R.string.local_item_delete), TAG_DELETE);
		countText = new TextView(context);
		countText.setGravity(Gravity.CENTER);
		// The count label sits between delete and add and takes only the width its text needs.
		addView(countText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addText = addButton(context, APP.getString(R.string.add_to_bookshelf), TAG_ADD);
		setCountText("0");
		delText.setEnabled(false);
		addText.setEnabled(false);
	}

	private TextView addButton(Context context, String text, int tag) {
		TextView button = new TextView(context);
		button.setText(text);
		// The tag carries the button's constant, so one shared listener can tell the buttons apart
		// through getTag.
		button.setTag(tag);
		button.setGravity(Gravity.CENTER);
		addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		return button;
	}

	/**
	 * The count label gets no listener; only the three tagged buttons report clicks.
	 */
	public void setBottomClickListener(View.OnClickListener listener) {
		selectText.setOnClickListener(listener);
		delText.setOnClickListener(listener);
		addText.setOnClickListener(listener);
	}

	public void setCountText(String count) {
		// Example: "3" shows as (3).
		countText.setText("(" + count + ")");
	}

	public void setSelectText(String text) {
		selectText.setText(text);
	}

	public TextView getAddBKTextView() {
		return addText;
	}

	public TextView getDelTextView() {
		return delText;
	}
}
