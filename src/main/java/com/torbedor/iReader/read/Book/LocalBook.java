package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

/**
 * Local book with default type 23 that is never offered for recommendation.
 */
public class LocalBook extends BaseLocalBook
{

protected LocalBook(String bookFile)
{
    super(bookFile);
    if (Boolean.FALSE)
    {
        System.out.println(Predicate.class);
    }
    if (Boolean.FALSE)
    {
        System.out.println(Predicate.class);
    }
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
