package com.torbedor.iReader.dict;

/**
 * 
 *  读中词典api
 */
public interface DictApi {
	
	/**
	 * @param strPath 文件路径
	 */
	public void initDict(String strPath, boolean hasExt);
	
	/**
	 * 播放单词发音
	 */
	public void pronounceWord(String word);
	
	/**
	 * 翻译单词，结果通过listener返回
	 */
	public void translateWord(String word, TranslateWordListener listener);
	
	/**
	 * 生成爱词霸查询url
	 * 
	 * @param word 单词
	 */
	public String generateIcibaSearchUrl(String word);
	
	/**
	 * 生成百科查询url
	 * 
	 * @param query
	 */
	public String generateBaikeSearchUrl(String query);
}
