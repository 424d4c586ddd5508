package com.torbedor.iReader.tools;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IdeaViewUtil {

	/**
	 * The height the list needs to show its first maxCount rows, each measured at most width wide,
	 * with the dividers between them.
	 */
	public static int getIdeaLimitListViewHeight(ListView listView, ListAdapter adapter, int maxCount, int width) {
		int count = Math.min(maxCount, adapter.getCount());
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			height += item.getMeasuredHeight();
		}
		if (count > 1) {
			height += listView.getDividerHeight() * (count - 1);
		}
		return height + listView.getPaddingTop() + listView.getPaddingBottom();
	}
}
