/*
 * Click callback that receives the clicked View and a source flag, FROM_BOOKSHELF (0) or
 * FROM_BOOKFOLER (1).
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

/**
 * 描述：去点击书籍的回调
 */
public interface BookClickListener {

	final static int FROM_BOOKSHELF = 0;
	final static int FROM_BOOKFOLER = 1;

	public void onBookClickListener(View view, int from);
}
