/*
 * Turns JSON from book-list detail responses into beans: the list header, its books, supplementary
 * ("replenish") book entries, and comments with their replies. Every method is static and reads
 * fields with optString/optInt, so a missing key becomes "" or 0 rather than an error. Most
 * methods catch structural failures, such as a null root or an array element that is not an
 * object, and return null for the whole call. Comment parsing shares fillComment, which calls
 * parserCommentReplenishBook for books attached to a comment. parser2 reuses parserComment for the
 * comment attached to each supplementary book.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;
import com.torbedor.iReader.online.ui.booklist.Comment.CommentBean;
import com.torbedor.iReader.online.ui.booklist.Comment.CommentProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parse methods and no state, so calls need no instance and can run in any
 * order.
 */
public class BookListDetailParser {
    public BookListDetailParser() {
    }

    /**
     * 解析书单详情大部分
     */
    public static BeanDetail parserHeadDetail(JSONObject jsonObject) {
        BeanDetail beanBookList = null;
        try {
            // A null jsonObject makes the first optString throw NullPointerException, which the
            // catch turns into a null result; nothing partial is returned.
            beanBookList = new BeanDetail();
            // The id, description, total, name, count, can_add and is_public values go into the
            // nested mBeanUpdate, the rest straight onto the bean; if mBeanUpdate were null after
            // construction, the catch would return null.
            beanBookList.mBeanUpdate.mId = jsonObject.optString("id");
            beanBookList.mUpdateTime = jsonObject.optString("update_time");
            beanBookList.mBeanUpdate.mDescription = jsonObject.optString("description");
            beanBookList.mCommentNum = jsonObject.optInt("comment_num");
            beanBookList.mBeanUpdate.mTotalRepNum = jsonObject.optInt("total");
            beanBookList.mUserNick = jsonObject.optString("user_nick");
            beanBookList.mCreateTime = jsonObject.optString("create_time");
            beanBookList.mBeanUpdate.mName = jsonObject.optString("name");
            beanBookList.mFavNum = jsonObject.optInt("fav_num");
            beanBookList.mUserLevel = jsonObject.optInt("user_level");
            beanBookList.mBeanUpdate.mTotalBookCount = jsonObject.optInt("count");
            beanBookList.mLikeNum = jsonObject.optInt("like");
            beanBookList.mType = jsonObject.optInt("type");
            beanBookList.mUserName = jsonObject.optString("user_name");
            beanBookList.mLikeAble = jsonObject.optString("likable");
            beanBookList.mFavAble = jsonObject.optString("favorite_able");
            beanBookList.mAvatarUrl = jsonObject.optString("avatar");
            beanBookList.mStatus = jsonObject.optString("status");
            beanBookList.mBeanUpdate.mCanAdd = jsonObject.optString("can_add");
            beanBookList.mBeanUpdate.mIsPublic = jsonObject.optString("is_public");
            /** 书单标签 **/
            JSONArray jsonArrayTags = jsonObject.optJSONArray("tags");
            // A missing tags array leaves mTag at whatever BeanDetail initializes it to.
            if (jsonArrayTags != null) {
                int length = jsonArrayTags.length();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    String str = jsonArrayTags.getString(i);
                    // Empty tags are skipped, so each kept tag is followed by the separator "、 ".
                    if (!TextUtils.isEmpty(str)) {
                        sb.append((str + "、 "));
                    }
                }
                // index > 0 holds whenever a tag was kept, since a tag has at least one character
                // before its separator. deleteCharAt then removes only the 、 of the last
                // separator: ["a","","b"] builds "a、 b、 " and becomes "a、 b ".
                int index = sb.indexOf("、 ");
                if (index > 0) {
                    sb.deleteCharAt(sb.lastIndexOf("、 "));
                }
                // An empty array, or one holding only empty strings, gives "" here.
                beanBookList.mTag = sb.toString();
            }
        } catch (Exception e) {
            beanBookList = null;
        }
        return beanBookList;
    }

    /**
     * 解析书单详情书籍列表
     */
    public static ArrayList<AbsBeanDetail> parserBooks(JSONArray jsonArray) {
        // Callers can tell three outcomes apart: null for a missing array or any parse failure, an
        // empty list for an empty array, otherwise one BeanDetailBook per element in array order.
        ArrayList<AbsBeanDetail> bookList = null;
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                bookList = new ArrayList<AbsBeanDetail>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BeanDetailBook book = new BeanDetailBook();
                    // getJSONObject throws when an element is not an object; the catch then drops
                    // the books gathered so far and returns null.
                    JSONObject jsonObjectBook = jsonArray.getJSONObject(i);
                    // 书的简介
                    book.mBookIntruduce = jsonObjectBook.optString("description");
                    book.mIsISBN = jsonObjectBook.optString("is_isbn");
                    book.mBookName = jsonObjectBook.optString("name");
                    book.mAuthor = jsonObjectBook.optString("author");
                    // mReferee reads the same description key as mBookIntruduce, so both hold the
                    // same text; the explicit "" default matches what plain optString gives for a
                    // missing key.
                    book.mReferee = jsonObjectBook.optString("description", "");
                    book.mBookCoverUrl = jsonObjectBook.optString("cover");
                    // like
                    book.mLikeNumber = jsonObjectBook.optInt("like", 0);
                    // 书籍ID
                    book.mBookId = jsonObjectBook.optString("id");
                    book.mCanAddShelf = jsonObjectBook.optString("can_add_bookshelf");
                    bookList.add(book);
                }
            } else if (jsonArray != null && jsonArray.length() == 0) {
                return new ArrayList<AbsBeanDetail>();
            }
        } catch (Exception e) {
            bookList = null;
        }
        return bookList;
    }

    /**
     * 解析书单详情-书籍列表-补书
     */
    public static ArrayList<AbsBeanDetail> parserReplenishBooks(JSONArray jsonArray) {
        // Unlike parserBooks, an empty array takes the normal path and yields an empty list; null
        // input, or any element that is not an object, yields null.
        ArrayList<AbsBeanDetail> replenishBookList = null;
        try {
            if (jsonArray != null) {
                replenishBookList = new ArrayList<AbsBeanDetail>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectBook = jsonArray.getJSONObject(i);
                    // getJSONObject throws rather than returning null, so parserReplenishBook
                    // never gets null here and the list holds no null entries.
                    BeanReplenishBook replenishBook = parserReplenishBook(jsonObjectBook);
                    replenishBookList.add(replenishBook);
                }
            }
        } catch (Exception e) {
            replenishBookList = null;
        }
        return replenishBookList;
    }

    /**
     * 解析书单详情-补书
     */
    public static BeanReplenishBook parserReplenishBook(JSONObject jsonObject) {
        BeanReplenishBook replenishBook = null;
        if (jsonObject == null) {
            return null;
        }
        replenishBook = new BeanReplenishBook();
        try {
            replenishBook.mAuthor = jsonObject.optString("author");
            replenishBook.mBookId = jsonObject.optString("book_id");
            replenishBook.mBookName = jsonObject.optString("name");
            replenishBook.mNickName = jsonObject.optString("nick_name");
            replenishBook.mCommentId = jsonObject.optString("cmnt_id");
            // like_num is kept as a String defaulting to "0", while parser2 reads the same key as
            // an int.
            replenishBook.mLikeNumber = jsonObject.optString("like_num", "0");
        } catch (Exception e) {

        }
        return replenishBook;
    }

    /**
     * 解析评论-相关书籍
     */
    public static BeanReplenishBook parserCommentReplenishBook(JSONObject jsonObject) {
        // Reads the same fields as parserReplenishBook, except the name key is book_name and no
        // like count is read; fillComment uses it for books attached to a comment.
        BeanReplenishBook replenishBook = null;
        if (jsonObject == null) {
            return null;
        }
        replenishBook = new BeanReplenishBook();
        try {
            replenishBook.mAuthor = jsonObject.optString("author");
            replenishBook.mBookId = jsonObject.optString("book_id");
            replenishBook.mBookName = jsonObject.optString("book_name");
            replenishBook.mNickName = jsonObject.optString("nick_name");
            replenishBook.mCommentId = jsonObject.optString("cmnt_id");
        } catch (Exception e) {
        }
        return replenishBook;
    }

    /**
     * 解析评论列表
     */
    public static ArrayList<CommentProfile> parserComments(JSONArray jsonArray) {
        // null input gives null; otherwise each element goes through parserComment, and one
        // non-object element makes the whole result null.
        ArrayList<CommentProfile> bookList = null;
        try {
            if (jsonArray != null) {
                bookList = new ArrayList<CommentProfile>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectBook = jsonArray.getJSONObject(i);
                    CommentProfile book = parserComment(jsonObjectBook);
                    bookList.add(book);
                }
            }
        } catch (Exception e) {
            bookList = null;
        }
        return bookList;
    }

    /**
     * 解析评论
     */
    public static CommentProfile parserComment(JSONObject jsonObject) {
        CommentProfile comment = null;
        try {
            if (jsonObject != null) {
                comment = new CommentProfile();
                // fillComment sets the fields shared with BookComment first. The profile-only
                // fields follow: reply is the reply count, and agree becomes mLikeNum.
                fillComment(comment, jsonObject);
                comment.mReplyNum = jsonObject.optInt("reply");
                comment.mAvatarUrl = jsonObject.optString("avatar");
                comment.mLikeNum = jsonObject.optInt("agree");
                comment.mAvatarFrameUrl = jsonObject.optString("avatarFrame");
            }
        } catch (Exception e) {
            comment = null;
        }
        return comment;
    }

    /**
     * 解析评论详情
     */
    public static BookComment parserCommentDetail(JSONObject jsonObject) {
        // result is created up front, but a null jsonObject throws on optJSONArray and the catch
        // returns null.
        BookComment result = new BookComment();
        try {
            // Top-level replies become mChildCommentList. Each reply's own reply_list is parsed
            // one level further by parserCommentReply, which does not read reply_list, so deeper
            // nesting is dropped.
            JSONArray jsonArray = jsonObject.optJSONArray("reply_list");
            if (jsonArray != null) {
                ArrayList<BookComment> bookList = new ArrayList<BookComment>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookComment book = new BookComment();
                    JSONObject jsonObjectBook = jsonArray.getJSONObject(i);
                    fillComment(book, jsonObjectBook);
                    book.mReplyAll = jsonObjectBook.optInt("reply_all");
                    book.mParentId = jsonObjectBook.optString("parent");
                    JSONArray childArray = jsonObjectBook.optJSONArray("reply_list");
                    // A failure inside the nested list is caught by parserCommentReply and only
                    // leaves that child list null; it does not fail the whole detail.
                    book.mChildCommentList = parserCommentReply(childArray);
                    bookList.add(book);
                }
                // When reply_list is absent, mChildCommentList is left at BookComment's initial
                // value.
                result.mChildCommentList = bookList;
            }
            JSONArray parentArray = jsonObject.optJSONArray("parent_info");
            // This assignment runs even when parent_info is absent, so a missing array sets
            // mParentCommentList to null.
            result.mParentCommentList = parserCommentReply(parentArray);

        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Parses a flat reply list. Null input gives null, a non-object element gives null for the
     * whole list, and an empty array gives an empty list; reply_list arrays inside the elements
     * are not read.
     */
    public static ArrayList<BookComment> parserCommentReply(JSONArray jsonArray) {
        ArrayList<BookComment> bookList = null;
        if (jsonArray != null) {
            try {
                bookList = new ArrayList<BookComment>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookComment book = new BookComment();
                    JSONObject jsonObjectBook = jsonArray.getJSONObject(i);
                    fillComment(book, jsonObjectBook);
                    book.mParentId = jsonObjectBook.optString("parent");
                    book.mReplyAll = jsonObjectBook.optInt("reply_all");
                    bookList.add(book);
                }
            } catch (Exception e) {
                bookList = null;
            }
        }
        return bookList;
    }

    /**
     * 解析评论公共数据部分
     */
    private static void fillComment(CommentBean comment, JSONObject json) {
        // Callers must pass a non-null json, since a null one throws NullPointerException on this
        // first read.
        comment.mUserName = json.optString("user_name");
        comment.mNickName = json.optString("user_nick");
        comment.mTime = json.optString("time");
        comment.mContent = json.optString("content");
        comment.mId = json.optString("id");

        // Attached books are appended to the existing mReplenishBooks rather than replacing it, so
        // filling one bean twice would list them twice.
        JSONArray jsonArray = json.optJSONArray("addition_books");
        if (jsonArray != null) {
            int len = jsonArray.length();
            if (len > 0) {
                try {
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonBook = jsonArray.getJSONObject(i);
                        BeanReplenishBook book = parserCommentReplenishBook(jsonBook);
                        comment.mReplenishBooks.add(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges the hot and new sections of a supplementary-book response into one list, hot items
     * first. There is no try/catch, so a null json throws NullPointerException to the caller,
     * while a missing section counts as 0 with no items.
     */
    public static BeanReplenishBookList parserReplenishBooks2(JSONObject json) {

        JSONObject jsonNew = json.optJSONObject("new");
        int countNew = jsonNew != null ? jsonNew.optInt("count") : 0;
        JSONArray jsonNewArray = jsonNew != null ? jsonNew.optJSONArray("list") : null;
        // parser2 returns null for a missing list or a failed element; the null checks below then
        // skip that section.
        ArrayList<BeanReplenishListItem> listNew = parser2(jsonNewArray);

        JSONObject jsonHot = json.optJSONObject("hot");
        int countHot = jsonHot != null ? jsonHot.optInt("count") : 0;
        JSONArray jsonHotArray = jsonHot != null ? jsonHot.optJSONArray("list") : null;
        ArrayList<BeanReplenishListItem> listHot = parser2(jsonHotArray);

        BeanReplenishBookList bean = new BeanReplenishBookList();
        bean.mHotCount = countHot;
        bean.mNewCount = countNew;
        if (listHot != null) {
            bean.mList.addAll(listHot);
        }
        // 新补书列表接在热门列表之后
        if (listNew != null) {
            // Inserting at listHot.size() puts the new items right after the hot ones, which is
            // the end of mList when it started empty. With 3 hot and 2 new, the hot items sit at
            // 0–2 and the new ones at 3–4; with no hot list the index is 0.
            bean.mList.addAll(listHot != null ? listHot.size() : 0, listNew);
        }
        return bean;
    }

    /**
     * 解析补书列表
     */
    public static ArrayList<BeanReplenishListItem> parser2(JSONArray jsonArray) {
        // Returns null for missing input or any failed element. Each item also carries the object
        // under its comment key, parsed by parserComment, which gives null when that key is
        // absent.
        ArrayList<BeanReplenishListItem> bookList = null;
        try {
            if (jsonArray != null) {
                bookList = new ArrayList<BeanReplenishListItem>();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObjectBook = jsonArray.getJSONObject(i);
                    JSONObject jsonObjectComment = jsonObjectBook.optJSONObject("comment");
                    BeanReplenishListItem book = new BeanReplenishListItem();
                    book.mBeanComment = BookListDetailParser.parserComment(jsonObjectComment);
                    book.mAuthor = jsonObjectBook.optString("author");
                    book.mBookId = jsonObjectBook.optString("book_id");
                    book.mBookName = jsonObjectBook.optString("name");
                    book.mNickName = jsonObjectBook.optString("nick_name");
                    book.mCommentId = jsonObjectBook.optString("cmnt_id");
                    // like_num is read as an int defaulting to 0 here, while parserReplenishBook
                    // keeps it as a String.
                    book.mLikeNumber = jsonObjectBook.optInt("like_num", 0);
                    book.mId = jsonObjectBook.optString("id");
                    book.mCoverUrl = jsonObjectBook.optString("cover");
                    bookList.add(book);
                }
            }
        } catch (Exception e) {
            bookList = null;
        }
        return bookList;
    }
}
