package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

/**
 * An audio album owned in the cloud, parsed from the server's JSON by field name.
 */
public class Album extends CloudItem {

	public int id;
	public String name;
	public String author;
	public int type;
	/** Time the album was bought, in seconds. */
	public long assetsTime;

	public String getBookId() {
		return String.valueOf(id);
	}

	public String getBookName() {
		return name;
	}

	@Override
	public String getPinYin() {
		return SearchLocalBookUtil.getPinYin(name);
	}

	@Override
	public long getTime() {
		return assetsTime;
	}
}
