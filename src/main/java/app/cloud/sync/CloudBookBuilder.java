/*
 * Assembles the per-book payload for a cloud sync request. Both build methods first load the book
 * row, which also copies its name, read percent, position, time and type into the protected
 * fields. They then attach the bookmarks, highlight notes and ideas, and finally the pending
 * delete list that CloudSyncManager holds for the same book unique name. buildBook takes only the
 * listed row ids, while buildBookFromDb takes everything stored for the book id. In both, an empty
 * category is sent as null rather than as an empty list.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.BookSyncRequest;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.StringUtil;

import app.idea.db.IdeaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

class CloudBookBuilder {

    protected static final String TAG = "Cloud";

    /**
     * Filled by queryBookItem, so these describe the last book built; if that lookup fails they
     * keep the values from the previous call.
     */
    protected String bookName;
    protected float readPercent;
    protected String readPosition;
    protected long readTime;
    protected int bookType;

    private String deviceName;

    /**
     * Sizes of the last lists built, counted after missing rows are dropped; zero when the list is
     * returned as null.
     */
    private int markCount;
    private int highLightCount;
    private int ideaCount;

    protected CloudBookBuilder(String deviceName) {
        this.deviceName = deviceName;
    }

    protected BookSyncRequest.BookSyncData buildBook(ArrayList<Long> highlights, ArrayList<Long> marks, ArrayList<Long> ideas, long bookId, String bookUniqueName) {

        // queryBookItem returns null when its lookup throws, and that null is passed on to
        // BookSyncData as is.
        BookSyncRequest.BookSyncData book = new BookSyncRequest.BookSyncData(queryBookItem(bookId, bookUniqueName));

        book.setBookMarks(queryMarksByIds(marks, bookId, bookUniqueName));

        book.setNotes(queryHighLightsByIds(highlights, bookId, bookUniqueName));

        book.setScaleNotes(queryIdeasByIds(ideas, bookId, bookUniqueName));

        // getDelete hands back the list object stored in CloudSyncManager's pending map, or null
        // when nothing is queued for this book.
        book.setDeleteList(CloudSyncManager.getInstance().getDelete(bookUniqueName));

        return book;
    }

    /**
     * Same shape as buildBook, but every stored mark, highlight and idea of the book id is
     * included instead of a chosen set of ids.
     */
    protected BookSyncRequest.BookSyncData buildBookFromDb(long bookId, String bookUniqueName) {
        BookSyncRequest.BookSyncData book = new BookSyncRequest.BookSyncData(queryBookItem(bookId, bookUniqueName));

        book.setBookMarks(queryMarks(bookId, bookUniqueName));

        book.setNotes(queryHighLights(bookId, bookUniqueName));

        book.setScaleNotes(queryIdeas(bookId, bookUniqueName));

        book.setDeleteList(CloudSyncManager.getInstance().getDelete(bookUniqueName));
        return book;
    }

    /**
     * queryBook（bookId）
     */
    private BookItem queryBookItem(long bookId, String bookUniqueName) {
        BookItem bookItem = null;
        // Any exception from the query or the field reads is caught and ignored, so null can be
        // returned and the cached fields stay as they were.
        try {
            bookItem = DBAdapter.getInstance().queryBook(bookId);
            bookName = bookItem.mName;
            readPercent = bookItem.mReadPercent;
            readPosition = bookItem.mReadPosition;
            readTime = bookItem.mReadTime;
            bookType = bookItem.mType;

        } catch (Exception e) {

        }
        return bookItem;
    }

    /**
     * uniquecheck is derived from the book unique name and the mark position, and a null or empty
     * summary is written as an empty string; a JSONException stops the remaining puts and returns
     * the object filled so far.
     */
    private JSONObject markToJson(BookMark b, String bookUniqueName) {
        String uniquecheck = CloudHelper.getMark_Uni(bookUniqueName, b.mPositon);

        JSONObject json = new JSONObject();
        try {
            json.put("uniquecheck", uniquecheck);
            json.put("marksummary", StringUtil.isEmpty(b.mSummary) ? "" : b.mSummary);
            json.put("markpostion", b.mPositon);
            json.put("markpercent", b.mPercent);
            json.put("markstyle", b.mStyle);
            json.put("marktime", (b.mDate));
        } catch (JSONException e) {

        }
        return json;
    }


    /**
     * Each id is looked up on its own and ids with no row are skipped. Example: ids [5, 9, 12]
     * where 9 has no row gives two marks, markCount 2, sorted by CloudHelper's unique comparator.
     */
    private ArrayList<BookMark> queryMarksByIds(ArrayList<Long> marks, long bookId, String bookUniqueName) {
        markCount = (marks == null) ? 0 : marks.size();
        ArrayList<BookMark> mBookMarks = new ArrayList<BookMark>();
        for (int i = 0; i < markCount; i++) {
            BookMark bookMark = DBAdapter.getInstance().queryBookMarksByKeyId(marks.get(i));
            if (bookMark != null) {
                // Each mark is tagged with the book it belongs to before it is sent.
                bookMark.mBookUnique = bookUniqueName;
                mBookMarks.add(bookMark);
            }
        }
        // Recount after dropping missing rows; zero becomes null, and only two or more entries
        // need sorting.
        markCount = (mBookMarks != null) ? mBookMarks.size() : 0;
        if (markCount == 0) {
            mBookMarks = null;
        } else if (markCount > 1) {
            Comparator<BookMark> comparator = CloudHelper.getComparatorMarkUnique();
            Collections.sort(mBookMarks, comparator);
        }
        return mBookMarks;
    }


    private ArrayList<BookMark> queryMarks(long bookId, String bookUniqueName) {
        // The sort runs whenever the list is non-empty; a null or empty result from the adapter is
        // returned as null.
        ArrayList<BookMark> mBookMarks = DBAdapter.getInstance().queryBookMarksA(bookId);
        markCount = (mBookMarks == null) ? 0 : mBookMarks.size();
        if (markCount > 0) {
            Comparator<BookMark> comparator = CloudHelper.getComparatorMarkUnique();
            Collections.sort(mBookMarks, comparator);
        }
        markCount = (mBookMarks != null) ? mBookMarks.size() : 0;
        if (markCount == 0) {
            mBookMarks = null;
        }
        return mBookMarks;
    }


    private ArrayList<BookHighLight> queryHighLightsByIds(ArrayList<Long> highlights, long bookId, String bookUniqueName) {
        highLightCount = (highlights == null) ? 0 : highlights.size();
        ArrayList<BookHighLight> mBookHighLights = new ArrayList<BookHighLight>();

        for (int i = 0; i < highLightCount; i++) {
            BookHighLight bookhighlight = DBAdapter.getInstance().queryHighLightByKeyID(highlights.get(i));
            if (bookhighlight != null) {
                // The unique key is rebuilt from the book unique name and the start and end
                // positions, overwriting the value read from the row.
                bookhighlight.unique = CloudHelper.getHighLight_Uni(bookUniqueName, bookhighlight.positionS, bookhighlight.positionE);
                mBookHighLights.add(bookhighlight);
            }
        }

        highLightCount = (mBookHighLights != null) ? mBookHighLights.size() : 0;

        // An empty list is returned as null; a single highlight needs no sort.
        if (highLightCount <= 0) {
            mBookHighLights = null;
        } else if (highLightCount > 1) {// 笔记
            Comparator<BookHighLight> comparator = CloudHelper.getComparatorHighLightUnique();
            Collections.sort(mBookHighLights, comparator);
        }
        return mBookHighLights;
    }


    /**
     * Unlike queryHighLightsByIds, these rows keep the unique value they were read with; it is not
     * recomputed here.
     */
    private ArrayList<BookHighLight> queryHighLights(long bookId, String bookUniqueName) {
        ArrayList<BookHighLight> mBookHighLights = DBAdapter.getInstance().queryHighLightsList(bookId);
        highLightCount = (mBookHighLights == null) ? 0 : mBookHighLights.size();
        if (highLightCount > 1) {// 笔记
            Comparator<BookHighLight> comparator = CloudHelper.getComparatorHighLightUnique();
            Collections.sort(mBookHighLights, comparator);
        }
        highLightCount = (mBookHighLights != null) ? mBookHighLights.size() : 0;

        if (highLightCount == 0) {
            mBookHighLights = null;
        }

        return mBookHighLights;

    }


    /**
     * Ideas are fetched one by one from IdeaManager, and missing ids are skipped; unlike marks and
     * highlights, the result is not sorted.
     */
    private ArrayList<PercentIdeaBean> queryIdeasByIds(ArrayList<Long> idea, long bookId, String bookUniqueName) {
        ideaCount = (idea == null) ? 0 : idea.size();
        PercentIdeaBean localIdeaBean;
        ArrayList<PercentIdeaBean> mBookIdeas = new ArrayList<PercentIdeaBean>();
        for (int i = 0; i < ideaCount; i++) {
            localIdeaBean = IdeaManager.getInstance().query(idea.get(i));
            if (localIdeaBean != null) {
                mBookIdeas.add(localIdeaBean);
            }
        }
        ideaCount = (mBookIdeas != null) ? mBookIdeas.size() : 0;

        if (ideaCount <= 0) {
            mBookIdeas = null;
        }
        return mBookIdeas;
    }


    private ArrayList<PercentIdeaBean> queryIdeas(long bookId, String bookUniqueName) {
        // All ideas for the book id come back in the order IdeaManager returns them; null or empty
        // becomes null.
        ArrayList<PercentIdeaBean> mBookIdeas = IdeaManager.getInstance().queryList(bookId);
        ideaCount = (mBookIdeas == null) ? 0 : mBookIdeas.size();
        if (ideaCount == 0) {
            mBookIdeas = null;
        }
        return mBookIdeas;
    }


}
