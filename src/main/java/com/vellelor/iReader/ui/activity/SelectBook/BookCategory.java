package com.vellelor.iReader.ui.activity.SelectBook;

import com.android.internal.util.Predicate;

public class BookCategory {
    public BookInfo booklist;
    public String categoryName;


    /**
     * booklist holds an empty BookInfo after construction. categoryName stays null until assigned.
     */
    public BookCategory() {
        booklist = new BookInfo();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


}
