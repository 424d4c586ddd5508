/*
 * Holds one parsed price-check answer: message text and its books.
 */
package com.torbedor.iReader.bookshelf.item;

import java.util.List;

/**
 * 查价结果：提示文字和书籍列表
 */
public class PriceRemindList {

    public String msg;
    public List<PriceRemindBook> bookLists;
}
