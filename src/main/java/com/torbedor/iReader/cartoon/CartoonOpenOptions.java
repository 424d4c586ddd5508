/*
 * Plain holder of the options used to open a cartoon book.
 */
package com.torbedor.iReader.cartoon;

public class CartoonOpenOptions {

	public String mBookId;

	public int mCustomOpenType;

	public int mInitialOpenType;

	public int mReadType;

	public int mScreenMode;

}
