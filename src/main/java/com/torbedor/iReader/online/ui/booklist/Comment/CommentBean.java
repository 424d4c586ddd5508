/*
 * Holds one comment's id, time, author, text and attached books, with equality and hashing based
 * only on mId.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.online.ui.booklist.detail.BookListHelper;

import java.util.ArrayList;

public class CommentBean
{
    public String mId;
    public String mTime;
    public String mNickName;
    public String mContent;
    public String mUserName;
    public ArrayList<BeanReplenishBook> mReplenishBooks = new ArrayList<>();

    /**
     * Appends BookListHelper's text for the attached books after mContent. A null mContent is
     * appended as "null" by StringBuilder.
     */
    public String getContentWithReplenishBooks() {
        StringBuilder builder = new StringBuilder();

        builder.append(mContent);

        builder.append(BookListHelper.getReplenishBooks(mReplenishBooks));
        return builder.toString();
    }

    /**
     * Matches equals: beans with equal mId, or both with null mId, are equal and share a hash,
     * whatever their other fields. Beans of different classes are never equal.
     */
    @Override
    public int hashCode() {
        return 31 + ((mId == null) ? 0 : mId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommentBean other = (CommentBean)obj;
        if (mId == null) {
            if (other.mId != null)
                return false;
        } else if (!mId.equals(other.mId))
            return false;
        return true;
    }
}
