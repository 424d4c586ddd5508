/*
 * Sets out the cartoon reader's page list, which can hold loading placeholder pages at either end
 * around the real pages of a run of chapters.
 */
package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPage;

import java.util.List;

public interface CartoonPageList {
	
	/**
	 * Page index values that mark the head and tail loading placeholders.
	 */
	int HEAD_LOADING_ID = Integer.MIN_VALUE;
	int TAIL_LOADING_ID = Integer.MAX_VALUE;

	int getFirstChapterId(); // 获得第一章id

	int getLastChapterId(); // 获得最后一章id

	void addHeadAndTail();

	void removeHead();

	void removeTail();

	void addPrePaint(List<CartoonPage> page);

	void addNextPaint(List<CartoonPage> page);

	void setData(List<CartoonPage> pages);

	List<CartoonPage> getData();

	void clearData();

	int getSize();

	int indexOfPage(int chapId, int pageSumIndex);

	CartoonPage get(int idex);
}
