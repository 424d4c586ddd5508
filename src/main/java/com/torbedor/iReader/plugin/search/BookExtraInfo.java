/*
 * Plain holder for one shelf book's id, title, author, publisher, category and file path.
 */
package com.torbedor.iReader.plugin.search;

/**
 * 书架书籍的扩展信息（extra 表的一行与书籍路径），提供给插件的本地书籍搜索。
 */
public class BookExtraInfo {
	public int mBookId;
	public String mBookName;
	public String mAuthor;
	public String mPublisher;
	public String mCategoryName;
	public String mFilePath;
}
