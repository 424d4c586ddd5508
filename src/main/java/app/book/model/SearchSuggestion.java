/*
 * A search suggestion: mWord holds the suggested text and mType is one of the three
 * SUGGESTION_TYPE constants, for author, book or tag.
 */
package app.book.model;

/**
 * 搜索返回建议实体
 * 
 */

public class SearchSuggestion extends ModelBase{

	public SearchSuggestion() {
		super();
	}
	
	//作者推荐
	public static final int SUGGESTION_TYPE_AUTHOR = 1;
	
	//书籍推荐
	public static final int SUGGESTION_TYPE_BOOK = 2;
	
	//标签推荐
	public static final int SUGGESTION_TYPE_TAG = 3;
	
	//建议类型
	public int mType;
	
	//建议字符
	public String mWord;
}
