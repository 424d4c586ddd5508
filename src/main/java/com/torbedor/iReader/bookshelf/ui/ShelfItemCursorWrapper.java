/*
 * Wraps a shelf Cursor and turns one row at a time into a ShelfItem holding the shelf item id,
 * type, order, in-folder order and class. Column indexes are looked up once, in the constructor.
 * chageCursor closes the old cursor when a different one is passed in, so the wrapper owns the
 * cursor it holds. With no cursor, getCursorCount reports 1 and readItem returns a placeholder of
 * type 5, so one slot is still shown. initState derives a download state from EbookDownloadManager
 * using the same math as BookItemCursorWrapper.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;

/**
 * 描述：数据的包装类，用于获取当前书籍相关信息
 */
public class ShelfItemCursorWrapper {
	protected Cursor cursor;
	protected int lineCols;
	protected int defaultScreenRows;

	// cursor相关变量，用于获取书籍信息
	protected int nameColumn;
	protected int idColumn;
	protected int coverPathColumn;
	protected int typeColumn;
	protected int coverUsedefColumn;
	protected int pathColumn;
	protected int bookIdColumn;
	protected int newChapCountColumn;

	protected int authorColumn;
	protected int readSummaryColumn;
	protected int readPercentColumn;
	protected int readPositionColumn;
	private int classColumn;

	private int shelfItemIdColumn;

	private int shelfItemTypeColumn;

	private int shelfItemOrderColumn;

	private int shelfItemOrderInFolderColumn;

	private int shelfItemClassColumn;

	/**
	 * The Context is not used; this just delegates to the cursor-only constructor.
	 */
	public ShelfItemCursorWrapper(Context ctx, Cursor cursor) {
		this(cursor);
	}

	public ShelfItemCursorWrapper(Cursor cursor) {
		this.cursor = cursor;
		// With a null cursor, all column indexes stay 0.
		if (this.cursor != null) {
			// 记录cursor相关变量，用于获取书籍信息
			nameColumn = this.cursor.getColumnIndex("name");
			idColumn = this.cursor.getColumnIndex("_id");
			coverPathColumn = this.cursor.getColumnIndex("coverpath");
			typeColumn = this.cursor.getColumnIndex("type");
			coverUsedefColumn = this.cursor.getColumnIndex("coverusedef");
			pathColumn = this.cursor.getColumnIndex("path");
			bookIdColumn = this.cursor.getColumnIndex("bookid");
			newChapCountColumn = this.cursor.getColumnIndex("newchapcount");

			authorColumn = this.cursor.getColumnIndex("author");
			readSummaryColumn = this.cursor.getColumnIndex("readsummary");
			readPercentColumn = this.cursor.getColumnIndex("readpercent");
			readPositionColumn = this.cursor.getColumnIndex("readposition");
			classColumn = this.cursor.getColumnIndex("class");

			shelfItemIdColumn = this.cursor.getColumnIndex("shelfItemId");
			shelfItemTypeColumn = this.cursor.getColumnIndex("shelfItemType");
			shelfItemOrderColumn = this.cursor.getColumnIndex("shelfItemOrder");
			shelfItemOrderInFolderColumn = this.cursor.getColumnIndex("shelfItemOrderInFolder");
			shelfItemClassColumn = this.cursor.getColumnIndex("shelfItemClass");

		}
	}

	public Cursor getCursor() {
		return cursor;
	}

	public int getDefaultScreenRows() {
		return defaultScreenRows;
	}

	public void setDefaultScreenRows(int mDefaultScreenRows) {
		this.defaultScreenRows = mDefaultScreenRows;
	}

	public int getLineCols() {
		return lineCols;
	}

	public void setLineCols(int mLineCols) {
		this.lineCols = mLineCols;
	}

	/**
	 * Column indexes are not looked up again, so a new cursor must have the same columns. Passing
	 * the cursor already held, or a closed one, does not close anything.
	 */
	public void chageCursor(Cursor cursor) {
		if (this.cursor != null && this.cursor != cursor && !this.cursor.isClosed()) {
			this.cursor.close();
		}
		this.cursor = cursor;
	}

	public int getCursorCount() {
		// A null cursor counts as 1, which matches the single placeholder that readItem returns.
		return cursor != null ? cursor.getCount() : 1;
	}

	// 根据下载信息生成书籍的下载状态
	public DownloadState initState(String bookPath) {
		DownloadState tempBookStatus = new DownloadState(bookPath.hashCode());
		DOWNLOAD_INFO infor = EbookDownloadManager.getInstance().getDownloadInfo(bookPath);
		if (infor != null) {
			if (infor.fileTotalSize == 0) {
				tempBookStatus.mPercent = 0;
			} else {
				tempBookStatus.mPercent = (float) infor.fileCurrSize / infor.fileTotalSize;
			}
			tempBookStatus.mStatus = infor.downloadStatus;
		}
		return tempBookStatus;
	}

	/**
	 * Returns null when the move or a column read fails, so callers must check for it.
	 */
	public ShelfItem readItem(int position) {
		ShelfItem hs = null;
		if (cursor == null) {
			hs = new ShelfItem();
			hs.shelfItemType = 5;
			return hs;
		}

		int finelPosition = position;
		// position超出范围时取最后一项
		if (position >= cursor.getCount()) {
			// Example: 4 rows and position 7 read row 3. An empty cursor gives -1, moveToPosition
			// fails, and null is returned.
			finelPosition = cursor.getCount() - 1;
		}

		if (cursor.moveToPosition(finelPosition)) {

			try {
				hs = new ShelfItem();
				hs.shelfItemId = cursor.getInt(shelfItemIdColumn);
				hs.shelfItemType = cursor.getInt(shelfItemTypeColumn);
				hs.shelfItemOrder = cursor.getInt(shelfItemOrderColumn);
				hs.shelfItemOrderInFolder = cursor.getInt(shelfItemOrderInFolderColumn);
				hs.shelfItemClass = cursor.getString(shelfItemClassColumn);

			} catch (Exception e) {
				hs = null;
			}
		}
		return hs;
	}

}
