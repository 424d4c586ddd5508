/*
 * Bookshelf entry for a book or folder. Fastjson serializes only name and type; the id, pinyin and
 * order fields are excluded. getQuanPin computes the name's pinyin on first use and caches it.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

public class ShelfItem
{
	@JSONField(name = "name")
	public String shelfItemClass; // 名称
	@JSONField(name = "type")
	public int shelfItemType; // 自定义类型

	@JSONField(serialize = false)
	public int shelfItemId; // 书籍uniqueId,folderId;
	@JSONField(serialize = false)
	public String quanPin;
	@JSONField(serialize = false)
	public int shelfItemOrder; // 排序
	@JSONField(serialize = false)
	public int shelfItemOrderInFolder;// 排序

	public ShelfItem()
	{
	}

	public String getQuanPin()
	{
		// An empty cached value is recomputed on every call.
		if (TextUtils.isEmpty(quanPin))
			quanPin = SearchLocalBookUtil.getPinYin(shelfItemClass);
		return quanPin;
	}
}
