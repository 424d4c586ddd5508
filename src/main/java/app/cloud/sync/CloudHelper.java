/*
 * Turns cloud bookshelf JSON into book objects, builds the string keys that identify a book file,
 * a mark or a highlight, and provides comparators for removing duplicates and ordering lists. The
 * parsers turn malformed input into a null result or a skipped entry rather than an exception.
 * downloadBook links the pieces: it fetches a book's detail, parses it with cloudBookjson2Obj, and
 * then either queues a serial chapter-pack download or opens, resumes or starts an ordinary file
 * download. The CloudBook passed in is changed in place along the way. Each listener callback is
 * posted through the caller's Handler.
 */
package app.cloud.sync;

import android.os.Handler;
import android.widget.ImageView;

import app.cloud.CloudBookDatabase;
import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudBookInfo;
import com.torbedor.iReader.cloud3.vo.IdeaRange;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import task.TaskObservable;
import task.TaskObserver;
import app.serialepub.task.ReadOrderDispatcher;
import app.serialepub.task.TaskManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudHelper {
    /**
     * The JSON key constants below are the field names read from server responses and written into
     * request URLs; several share a value (JSON_KEY_TYPE, JSON_KEY_BOOK_TYPE,
     * JSON_KEY_MAGAZINE_TYPE and JSON_KEY_IDEA_TYPE are all "type"), so changing one does not
     * change the others.
     */
    public static final String TAG = "Cloud";
    public static final String SPECIAL_NOTE = "1234@5678&0000";
    public static final String MD5_NULL = "670b14728ad9902aecba32e22fa4f6bd";

    public static final String FILE_MD5 = "MD5";
    public static final String FILE_SHA1 = "SHA1";

    // json
    public static final String JSON_KEY_STATUS = "status";
    public static final String JSON_KEY_MSG = "msg";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_RES = "res";
    public static final String JSON_KEY_BOOKLIST = "bookList";

    public static final String JSON_KEY_BOOK_SID = "sid";
    public static final String JSON_KEY_BOOK_CHAPTER_ID = "chapterId";

    public static final String JSON_KEY_NOTECOUNT = "noteCount";
    public static final String JSON_KEY_USR = "usr";
    public static final String JSON_KEY_TYPE = "type";

    public static final String JSON_KEY_STYLE = "style";

    // usr
    public static final String JSON_KEY_BOOKS = "books";

    // books
    public static final String JSON_KEY_TOTAL = "total";
    public static final String JSON_KEY_BOOKMARKSMD5 = "bookmarksmd5";
    public static final String JSON_KEY_BOOKNOTESMD5 = "booknotesmd5";
    public static final String JSON_KEY_BOOKSCALENOTESMD5 = "bookScaleNotesMd5";

    public static final String JSON_KEY_BOOKMARKS = "bookmarks";
    public static final String JSON_KEY_BOOKNOTESVERL = "booknotesVerList";
    public static final String JSON_KEY_BOOKSCALENOTESVERL = "bookScaleNotesVerList";
    public static final String TAG_MARK_UNIQUE = "uniquecheck";

    // books.list
    public static final String JSON_KEY_AUTHOR = "author";
    public static final String JSON_KEY_RELEBKID = "relEbkId";
    public static final String JSON_KEY_BOOKNAME = "name";
    public static final String JSON_KEY_BOOK_TYPE = "type";
    public static final String JSON_KEY_DOWNLOADURL = "downloadUrl";
    public static final String JSON_KEY_BOOKID_R = "bookid";
    public static final String JSON_KEY_SUFFIX = "suffix";
    public static final String JSON_KEY_LASTUPDATETIME = "updatetime";
    public static final String JSON_KEY_NOTENUM = "notenum";
    public static final String JSON_KEY_MARKNUME = "marknum";
    public static final String JSON_KEY_NOTESCALENUM = "noteScaleNum";
    public static final String JSON_KEY_BOOKMARKSVERL = "bookmarksVerList";

    public static final String JSON_KEY_LASTEST_CID = "lcid";
    public static final String JSON_KEY_CHAPTERNAME = "chaptername";
    public static final String JSON_KEY_DEVICENAME = "deviceName";
    public static final String JSON_KEY_DISKTYPE = "cloudDiskType";
    public static final String JSON_KEY_CLOUD_TYPE = "cloudType";
    public static final String JSON_KEY_IS_ASSET = "isAsset";

    // bookmarks.nlist
    public static final String JSON_KEY_MARKSUMMARY = "marksummary";
    public static final String JSON_KEY_MARKTIME = "marktime";
    public static final String JSON_KEY_MARKSTYLE = "markstyle";
    public static final String JSON_KEY_MARKPOSTION = "markpostion";
    public static final String JSON_KEY_READPOSTION = "readpostion";
    public static final String JSON_KEY_READPERCENT = "readpercent";
    public static final String JSON_KEY_MARKPERCENT = "markpercent";
    public static final String JSON_KEY_UPDATETIME = "ctime";

    // booknotes.list
    public static final String JSON_KEY_REMARK = "remark";
    public static final String JSON_KEY_SUMMARY = "summary";
    public static final String JSON_KEY_COLOR = "color";
    public static final String JSON_KEY_POSITIONSTART = "positionstart";
    public static final String JSON_KEY_POSITIONEND = "positionend";
    public static final String JSON_KEY_POSITIONSTARTL = "positionstartl";
    public static final String JSON_KEY_POSITIONENDL = "positionendl";

    // Version
    public static final String JSON_KEY_VERSION = "Version";

    // magazine
    public static final String JSON_KEY_MAGAZINE_ID = "genreId";
    public static final String JSON_KEY_MAGAZINE_VERSION = "orderId";
    public static final String JSON_KEY_MAGAZINE_NAME = "genreName";
    public static final String JSON_KEY_MAGAZINE_TYPE = "type";

    public static final String JSON_KEY_GET_DRMAUTH = "getDrmAuth";
    public static final String JSON_KEY_DELETE_UNIQUES = "delList";

    public static final String JSON_KEY_DELETE_LUNIQUES = "delItems";

    public static final String JSON_KEY_BOOK_RES_TYPE = "bookType";

    public static final String JSON_KEY_RGT = "rgt";
    public static final String JSON_KEY_IDEA_UNIQUE = "uniquecheks";

    public static final String JSON_KEY_IDEA_PARAGRAPHID = "paragraphId";
    public static final String JSON_KEY_IDEA_PARAGRAPHOFFSET = "paragraphOffset";
    public static final String JSON_KEY_IDEA_TYPE = "type";
    public static final String JSON_KEY_IDEA_IDEAVERSION = "versionId";
    public static final String JSON_KEY_IDEA_NOTETYPE = "notesType";
    public static final String JSON_KEY_IDEA_CHAPTERID = "chapterId";

    public static final String JSON_KEY_VERLIST = "versionlist";

    /**
     * Holds the same key text as JSON_KEY_TOTAL, so both constants read the same field.
     */
    public static final String JSON_KEY_TOTALS = "total";
    public static final String JSON_KEY_PAGES = "totalPages";

    public static final String JSON_KEY_BOOK_CATALOG = "bookCatalog";

    /**
     * downloadBook sends CLOUD_TYPE_MARK as the cloudType query parameter of the book detail
     * request; the other two values are not used in this class.
     */
    public static final int CLOUD_TYPE_MARK = 1;
    public static final int CLOUD_TYPE_NOTE = 2;
    public static final int CLOUD_TYPE_PERCENT = 3;

    /**
     * These tag strings name the sections of a sync payload; TAG_DELETE_LIST has the same value as
     * JSON_KEY_DELETE_UNIQUES, and TAG_MARK_UNIQUES the same as JSON_KEY_IDEA_UNIQUE.
     */
    public static final String TAG_BOOKBASE = "bookbase";
    public static final String TAG_DELETE_LIST = "delList";  // 整本书删除
    public static final String TAG_MARK = "bookmarks";    // 阅读标记
    public static final String TAG_HIGHLIGHT = "booknotes"; // 高亮
    public static final String TAG_PERCENTIDEA = "bookScaleNotes"; // 线性灵感
    public static final String TAG_FROM_TYPE = "fromType";// 当前数据来自

    public static final String TAG_MARK_UNIQUES = "uniquecheks";// 删除标记
    public static final String JSON_KEY_IDEA_DELETE = "delItems";//删除唯一性数据集
    public static final int CLOUD_PAGE_SIZE = 20;// 一般列表请求的分页个数

    /**
     * Every member is static, so callers never need an instance even though this constructor is
     * public.
     */
    public CloudHelper() {
    }

    /**
     * Builds the key as book ID followed by position, concatenated as strings and compared
     * lexicographically; zero means the same key, which lets sorted or set-based code treat the
     * two marks as duplicates.
     */
    public static Comparator<BookMark> getComparatorMarkUnique() {
        Comparator<BookMark> c = new Comparator<BookMark>() {
            @Override
            public int compare(BookMark match1, BookMark match2) {
                String match1Unique = match1.mBookID
                        + match1.mPositon;
                String match2Unique = match2.mBookID
                        + match2.mPositon;
                return match1Unique.compareTo(match2Unique);
            }
        };
        return c;
    }

    /**
     * The key here joins the book ID with the start and end positions, so two highlights compare
     * as equal only when all three parts give the same concatenated text.
     */
    public static Comparator<BookHighLight> getComparatorHighLightUnique() {
        Comparator<BookHighLight> c = new Comparator<BookHighLight>() {
            @Override
            public int compare(BookHighLight match1, BookHighLight match2) {
                String match1Unique = match1.bookId
                        + match1.positionS + match1.positionE;
                String match2Unique = match2.bookId
                        + match2.positionS + match2.positionE;
                return match1Unique.compareTo(match2Unique);
            }
        };
        return c;
    }

    // 线性灵感去重
    public static Comparator<PercentIdeaBean> getComparatorPecentIdeaUnique() {
        // Equality needs the same book ID plus unique string; the order only serves to group
        // matching entries next to each other.
        Comparator<PercentIdeaBean> c = new Comparator<PercentIdeaBean>() {
            @Override
            public int compare(PercentIdeaBean match1, PercentIdeaBean match2) {
                String match1Unique = match1.bookId
                        + match1.unique;
                String match2Unique = match2.bookId
                        + match2.unique;
                return match1Unique.compareTo(match2Unique);
            }
        };
        return c;
    }

    /**
     * Sorts ascending by the style field, read as a long, so a smaller style comes first; the
     * three comparators after this one use the reverse sign and put the larger value first.
     */
    public static Comparator<BookHighLight> getComparatorNoteDate() {
        Comparator<BookHighLight> c = new Comparator<BookHighLight>() {
            @Override
            public int compare(BookHighLight match1, BookHighLight match2) {
                long match1Unique = match1.style;
                long match2Unique = match2.style;
                return (match1Unique == match2Unique) ? 0 : (match1Unique - match2Unique > 0 ? 1 : -1);
            }
        };
        return c;
    }

    /**
     * Descending by style: when match1.style is 5 and match2.style is 3, the difference is
     * positive and the result is -1, so match1 sorts first.
     */
    public static Comparator<LocalIdeaBean> getComparatorHighLightDate() {
        Comparator<LocalIdeaBean> c = new Comparator<LocalIdeaBean>() {
            @Override
            public int compare(LocalIdeaBean match1, LocalIdeaBean match2) {
                long match1Unique = match1.style;
                long match2Unique = match2.style;
                return (match1Unique == match2Unique) ? 0 : (match1Unique - match2Unique > 0 ? -1 : 1);
            }
        };
        return c;
    }

    /**
     * Puts the note book with the larger mLastUpdateTime first and returns 0 only when both times
     * are exactly equal.
     */
    public static Comparator<NoteBook> getComparatorCloudNoteBookDate() {
        Comparator<NoteBook> c = new Comparator<NoteBook>() {
            @Override
            public int compare(NoteBook match1, NoteBook match2) {
                long match1Unique = match1.mLastUpdateTime;
                long match2Unique = match2.mLastUpdateTime;
                return (match1Unique == match2Unique) ? 0 : (match1Unique - match2Unique > 0 ? -1 : 1);
            }
        };
        return c;
    }

    /**
     * Sorts cloud book info by mUpdateTime in descending order, the same way as the note book
     * comparator above.
     */
    public static Comparator<CloudBookInfo> getComparatorCloudDownloadBook() {
        Comparator<CloudBookInfo> c = new Comparator<CloudBookInfo>() {
            @Override
            public int compare(CloudBookInfo match1, CloudBookInfo match2) {
                long match1Unique = match1.mUpdateTime;
                long match2Unique = match2.mUpdateTime;
                return (match1Unique == match2Unique) ? 0 : (match1Unique - match2Unique > 0 ? -1 : 1);
            }
        };
        return c;
    }

    /**
     * Returns "" for a null book, for a book that has no file path or whose file is missing, and
     * for any case below that leaves the value unset; callers must treat "" as having no key.
     */
    public static String getFileUnique(BookItem book) {
        String mBookUnique = "";
        if (book == null)
            return mBookUnique;

        // When the cartoon check on mDownTotalSize passes, the book ID is the key and the file is
        // never looked at.
        if (com.torbedor.iReader.cartoon.CartoonUtil.isDBCartoon(book.mDownTotalSize)) {
            mBookUnique = String.valueOf(book.mBookID);
        } else if (!StringUtil.isEmpty(book.mFile) && FILE.isExist(book.mFile)) {
            switch (book.mType) {
                // Types 5 and 24 use the book ID when it is nonzero; with an ID of 0 there is no
                // break, so control falls through into default and uses the file MD5 instead.
                case 5:
                case 24:
                    if (book.mBookID != 0) {
                        mBookUnique = String.valueOf(book.mBookID);
                        break;
                    }

                default:
                    // Any Throwable from the native MD5 call is only printed, so the key stays ""
                    // rather than the call failing.
                    try {
                        mBookUnique = core.getFileMD5(book.mFile);
                    } catch (Throwable e) {
                        if (e != null)
                            e.printStackTrace();
                    }
                    break;

                // Types 9 and 10 never fall back to an MD5: with a book ID of 0 they return "".
                case 9:
                case 10:
                    if (book.mBookID != 0) {
                        mBookUnique = String.valueOf(book.mBookID);
                    }
                    break;
            }
        }
        return mBookUnique;
    }

    /**
     * Returns null if any required key (bookid, name, type, downloadUrl, updatetime, suffix) is
     * missing or has the wrong type, or if the time cannot be parsed, because the catch replaces
     * the partly filled object with null.
     */
    public static CloudBookInfo cloudBookjson2Obj(JSONObject jsonObj) {
        CloudBookInfo book;
        try {
            book = new CloudBookInfo();
            book.mBookId = jsonObj.getString(CloudHelper.JSON_KEY_BOOKID_R);
            book.mBookName = jsonObj.getString(CloudHelper.JSON_KEY_BOOKNAME);
            book.mType = jsonObj.getInt(CloudHelper.JSON_KEY_BOOK_TYPE);
            book.mDownloadURL = jsonObj.getString(CloudHelper.JSON_KEY_DOWNLOADURL);
            String updateTime = jsonObj.getString(CloudHelper.JSON_KEY_LASTUPDATETIME);

            book.mSuffix = jsonObj.getString(CloudHelper.JSON_KEY_SUFFIX);
            // Missing optional fields get defaults: version 0, DRM auth true, note count 0, author
            // "", and chapter ID and sid of 1.
            book.mBookVersion = jsonObj.optInt(CloudHelper.JSON_KEY_VERSION, 0);
            book.mGetDRMAuth = jsonObj.optBoolean(CloudHelper.JSON_KEY_GET_DRMAUTH, true);
            book.mReadingDataCount = jsonObj.optInt(CloudHelper.JSON_KEY_NOTECOUNT, 0);
            book.mAuthor = jsonObj.optString(JSON_KEY_AUTHOR, "");

            book.mChapterId = jsonObj.optInt(CloudHelper.JSON_KEY_BOOK_CHAPTER_ID, 1);
            book.mSId = jsonObj.optInt(CloudHelper.JSON_KEY_BOOK_SID, 1);
            book.mIsEpubSerial = false;

            String jsonCatalog = jsonObj.optString(JSON_KEY_BOOK_CATALOG);
            // The catalog arrives as a nested JSON string and is parsed with fastjson into a
            // BookCatalog, which decides below whether the book counts as a serial epub.
            book.mBookCatalog = JSON.parseObject(jsonCatalog, BookCatalog.class);

            // A book is a serial epub only when the catalog exists and both downloadType and
            // bookType equal 1; in every other case mIsEpubSerial keeps the false set above.
            if (book.mBookCatalog != null && book.mBookCatalog.downloadType == 1 && book.mBookCatalog.bookType == 1) {
                book.mIsEpubSerial = true;
            }

            // The time is parsed last, so a badly formatted updatetime still discards the whole
            // object; for example, "2000-01-02 03:04:05" becomes epoch milliseconds in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(updateTime);
            book.mUpdateTime = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            book = null;
        }
        return book;
    }

    /**
     * Returns null, not an empty list, for a null or empty array, and callers have to check for
     * that; an entry that fails to parse is printed and skipped while the rest are still added.
     */
    public static ArrayList<CloudBook> parseCloudBook(JSONArray array) {
        ArrayList<CloudBook> booksR = null;
        if (array != null && array.length() > 0) {
            booksR = new ArrayList<CloudBook>();
            int j = array.length();
            JSONObject jo = null;
            CloudBook book = null;
            // One formatter is created per call and reused for every entry in the loop; this list
            // reads its time from "ctime", unlike cloudBookjson2Obj, which reads "updatetime".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < j; i++) {
                try {
                    jo = array.getJSONObject(i);
                    book = new CloudBook();
                    book.mBookId = jo.getInt(JSON_KEY_BOOKID_R);
                    book.mFileName = jo.getString(JSON_KEY_BOOKNAME);
                    book.mAuthor = jo.optString(JSON_KEY_AUTHOR, "");
                    String updateTime = jo.getString(JSON_KEY_UPDATETIME);

                    book.mLastestCid = jo.optInt(JSON_KEY_LASTEST_CID);
                    book.mResType = jo.getInt(JSON_KEY_BOOK_TYPE);
                    book.mStatus = jo.optInt(JSON_KEY_STATUS);
                    // Sets mEpubSerial to 1 only when the resource type is 1 and the named file is
                    // not present in the book directory.
                    book.mEpubSerial = checkBookMissing(book.mFileName, book.mResType);
                    book.mRelEbkId = jo.optInt(JSON_KEY_RELEBKID);
                    // Turns the optional boolean into 1 or 0, with a missing key counting as false
                    // and giving 0.
                    book.mIsAsset = jo.optBoolean(JSON_KEY_IS_ASSET)? 1 : 0;
                    book.mUpdateTime = sdf.parse(updateTime).getTime();
                    booksR.add(book);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return booksR;
    }

    /**
     * Builds the path by plain concatenation of the book directory and the file name, so the name
     * must be a bare file name and not a path.
     */
    private static int checkBookMissing(String fileName, int resType) {
        if (resType == 1) {
            String path = PATH.getBookDir() + fileName;
            if (!FILE.isExist(path)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Splits a unique string into a key and one or two positions: "abc_1#$$2" gives mUnique "abc",
     * tmps ["_1","2"], type 1 and start "_1#$$2". The underscore stays on the first part because
     * tmp begins at the "_".
     */
    public static IdeaRange parserUnique(String unique) {
        IdeaRange ideaRange = null;
        try {
            String split = "#$$";
            ideaRange = new IdeaRange();
            // Only the text before the first underscore becomes the key; if there is no underscore
            // at all, tmp is "", the split yields a single part, and neither branch sets a type or
            // position.
            ideaRange.mUnique = unique.split("_")[0];
            String tmp = unique.substring(ideaRange.mUnique.length());
            // The separator is quoted because "$" is a regex metacharacter; without the quoting,
            // "#$$" would be read as a pattern and not as the literal text.
            String[] tmps = tmp.split(java.util.regex.Pattern.quote(split));
            if (tmps.length == 2) {
                ideaRange.mType = 1;
                ideaRange.mStartPostion = tmps[0] + split + tmps[1];
            } else if (tmps.length == 4) {
                ideaRange.mType = 2;
                ideaRange.mStartPostion = tmps[0] + split + tmps[1];
                ideaRange.mEndPostion = tmps[2] + split + tmps[3];
            }
        } catch (Exception e) {
            // A null input or any other exception gives null in place of a half-filled range.
            ideaRange = null;
        }
        return ideaRange;
    }

    /**
     * Keeps only the last path segment, so "dir/Name" becomes "Name"; a null name gives null,
     * which would then be joined as the text "null" by the callers below.
     */
    private static String getBookFileName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Joins the key and both positions with one underscore and no separator between the positions:
     * "abc", "10" and "20" give "abc_1020".
     */
    public static String getHighLight_Uni(String Unique, String positionS, String positionE) {
        String temUni = Unique + "_" + positionS + positionE;
        return temUni;
    }

    /**
     * Gives key + "_" + position, for example "abc_15"; this is the same layout that parserUnique
     * splits on the first underscore.
     */
    public static String getMark_Uni(String Unique, String positionS) {
        String temUni = Unique + "_" + positionS;
        return temUni;
    }

    /**
     * Callbacks from downloadBook, each posted through the Handler that the caller passed in;
     * there are two updateCloudAdapter overloads: one carries a new file path, the other a book
     * whose ID changed.
     */
    public interface CloudDownloadListener {
        void onDownloadSuccess(String path, boolean isNew);

        void updateCloudAdapter(int oldBookId, String path);

        void updateCloudAdapter(int oldBookId, CloudBook book);

        void openBook(CloudBook book, ImageView coverIv);
    }

    /**
     * Does nothing when the book or the listener is null. A serial book that already has a chapter
     * download task only has that task's status toggled and makes no network request.
     */
    public static void downloadBook(final CloudBook cBook, final Handler handler, final ImageView coverIv, final CloudDownloadListener listener) {
        if (cBook != null && listener != null) {
            if (cBook.isEpubSerial() && TaskManager.getInstance().getDownloadManager().isHaveTask(cBook.getFilePath())) {
                TaskManager.getInstance().getDownloadManager().changeTaskStatus(cBook.getFilePath());
                return;
            }
            HttpChannel ht = new HttpChannel();
            // The network result is handled here; each listener call is posted through handler,
            // and cBook is changed directly, so the caller sees the new ID, path and shelf flag
            // afterwards.
            ht.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj) {
                    switch (eventType) {
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            APP.hideProgressDialog();
                            // A null body on EVENT_ON_FINISH_STRING just closes the dialog, with
                            // no toast.
                            if (obj != null) {
                                try {
                                    String bookJson = (String) obj;
                                    // The detail sits under res.bookInfo as a JSON string; a
                                    // missing "res" object makes optJSONObject return null, and
                                    // the NullPointerException that follows ends in the catch
                                    // below with the network error toast.
                                    bookJson = new JSONObject(bookJson).optJSONObject(CloudHelper.JSON_KEY_RES).getString("bookInfo");
                                    // A null result from cloudBookjson2Obj skips every branch
                                    // without a toast, and only the dialog closed above shows that
                                    // the request ended.
                                    final CloudBookInfo cDownloadBook = cloudBookjson2Obj(new JSONObject(bookJson));

                                    if (cDownloadBook != null) {
                                        if (cDownloadBook.mIsEpubSerial) {
                                            // A book ID that is not a number throws
                                            // NumberFormatException here, which shows the same
                                            // network error toast.
                                            final int downBookId = Integer.parseInt(cDownloadBook.mBookId);
                                            // When the server returns a different ID, or the local
                                            // record still points to a plain .epub, the record is
                                            // moved to the server ID and to a .zyepub path in the
                                            // serial directory; delAndInsert replaces the row
                                            // stored under the old ID.
                                            if (downBookId != cBook.mBookId || cBook.getFilePath().endsWith(".epub")) {
                                                final int oldBookId = cBook.mBookId;
                                                cBook.mBookId = downBookId;
                                                cBook.mEpubSerial = 1;
                                                cBook.mResType = 1;
                                                cBook.setFilePath(PATH.getSerialEpubBookDir(cBook.mBookId) + getBookFileName(cDownloadBook.mBookName) + ".zyepub");
                                                CloudBookDatabase.getInstance().delAndInsert(oldBookId, cBook);
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        listener.updateCloudAdapter(oldBookId, cBook);
                                                    }
                                                });
                                            }
                                            // Describes the chapter pack to fetch: the .zyepub
                                            // file name, the server book ID, the start index taken
                                            // from sid, and the download URL.
                                            final ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                                            chapPackInfo.bookName = getBookFileName(cDownloadBook.mBookName) + ".zyepub";
                                            chapPackInfo.bookId = downBookId;
                                            chapPackInfo.startIndex = cDownloadBook.mSId;
                                            chapPackInfo.downloadURL = cDownloadBook.mDownloadURL;

                                            handler.post(new Runnable() {
                                                public void run() {
                                                    // The dispatch runs through the handler, and the
                                                    // book is reported as downloaded right after the
                                                    // dispatch call; the observer only shows a toast
                                                    // when the pack request fails, and the constant 4 is
                                                    // passed on unchanged.
                                                    ReadOrderDispatcher.getInstance().dispatchChapPackDownload(cDownloadBook.mBookCatalog, 4, chapPackInfo, new TaskObserver() {
                                                        @Override
                                                        public void update(TaskObservable observable, boolean success, Object objTag) {
                                                            if (!success) {
                                                                APP.showToast(APP.getString(R.string.pack_accept_fail));
                                                            }
                                                        }
                                                    }, null);
                                                    cBook.mIsInBookShelf = true;
                                                    listener.onDownloadSuccess(cBook.getFilePath(), false);
                                                }
                                            });
                                        } else {
                                            // The reverse move: the server no longer marks the
                                            // book as serial, but the local record is a .zyepub,
                                            // so the path becomes the same base name with .epub in
                                            // the normal book directory.
                                            if (cBook.isEpubSerial() && cBook.getFilePath().endsWith(".zyepub")) {
                                                final String filePath = PATH.getBookDir() + FILE.getNameNoPostfix(cBook.getFilePath()) + ".epub";
                                                cBook.setFilePath(filePath);
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        listener.updateCloudAdapter(cBook.mBookId, filePath);
                                                    }
                                                });
                                            }

                                            // A book already on disk is opened directly, with no
                                            // download and no onDownloadSuccess call.
                                            if (FILE.isExist(cBook.getFilePath())) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        listener.openBook(cBook, coverIv);
                                                    }
                                                });
                                            } else {
                                                // A download task for the same path is resumed, not
                                                // created again, so a repeated tap does not queue a
                                                // second download.
                                                if (EbookDownloadManager.getInstance().isHaveTask(cBook.getFilePath())) {
                                                    EbookDownloadManager.getInstance().startTask(cBook.getFilePath());
                                                } else {
                                                    // These extra parameters reach the download task;
                                                    // the resource fields are added only when both the
                                                    // catalog and its resource info are present.
                                                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                                                    paramsMap.put("getDRMAuth", cDownloadBook.mGetDRMAuth);
                                                    paramsMap.put("bookVersion", cDownloadBook.mBookVersion);
                                                    if (cDownloadBook.mBookCatalog != null && cDownloadBook.mBookCatalog.catalogResInfo != null) {
                                                        paramsMap.put("resourceName", cDownloadBook.mBookCatalog.catalogResInfo.resourceName);
                                                        paramsMap.put("resourceId", cDownloadBook.mBookCatalog.catalogResInfo.resourceId);
                                                        paramsMap.put("resourceType", cDownloadBook.mBookCatalog.type);
                                                        paramsMap.put("resourceVersion", cDownloadBook.mBookCatalog.catalogResInfo.resourceVersion);
                                                    }
                                                    EbookDownloadManager.getInstance().startTask(cBook.mBookId, cBook.getFilePath(), 0, URL.appendURLParam(cDownloadBook.mDownloadURL), true, paramsMap);
                                                }
                                                // The shelf flag and the success callback are set
                                                // when the download has only been started or
                                                // resumed, not when it has finished.
                                                cBook.mIsInBookShelf = true;
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        listener.onDownloadSuccess(cBook.getFilePath(), false);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception during parsing or dispatch is turned into a
                                    // single generic network error toast.
                                    APP.showToast(R.string.download_net_error_tips);
                                    e.printStackTrace();
                                }
                            }
                            break;

                        // A failed request closes the dialog and shows the same toast as a parse
                        // failure; other event types are ignored.
                        case HttpConstants.EVENT_ON_ERROR:
                            APP.hideProgressDialog();
                            APP.showToast(R.string.download_net_error_tips);
                            break;
                    }
                }
            });

            String url = URL.URL_CLOUDBOOK_DETAIL + "?" + JSON_KEY_CLOUD_TYPE + "=" + CloudHelper.CLOUD_TYPE_MARK; //CloudHelper.CLOUD_TYPE_MARK的值等于1
            // Besides cloudType, the request sends the current book ID and the latest chapter ID,
            // and appendURLParam then adds the common parameters shared by all requests.
            url += "&bookId=" + cBook.mBookId + "&" + JSON_KEY_LASTEST_CID + "=" + cBook.mLastestCid;
            url = URL.appendURLParam(url);
            // The dialog is hidden again by EVENT_ON_FINISH_STRING or EVENT_ON_ERROR in the
            // listener above.
            APP.showProgressDialog(APP.getString(R.string.opening_tip));
            // The request starts only after the listener and the dialog are in place, so a
            // response that arrives quickly still finds a dialog to close.
            ht.getUrlString(url);
        }
    }
}
