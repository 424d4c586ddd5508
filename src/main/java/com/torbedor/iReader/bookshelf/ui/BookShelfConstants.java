/*
 * Shared constants for the bookshelf screens: item type codes, sort modes, order values,
 * invalid-id markers and folder display settings, read by the grid adapters as plain static
 * values.
 */
package com.torbedor.iReader.bookshelf.ui;


public class BookShelfConstants {
	public static final int TYPE_BOOK = 1;
	public static final int TYPE_FOLDER = 2;
	public static final int TYPE_BOOK_IN_FOLDER = 3;
	public static final int TYPE_BOOK_TEMP = 4;
    /**
     * In BookShelfGridAdapter.getView this type shares the single-book drawing path, with its own
     * content description.
     */
    public static final int TYPE_BOOK_PLUS = 5;
	public static final int ID_INVALIDE = -1;
	public static final String CLASS_INVALIDE = "\u4e66\u67b6";
	public static final String DEFAULT_FOLDER_NAME = "\u5168\u90e8\u56fe\u4e66";
	public static final String FOLDER_NAME_ALL = "\u5168\u90e8\u5206\u7c7b";
	
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_FOLDER = 2;
	public static final int SORT_BY_TIME = 3;
	public static final int SORT_BY_LOCAL = 4;
	
	public static final int ORDER_START = 1000000;
    public static final int ORDER_BOOKSHELF_PLUS = 100000000;
	public static final int ORDER_MIN = 10000;
	public static final int ORDER_INVALIDE = -1;
	public static final String IS_CREAT_SHELFITEM = "bookshelfItemCreate";
	public static final float FOLDER_SHADOW_PERCENT = 0.2f;
	
	/**
	 * Negative, so it never equals a real adapter position; as the initial hidden position it
	 * means no cell is hidden.
	 */
	public static final int POSITION_INVISIBLE = -100;

	public BookShelfConstants() {
	}
	
}
