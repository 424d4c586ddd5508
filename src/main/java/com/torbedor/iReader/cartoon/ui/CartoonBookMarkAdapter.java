/*
 * Feeds a list of cartoon bookmarks to a list view, showing each mark's chapter name and page
 * number. Callers hand in a new list through changeDateAndNotifChange, which replaces the stored
 * list and refreshes the view. getView decodes each mark's position with CartoonUtil.getReadPaint.
 * When the mark has no summary, it falls back to the chapter head file for the book id given at
 * construction, and then to a formatted chapter string.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.List;

public class CartoonBookMarkAdapter extends BaseAdapter  {

	/**
	 * Null until the first changeDateAndNotifChange call; getCount, getItem and getItemId treat
	 * null as an empty list.
	 */
	private List<BookMark> bookMarks;
	private Context context;
	private String bookId;

	public CartoonBookMarkAdapter(Context context, String bookId) {
		this.context = context;
		this.bookId = bookId;
	}

	/**
	 * 更改数据通知UI改变
	 */
	public void changeDateAndNotifChange(List<BookMark> newMarks) {
		// The caller's list is kept by reference, not copied.
		bookMarks = newMarks;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bookMarks == null ? 0 : bookMarks.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row is inflated only when no recycled view is offered; the holder in its tag caches
		// both text views so recycled rows skip the lookups.
		BookMarkHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.cartoon_bookmark_item, null);
			viewHolder = new BookMarkHolder();
			viewHolder.chapterText = (TextView) convertView.findViewById(R.id.cartoon_bookmark_chap);
			viewHolder.pageText = (TextView) convertView.findViewById(R.id.cartoon_bookmark_page);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BookMarkHolder) convertView.getTag();
		}

		BookMark mark = bookMarks.get(position);

		// data[0] is used as the chapter id and data[1] as the page number shown in the row.
		int[] data = CartoonUtil.getReadPaint(mark.mPositon);
		String paintName = mark.mSummary;
		// 书签无摘要时，从章节头文件读取章节名
		if (paintName == null || "".equals(paintName)) {
			// The chapter id is turned into a string to build this book's head file path.
			String headFilePath = PATH.getCartoonPaintHeadPath(bookId, data[0] + "");
			CartoonPaintHead cartoonHead = CartoonHeadManager.getInstance().onParserCartoonHead(headFilePath);

			if (cartoonHead != null) {
				paintName = cartoonHead.mChapName;
			} else {
				// Without a parsed head file, the row shows the chapter id in the formatted
				// chapter string.
				paintName = String.format(APP.getString(R.string.cartoon_read_bookmark_chapter), data[0]);
			}
		}

		viewHolder.chapterText.setText(paintName);
		viewHolder.pageText.setText(String.format(APP.getString(R.string.cartoon_read_bookmark_page),
				data[1]));

		// Stores the bookmark under tag_key, separate from the plain tag that holds the view
		// holder.
		convertView.setTag(R.id.tag_key, mark);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		// Positions that are out of range, or asked for before any list is set, return null
		// instead of throwing.
		return position >= 0 && bookMarks != null && position < bookMarks.size() ? bookMarks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the mark's mBookID field, not the position; out-of-range or unset positions give
		// 0.
		return position >= 0 && bookMarks != null && position < bookMarks.size() ? bookMarks.get(position).mBookID : 0;
	}

	private class BookMarkHolder {
		TextView chapterText;
		TextView pageText;
	}
}
