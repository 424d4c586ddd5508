/*
 * Adds a typed payload and a times count, default 0, to the inherited status fields.
 */
package app.booklist.service;


public class ValueResult<T> extends ApiResult{
	public T mValue;
	public int mTimes;

	public ValueResult() {
	}
}
