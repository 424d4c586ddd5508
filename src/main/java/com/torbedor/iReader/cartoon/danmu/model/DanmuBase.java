/*
 * Holds the fields shared by bullet comments, each bound through a fastjson JSONField to the
 * payload key of the same name. It also defines the type codes that Danmu and DanmuRenderer switch
 * on.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import com.alibaba.fastjson.annotation.JSONField;

class DanmuBase {
	
	/** 普通 */
	public static final int TYPE_NORMAL = 0;
	/** 作者 */
	public static final int TYPE_AUTHOR = 1;
	/** 官方 */
    public static final int TYPE_OFFICAL = 2;
    /** 自己 */
    public static final int TYPE_MINE = 3;
	
	/**
	 * Inserted before the nickname of author entries in Danmu.getContent.
	 */
	public static final String AUTHOR = "「作者」";
	
	@JSONField(name = "bulletId")
	public String bulletId;
	@JSONField(name = "bookId")
	public String bookId;
	@JSONField(name = "bookPage")
	public String bookPage;
	@JSONField(name = "avatar")
	public String avatar;
	@JSONField(name = "chapterId")
	public String chapterId;
	@JSONField(name = "userNick")
	public String userNick;
	@JSONField(name = "content")
	public String content;
	@JSONField(name = "arc")
	public int arc;
	//弹幕类型：TYPE_NORMAL:普通；TYPE_AUTHOR:作者；TYPE_OFFICAL:官方；TYPE_MINE:自己
	@JSONField(name = "type")
	public int type;

	DanmuBase() {
	}
	
}
