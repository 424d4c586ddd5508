/*
 * Keeps a set of category choices packed as bits in one int. Each CATEGORY_ constant is a distinct
 * power of two, so any combination is a unique sum.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;


public class SelectFlags {

	public static final int CATEGORY_BOY = 1;// 男生
	public static final int CATEGORY_GIRL = 2;// 女生
	public static final int CATEGORY_PUBLISH = 4;// 出版
	public static final int CATEGORY_CARTOON = 8;// 漫画
	public static final int CATEGORY_MEDIA = 16;// 听书

	/**
	 * All five bits set, 1+2+4+8+16 = 31.
	 */
	public static final int SELECT_ALL = CATEGORY_BOY | CATEGORY_GIRL | CATEGORY_PUBLISH | CATEGORY_CARTOON | CATEGORY_MEDIA;
	private int flags = 0;

	public SelectFlags() {
	}

	public void addSelectFlag(int selectFlag) {
		flags = flags | selectFlag;
	}

	public void removeSelectFlag(int selectFlag) {
		// Clears only the given bits. For example, flags 3 (boy and girl) with CATEGORY_BOY
		// removed gives 3 & ~1 = 2.
		flags = flags & ~selectFlag;
	}

	public void clearSelectFlag() {
		flags = 0;
	}

	public int getSelectFlag() {
		return flags;
	}
}
