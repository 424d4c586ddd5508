package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;

import com.android.internal.util.Predicate;

/** 
 * 书名或者摘要所属的view
 */
public class SignView extends View
{

    /**
     * Values 1 to 3 mark a book digest, a book name or a sign. This class itself never reads them.
     */
    public static final int BOOK_DIGEST = 1;

    public static final int BOOK_NAME = 2;
        
    public static final int BOOK_SIGN = 3;

    public SignView(Context context)
    {
        super(context);
        // Never runs; only keeps a reference to the class.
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
