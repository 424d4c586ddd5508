/*
 * Pairs an HTML string with an int position array; both start null.
 */
package com.torbedor.iReader.read.Book;


public class HtmlPosition
{
	public String mHtml;
    public int[] mPosition;

    public HtmlPosition()
    {
    }
}
