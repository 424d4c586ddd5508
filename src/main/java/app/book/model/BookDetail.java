/*
 * Detailed book record that adds authors, editors, tags, description, file name and an Android
 * compatibility flag, each defaulting to empty or true.
 */
package app.book.model;

/**
 * 书信息（可能包括详细内容与其他信息）
 * 
 */

public class BookDetail extends BookBase{

	public BookDetail() {
		super();
	}
	
	//作者
	public String mAuthors = "";

	//编者
	public String mEditors = "";

	//标签列表
	public String[] mTags = new String[]{};
	
	//简介
	public String mDescription  = "";

	//文件名
	public String mFileName = "";
	
	//当前版本android界面兼容
	public boolean mAndroidPlatformValid = true;
	
}
