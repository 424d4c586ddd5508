/*
 * Builds and sends the network requests behind the book-list detail screen: loading a list and its
 * further pages, supplementary books, favourites, likes, edits, comments, and creating a
 * supplementary list. Nearly every method follows the same order. It creates a new
 * CachedHttpClient bound to the caller's listener, fills a fresh ArrayMap of form fields, hands
 * the finished map to AccountLoginBase.addSignParam, then posts it to a URL passed through
 * URL.appendURLParamNoSign. Results arrive only through the listener, so callers react in its
 * callbacks rather than on return. The class keeps no state between calls, and the user name is
 * read from the Account singleton on each call. requestBookDownInfo is the one exception: it
 * issues a GET through HttpChannel instead.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpChannelListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListDetailRequest {
    /**
     * Page length sent as the "size" field by both detail loaders, as the string "10"; changing it
     * changes how many books each page asks the server for.
     */
    public static final int PAGE_SIZE = 10;

    public BookListDetailRequest() {
    }

    /**
     * 取得书单详情数据
     * 
     * @param bookListId
     * @param isEdit
     * @param listener
     */
    public void requestDetailData(String bookListId, String isEdit, HttpChannelListener listener) {
        // A new client per call ties this request's callbacks to the given listener; no client or
        // map is shared between requests.
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        // Read at call time, so a request carries whatever user name the account holds at the
        // moment it is built, including before login or after an account switch.
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        params.put("booklist_id", bookListId);
        params.put("size", PAGE_SIZE + "");
        // Only the exact string "true" adds is_edit; null, "false" or "True" leave the field out,
        // and comparing from the literal side keeps a null isEdit from throwing.
        if ("true".equals(isEdit)) {
            params.put("is_edit", isEdit);
        }
        String url = URL.URL_BOOKLIST_DETAIL_PHP;

        // Called only once the map is complete; a field put after this line would not be in the
        // map when addSignParam runs.
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 书单详情加载更多
     * 
     * @param bookListId
     * @param page
     * @param isEdit
     * @param listener
     */
    public void requestDetailBooksMore(String bookListId, int page, String isEdit, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        params.put("size", PAGE_SIZE + "");
        params.put("booklist_id", bookListId);
        // The page number travels twice, as the "page" form field and appended to the URL at the
        // next step; for page 3 the URL gains "&page=3" and the map holds "page" = "3".
        params.put("page", page + "");
        if ("true".equals(isEdit)) {
            params.put("is_edit", isEdit);
        }
        String url = URL.URL_BOOKLIST_DETAIL_PHP + "&" + "page=" + page;

        AccountLoginBase.addSignParam(params);

        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 书单补充更多
     * 
     * @param bookListId
     * @param pageStart
     * @param listener
     */
    public void requestReplenishBooksMore(String bookListId, int pageStart, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        // Unlike requestReplenishBooksMore2, this variant sends no user_name, only the list id and
        // the page.
        params.put("booklist_id", bookListId);
        params.put("page", pageStart + "");

        String url = URL.URL_BOOKLIST_REPLENISH_MORE;

        AccountLoginBase.addSignParam(params);

        client.onPost(URL.appendURLParamNoSign(url), params);
    }
    
    
    /**
     * 书单补充更多2
     * 
     * @param bookListId
     * @param pageStart
     * @param listener
     */
    public void requestReplenishBooksMore2(String bookListId, int pageStart, HttpChannelListener listener) {
    	CachedHttpClient client = new CachedHttpClient(listener);
    	Map<String, String> params = new ArrayMap<String, String>();
    	params.put("booklist_id", bookListId);
    	params.put("page", pageStart + "");
    	// The current user name is the one field that sets this variant apart from
    	// requestReplenishBooksMore, besides the endpoint URL.
    	params.put("user_name", Account.getInstance().getUserName());
    	
    	String url = URL.URL_BOOKLIST_REPLENISH2_MORE;
    	
    	AccountLoginBase.addSignParam(params);
    	
    	client.onPost(URL.appendURLParamNoSign(url), params);
    }
    
    /**
     * 书单补充删除
     * 
     * @param bookListId
     * @param Id
     * @param listener
     */
    public void requestReplenishBooksDoDelete(String bookListId,String Id, HttpChannelListener listener){
    	CachedHttpClient client = new CachedHttpClient(listener);
    	Map<String, String> params = new ArrayMap<String, String>();
    	params.put("book_id", Id);
    	// Here the list id goes under "bklist_id", not the "booklist_id" key used by every other
    	// request in this class.
    	params.put("bklist_id", bookListId);
    	params.put("user_name", Account.getInstance().getUserName());
    	
    	String url = URL.URL_BOOKLIST_REPLENISH2_DETELE;
    	AccountLoginBase.addSignParam(params);
    	client.onPost(URL.appendURLParamNoSign(url), params);
    }
    

    /**
     * 下载单本书信息
     * 
     * @param bookid
     * @param listener
     */
    public void requestBookDownInfo(String bookid, HttpEventListener listener) {
        // Differs from every other method: a GET through HttpChannel with an HttpEventListener,
        // with no form map and no addSignParam call.
        HttpChannel httpChannel = new HttpChannel();
        // The book id is appended to the base URL unchanged, and URL.appendURLParam, not the
        // NoSign variant used elsewhere, adds the remaining parameters before the GET starts.
        String url = URL.URL_GET_DOWN_ONE_BOOK_INFO + bookid;
        httpChannel.setOnHttpEventListener(listener);
        httpChannel.getUrlString(URL.appendURLParam(url));

    }

    /**
     * 增加书单收藏
     * 
     * @param bookListId
     * @param listener
     */
    public void requestAddToCollect(String bookListId, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        params.put("booklist_id", bookListId);
        // requestAddToCollect, requestRemoveToCollect and requestDoLike send the same two fields,
        // user_name and booklist_id; only the endpoint URL separates the three actions.
        String url = URL.URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 取消书单收藏
     * 
     * @param bookListId
     * @param listener
     */
    public void requestRemoveToCollect(String bookListId, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        params.put("booklist_id", bookListId);
        String url = URL.URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 顶
     * 
     * @param bookListId
     * @param listener
     */
    public void requestDoLike(String bookListId, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        params.put("booklist_id", bookListId);
        String url = URL.URL_BOOKLIST_DO_LIKE;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 补充点赞
     * 
     * @param bookListId
     * @param additionId
     * @param listener
     */
    public void requestReplenishDoLike(String bookListId, String additionId, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        // Carries the id of the supplementary entry in addition to the fields sent by
        // requestDoLike.
        params.put("addition_id", additionId);
        String url = URL.URL_BOOKLIST_REPLENISH2_DOLIKE;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 删除书单中的书
     * 
     * @param bookListId
     * @param bookId
     * @param listener
     */
    public void requestDeleteBookInBookList(String bookListId, String bookId, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        params.put("booklist_id", bookListId);
        // Sends the same fields as requestDoLike plus book_id, naming the book to remove from the
        // list.
        params.put("book_id", bookId);
        String url = URL.URL_BOOKLIST_DELETE_BOOK;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 修改书单
     * 
     * @param url 书单名称
     * @param des 书单描述
     * @param detail
     * @param listener
     */
    public void requestUpdateInfo(String url, String des, BeanDetail detail, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();

        // detail and its mBeanUpdate are dereferenced without checks, so both must be non-null or
        // the call throws NullPointerException before any request is made.
        params.put("booklist_id", detail.mBeanUpdate.mId);
        // Always sent as the literal "True" here; requestUpdateSwitch posts to the same URL but
        // leaves this field out.
        params.put("need_filter", "True");
        // The url parameter holds the new list name and is posted as "name"; a null name or
        // description leaves that field out, while an empty string is still sent.
        if (url != null) {
            params.put("name", url);
        }
        if (des != null) {
            params.put("description", des);
        }
        params.put("user_name", Account.getInstance().getUserName());
        // Visibility and can-add flags are taken as they stand in mBeanUpdate, so this post
        // carries them even when only the name or description changed.
        params.put("is_public", detail.mBeanUpdate.mIsPublic);
        params.put("can_add", detail.mBeanUpdate.mCanAdd);

        ArrayList<AbsBeanDetail> detailBookList = detail.mDetailBookList;
        // A null or empty book list sends no "books" field at all; a non-empty list in which no
        // book changed still sends "books" as "[]".
        if (detailBookList != null && detailBookList.size() > 0) {
            JSONArray array = new JSONArray();
            for (AbsBeanDetail absbean : detailBookList) {
                try {
                    // AbsBeanDetail entries of any other kind are skipped without notice.
                    if (absbean instanceof BeanDetailBook) {
                        JSONObject json = new JSONObject();
                        BeanDetailBook bean = (BeanDetailBook) absbean;
                        // Only books with temp.isUpdate set are sent, each as {"id", "desc"} with
                        // desc taken from temp.tempIntruduce; a list of two books with one edited
                        // yields a one-element array.
                        if (bean.temp.isUpdate) {
                            // ISBN entries are identified by getISBNId() instead of mBookId.
                            if (bean.isISBN()) {
                                json.put("id", bean.getISBNId());
                            } else {
                                json.put("id", bean.mBookId);
                            }
                            json.put("desc", bean.temp.tempIntruduce);
                            array.put(json);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException drops only the book being built; the loop goes on and the
                    // other books are still sent.
                    e.printStackTrace();
                }

            }
            params.put("books", array.toString());
        }

        String finalURL = URL.URL_BOOKLIST_UPDATE_INFO;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 私密公开切换，或者添加状态切换
     * 
     * @param detail
     * @param listener
     */
    public void requestUpdateSwitch(BeanDetail detail, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();

        // Resends every editable field from mBeanUpdate to the same URL as requestUpdateInfo,
        // without need_filter or books; the toggled public or can-add value must already be set on
        // the bean, since this method only reads it.
        params.put("booklist_id", detail.mBeanUpdate.mId);
        params.put("name", detail.mBeanUpdate.mName);
        params.put("description", detail.mBeanUpdate.mDescription);
        params.put("user_name", Account.getInstance().getUserName());
        params.put("is_public", detail.mBeanUpdate.mIsPublic);
        params.put("can_add", detail.mBeanUpdate.mCanAdd);

        String finalURL = URL.URL_BOOKLIST_UPDATE_INFO;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 书单评论列表
     * 
     * @param bookListId
     * @param pageStart
     * @param listener
     */
    public void requestBookListComments(String bookListId, int pageStart, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", bookListId);
        // Comment endpoints take the page under "p" rather than "page", sent as the decimal string
        // of pageStart.
        params.put("p", pageStart + "");
        String finalURL = URL.URL_COMMENT_LIST;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 书单评论详情
     * 
     * @param cmnt_id
     * @param pageStart
     * @param listener
     */
    public void requestBookCommentDetail(String cmnt_id, int pageStart, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        // The comment id and page are the only fields; no user name or list id is sent for this
        // read.
        params.put("cmnt_id", cmnt_id);
        params.put("p", pageStart + "");
        String finalURL = URL.URL_COMMENT_DETAIL;

        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 书单评论 回复详情
     * 
     * @param cmnt_id
     * @param pageStart
     * @param listener
     */
    public void requestBookCommentDetailReply(String cmnt_id, int pageStart, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        // Same fields as requestBookCommentDetail; only the endpoint URL differs.
        params.put("cmnt_id", cmnt_id);
        params.put("p", pageStart + "");
        String finalURL = URL.URL_COMMENT_DETAIL_REPLY;

        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 书单评论点赞
     * 
     * @param bookListId
     * @param cmnt_id
     * @param listener
     */
    public void requestBookCommentDoLike(String bookListId, String cmnt_id, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", cmnt_id);
        params.put("booklist_id", bookListId);
        params.put("user_name", Account.getInstance().getUserName());
        String finalURL = URL.URL_COMMENT_DO_LIKE;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 评论删除
     * 
     * @param bookListId
     * @param cmnt_id
     * @param listener
     */
    public void requestBookCommentDoDelete(String bookListId, String cmnt_id, HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        // Sends the same three fields as requestBookCommentDoLike; only the endpoint URL differs.
        params.put("cmnt_id", cmnt_id);
        params.put("booklist_id", bookListId);
        params.put("user_name", Account.getInstance().getUserName());
        String finalURL = URL.URL_COMMENT_DO_DETELE;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 书单提交回复 parent：每条回复评论ID主评论是父评论
     * 
     * @param bookListId
     * @param content
     * @param bookLists
     * @param parent
     * @param listener
     */
    public void requestSubmitComment(String bookListId, String content, String bookLists, String parent,
            HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("booklist_id", bookListId);
        params.put("user_name", userName);
        // Blank content is left out: null, "" and whitespace-only text such as "   " add no field,
        // while " hi " is sent untrimmed with its spaces.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            params.put("content", content);
        }
        // bookLists is passed on as already formatted text and sent only when non-empty; likewise
        // an empty parent omits "parent", so the post carries no parent comment id.
        if (!TextUtils.isEmpty(bookLists)) {
            params.put("book_info_list", bookLists);
        }
        if (!TextUtils.isEmpty(parent)) {
            params.put("parent", parent);
        }

        String finalURL = URL.URL_COMMENT_SUBMIT_REPLY;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(finalURL), params);
    }

    /**
     * 创建补充书单
     */
    public void requestCreateSuppositionalBookList(ArrayList<BookHolder> list,HttpChannelListener listener) {
        CachedHttpClient client = new CachedHttpClient(listener);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("user_name", userName);
        // With a null or empty list only user_name is posted, with no "books" field.
        if (list != null && list.size() > 0) {
            JSONArray array = new JSONArray();
            for (BookHolder bean : list) {
                try {
                    JSONObject json = new JSONObject();
                    // Each book becomes {"id", "book_name", "desc"} with desc always empty; the
                    // name passes through PATH.getBookNameNoQuotation before it is stored.
                    json.put("id", bean.mBookId);
                    json.put("book_name", PATH.getBookNameNoQuotation(bean.mBookName));
                    json.put("desc", "");
                    array.put(json);
                } catch (JSONException e) {
                    // A JSONException loses only that book; the rest are still added to the array.
                    e.printStackTrace();
                }
            }
            params.put("books", array.toString());
        }
        
        String url = URL.URL_CREATE_SUPPOSITIONAL_BOOKLIST;
        AccountLoginBase.addSignParam(params);
        client.onPost(URL.appendURLParamNoSign(url), params);
    }
}
