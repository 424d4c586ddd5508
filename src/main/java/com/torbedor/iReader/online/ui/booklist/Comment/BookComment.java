/*
 * Comment node carrying its parent comment id, total reply count, loaded child replies and parent
 * comments used to name reply targets.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import java.util.ArrayList;

public class BookComment extends CommentBean{
    public String mParentId;
    public int mReplyAll;
    public ArrayList<BookComment> mChildCommentList = new ArrayList<BookComment>();
    public ArrayList<BookComment> mParentCommentList = new ArrayList<BookComment>();
}
