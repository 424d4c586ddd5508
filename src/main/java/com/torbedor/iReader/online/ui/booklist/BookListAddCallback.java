package com.torbedor.iReader.online.ui.booklist;

/**
 * 添加书籍到书单的结果回调
 */
public interface BookListAddCallback {
	/**
	 * @param bookListId 书籍加入的书单id
	 */
	void onSuccess(int bookListId);

	void onError();
}
