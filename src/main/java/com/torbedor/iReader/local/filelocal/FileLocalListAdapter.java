/*
 * Backs the local directory list with one flat list of FileItem, in which directories, files and
 * group headers sit side by side. The selection count mCheckedCount runs alongside each item's
 * mSelected flag. selectedAll, updateSelectedState, changeCheckedCount and checkbox clicks report
 * it through sendCheckedCount, while clearSelectedState and updateListNotify reset it silently.
 * changeSortType strips the headers, sorts, and for name order has LocalFileManager insert letter
 * headers again. The quick-jump grid reads this same list through getItems.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 本地目录浏览的列表：目录、文件和分组标题行（mUIType 1）。选中数记在 mCheckedCount，
 * 每次变化发 808 给 handler（arg1 为选中数）。打开页面时指定的书（bookName）用红字标出。
 */
public class FileLocalListAdapter extends BaseAdapter {

	private static final int MSG_CHECKED_COUNT = 808;
	private static final String HIGHLIGHT_COLOR = "#E8554D";

	private final Activity activity;
	private final LayoutInflater inflater;
	private final Handler handler;
	private ArrayList<FileItem> items;
	private String bookName;
	/**
	 * Public, so callers may also write it directly. Nothing here recounts it except selectedAll
	 * and updateSelectedState.
	 */
	public int mCheckedCount;

	public FileLocalListAdapter(Activity context, Handler handler, ArrayList<FileItem> items, String bookName) {
		this.activity = context;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.items = items;
		this.bookName = bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public ArrayList<FileItem> getItems() {
		// Returns the live list itself, so the grid adapter's position lookups match the rows the
		// list view shows.
		return items;
	}

	/** 换一批数据，选中数不变 */
	public void setItems(ArrayList<FileItem> items) {
		// No notifyDataSetChanged here; the caller must refresh the view itself.
		this.items = items;
	}

	/** 换一批数据并刷新，新数据从零选中开始 */
	public void updateListNotify(ArrayList<FileItem> items) {
		mCheckedCount = 0;
		this.items = items;
		notifyDataSetChanged();
	}

	/** 扫描中逐个加入的一项 */
	public void addItem(FileItem item) {
		if (items == null) {
			// Created on demand because the adapter may be constructed with a null list, as
			// ActivityLocalImage does.
			items = new ArrayList<FileItem>();
		}
		items.add(item);
	}

	/** 去掉全部分组标题行 */
	public void removeByFast() {
		if (items == null) {
			return;
		}
		// Walks from the end, so removing an item does not shift the indices still to be visited.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).isLabel()) {
				items.remove(i);
			}
		}
	}

	/** 文件改名后指向新路径 */
	public void updateItem(FileItem item, String path) {
		if (item == null || TextUtils.isEmpty(path)) {
			return;
		}
		// Repoints the same FileItem object in place, so its position in the list stays as it was.
		item.setFile(new File(path), null);
		notifyDataSetChanged();
	}

	/** 减去已处理掉的选中数，不小于 0 */
	public void changeCheckedCount(int value) {
		// Example: with 5 checked and 3 handled, 2 remain. Handling 7 would give -2, which is
		// clamped to 0.
		mCheckedCount -= value;
		if (mCheckedCount < 0) {
			mCheckedCount = 0;
		}
		sendCheckedCount();
	}

	/** 能选的文件数：是书、尚未导入 */
	public int getCanSelectSize() {
		int count = 0;
		if (items != null) {
			for (FileItem item : items) {
				if (canSelect(item)) {
					count++;
				}
			}
		}
		return count;
	}

	public void selectedAll() {
		mCheckedCount = 0;
		if (items == null || items.isEmpty()) {
			return;
		}
		for (FileItem item : items) {
			// Every item's flag is overwritten, so headers, directories and already imported files
			// end up unchecked even if they were set before.
			item.mSelected = canSelect(item);
			if (item.mSelected) {
				mCheckedCount++;
			}
		}
		sendCheckedCount();
		notifyDataSetChanged();
	}

	public void clearSelectedState() {
		mCheckedCount = 0;
		if (items != null) {
			for (FileItem item : items) {
				// Neither notifies the view nor sends the count; the caller handles both.
				item.mSelected = false;
			}
		}
	}

	/** 按各项自己的选中标志重新计数 */
	public void updateSelectedState() {
		mCheckedCount = 0;
		if (items == null || items.isEmpty()) {
			return;
		}
		for (FileItem item : items) {
			// Headers are skipped even if their flag is set, so the count covers only real
			// entries.
			if (item.mSelected && !item.isLabel()) {
				mCheckedCount++;
			}
		}
		sendCheckedCount();
		notifyDataSetChanged();
	}

	/** 移除一项；它所在的分组因此变空时连标题一起移除 */
	public void removeByLabel(FileItem item) {
		if (items == null) {
			return;
		}
		int index = items.indexOf(item);
		if (index < 0) {
			return;
		}
		// After removal, index points at what was the next item. The header at index - 1 is
		// removed too only when its group is now empty, meaning the next item is past the end or
		// is itself a header. Example: in [H, f, H2, g], removing f at 1 leaves [H, H2, g]. Index
		// 1 is then H2, so H at 0 is removed.
		items.remove(index);
		if (index - 1 >= 0 && items.get(index - 1).isLabel()
				&& (index >= items.size() || items.get(index).isLabel())) {
			items.remove(index - 1);
		}
	}

	/** 1 按时间、2 按名称（带字母标题）、3 按大小；排序方式存进设置 */
	public void changeSortType(int type) {
		// Stored first, so the choice is kept even when the list is empty and nothing gets sorted.
		SPHelper.getInstance().setInt("fileSortType", type);
		if (items == null || items.isEmpty()) {
			return;
		}
		// Headers are stripped before sorting so they are not ordered among the files. Only name
		// order puts letter headers back.
		removeByFast();
		Comparator<FileItem> comparator = FileLocalSorter.getFileLocalSorter(type, true);
		// When no comparator comes back, the order is left as it was, minus the headers.
		if (comparator != null) {
			Collections.sort(items, comparator);
		}
		if (type == 2) {
			LocalFileManager.getInstance().addTitleByName(items);
		}
		notifyDataSetChanged();
	}

	private boolean canSelect(FileItem item) {
		// The same test decides checkbox visibility, selectedAll and getCanSelectSize. It requires
		// a real entry that canImport accepts, whose book type is not 0 and that is not yet
		// imported.
		return item != null && !item.isLabel() && item.canImport() && item.getBookType() != 0 && !item.mImport;
	}

	private void sendCheckedCount() {
		// Without a handler the count still changes, but no message is sent.
		if (handler != null) {
			Message msg = handler.obtainMessage(MSG_CHECKED_COUNT);
			msg.arg1 = mCheckedCount;
			handler.sendMessage(msg);
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public FileItem getItem(int position) {
		return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep a recycled header view from being handed back for a file row, and
		// the reverse.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		FileItem item = getItem(position);
		return item != null && item.isLabel() ? 1 : 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FileItem item = getItem(position);
		if (getItemViewType(position) == 1) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_browser_label_layout_index, null);
			}
			((TextView) convertView.findViewById(R.id.file_list_label_text)).setText(item.mTitle);
			convertView.findViewById(R.id.file_list_label_line).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			return convertView;
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_browser_edititem_index, null);
		}
		TextView name = (TextView) convertView.findViewById(android.support.v4.R.id.text);
		TextView type = (TextView) convertView.findViewById(R.id.icon_title);
		TextView size = (TextView) convertView.findViewById(R.id.item_type);
		TextView date = (TextView) convertView.findViewById(R.id.item_size);
		TextView imported = (TextView) convertView.findViewById(R.id.tvinclude);
		final AppCompatCheckBox checkbox = (AppCompatCheckBox) convertView.findViewById(R.id.selectBox);
		convertView.findViewById(R.id.item_in_server).setVisibility(View.INVISIBLE);
		convertView.findViewById(R.id.file_list_label_line).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

		// Only an exact file-name match is highlighted. A null bookName matches nothing, since
		// equals(null) is false.
		boolean isBook = item.mFile != null && item.mFile.getName().equals(bookName);
		// Root entries show their full path; others show the file name, or mFileName when there is
		// no File.
		name.setText(item.mIsRoot ? item.getFullPath() : item.mFile != null ? item.mFile.getName() : item.mFileName);
		name.setTextColor(isBook ? Color.parseColor(HIGHLIGHT_COLOR) : activity.getResources().getColor(R.color.color_common_text_primary));
		// Directories get a gray badge, blank size and date, and no checkbox or imported mark,
		// then return early.
		if (item.isDirectory()) {
			type.setText(R.string.dir);
			type.setBackgroundResource(R.drawable.shape_local_book_type_gray);
			size.setText("");
			date.setText("");
			checkbox.setVisibility(View.INVISIBLE);
			imported.setVisibility(View.INVISIBLE);
			return convertView;
		}
		type.setText(FILE.getExt(item.getFullPath()).toUpperCase(Locale.US));
		type.setBackgroundResource(item.canImport() ? R.drawable.shape_local_book_type_blue : R.drawable.shape_local_book_type_gray);
		String sizeStr = Util.getFileSizeFormatStr(item.mFileSize);
		// An empty formatted size is shown as 0B.
		size.setText(TextUtils.isEmpty(sizeStr) ? "0B" : sizeStr);
		date.setText(item.mFile == null ? "" : FileTitleHelper.changeTimetwo(item.mFile.lastModified()));
		imported.setVisibility(item.mImport ? View.VISIBLE : View.INVISIBLE);
		checkbox.setVisibility(canSelect(item) ? View.VISIBLE : View.INVISIBLE);
		checkbox.setChecked(item.mSelected);
		// A new listener is set on every bind because row views are recycled and must update the
		// item now shown in them.
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.mSelected = checkbox.isChecked();
				// Each click adds or subtracts one from the running count rather than recounting
				// the list.
				mCheckedCount += item.mSelected ? 1 : -1;
				sendCheckedCount();
			}
		});
		return convertView;
	}
}
