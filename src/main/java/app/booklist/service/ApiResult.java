/*
 * Holds a response's status code, -1 until a parser sets it, and its message.
 */
package app.booklist.service;


public class ApiResult {
	public int mStatusCode = -1;
	public String mStatusMessage = "";

	public ApiResult() {
	}
}
