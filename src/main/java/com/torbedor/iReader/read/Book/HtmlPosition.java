package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

/**
 * Pairs an HTML string with an int array of positions. Both start null.
 */
public class HtmlPosition
{
	public String mHtml;
    public int[] mPosition;

    public HtmlPosition()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
}
