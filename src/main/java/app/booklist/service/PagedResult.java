/*
 * Adds page counters and a typed payload to the inherited status fields; counters stay 0 when no
 * page block is read.
 */
package app.booklist.service;


/**
 * 表示对请求的回应中包含分页信息.
 *
 * @param <T> 封装数据
 */
public class PagedResult<T> extends ApiResult {
	public int mCurPage;
	public int mTotalPage;
	public int mTotalRecord;
	public int mPageSize;
	public T mValue;

	public PagedResult() {
	}
}
