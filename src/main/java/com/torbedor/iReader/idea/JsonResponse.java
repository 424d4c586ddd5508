/*
 * Holds a reply's code, message and the body produced by parseBody.
 */
package com.torbedor.iReader.idea;

/**
 * json的响应类
 * <p>Description: json解析的响应类
 
 */
public class JsonResponse<T> {
	public int code;
	public String msg;
	public T body;
}
