/*
 * String constants naming the extras a book can carry: DRM auth, source, version, resource ID,
 * name, type and version, and whether to suppress toasts.
 */
package com.torbedor.iReader.core.ebk3;

public class BookExtraKeys {
	public static final String KEY_BOOK_GET_DRM_AUTH = "getDRMAuth";
	public static final String KEY_BOOK_SRC = "bookSrc";
	public static final String KEY_BOOK_VERSION = "bookVersion";
	public static final String KEY_BOOK_RESOURCE_ID = "resourceId";
	public static final String KEY_BOOK_RESOURCE_NAME = "resourceName";
	public static final String KEY_BOOK_RESOURCE_TYPE = "resourceType";
	public static final String KEY_BOOK_RESOURCE_VERTION = "resourceVersion";
	public static final String KEY_BOOK_NOT_SHOW_TOAST = "notShowToast";
}
