/*
 * Adds avatar and avatar-frame image URLs plus like and reply counters to comment data.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

public class CommentProfile extends CommentBean{
    public String mAvatarUrl;
    public String mAvatarFrameUrl;
    /**点赞数*/
    public int mLikeNum;
    /**回复数*/
    public int mReplyNum;
}
