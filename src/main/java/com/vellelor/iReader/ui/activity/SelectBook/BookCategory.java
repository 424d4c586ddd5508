/*
 * Pairs a category name with one BookInfo, which the constructor creates empty.
 */
package com.vellelor.iReader.ui.activity.SelectBook;


public class BookCategory {
    public BookInfo booklist;
    public String categoryName;


    public BookCategory() {
        booklist = new BookInfo();
    }


}
