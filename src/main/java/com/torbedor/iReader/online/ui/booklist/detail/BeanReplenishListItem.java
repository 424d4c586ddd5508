/*
 * Row data for an added book in the full paged list.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.online.ui.booklist.Comment.CommentProfile;

/**
 * 补书列表（热门、最新）里的一项，带补书时的评论
 */
public class BeanReplenishListItem {
    /**
     * This is the added-book entry's own id, sent with like requests; it differs from mBookId.
     */
    public String mId;
    public String mBookId;
    public String mBookName;
    public String mAuthor;
    public String mCoverUrl;
    public String mNickName;
    public String mCommentId;
    public int mLikeNumber;
    public CommentProfile mBeanComment;
}
