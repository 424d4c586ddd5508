package com.torbedor.iReader.bookshelf.item;

/**
 * 价格监控缓存的一本书：加入书架时的价格（降价的比较基准）、当前价格和降价标签状态
 */
public class AddShelfBookInfo {

    public int bookId;
    /** Price when the book was put on the shelf or last rechecked: the baseline for drops. */
    public float price;
    public int feeUnit;
    public boolean isAsset;
    /** When the baseline was taken, in milliseconds. */
    public long time;
    /** Last price shown with the remind tag. */
    public float curPrice;
    public boolean isCanShowRemindTag;

    /** For the JSON cache. */
    public AddShelfBookInfo() {
    }

    public AddShelfBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice,
                            boolean isCanShowRemindTag) {
        update(bookId, price, feeUnit, isAsset, time, curPrice, isCanShowRemindTag);
    }

    public void update(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice,
                       boolean isCanShowRemindTag) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
        this.curPrice = curPrice;
        this.isCanShowRemindTag = isCanShowRemindTag;
    }
}
