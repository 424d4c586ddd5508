/*
 * Builds request URLs and signed POST form maps for a book-list service and a search endpoint, and
 * parses the JSON replies into ApiResult subclasses. Static methods produce the request side.
 * Instance methods take the raw response text and read a code/msg/body envelope, touching body
 * data only when code equals SC_OK. Fetching the user's lists also reports, through PluginUtil,
 * each list that says it contains a given book. JSON errors are mostly logged or swallowed, so
 * callers may get a partly filled result that keeps whatever fields were read before the failure.
 */
package app.booklist.service;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.plugin.PluginUtil;

import app.book.model.BookBase;
import app.book.model.BookDetail;
import app.book.model.BookRecord;
import app.book.model.SearchSuggestion;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {

    /**
     * Value of the reply's code field under which parsers go on to read body; any other code
     * leaves the body-derived fields at their defaults.
     */
    public static final int SC_OK = 0;
    /**
     * Written only by getFetchMyBookListResult, which forces it over any code already read when
     * JSON parsing throws.
     */
    public static final int SC_ERROR = 1;


    /**
     * Keys of the reply envelope, of the search paging block and of search items, shared by the
     * parsers below.
     */
    private static final String CODE = "code";
    private static final String MSG = "msg";
    private static final String BODY = "body";
    private static final String BOOK = "book";
    private static final String BK_LIST = "bkList";
    private static final String ORDER = "order";
    private static final String PAGE = "page";
    private static final String CURRENT_PAGE = "currentPage";
    private static final String TOTAL_PAGE = "totalPage";
    private static final String TOTAL_RECORD = "totalRecord";
    private static final String PAGE_SIZE = "pageSize";
    private static final String DATAS = "datas";
    private static final String DATA_INFO = "data_info";
    private static final String DATA_TYPE = "data_type";
    /**
     * Book-list endpoints are paths under this base; the create and add-books URLs are exposed as
     * public constants.
     */
    public static final String URL_BOOK_LIST_BASE = URL.URL_UC_BASE + "/cmnt/booklist/client";
    public static final String URL_CREATE_BOOK_LIST = URL_BOOK_LIST_BASE + "/client_add_booklist";
    public static final String URL_ADD_BOOK_TO_BOOK_LIST = URL_BOOK_LIST_BASE + "/client_add_books_v1";
    /**
     * Single search script; the Act query parameter selects suggestion or multi-type search.
     */
    public static final String mSearchServerBaseUri = URL.URL_BASE_PHP + "/zybook3/u/p/api.php";

    public BookListApi() {
    }

    /**
     * The key goes through Uri.encode, so characters such as & or space cannot break the query;
     * for example "a b" is sent as word=a%20b. The reply is parsed by getSearchSuggestion.
     */
    public static String getSearchSuggestionUrl(String key) {
        StringBuilder url = new StringBuilder();
        url.append(mSearchServerBaseUri);
        url.append("?Act=getSuggestionWithType");
        url.append("&word=");
        url.append(Uri.encode(key));
        return url.toString();
    }

    /**
     * Arguments take currentPage before pageSize but the query writes pageSize first. Unlike the
     * book-list search it asks for type=book and adds filterAuthor=1. The reply is parsed by
     * getSearchBookResult.
     */
    public static String getSearchUrl(String key, int currentPage, int pageSize, int suggestType) {
        StringBuilder url = new StringBuilder();
        url.append(mSearchServerBaseUri);
        url.append("?Act=searchMultiple");
        url.append("&keyWord=");
        url.append(Uri.encode(key));
        url.append("&type=book");
        url.append("&pageSize=");
        url.append(pageSize);
        url.append("&currentPage=");
        url.append(currentPage);
        url.append("&filterAuthor=1");
        url.append("&suggestType=");
        url.append(suggestType);
        return url.toString();
    }
    /**
     * Same query as getSearchUrl but with type=bkList and no filterAuthor. The reply is parsed by
     * getSearchBookListResult, which reads the bkList block.
     */
    public static String getSearchBookListUrl(String key, int currentPage, int pageSize, int suggestType) {
        StringBuilder url = new StringBuilder();
        url.append(mSearchServerBaseUri);
        url.append("?Act=searchMultiple");
        url.append("&keyWord=");
        url.append(Uri.encode(key));
        url.append("&type=bkList");
        url.append("&pageSize=");
        url.append(pageSize);
        url.append("&currentPage=");
        url.append(currentPage);
        url.append("&suggestType=");
        url.append(suggestType);
        return url.toString();
    }

    /**
     * Pairs with getAddBookToBookListPostData, which supplies the form body for this URL.
     */
    public static String getAddBookToBookListUrl() {
        String url = URL.appendURLParamNoSign(URL_ADD_BOOK_TO_BOOK_LIST);
        return url;
    }

    /**
     * The list id becomes its decimal string and each id becomes an object with an empty desc. For
     * example ids {"7","9"} give books=[{"id":"7","desc":""},{"id":"9","desc":""}], and an empty
     * array gives books=[]. bookIds must not be null, because the for-each loop dereferences it.
     */
    public static Map<String, String> getAddBookToBookListPostData(
            int blId, String[] bookIds) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", "" + blId);
        JSONArray books = new JSONArray();
        for (String id : bookIds) {
            JSONObject book = new JSONObject();
            // A JSONException here is only logged, and the possibly incomplete object is still
            // appended, so the books array keeps one entry per id.
            try {
                book.put("id", id);
                book.put("desc", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            books.put(book);
        }
        postData.put("books", "" + books.toString());

        // Called after every other field is in the map, so whatever it adds is based on the
        // complete set of fields.
        AccountLoginBase.addSignParam (postData);
        return postData;
    }

    /**
     * Type 3 selects the client_my_showbk_list_v1 list. Any other type leaves url empty, and the
     * empty string is what gets passed to URL.appendURLParamNoSign. The reply is parsed by
     * getFetchMyBookListResult.
     */
    public static String getFetchMyBookListUrl(int type) {
        String url = "";

        //  1:喜欢的书
        //  2:我创建的书单
        if (type == 1){
            url = URL_BOOK_LIST_BASE + "/client_get_favorite_v1";
        }else if (type == 2){
            url = URL_BOOK_LIST_BASE + "/client_my_list_v1";
        } else if (type == 3){
            url = URL_BOOK_LIST_BASE + "/client_my_showbk_list_v1";
        }
        return URL.appendURLParamNoSign(url);
    }

    /**
     * start and size are sent as decimal strings, unchanged and unchecked, and are signed after
     * insertion just like the other POST builders.
     */
    public static Map<String, String> getFetchMyBookListPostData(
            int start, int pageSize) {

        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("start", "" + start);
        postData.put("size", "" + pageSize);

        AccountLoginBase.addSignParam (postData);
        return postData;
    }


    public static String getCreateBookListUrl() {
        String url = URL_CREATE_BOOK_LIST;
        return URL.appendURLParamNoSign(url);
    }

    /**
     * The books field uses the same per-id JSON shape as getAddBookToBookListPostData. need_filter
     * is always sent as the literal string True.
     */
    public static Map<String, String> getCreateBookListPostData(
            int type, String name, String description, String[] bookIds) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();

        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("type", "" + type);
        postData.put("name", name);
        postData.put("description", description);
        postData.put("need_filter", "True");

        JSONArray books = new JSONArray();
        for (String id : bookIds) {
            JSONObject book = new JSONObject();
            try {
                book.put("id", id);
                book.put("desc", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            books.put(book);
        }
        postData.put("books", books.toString());
        AccountLoginBase.addSignParam (postData);
        return postData;
    }

    /**
     * Null data returns an empty result with code -1. On a JSON error the fields read so far
     * remain, so code 0 with a missing body yields mStatusCode 0 but mValue still null and mTimes
     * 0. Both id and times are required once code is OK.
     */
    public ValueResult<Integer> getCreateBookListResult(String data) {
        ValueResult<Integer> result = new ValueResult<Integer>();
        if (data != null) {
            try {
                JSONObject rootObj = new JSONObject(data);
                result.mStatusCode = rootObj.getInt(CODE);
                result.mStatusMessage = rootObj.getString(MSG);
                if (result.mStatusCode == SC_OK) {
                    JSONObject bodyObj = rootObj.getJSONObject(BODY);
                    result.mValue = bodyObj.getInt("id");
                    result.mTimes =  bodyObj.getInt("times");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike getCreateBookListResult, null data returns null here. Any JSONException forces
     * mStatusCode to SC_ERROR, so callers can tell a malformed reply from a server-reported
     * failure.
     */
    public PagedResult<BookListChannelItemBean[]> getFetchMyBookListResult(String data, String bookId) {
        PagedResult<BookListChannelItemBean[]> result;

        if (data == null) result = null;
        else {
            result = new PagedResult<BookListChannelItemBean[]>();
            try {
                JSONObject rootObj = new JSONObject(data);
                result.mStatusCode = rootObj.getInt(CODE);
                result.mStatusMessage = rootObj.getString(MSG);

                if (result.mStatusCode == SC_OK) {
                    // Body is optional: if it is absent with code OK, mValue stays null and
                    // mTotalRecord stays 0. Once body exists, total is required, and its absence
                    // turns the result into SC_ERROR.
                    JSONObject bodyObj = rootObj.optJSONObject(BODY);
                    if (bodyObj != null){
                        result.mTotalRecord = bodyObj.getInt("total");
                        result.mValue = parseBookLists(bodyObj, bookId);
                    }

                }
            } catch (JSONException e) {
                result.mStatusCode = SC_ERROR;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each list is read with opt getters, so missing keys become 0, an empty string or false
     * instead of failing. Every list whose is_contain is true calls PluginUtil.setBooklistAdded
     * with the same bookId, so several matching lists repeat that call.
     */
    private BookListChannelItemBean[] parseBookLists (JSONObject bodyObj, String bookId) {
        LinkedList<BookListChannelItemBean> myList = new LinkedList<BookListChannelItemBean>();
        JSONArray bookListArray = bodyObj.optJSONArray("book_lists");
        // The null test sits in the loop condition, so a missing book_lists array yields an empty
        // result array rather than an exception.
        for (int i = 0; bookListArray != null && i < bookListArray.length(); i++) {
            JSONObject mjo = bookListArray.optJSONObject(i);

            BookListChannelItemBean mBookListChannelItemBean = new BookListChannelItemBean();

            mBookListChannelItemBean.count = mjo.optInt("count");
            mBookListChannelItemBean.updateTime = mjo.optString("update_time");
            mBookListChannelItemBean.description = mjo.optString("description");
            mBookListChannelItemBean.createBy = mjo.optString("create_by");
            mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
            mBookListChannelItemBean.name = mjo.optString("name");
            mBookListChannelItemBean.id = mjo. optString("id");
            mBookListChannelItemBean.like = mjo.optInt("like");
            mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
            mBookListChannelItemBean.cover = mjo.optString("cover");
            mBookListChannelItemBean.type = mjo.optString("type");
            mBookListChannelItemBean.createTime = mjo.optString("create_time");
            mBookListChannelItemBean.isContain =mjo.optBoolean("is_contain",false);

            if (mBookListChannelItemBean.isContain){
                PluginUtil.setBooklistAdded(bookId);
            }

            myList.add(mBookListChannelItemBean);
        }

        return myList.toArray(new BookListChannelItemBean[0]);
    }

    /**
     * Null or non-String data returns null. A JSONException is only logged, and mStatusCode keeps
     * the value read. With code OK a missing body throws, while a missing book block leaves mValue
     * null and a missing page block leaves all paging fields at 0.
     */
    public PagedResult<BookBase[]> getSearchBookResult(Object data) {
        PagedResult<BookBase[]> result;

        if (data == null || !(data instanceof String)) result = null;
        else {
            result = new PagedResult<BookBase[]>();
            try {
                JSONObject rootObj = new JSONObject((String) data);
                result.mStatusCode = rootObj.getInt(CODE);
                result.mStatusMessage = rootObj.getString(MSG);

                if (result.mStatusCode == SC_OK) {
                    JSONObject bookObj = rootObj.getJSONObject(BODY).optJSONObject(BOOK);
                    if (bookObj!=null) {
                        JSONObject pageObj = bookObj.optJSONObject(PAGE);
                        if (pageObj != null) {
                            result.mCurPage = pageObj.optInt(CURRENT_PAGE);
                            result.mTotalPage = pageObj.optInt(TOTAL_PAGE);
                            result.mTotalRecord = pageObj.optInt(TOTAL_RECORD);
                            result.mPageSize = pageObj.optInt(PAGE_SIZE);
                        }
                        result.mValue = parseSearchBooks(bookObj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same envelope and paging handling as getSearchBookResult, but reads the bkList block and
     * maps its items to book-list beans.
     */
    public PagedResult<BookListChannelItemBean []> getSearchBookListResult(Object data) {
        PagedResult<BookListChannelItemBean []> result;

        if (data == null || !(data instanceof String)) result = null;
        else {
            result = new PagedResult<BookListChannelItemBean[]>();
            try {
                JSONObject rootObj = new JSONObject((String) data);
                result.mStatusCode = rootObj.getInt(CODE);
                result.mStatusMessage = rootObj.getString(MSG);

                if (result.mStatusCode == SC_OK) {
                    JSONObject bookObj = rootObj.getJSONObject(BODY).optJSONObject(BK_LIST);
                    if (bookObj!=null) {
                        JSONObject pageObj = bookObj.optJSONObject(PAGE);
                        if (pageObj != null) {
                            result.mCurPage = pageObj.optInt(CURRENT_PAGE);
                            result.mTotalPage = pageObj.optInt(TOTAL_PAGE);
                            result.mTotalRecord = pageObj.optInt(TOTAL_RECORD);
                            result.mPageSize = pageObj.optInt(PAGE_SIZE);
                        }
                        result.mValue = parseBookListSearchResults(bookObj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * data_type 0 is parsed as a BookDetail and 2 as a BookRecord, and other types are skipped. A
     * JSONException ends the loop silently and returns the items collected so far. For example, if
     * the third of five items lacks data_info, two items come back. A missing datas array gives an
     * empty array.
     */
    private BookBase[] parseSearchBooks(JSONObject bookObj) {
        LinkedList<BookBase> bookInfos = new LinkedList<>();
        try {
            JSONArray dataArray = bookObj.getJSONArray(DATAS);
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject itemObj = dataArray.getJSONObject(i);
                int Type = itemObj.getInt(DATA_TYPE);
                JSONObject infoObj = itemObj.getJSONObject(DATA_INFO);
                BookBase absBookInfo  = null;
                // Both parsers use getString for required keys, so one incomplete item also ends
                // the whole loop, not just that item.
                switch (Type) {
                    case 0:
                        absBookInfo = parseBookInfo(infoObj);
                        break;

                    case 2:
                        absBookInfo = parseIsbnInfo(infoObj);
                        break;

                    default:
                        break;
                }
                if (absBookInfo != null) {
                    bookInfos.add(absBookInfo);
                }
            }
        } catch (JSONException e) {
        }
        return bookInfos.toArray(new BookBase[0]);
    }

    /**
     * Exceptions are swallowed as in parseSearchBooks, so a non-object element truncates the
     * result at that point. Fields use opt getters, so missing keys get defaults.
     */
    private BookListChannelItemBean[] parseBookListSearchResults(JSONObject bookObj) {
        LinkedList<BookListChannelItemBean> bookInfos = new LinkedList<>();
        try {
            JSONArray dataArray = bookObj.getJSONArray(DATAS);
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject mjo = dataArray.getJSONObject(i);
                BookListChannelItemBean mBookListChannelItemBean = new BookListChannelItemBean();

                mBookListChannelItemBean.description = mjo.optString("description");
                mBookListChannelItemBean.commentNum =mjo.optInt("comment_num");
                mBookListChannelItemBean.createTime = mjo.optString("create_time");
                mBookListChannelItemBean.owner = mjo.optString("user_nick");
                mBookListChannelItemBean.userName = mjo.optString("user_name");
                mBookListChannelItemBean.id = mjo.optString("id");
                mBookListChannelItemBean.name = mjo.optString("name");
                mBookListChannelItemBean.count = mjo.optInt("count");
                mBookListChannelItemBean.like = mjo.optInt("like");
                mBookListChannelItemBean.cover = mjo.optString("cover");
                mBookListChannelItemBean.userLevel = mjo.optInt("user_level");
                mBookListChannelItemBean.type = mjo.optString("type");
                mBookListChannelItemBean.favNum = mjo.optInt("fav_num");

                // Each tag is appended to tags followed by 、, then the final character is cut. So
                // tags a and b add a、b with no trailing separator.
                JSONArray tagsArray = mjo.optJSONArray("tags");
                if (tagsArray != null){
                    for (int k=0;k<tagsArray.length();k++){
                        mBookListChannelItemBean.tags +=tagsArray.optString(k) + "、";
                    }
                    // Guarding on a non-empty array stops the substring from cutting the last
                    // character off the existing tags value when there are no tags.
                    if (tagsArray.length()>0){
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0,mBookListChannelItemBean.tags.length()-1);
                    }
                }

                bookInfos.add(mBookListChannelItemBean);
            }
        } catch (JSONException e) {
        }
        return bookInfos.toArray(new BookListChannelItemBean[0]);
    }

    /**
     * Author, id, cover, description and display name are required and throw if missing. fileName
     * and tag are optional. tag is split on commas, so "x,y" becomes {"x","y"}, and an empty tag
     * leaves mTags untouched.
     */
    private BookDetail parseBookInfo(JSONObject bookInfoObj)
            throws JSONException {
        BookDetail bookInfo = new BookDetail();
        bookInfo.mAuthors = bookInfoObj.getString("bookAuthor");
        bookInfo.mBookUuid = bookInfoObj.getInt("bookId");
        bookInfo.mCoverUrl = bookInfoObj.getString("picUrl");
        bookInfo.mDescription = bookInfoObj.getString("bookDescription");
        bookInfo.mFileName = bookInfoObj.optString("fileName");
        String bookName = bookInfoObj.getString("displayBookName");
        bookInfo.mTitle = bookName;

        String tags = bookInfoObj.optString("tag");
        if (!TextUtils.isEmpty(tags)) {
            bookInfo.mTags = tags.split(",");
        }
        return bookInfo;
    }


    /**
     * Every field is required, so any missing key throws to parseSearchBooks. score is kept as a
     * string, not parsed as a number.
     */
    private BookRecord parseIsbnInfo(JSONObject isbnObj) throws JSONException {
        BookRecord isbnInfo = new BookRecord();
        isbnInfo.mAuthors = isbnObj.getString("author");
        isbnInfo.mBookUuid = isbnObj.getInt("book_id");
        isbnInfo.mCoverUrl = isbnObj.getString("picUrl");
        isbnInfo.mDescription = isbnObj.getString("description");
        isbnInfo.mIsbn = isbnObj.getString("isbn");
        isbnInfo.mPublisher = isbnObj.getString("publisher");
        isbnInfo.mScore = isbnObj.getString("score");
        String bookName = isbnObj.getString("bookName");
        isbnInfo.mTitle = bookName;
        return isbnInfo;
    }

    /**
     * Null or non-String data returns an empty result with code -1, not null as the search parsers
     * do. A parse error leaves the code and message read so far with mValue null.
     */
    public ValueResult<SearchSuggestion[]> getSearchSuggestion(Object data) {
        ValueResult<SearchSuggestion[]> result = new ValueResult<SearchSuggestion[]>();

        if (data instanceof String) {
            try {
                JSONObject rootObject = new JSONObject((String) data);
                result.mStatusCode = rootObject.getInt(CODE);
                result.mStatusMessage = rootObject.getString(MSG);
                if (result.mStatusCode == SC_OK) {
                    JSONObject bodyObject = rootObject.getJSONObject(BODY);
                    result.mValue = parseSuggestions(bodyObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The suggestion array is required, and its absence throws to getSearchSuggestion. word and
     * type fall back to an empty string and 0.
     */
    private SearchSuggestion[] parseSuggestions(JSONObject object) throws JSONException {
        JSONArray suggestionArray = object.getJSONArray("suggestion");
        int len = suggestionArray.length();
        LinkedList<SearchSuggestion> suggestions = new LinkedList<SearchSuggestion>();
        for (int i = 0; i < len; i++) {
            JSONObject suggestionObj = suggestionArray.getJSONObject(i);
            if (suggestionObj != null) {
                SearchSuggestion item = new SearchSuggestion();
                item.mWord = suggestionObj.optString("word");
                item.mType = suggestionObj.optInt("type");
                suggestions.add(item);
            }
        }
        return suggestions.toArray(new SearchSuggestion[0]);
    }
}
