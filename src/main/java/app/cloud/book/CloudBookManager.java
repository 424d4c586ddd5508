/*
 * Loads, caches and reports four kinds of cloud data: purchased albums and reserve items fetched
 * over HTTP, notebook entries fetched over HTTP, and the cloud bookshelf, which is synced into a
 * local store and then queried from it. Network callbacks post to mainHandler, where the cached
 * lists and the load flags are mostly updated and the listeners or the presenter's view are
 * called. Sorting, filtering and database queries run on a private worker thread through
 * workHandler, and their results come back through mainHandler or the view's own handler. When the
 * view is in search mode, a finished load goes to the matching search method instead of the sort
 * method. The isLoad*Success flags let the sort methods tell an empty result apart from a failed
 * load.
 */
package app.cloud.book;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.CloudBookDatabase;
import app.cloud.sync.CloudSyncManager;
import app.cloud.sync.CloudTask;

/**
 * One instance owns one worker thread, which the constructor starts and only onDestroy stops, so
 * every instance needs a matching onDestroy call.
 */
public class CloudBookManager {


    /**
     * Last album page merged into albums; a fresh load resets it to 1 and a load-more that returns
     * a non-null list raises it by one.
     */
    private int pageIndex = 1;
    /**
     * Purchased albums from the last fresh load plus any appended pages; they are set on the main
     * thread and read by sortAlbum and searchAlbum on the worker thread.
     */
    private List<Album> albums;
    /**
     * Lets only one shelf sync run at a time; loadCloudBook clears it when it starts a sync, and
     * both onFinish and onError set it back.
     */
    private boolean cloudReady = true;
    /**
     * True after a shelf sync finishes and false after one fails; sortCloudBook uses it to tell an
     * empty query from a failure.
     */
    private boolean cloudLoaded;
    /**
     * Cleared when an album request starts and set only when a code-0 response reaches the main
     * thread; sortAlbum uses it to choose between onSuccess and onFial for an empty list.
     */
    private boolean albumLoaded;
    /**
     * Whether the last album page parsed had any items; sortAlbum and sortNotebook pass it as the
     * second argument of onSuccess.
     */
    private boolean albumHasData;
    private boolean reserveLoaded;
    /**
     * Cleared when a notebook request starts and set as soon as a response with code 0 arrives.
     */
    private boolean notebookLoaded;
    /**
     * Full reserve list from the last String response, as built by parseReserve.
     */
    private CloudReserveBean reserveData;
    /**
     * reserveShelfData and reserveUnshelfData split reserveData by isShelf. They and
     * reserveSearchData are rebuilt only when a response has a non-empty book list, and otherwise
     * keep what an earlier load left, which may be null.
     */
    private CloudReserveBean reserveShelfData;
    private CloudReserveBean reserveUnshelfData;
    private CloudReserveBean reserveSearchData;
    /**
     * Notebook entries from the last successful load, with the local file path filled in where the
     * book id matches a local book.
     */
    private List<CloudNotebookBean> notebooks;
    /**
     * Result of the last searchNotebook run; after an empty-keyword search it is the same list
     * object as notebooks.
     */
    private List<CloudNotebookBean> searchNotebooks;
    /**
     * Result of the last searchAlbum run, rebuilt on the worker thread and handed to the view.
     */
    private List<CloudItem> searchAlbums;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs sorting, filtering and database reads off the UI thread.
     */
    private HandlerThread workThread = new HandlerThread("CloudBookWorkThread");
    private Handler workHandler;
    /**
     * Handle to the running shelf sync, kept so onDestroy can release it.
     */
    private CloudTask shelfTask;

    /**
     * The looper exists only after start(), so the thread must be started before workHandler is
     * created from it.
     */
    public CloudBookManager() {
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }


    /**
     * Fetches one page of purchased albums. A network error, a non-zero code or an exception while
     * parsing ends in onFial. On success the page is merged into albums on the main thread, and
     * then either sortAlbum answers the listener or, in search mode, searchAlbum updates the view.
     */
    public void loadBookClubBuyed(final CloudPresenter presenter, final AlbumCallback listener, final boolean isLoadMore) {
        PluginRely.IPluginHttpListener param = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object data, Object... message) {
                String result;
                switch (type) {
                    case HttpConstants.EVENT_ON_ERROR:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFial();
                            }
                        });

                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:

                        try {
                            result = (String) data;
                            JSONObject json = new JSONObject(result);
                            // Only a top-level code of 0 is accepted; optInt reads a missing code
                            // as 0.
                            int code1 = json.optInt("code");
                            if (code1 == 0) {
                                final List<Album> list = JsonUtil.parseArray(result, Album.class);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // albumLoaded is set before the presenter check, so it
                                        // records the response even when the view is already gone.
                                        albumLoaded = true;

                                        if (presenter == null
                                                || presenter.getView() == null) {
                                            return;
                                        }
                                        // A fresh load replaces albums and resets pageIndex to 1.
                                        // Example: with pageIndex 2, a load-more that returns 10
                                        // albums appends them and makes pageIndex 3, while a
                                        // load-more whose list is null leaves albums and pageIndex
                                        // unchanged.
                                        if (!isLoadMore) {
                                            albums = list;
                                            pageIndex = 1;
                                        } else {
                                            //当前页刷新时,第一次刷新albums可能为空
                                            if (albums != null && list != null) {
                                                albums.addAll(list);
                                                pageIndex++;
                                            }
                                        }
                                        // albumHasData reflects only this page, so an empty
                                        // load-more page sets it to false even when earlier pages
                                        // hold albums.
                                        albumHasData = list != null && list.size() > 0;
                                        // In search mode the albums go to searchAlbum with the
                                        // view's search text, album change tag and sort type, and
                                        // the listener is not called.
                                        if (presenter.getView()
                                                .isInSearchMode()) {
                                            searchAlbum(presenter.sSearchText, presenter,
                                                    presenter.getView().mAlbumChangeDataTag,
                                                    presenter.getView()
                                                            .getSortTypeAlbum());
                                            return;
                                        }

                                        if(albums != null && albums.size()>0) {
                                            sortAlbum(presenter.getView().mAlbumSort, listener);
                                        }else {
                                            // Loaded but empty is answered directly with
                                            // onSuccess(null, false).
                                            listener.onSuccess(null, false);
                                        }
                                    }
                                });
                            } else {
                                // A non-zero code fails without touching albums, pageIndex or
                                // albumLoaded.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFial();
                                    }
                                });
                            }
                            // Returning here keeps both normal paths away from the onFial post
                            // below, which only an exception in the parse step reaches.
                            return;
                        } catch (Exception e) {

                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFial();
                            }
                        });

                        break;
                }
            }
        };
        // Cleared before the request, so a sortAlbum call made while the request is in flight
        // reports onFial for an empty list.
        albumLoaded = false;
        // A fresh load asks for page 1 and a load-more asks for the page after pageIndex. isLoadMore
        // also decides whether the result replaces albums or is appended to it.
        String param2 = URL.appendURLParam(URL.URL_VOICE_ASSET_LIST
                + "&page=" + (isLoadMore ? pageIndex + 1 : 1) + "&reqType=0");
        PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(), param2, param, null);
    }

    /**
     * Syncs the cloud bookshelf into the local cloud-book store and then reports from that store.
     * A call made while a sync is already running does nothing, and its listener is never called.
     */
    public void loadCloudBook(final CloudPresenter presenter, final BookShelfCallback listener) {
        app.cloud.sync.CloudBookManager.getInstance().checkDB();
        if (cloudReady) {
            cloudReady = false;
            // The latest update time from CloudBookDatabase is sent with the sync. The returned
            // models are inserted or updated in the local store, so stored books remain when the
            // sync returns none.
            shelfTask = CloudSyncManager.getInstance().loadCloudShelf(new ResultCallback<CloudBook>() {
                @Override
                public void onFinish(int totalSize, List<CloudBook> models, int pageIndex, int pageSize) {
                    // cloudReady is reset here, before the main-thread post, so a new sync can
                    // start as soon as this one's models are stored.
                    cloudReady = true;
                    //保存数据
                    if (models != null && models.size() > 0) {
                        app.cloud.sync.CloudBookManager.getInstance().
                                insertOrUpdateCloudBooks(models);
                    }

                    // The count is read before the main-thread post, so the UI runnable only
                    // checks a number. A count of 0 is answered with the Cursor overload
                    // onSuccess(null, null); otherwise sortCloudBook queries the store on the
                    // worker thread.
                    final int cloudBookCount = app.cloud.sync.CloudBookManager.getInstance().getCloudBookTotalCount();
                    //回调到主线程
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cloudLoaded = true;
                            if (presenter == null || presenter.getView() == null)
                                return;

                            // In search mode the books go to searchCloudBook with the view's
                            // search text, book change tag and cloud-book sort type, and the
                            // listener is not called.
                            if (presenter.getView().isInSearchMode()) {
                                searchCloudBook(presenter.sSearchText, presenter,
                                        presenter.getView().mBookChangeDataTag,
                                        presenter.getView().getSortTypeCloudBook());
                                return;
                            }
                            //请不要在界面线程做排序和查询
                            if (cloudBookCount == 0)
                                listener.onSuccess(null, null);
                            else {
                                sortCloudBook(presenter.getView().getSortTypeCloudBook(),
                                        listener);
                            }
                        }
                    });
                }

                @Override
                public void onError(String err) {
                    // On failure the local store decides the result: with no stored books the
                    // listener gets onFail, and with stored books it gets them through
                    // sortCloudBook.
                    cloudReady = true;
                    final int cloudBookCount = app.cloud.sync.CloudBookManager.getInstance().getCloudBookTotalCount();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // cloudLoaded false makes sortCloudBook report onFail whenever its
                            // query comes back empty.
                            cloudLoaded = false;
                            if (listener != null) {
                                if (cloudBookCount < 1) {
                                    listener.onFail();
                                    // The show event for the unloaded book page is sent only when
                                    // some network type is available.
                                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != HttpConstants.NET_TYPE_INVALID) {
                                        EventMapData data = new EventMapData();
                                        data.page_type = "my_book";
                                        data.page_name = "我的书籍";
                                        data.page_key = "";
                                        data.cli_res_type = "show";
                                        ArrayMap<String, String> ext = new ArrayMap<>();
                                        ext.put("status", "unload");
                                        data.ext = ext;
                                        Util.showEvent(data);
                                    }
                                } else if (presenter != null && presenter.getView() != null) {
                                    //请不要在界面线程做排序和查询
                                    sortCloudBook(presenter.getView().getSortTypeCloudBook(), listener);
                                }
                            }
                        }
                    });


                }
            }, CloudBookDatabase.getInstance().getLastestUpdateTime());

        }
    }


    /**
     * 预约数据请求
     */
    public void loadReserveData(final CloudPresenter cloudPresenter) {
        // Fetches the reserve list, splits it by shelf state and binds it to the view on the main
        // thread; a network error binds null with false. Each call builds its own HttpChannel,
        // which handles only the error and finished-string events.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj) {
                String jsonString = null;
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cloudPresenter.getView() != null)
                                    cloudPresenter.getView().bindReserveBookList(null, false);
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (obj != null && obj instanceof String) {
                            jsonString = (String) obj;
                            // parseReserve never returns null, so any String response replaces
                            // reserveData, even one that fails to parse.
                            reserveData = parseReserve(jsonString);
                            // Example: items A (isShelf true), B (false) and C (true) give shelf
                            // [A, C] and unshelf [B], each in server order, and all three holders
                            // copy the response's tip message.
                            if (reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
                                reserveShelfData = new CloudReserveBean();
                                reserveUnshelfData = new CloudReserveBean();
                                reserveSearchData = new CloudReserveBean();
                                List<CloudReserveBean.ReserveBookItem> reserveUpItems = new ArrayList<CloudReserveBean.ReserveBookItem>();
                                List<CloudReserveBean.ReserveBookItem> reserveNoUpItems = new ArrayList<CloudReserveBean.ReserveBookItem>();
                                int usn = reserveData.mBookList.size();
                                for (int i = 0; i < usn; i++) {
                                    CloudReserveBean.ReserveBookItem bookItem = reserveData.mBookList.get(i);
                                    if (bookItem.mIsShelf) {
                                        reserveUpItems.add(bookItem);
                                    } else {
                                        reserveNoUpItems.add(bookItem);
                                    }
                                }
                                reserveShelfData.mBookList = reserveUpItems;
                                reserveUnshelfData.mBookList = reserveNoUpItems;
                                reserveShelfData.mTipMessage = reserveData.mTipMessage;
                                reserveUnshelfData.mTipMessage = reserveData.mTipMessage;
                                reserveSearchData.mTipMessage = reserveData.mTipMessage;
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reserveLoaded = true;
                                    if (cloudPresenter.getView() == null)
                                        return;
                                    // Search mode hands the data to searchReserve with the view's
                                    // reserve change tag and sort type instead of binding a list
                                    // here.
                                    if (cloudPresenter.getView().isInSearchMode()) {
                                        searchReserve(CloudPresenter.sSearchText, cloudPresenter,
                                                cloudPresenter.getView().mReserveChangeDataTag,
                                                cloudPresenter.getView().getSortTypeReserve());
                                        return;
                                    }
                                    CloudReserveBean cloudReserveBean = reserveData;
                                    // mReserveSort selects the list to show: 0 the full list, 1
                                    // items on the shelf, 2 the rest. Any other value keeps the
                                    // full list chosen above.
                                    switch (cloudPresenter.getView().mReserveSort) {
                                        case 0:
                                            cloudReserveBean = reserveData;
                                            break;
                                        case 1:
                                            cloudReserveBean = reserveShelfData;
                                            break;
                                        case 2:
                                            cloudReserveBean = reserveUnshelfData;
                                            break;
                                        default:
                                            break;
                                    }
                                    cloudPresenter.getView().bindReserveBookList(cloudReserveBean, true);
                                }
                            });
                        }
                        break;
                }
            }
        });
        // reserveLoaded is set to true only by a successful response. It stays false after
        // EVENT_ON_ERROR or a body that is not a String.
        reserveLoaded = false;
        httpChannel.getUrlString(URL.appendURLParam(URL.URL_CLOUD_RESERVE));
    }


    /**
     * 微历史请求
     */
    public void loadNoteBookData(final CloudPresenter presenter, final NotebookCallback listener, final boolean isLoadMore) {
        // Fetches the notebook list, fills in local file paths and hands the list to sortNotebook
        // or, in search mode, to searchNotebook. Network errors, non-zero codes and JSONException
        // all end in onFail.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj) {
                String jsonString = null;
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFail();
                                }
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (obj != null && obj instanceof String) {
                            jsonString = (String) obj;
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                // A missing code reads as -1 here, so only an explicit 0 is
                                // accepted.
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    notebookLoaded = true;
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    // list is kept as raw JSON text and parsed with fastjson;
                                    // count only sets the is_show_notebook preference, so a count
                                    // of 0 stores false whatever list holds.
                                    final String list = body.optString("list");
                                    int size = body.optInt("count", 0);
                                    SPHelperTemp.getInstance().setBoolean("is_show_notebook", size > 0);
                                    final List<CloudNotebookBean> bookBeans = JSON.parseArray(list, CloudNotebookBean.class);
                                    if (bookBeans != null) {
                                        // File paths are looked up by book id with queryBookByISBN
                                        // on this callback thread, before the main-thread post.
                                        // Entries without a local match keep the path they were
                                        // parsed with. sortNotebook's type-2 filter relies on
                                        // these paths.
                                        for (CloudNotebookBean notebook : bookBeans) {
                                            if (notebook != null) {
                                                BookItem bookItem = DBAdapter.getInstance().queryBookByISBN(notebook.getBookId());
                                                if (bookItem != null) {
                                                    notebook.setFilePath(bookItem.mFile);
                                                }
                                            }
                                        }
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (presenter == null
                                                    || presenter.getView() == null) {
                                                return;
                                            }
                                            // The new list replaces notebooks and is never
                                            // appended; isLoadMore is only passed on in the
                                            // empty-list callback below.
                                            notebooks = bookBeans;

                                            if (notebooks != null && notebooks.size() > 0) {
                                                if (presenter.getView()
                                                        .isInSearchMode()) {
                                                    // The view's notebook change tag is incremented
                                                    // before it is passed, so this search result carries
                                                    // a new tag value.
                                                    searchNotebook(presenter.sSearchText, presenter,
                                                            ++presenter.getView().mNotebookChangeDataTag,
                                                            presenter.getView()
                                                                    .getSortTypeNotebook());
                                                } else {
                                                    sortNotebook(presenter.getView().mNotebookSort, listener);
                                                }
                                            } else {
                                                // An empty or null list goes straight to the
                                                // listener with isLoadMore instead of through
                                                // sortNotebook.
                                                if (listener != null)
                                                    listener.onSuccess(bookBeans, isLoadMore);
                                            }
                                        }
                                    });
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onFail();
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onFail();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        });
        notebookLoaded = false;
        httpChannel.getUrlString(URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK));
    }

    /**
     * Reads the response's body object into a CloudReserveBean; missing fields become empty
     * strings or false through the opt methods. Any exception, for example a missing body, is
     * swallowed and the bean built so far is returned, so the result is never null but mBookList
     * may be null or hold only the items read before the failure.
     */
    private CloudReserveBean parseReserve(String jsonString) {
        CloudReserveBean cloudReserveBean = new CloudReserveBean();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject = jsonObject.optJSONObject("body");
            cloudReserveBean.mTipMessage = jsonObject.optString("tipMessage");
            JSONArray jsonArray = jsonObject.optJSONArray("bookList");
            if (jsonArray != null) {
                // mBookList is created only when bookList is present; otherwise the bean carries
                // just the tip message.
                cloudReserveBean.mBookList = new ArrayList<CloudReserveBean.ReserveBookItem>();
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject itemOb = jsonArray.optJSONObject(i);
                    CloudReserveBean.ReserveBookItem bookItem = new CloudReserveBean.ReserveBookItem();
                    bookItem.mId = itemOb.optString("id");
                    bookItem.mName = itemOb.optString("name");
                    bookItem.mAuthor = itemOb.optString("author");
                    bookItem.mPicUrl = itemOb.optString("picUrl");
                    bookItem.mCreateTime = itemOb.optString("createTime");
                    bookItem.mIsbn = itemOb.optString("isbn");
                    bookItem.mBookUrl = itemOb.optString("bookUrl");
                    bookItem.mBuyUrl = itemOb.optString("buyUrl");
                    bookItem.mBottom = itemOb.optString("bottom");
                    bookItem.mIsShelf = itemOb.optBoolean("isShelf");
                    cloudReserveBean.mBookList.add(bookItem);
                }
            }
        } catch (Exception e) {
        }
        return cloudReserveBean;
    }

    /**
     * After quit, runnables still queued on workHandler are dropped and later posts to it do not
     * run, so sort and search calls made afterwards never answer. Posts already on mainHandler
     * still run.
     */
    public void onDestroy() {
        workThread.quit();
        if (shelfTask != null) {
            shelfTask.release();
        }
    }

    /**
     * Filters and orders notebooks on the worker thread and returns the result on the main thread.
     * An empty or null list skips the worker and answers onSuccess(null, false) if the last load
     * succeeded, and onFail if it did not.
     */
    public void sortNotebook(final int sortType, final NotebookCallback listener) {
        if (notebooks == null || notebooks.size() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isLoadNoteBookSuccess()) {
                        if (listener != null) {
                            listener.onSuccess(null, false);
                        }
                    } else {
                        if (listener != null)
                            listener.onFail();
                    }
                }
            });
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<CloudNotebookBean> sortList = new ArrayList<CloudNotebookBean>();
                // Type 2 keeps only entries that have a file path and whose book queryBook cannot
                // find, so entries without a path are left out; every other type copies all
                // entries.
                if (sortType == 2) {
                    for (int i = 0; i < notebooks.size(); i++) {
                        CloudNotebookBean book = notebooks.get(i);
                        if (book != null && !TextUtils.isEmpty(book.getFilePath()) && DBAdapter.getInstance().queryBook(book.getFilePath()) == null) {
                            sortList.add(book);
                        }
                    }
                } else {
                    sortList.addAll(notebooks);
                }
                //同时支持按时间排和按照书名排序
                Collections.sort(sortList, new Comparator<CloudItem>() {
                    @Override
                    public int compare(final CloudItem lhs, final CloudItem rhs) {
                        if (sortType != 0) {
                            return lhs.getPinYin().compareTo(rhs.getPinYin());
                        } else {
                            return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                        }
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // The second argument passed here is albumHasData.
                            listener.onSuccess(sortList, albumHasData);
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty or null albums list is answered on the main thread from albumLoaded. Otherwise a
     * copy is filtered and sorted on the worker thread, using the same ordering as sortNotebook,
     * and returned on the main thread.
     */
    public void sortAlbum(final int sortType, final app.cloud.book.CloudBookManager.AlbumCallback listener) {
        if (albums == null || albums.size() == 0) {
            //可能网络错误,也可能返回数据为0
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (albumLoaded) {
                        listener.onSuccess(null, false);
                    } else {
                        listener.onFial();
                    }
                }
            });
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<CloudItem> sortList = new ArrayList<CloudItem>();
                // Type 2 keeps only albums for which queryBookID(id, type) returns null; other
                // types copy all albums.
                if (sortType == 2) {
                    for (int i = 0; i < albums.size(); i++) {
                        Album album = albums.get(i);
                        if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                            sortList.add(album);
                        }
                    }
                } else {
                    sortList.addAll(albums);
                }
                //同时支持按时间排和按照书名排序
                Collections.sort(sortList, new Comparator<CloudItem>() {
                    @Override
                    public int compare(final CloudItem lhs, final CloudItem rhs) {
                        if (sortType != 0) {
                            return lhs.getPinYin().compareTo(rhs.getPinYin());
                        } else {
                            return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                        }
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // albumHasData comes from the last page loaded, so it can be false while
                        // sortList holds albums from earlier pages.
                        listener.onSuccess(sortList, albumHasData);
                    }
                });
            }
        });

    }

    /**
     * Maps a cloud-book sort type to one query on the sync manager's store: 0 by time, 1 and 2
     * through queryBookSortBought with true and false, and 3 for books not on the bookshelf. Any
     * other type returns null. These are database reads, and every caller here runs them on the
     * worker thread.
     */
    private List<CloudBook> queryCloudBooks(int sortType) {
        List<CloudBook> list = null;
        switch (sortType) {
            case 0://最新购买
                list = app.cloud.sync.CloudBookManager.getInstance().qureyBookSortByTime();
                break;
            case 1://按书籍来源排序
                list = app.cloud.sync.CloudBookManager.getInstance().queryBookSortBought(true);
                break;
            case 2://按书籍来源排序
                list = app.cloud.sync.CloudBookManager.getInstance().queryBookSortBought(false);
                break;
            case 3:
                list = app.cloud.sync.CloudBookManager.getInstance().queryBooksExcludeBookshelf();
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * The listener gets onFail only when the last sync did not succeed and the query is null or
     * empty; after a successful sync a null or empty list still goes to onSuccess.
     */
    public void sortCloudBook(final int sortType, final BookShelfCallback listener) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<CloudBook> finalList = queryCloudBooks(sortType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (!cloudLoaded && (finalList == null || finalList.size() <= 0)) {
                                listener.onFail();
                            } else {
                                listener.onSuccess(finalList);
                            }

                        }
                    }
                });
            }
        });

    }

    /**
     * Each load flag is cleared when its request starts, except cloudLoaded, which only a failed
     * sync clears.
     */
    public boolean isLoadCloudSuccess() {
        return cloudLoaded;
    }

    public boolean isLoadAlbumSuccess() {
        return albumLoaded;
    }

    public boolean isLoadReserveSuccess() {
        return reserveLoaded;
    }

    public boolean isLoadNoteBookSuccess() {
        return notebookLoaded;
    }

    /**
     * Returns one cached reserve holder without copying: 0 the full list, 1 on shelf, 2 not on
     * shelf, anything else null. The shelf holders stay null until a load returns a non-empty
     * list.
     */
    public CloudReserveBean sortReserveBook(int sortType) {
        CloudReserveBean reserveBook = null;
        switch (sortType) {
            case 0:
                reserveBook = reserveData;
                break;
            case 1:
                reserveBook = reserveShelfData;
                break;
            case 2:
                reserveBook = reserveUnshelfData;
                break;
            default:
                break;
        }
        return reserveBook;
    }

    /**
     * 本地，微历史，预约过滤，搜索
     */

    public void searchCloudBook(final String keywords, final CloudPresenter presenter, final int tag, final int sortType) {

        // Searches the local cloud-book store on the worker thread and binds the result through
        // the view's handler with the caller's tag. A non-empty keyword uses queryBookBySearch and
        // ignores sortType; an empty keyword uses the normal sorted query.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                List<CloudBook> tempList;
                if (!TextUtils.isEmpty(keywords)) {
                    tempList = app.cloud.sync.CloudBookManager.getInstance().queryBookBySearch(keywords);
                } else {
                    tempList = queryCloudBooks(sortType);
                }

                // The view is checked again after the query because it can go away while the store
                // is read; a missing view or handler drops the result without a callback.
                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }

                final List<CloudBook> list = tempList;
                //search 方法已经是子线程了
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().bindCloudBookList(null, list, true, tag);
                    }
                });
            }
        });

    }

    /**
     * Filters albums in memory on the worker thread. A keyword keeps albums whose name or author
     * contains it as a case-sensitive substring; for example, "Sea" matches "Deep Sea" but not
     * "deep sea". With no keyword, type 2 keeps albums for which queryBookID returns null and
     * other types keep all of them. Either result is then ordered as in sortAlbum, and an empty
     * albums list gives the view an empty list.
     */
    public void searchAlbum(final String keywords, final CloudPresenter presenter, final int tag, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                // searchAlbums is replaced rather than cleared, so a list already handed to the
                // view is not changed by a later search.
                searchAlbums = new ArrayList<CloudItem>();
                if (albums != null && albums.size() > 0) {
                    if (!TextUtils.isEmpty(keywords)) {
                        for (int i = 0; i < albums.size(); i++) {

                            Album album = albums.get(i);
                            if (album.name.contains(keywords) || album.author.contains(keywords)) {
                                searchAlbums.add(album);
                            }
                        }
                    } else {
                        if (sortType == 2) {
                            for (int i = 0; i < albums.size(); i++) {
                                Album album = albums.get(i);
                                if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                                    searchAlbums.add(album);
                                }
                            }
                        } else {
                            searchAlbums.addAll(albums);
                        }
                    }
                    //同时支持按时间排和按照书名排序
                    Collections.sort(searchAlbums, new Comparator<CloudItem>() {
                        @Override
                        public int compare(final CloudItem lhs, final CloudItem rhs) {
                            if (sortType != 0) {
                                return lhs.getPinYin().compareTo(rhs.getPinYin());
                            } else {
                                return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                            }
                        }
                    });

                }

                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                //search 方法已经是子线程了
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().bindBuyedAlbumList(searchAlbums, true, false, tag);
                    }
                });
            }
        });
    }

    /**
     * A keyword keeps entries whose name or author contains it, taken from the full list whatever
     * sortType is, with no reordering. An empty keyword copies the list that sortReserveBook picks
     * for sortType. reserveSearchData is rebuilt only when reserveData has entries; otherwise the
     * view gets it as it was.
     */
    public void searchReserve(final String keywords, final CloudPresenter presenter, final int tag, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                if (reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
                    // A new list replaces reserveSearchData's contents on each run, so matches
                    // from an earlier search do not carry over.
                    reserveSearchData.mBookList = new ArrayList<CloudReserveBean.ReserveBookItem>();
                    if (!TextUtils.isEmpty(keywords)) {
                        for (int i = 0; i < reserveData.mBookList.size(); i++) {
                            CloudReserveBean.ReserveBookItem bookItem = reserveData.mBookList.get(i);
                            if (bookItem.mName.contains(keywords) || bookItem.mAuthor.contains(keywords)) {
                                reserveSearchData.mBookList.add(bookItem);
                            }
                        }
                    } else {
                        reserveSearchData.mBookList.addAll(sortReserveBook(sortType).mBookList);
                    }
                }

                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                //search 方法已经是子线程了
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().bindReserveBookList(reserveSearchData, true, tag);
                    }
                });

            }
        });
    }

    /**
     * Matches the keyword against book names only and skips entries with no name. An empty keyword
     * gives the notebooks list itself rather than a copy. Neither case reorders entries, and an
     * empty notebooks list yields an empty result.
     */
    public void searchNotebook(final String keywords, final CloudPresenter presenter, final int tag, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                searchNotebooks = new ArrayList<CloudNotebookBean>();
                if (notebooks != null && notebooks.size() > 0) {
                    if (!TextUtils.isEmpty(keywords)) {
                        for (int i = 0; i < notebooks.size(); i++) {
                            CloudNotebookBean book = notebooks.get(i);
                            String bookName = book.getBookName();
                            if (!TextUtils.isEmpty(bookName) && bookName.contains(keywords)) {
                                searchNotebooks.add(book);
                            }
                        }
                    } else {
                        searchNotebooks = notebooks;
                    }
                }

                if (presenter == null || presenter.getView() == null ||
                        presenter.getView().getHandler() == null) {
                    return;
                }
                //search 方法已经是子线程了
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null || presenter.getView() == null) {
                            return;
                        }
                        presenter.getView().bindNoteBookList(searchNotebooks, true, false, tag);
                    }
                });
            }
        });
    }

    /**
     * Sends the clicked item's book id to URL_EXIST_ASSET_BOOK. The id comes from mBookId for a
     * CloudBook and from mId for a reserve item, and stays empty for any other type. Only event
     * type 5 is handled: when the response's mes field is true, a message with what 920016 and the
     * clicked item goes to the view's handler. A false mes, any other event or a parse failure
     * produces no callback.
     */
    public void checkBookAsset(final CloudPresenter cloudPresenter, final CloudItem clickCloudBook) {
        String bookId = "";
        if (clickCloudBook instanceof CloudBook) {
            bookId = String.valueOf(((CloudBook) clickCloudBook).mBookId);
        } else if (clickCloudBook instanceof CloudReserveBean.ReserveBookItem) {
            bookId = ((CloudReserveBean.ReserveBookItem) clickCloudBook).mId;
        }
        String param = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + bookId;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj) {
                String jsonString = null;
                JSONObject jsonObject;
                switch (eventType) {
                    case 5:
                        if (obj != null && obj instanceof String) {
                            jsonString = (String) obj;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                boolean mes = jsonObject.optBoolean("mes");
                                if (mes) {
                                    Message message = Message.obtain();
                                    message.what = 920016;
                                    message.obj = clickCloudBook;
                                    cloudPresenter.getView().getHandler().sendMessage(message);
                                }
                            } catch (Exception e) {
                            }
                        }

                        break;
                }
            }
        });
        param = URL.appendURLParam(param);
        httpChannel.getUrlString(param);
    }


    /**
     * Removes the item from every cached reserve list so the sort views and the search result stay
     * in step. List.remove matches by equals and takes out only the first match in each list; null
     * or empty lists are skipped.
     */
    public void removeItemReserve(CloudReserveBean.ReserveBookItem bookItem) {
        if (reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
            reserveData.mBookList.remove(bookItem);
        }
        if (reserveShelfData != null && reserveShelfData.mBookList != null && reserveShelfData.mBookList.size() > 0) {
            reserveShelfData.mBookList.remove(bookItem);
        }
        if (reserveUnshelfData != null && reserveUnshelfData.mBookList != null && reserveUnshelfData.mBookList.size() > 0) {
            reserveUnshelfData.mBookList.remove(bookItem);
        }
        if (reserveSearchData != null && reserveSearchData.mBookList != null && reserveSearchData.mBookList.size() > 0) {
            reserveSearchData.mBookList.remove(bookItem);
        }
    }

    /**
     * Removes the entry from the loaded list and from the last search result. When searchNotebooks
     * is the same list as notebooks, as after an empty-keyword search, the first remove already
     * takes it out of both.
     */
    public void removeItemNotebook(CloudNotebookBean notebook) {
        if (notebooks != null && notebooks.size() > 0) {
            notebooks.remove(notebook);
        }
        if (searchNotebooks != null && searchNotebooks.size() > 0) {
            searchNotebooks.remove(notebook);
        }
    }

    /**
     * onFial signals a failed request or parse; onSuccess(null, false) means the load worked but
     * there is nothing to show.
     */
    public interface AlbumCallback {
        void onFial();

        void onSuccess(List<CloudItem> albums, boolean hasData);
    }

    /**
     * Here the Cursor overload is called only as onSuccess(null, null), by loadCloudBook when the
     * store holds no books; the list overload carries sortCloudBook's query result, which may be
     * null.
     */
    public interface BookShelfCallback {
        void onSuccess(Cursor cursor, List<String> ids);

        void onFail();

        void onSuccess(List<CloudBook> list);
    }

    /**
     * onFail covers network errors, non-zero codes, JSONException and, from sortNotebook, an empty
     * list after a load that did not succeed.
     */
    public interface NotebookCallback {
        void onFail();

        void onSuccess(List<CloudNotebookBean> notebookBeans, boolean hasMore);
    }

    public interface DownloadCallback {

        void onDownloadSuccess(String path, boolean isDownload);
    }

}
