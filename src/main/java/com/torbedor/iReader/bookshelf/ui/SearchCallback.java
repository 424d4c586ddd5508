/*
 * Callback for search results, with type codes for local and network searches.
 */
package com.torbedor.iReader.bookshelf.ui;

public interface SearchCallback
{
	// 定义搜索类型：搜索本地书库、搜索公共书库
	public final static int SEARCH_LOCAL = 1;
	public final static int SEARCH_NET = 2;

	void onSearchEnd(int type, Object raw);

	void onFind(int type, Object target);
}
