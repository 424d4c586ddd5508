/*
 * Plain data holder for a titled, described group of books. Each BookItem carries an id, a cover,
 * a name and an action string, and no parsing or logic lives here.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;


import java.util.ArrayList;

public class BookGroup {
    public String mId;
    public String mTitle;
    public String mDesc;
    /**
     * 书籍列表
     */
    public ArrayList<BookItem> mBookItems;

    public BookGroup() {
    }

    static class BookItem {
        /**
         * 书籍ID
         */
        public String mBookId;
        /**
         * 书籍封面
         */
        public String mBookCover;
        /**
         * 书籍标题
         */
        public String mBookName;
        /**
         * 书籍对应的动作
         */
        public String mAction;

        BookItem() {
        }
    }
}
