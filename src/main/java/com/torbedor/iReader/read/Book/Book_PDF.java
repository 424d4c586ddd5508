/*
 * Adapter that presents a BookItem through a PDF-book style interface. Nearly every accessor reads
 * or writes a field of the wrapped item, so bookItem must be set, as convertFrom does, before any
 * of them are called. toBookItem hands the item back with its PDF type and a cover path filled in.
 */
package com.torbedor.iReader.read.Book;

import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;

public class Book_PDF {

	public BookItem bookItem;

	private long addedTime;

	private String tag;

	public Book_PDF() {
	}

	public String getBookName() {
		return bookItem.mName;
	}

	/**
	 * Strips from the last ".pdf", matched case-insensitively; for example "Guide.PDF" gives
	 * "Guide", and a name without it is returned unchanged.
	 */
	public String getBookNameWithoutLastfix() {
		String bookName = getBookName();
		int position = bookName.toLowerCase().lastIndexOf(".pdf");
		if (position >= 0)
			bookName = bookName.substring(0, position);
		return bookName;
	}

	public void setBookName(String bookName) {
		bookItem.mName = bookName;
	}

	public String getCoverPath() {
		return bookItem.mCoverPath;
	}

	public void setCoverPath(String coverPath) {
		bookItem.mCoverPath = coverPath;
	}

	public boolean setCoverOnImageView(ImageView view) {
		return true;
	}

	public String getBookPath() {
		return bookItem.mFile;
	}

	/**
	 * Book path and file identity share mFile, so setting either one changes both.
	 */
	public void setBookPath(String bookPath) {
		bookItem.mFile = bookPath;
	}

	public long getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(long ts) {
		this.addedTime = ts;
	}

	public long getLastReadedTime() {
		return bookItem.mReadTime;
	}

	public void setLastReadedTime(long lastReadedTime) {
		bookItem.mReadTime = lastReadedTime;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getPinyinCode() {
		return bookItem.getPinYin();
	}

	public void setPinyinCode(String pinyinCode) {
	}

	public void setFileIdentity(String fileIdentity) {
		bookItem.mFile = fileIdentity;
	}

	public String getFileIdentity() {
		return bookItem.mFile;
	}

	/**
	 * The page index is stored in the float read-percent field; the cast back to int truncates any
	 * fraction.
	 */
	public int getLastPageIndex() {
		return (int) bookItem.mReadPercent;
	}
	
	public void setLastPageIndex(int pageIndex) {
		bookItem.mReadPercent = pageIndex;
	}

	public static Book_PDF convertFrom(String pdfFullPath, BookItem bookItem) {
		Book_PDF book = new Book_PDF();
		book.bookItem = bookItem;
		return book;
	}

	/**
	 * Marks the item as type 12 and supplies a generated cover path only when none is set, so a
	 * user-chosen cover is kept.
	 */
	public BookItem toBookItem() {
		bookItem.mType = 12;
		if (bookItem.mCoverPath == null || "".equals(bookItem.mCoverPath) )
			bookItem.mCoverPath = PATH.getBookCoverPath(this);
		return bookItem;
	}
}
