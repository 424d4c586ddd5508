package com.torbedor.iReader.bookshelf.item;

/**
 * 降价提醒的一本书：服务器查价结果，加上算出的降价金额
 */
public class PriceRemindBook implements Comparable<PriceRemindBook> {

    public int bookId;
    public String bookName;
    public int bookType;
    public String author;
    public String pic;
    public String url;
    public String buyStr;
    public String readStr;
    public boolean isAsset;
    public int feeUnit;
    public float price;
    /** How much cheaper than the shelf baseline; -1 once it is no longer cheaper. */
    public float remindPrice;
    /** When the book was put on the shelf, in milliseconds. */
    public long add2ShelfTime;

    /** Most recently shelved first, then by book id. */
    @Override
    public int compareTo(PriceRemindBook other) {
        int byTime = Long.compare(other.add2ShelfTime, add2ShelfTime);
        return byTime != 0 ? byTime : Integer.compare(bookId, other.bookId);
    }
}
