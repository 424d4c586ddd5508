/*
 * Public-field data holder with no behaviour; apart from tags, which starts as an empty string,
 * fields keep Java defaults (null, 0, false) until set.
 */
package com.torbedor.iReader.online.ui.booklist;

/**
 * 书单列表项：书单频道、搜索结果与我的书单共用
 */
public class BookListChannelItemBean {
	public String id;
	public String name;
	public String description;
	public String cover;
	public String type;
	public int count;
	public int like;
	public int favNum;
	public int commentNum;
	public String createTime;
	public String updateTime;
	public String createBy;
	public String owner;
	public String userName;
	public int userLevel;
	/** 标签，以"、"连接 */
	public String tags = "";
	public boolean isContain;
	public String favoriteTime;
	public String isPublic;

	/** 频道分组信息，只有分组的第一项带 titleId 与分页数据 */
	public String className;
	public String titleId;
	public String hasMore;
	public int total;
	public int currLength;
}
