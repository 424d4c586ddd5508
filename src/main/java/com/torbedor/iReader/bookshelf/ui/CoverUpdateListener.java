/*
 * Two no-argument callbacks, onUpdateCover and onRestoreCover, for implementers to handle.
 */
package com.torbedor.iReader.bookshelf.ui;

/**
 * 描述：去更新书籍封面的回调
 */
public interface CoverUpdateListener {
	public void onUpdateCover();

	public void onRestoreCover();
}
