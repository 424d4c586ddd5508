/*
 * Carries a nonzero code from a server JSON reply in mCode, with the server's message; the
 * constants name codes callers can compare against.
 */
package com.torbedor.iReader.exception;

public class JSONCodeException extends Exception{

	public static final int UNLOGIN = 50000;
	public static final int UNBIND_PHONE = 50001;
	public static final int LEVEL_LOW = 50007;	
	public static final int LEVEL_REFUSE = 60002;
	
	public int mCode;
	
	public JSONCodeException(int code, String message) {
		super(message);
		mCode = code;
	}
}
