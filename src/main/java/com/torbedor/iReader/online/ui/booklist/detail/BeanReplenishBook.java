/*
 * Row data for an added book as shown in the detail page's short list.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

/**
 * 补书：网友在评论里给书单补充的书
 */
public class BeanReplenishBook extends AbsBeanDetail {
    public String mBookName;
    public String mAuthor;
    public String mCoverUrl;
    public String mNickName;
    public String mCommentId;
    /**
     * This is a String, and BookListReplenishAdapter sets it directly as text.
     */
    public String mLikeNumber;
}
