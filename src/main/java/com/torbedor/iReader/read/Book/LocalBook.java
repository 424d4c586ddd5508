/*
 * Local book that reports default type 23, disables recommendation, and inherits everything else
 * from BaseLocalBook.
 */
package com.torbedor.iReader.read.Book;


public class LocalBook extends BaseLocalBook
{

protected LocalBook(String bookFile)
{
    super(bookFile);
}

@Override
public int getDefaultBookType()
{
    return 23;
}

@Override
public boolean canBookRecomend()
{
    return false;
}
}
