/*
 * Base for items shown in book lists, carrying an integer id, a title and a cover image address as
 * public fields.
 */
package app.book.model;

/**
 * 需要显示Book或者其他列表数据的基类
 * 
 */

public class BookBase extends ModelBase{

	public BookBase() {
		super();
	}
	
	//id
	public int mBookUuid;
	
	//书名
	public String mTitle;
	
	//图片地址
	public String mCoverUrl;
}
