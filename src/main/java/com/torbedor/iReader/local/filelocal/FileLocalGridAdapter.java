/*
 * Quick-jump index for the phone-directory list. It puts a directory cell before A to Z and '#',
 * and finds each label's position by scanning FileLocalListAdapter for a header row whose title
 * matches.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.fileindex.FileIndexBaseAdapter;

import java.util.ArrayList;

/**
 * 手机目录列表的快速定位：文件夹一格加上 A 到 Z 与 #，位置取自 FileLocalListAdapter 的标题行
 */
public class FileLocalGridAdapter extends FileIndexBaseAdapter {

	private FileLocalListAdapter localAdapter;

	public FileLocalGridAdapter(Context context) {
		super(context);
		// Inserted at index 0, so every cell here sits one position later than in the base
		// adapter.
		labels.add(0, APP.getString(R.string.dir));
	}

	public void setAdapterFileLocal(FileLocalListAdapter adapter) {
		this.localAdapter = adapter;
	}

	@Override
	public int isExist(String name) {
		// Before setAdapterFileLocal is called, or while the list is null, every cell reports -1
		// and shows disabled.
		ArrayList<FileItem> list = localAdapter == null ? null : localAdapter.getItems();
		if (list == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			FileItem item = list.get(i);
			// Matching ignores case, and the first matching header wins.
			if (item.isLabel() && name.equalsIgnoreCase(item.mTitle)) {
				return i;
			}
		}
		return -1;
	}
}
