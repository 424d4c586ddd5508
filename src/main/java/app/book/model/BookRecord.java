package app.book.model;

/**
 * 书籍记录
 * 
 */

public class BookRecord extends BookBase {

	/**
	 * Every string field starts empty rather than null, and mScore is kept as text.
	 */
	public BookRecord() {
		super();
	}

	//出版社
	public String mPublisher = "";

	//ISBN
	public String mIsbn = "";

	//简介
	public String mDescription = "";
	
	//作者
	public String mAuthors = "";

	//分数
	public String mScore = "";

}
