/*
 * One book in a book-list detail. It has case-insensitive "yes" checks for the ISBN and shelf
 * flags, and a Temp that keeps unsaved edits to the blurb.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

/**
 * 书单详情里的一本书。temp 存编辑书单时尚未提交的推荐语。
 */
public class BeanDetailBook extends AbsBeanDetail {
    public String mBookName;
    public String mAuthor;
    public String mBookCoverUrl;
    /** 书的推荐语 */
    public String mBookIntruduce;
    public String mReferee;
    public int mLikeNumber;
    /** "yes"：按 ISBN 收录的书 */
    public String mIsISBN;
    /** "yes"：能加入书架 */
    public String mCanAddShelf;
    /** 推荐语是否展开 */
    public boolean mIsExpanded;
    /**
     * This is created eagerly, with an empty tempIntruduce.
     */
    public Temp temp = new Temp();

    public boolean isISBN() {
        // A null mIsISBN gives false.
        return "yes".equalsIgnoreCase(mIsISBN);
    }

    /** 书单接口里 ISBN 书的 id */
    public String getISBNId() {
        // For example, mBookId "123" gives "ISBN:123".
        return "ISBN:" + mBookId;
    }

    public boolean canAddToShelf() {
        return "yes".equalsIgnoreCase(mCanAddShelf);
    }

    /** 编辑中的推荐语：isUpdate 表示改过，tempIntruduce 是改后的文字 */
    public static class Temp implements Serializable {
        public boolean isUpdate;
        public String tempIntruduce = "";
    }
}
