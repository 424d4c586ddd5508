/*
 * Singleton that sends the book-list network requests and keeps a persistent search history.
 * Create, add-book and my-list requests are POSTs through CachedHttpClient, while book-list
 * search, book search and suggestions are GETs through HttpCacheManager. Each response is parsed
 * by a new BookListApi and reported through one of the nested callback interfaces as a single
 * success or error call. The history is a LinkedList loaded from a cache file when the instance is
 * built, changed in memory, and rewritten whole as a JSON array after each change.
 */
package app.booklist.service;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.OnHttpEventListener;
import com.torbedor.net.httpCache.HttpCacheManager;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import app.book.FileDeleter;
import app.book.model.BookBase;
import app.book.model.SearchSuggestion;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 书单管理类, 包括创建书单列表, 书单搜索结果Model, 调用接口
 * 
 */

public class BookListManager {

	/*history cache fields*/
	private static BookListManager instance;
	/**
	 * Filled by the field initializer, so the history file is read exactly once, when the
	 * singleton is constructed and before the constructor body runs.
	 */
	private LinkedList<String> searchHistory = loadHistory();
	/**
	 * Guards only the file write in writeHistory; changes to the in-memory list are not
	 * synchronized.
	 */
	private Object historyLock = new Object();
	/**
	 * Caps both the in-memory list (see addSearchHistory) and how many entries loadHistory reads
	 * back.
	 */
	private final static int MAX_HISTORY_SIZE = 30;
	
	/*local constant fields*/
    private final String netErrorMessage;

	private BookListManager() {
		// The network-error text is resolved once here and reused as the message for every code-0
		// error callback.
		netErrorMessage = APP.getAppContext().getResources().getString(R.string.tip_net_error);
	}

	public static BookListManager getInstance() {
		// Returns without locking once the instance exists; the synchronized block re-checks so
		// that only one thread can construct it.
		if (null != instance) {
			return instance;
		}
		synchronized (BookListManager.class) {
			if (null == instance) {
				instance = new BookListManager();
			}
			return instance;
		}
	}

	/** 创建书单 */
	public void createBookList(int type, String name, String description, String[] id, CreateBookListCallback listener) {
		// An empty name or a null listener drops the request with no callback at all.
		if (TextUtils.isEmpty(name) || listener == null) {
			return;
		}
		String url = BookListApi.getCreateBookListUrl();
		Map<String, String> postData = BookListApi.getCreateBookListPostData(type, name, description, id);

		CachedHttpClient httpsChannel = new CachedHttpClient(new OnHttpEventListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onHttpEvent(final int msgType, final Object msgObject) {
				// EVENT_ON_ERROR and a null body are both reported as code 0 with the network
				// error text; any other msgType produces no callback.
				switch (msgType) {
					case HttpConstants.EVENT_ON_ERROR: {
						listener.onCreateError(0, netErrorMessage);
						break;
					}
					case HttpConstants.EVENT_ON_FINISH_STRING: {
						if (msgObject == null) {
							listener.onCreateError(0, netErrorMessage);
							return;
						}
                        BookListApi services = new BookListApi();
                        ValueResult<Integer> result = services.getCreateBookListResult((String)msgObject);
						if (result.mStatusCode != 0) {
                            // Status 31203 keeps its code but its server message is replaced by
                            // the app's localized create-error string before the error callback.
                            if (result.mStatusCode == 31203) {
                                result.mStatusMessage = APP.getResources().getString(R.string.book_list__create_book_list__error);
                            }
							listener.onCreateError(result.mStatusCode, result.mStatusMessage);
						} else {
							listener.onCreateSuccess(result);
						}
						break;
					}
				}
			}
		});
		httpsChannel.onPost(url, postData);
	}

    /** 将书籍加入到书单*/
    public void addBookToBookList(int blId, String[] id, AddBookCallback listener) {
        // An empty id array returns with no callback; the listener is not checked for null, so a
        // null listener fails only when a response arrives.
        if (id == null || id.length == 0) {
            return;
        }
        String url = BookListApi.getAddBookToBookListUrl();
        Map<String, String> postData = BookListApi.getAddBookToBookListPostData(blId, id);

        CachedHttpClient httpsChannel = new CachedHttpClient(new OnHttpEventListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onHttpEvent(final int msgType, final Object msgObject) {
                switch (msgType) {
                    case HttpConstants.EVENT_ON_ERROR: {
                        listener.onAddBookError(0, netErrorMessage);
                        break;
                    }
                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                        if (msgObject == null) {
                            listener.onAddBookError(0, netErrorMessage);
                            return;
                        }
                        BookListApi services = new BookListApi();
                        // The add-book response is parsed with the same method as create; only
                        // mStatusCode decides success, and the parsed value is not passed on.
                        ValueResult<Integer> result = services.getCreateBookListResult((String)msgObject);
                        if (result.mStatusCode != 0) {
                            listener.onAddBookError(result.mStatusCode, result.mStatusMessage);
                        } else {
                            listener.onAddBookSuccess();
                        }
                        break;
                    }
                }
            }
        });
        httpsChannel.onPost(url, postData);

    }

	/** 书单搜索 */
	public void searchBookList(final String key, int sort, final int curPage, int pageSize, final SearchBookListCallback listener) {
		// An empty key or a null listener drops the request with no callback.
		if (TextUtils.isEmpty(key) || listener == null) {
			return;
		}
		String url = BookListApi.getSearchBookListUrl(key, curPage, pageSize, sort);

		// URL.appendURLParam adds the app's common parameters to the URL, and the response is
		// requested as a string, with the cache kept under PATH.getCacheDir().
		HttpCacheManager.getInstance().get(URL.appendURLParam(url), PATH.getCacheDir(), false, true, HttpCacheResponseType.Strings,
				new UIHttpCacheEventListener() {
                    @Override
                    public void onUIHttpEvent(String filePath, String url, HttpCacheResponseType type, Object data, From from) {
                        // Any response type other than Strings, for example a failed load, is
                        // reported as an error that carries the key and page, so the caller can
                        // tell which request failed.
                        if (type != HttpCacheResponseType.Strings) {
                            listener.onSearchError(key, curPage);
                        } else {
                            BookListApi services = new BookListApi();
                            PagedResult<BookListChannelItemBean[]> result = services.getSearchBookListResult(data);
                            // A null parse result, a non-zero status and a null page value all
                            // lead to the same onSearchError, so a success callback always has a
                            // non-null mValue.
                            if (result == null || result.mStatusCode != 0 || result.mValue == null) {
                                listener.onSearchError(key, curPage);
                            } else {
                                listener.onSearchSuccess(key, curPage, result);
                            }
                        }
                    }
                }
        );
	}

    /** 书籍搜索 */
    public void searchBook(final String key, int sort, final int curPage, int pageSize, final SearchBookCallback listener) {
        // An empty key or a null listener drops the request with no callback.
        if (TextUtils.isEmpty(key) || listener == null) {
            return;
        }
        String url = BookListApi.getSearchUrl(key, curPage, pageSize, sort);

        HttpCacheManager.getInstance().get(URL.appendURLParam(url), PATH.getCacheDir(), false, true, HttpCacheResponseType.Strings,
                new UIHttpCacheEventListener() {
                    @Override
                    public void onUIHttpEvent(String filePath, String url, HttpCacheResponseType type, Object data, From from) {
                        if (type != HttpCacheResponseType.Strings) {
                            listener.onSearchError(key, curPage);
                        } else {
                            BookListApi services = new BookListApi();
                            PagedResult<BookBase[]> result = services.getSearchBookResult(data);
                            // Same checks as searchBookList, but the page holds BookBase items
                            // instead of book-list beans.
                            if (result == null || result.mStatusCode != 0 || result.mValue == null) {
                                listener.onSearchError(key, curPage);
                            } else {
                                listener.onSearchSuccess(key, curPage, result);
                            }
                        }
                    }
                }
        );
    }

	/** 搜索书籍联想词 */
	public void fetchSearchSuggestWord(final String key, final FetchSuggestCallback listener) {
		// An empty key or a null listener drops the request with no callback.
		if (TextUtils.isEmpty(key) || listener == null) {
			return;
		}
		String url = BookListApi.getSearchSuggestionUrl(key);

		HttpCacheManager.getInstance().get(URL.appendURLParam(url), PATH.getCacheDir(), false, true, HttpCacheResponseType.Strings,
                new UIHttpCacheEventListener() {
                    @Override
                    public void onUIHttpEvent(String filePath, String url, HttpCacheResponseType type, Object data, From from) {
                        // A non-string response becomes error code 0 with the network error text,
                        // unlike the search methods, whose error callbacks carry no code.
                        if (type != HttpCacheResponseType.Strings) {
                            listener.onFetchSuggestError(0, netErrorMessage);
                        } else {
                            BookListApi services = new BookListApi();
                            ValueResult<SearchSuggestion[]> result = services.getSearchSuggestion(data);
                            // The parse result is used without a null check, and on success mValue
                            // is passed on without a null check.
                            if (result.mStatusCode != 0) {
                                listener.onFetchSuggestError(result.mStatusCode, result.mStatusMessage);
                            } else {
                                listener.onFetchSuggestSuccess(key, result.mValue);
                            }
                        }
                    }
                }
        );
	}

	/** 获取我的书单 */
	public void fetchMyBookList(int type, int start, int pageSize, final String bookId, final FetchMyBookListCallback listener) {
		// There is no listener null check here, and the type selects the URL through BookListApi.
		String url = BookListApi.getFetchMyBookListUrl(type);
        // book_id is added only for a non-empty bookId; bookId is also handed to the parser at the
        // response step.
        if (!TextUtils.isEmpty(bookId)) {
            url += ("&book_id=" + bookId);
        }
		// The paging values go in the POST body, not in the URL.
		Map<String, String> postData = BookListApi.getFetchMyBookListPostData(start, pageSize);

		CachedHttpClient httpsChannel = new CachedHttpClient(new OnHttpEventListener() {
			@Override
			public void onHttpEvent(final int msgType, final Object msgObject) {
				switch (msgType) {
					case HttpConstants.EVENT_ON_ERROR: {
						listener.onFetchMyBookListError(0, netErrorMessage);
						break;
					}
					case HttpConstants.EVENT_ON_FINISH_STRING: {
						if (msgObject == null) {
							listener.onFetchMyBookListError(0, netErrorMessage);
							return;
						}
                        BookListApi services = new BookListApi();
                        PagedResult<BookListChannelItemBean[]> result = services.getFetchMyBookListResult((String)msgObject, bookId);
						if (result.mStatusCode != 0) {
							listener.onFetchMyBookListError(result.mStatusCode, result.mStatusMessage);
						} else {
							listener.onFetchMyBookListSuccess(result);
						}
						break;
					}
				}
			}
		});
		httpsChannel.onPost(url, postData);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it are not written to the
	 * file until a later history method saves.
	 */
	public LinkedList<String> getSearchHistory() {
		return searchHistory;
	}

	/**
	 * LinkedList.remove(int) throws IndexOutOfBoundsException for an index outside 0 to size-1;
	 * after a valid remove the list is saved.
	 */
	public void removeSearchHistory(final int index) {
		searchHistory.remove(index);
        saveHistory(searchHistory);
	}

	/**
	 * Empties the list and rewrites the file as an empty JSON array, "[]".
	 */
	public void clearSearchHistory() {
		searchHistory.clear();
        saveHistory(searchHistory);
	}
	
	/**
	 * Empty or null words are ignored and nothing is saved.
	 */
	public void addSearchHistory(String word) {
        if (!TextUtils.isEmpty(word)) {
            // Scans backwards so that removing index i does not shift the indices still to be
            // checked; nulls and every copy of the word are removed.
            for (int i=searchHistory.size()-1; i >= 0; i--) {
                final String his = searchHistory.get(i);
                if (his == null || his.equals(word)) {
                    searchHistory.remove(i);
                }
            }
            // The word always ends up at the front, so re-adding a word moves it from, say,
            // position 5 to position 0 with no change in size.
            searchHistory.addFirst(word);
            // A 30-entry history plus a new word gives 31 entries, and removeLast drops the
            // oldest; this needs at most one removal per call.
            if (searchHistory.size() > MAX_HISTORY_SIZE) {
                searchHistory.removeLast();
            }
            saveHistory(searchHistory);
        }
	}
	
	/* 将搜索历史JSON化 */
	private void saveHistory(LinkedList<String> his) {
		// Builds a JSON array of the entries in list order, newest first, which is the order
		// loadHistory reads back.
		JSONArray array = new JSONArray();
        for(String string : his) {
			array.put(string);
		}
		writeHistory(array.toString());
	}
	
	/*将搜索历史写入文件(在当前线程中执行)*/
	private void writeHistory(final String history) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Uses the same path that loadHistory reads, in the internal cache directory, not
				// the one used for HTTP responses.
				String historyPath = PATH.getCacheDirInternal() + "booklist_search_history";
				File file = new File(historyPath);
				FileOutputStream out = null;
				// Holding historyLock keeps two writes on different threads from interleaving
				// their output to the same file.
				synchronized (historyLock) {
					try {
						// FileOutputStream creates or truncates the file on open, so each write
						// replaces the whole history.
						if (!file.exists()) {
							file.createNewFile();
						}
						// history.getBytes() encodes with the platform default charset, while
						// loadHistory decodes as UTF-8.
						out = new FileOutputStream(file);
						out.write(history.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
		});
		// Calling run() instead of start() runs the Runnable on the caller's thread, so the write
		// is finished when saveHistory returns.
		thread.run();
	}
	
	/**
	 * Returns an empty list when the file is missing; on any read or JSON error it returns the
	 * entries parsed so far, since every exception is swallowed.
	 */
	private LinkedList<String> loadHistory() {
		LinkedList<String> his = new LinkedList<String>();
		String historyPath = PATH.getCacheDirInternal() + "booklist_search_history";
		if(!FileDeleter.isExist(historyPath)) {
			return his;
		}
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			
			bis = new BufferedInputStream(new FileInputStream(new File(historyPath)));
			baos = new ByteArrayOutputStream();
			int len;
			byte[] buffer = new byte[1024 * 4];
			// Reads the whole file into memory in 4 KB chunks; read returns -1 at the end of the
			// file, which ends the loop.
			while ((len = bis.read(buffer, 0, buffer.length)) > -1) {
				baos.write(buffer, 0, len);
			}
			String readString = new String(baos.toByteArray(),"UTF-8");
			baos.close();
			
			JSONArray array = new JSONArray(readString);
			// Keeps the first 30 entries at most, even if the file holds more.
			for (int i = 0; i < array.length() && i < MAX_HISTORY_SIZE; i++) {
				his.add(array.getString(i));
			}
			
		} catch (Exception e) {
		} finally {
			Util.close(bis);
			Util.close(baos);
		}
		return his;
	}

	/**
	 * 搜索指定的关键字匹配值
	 * @param key 搜索的关键词
	 * @return 返回历史中包含关键词的记录，按关键词首次出现的位置升序排列
	 */
	public String[] searchHistory(String key) {
		// The two lists are kept in step: firstIndexs[i] is the match position of historys[i], and
		// both stay sorted by that position.
		LinkedList<String> historys = new LinkedList<String>();
		LinkedList<Integer> firstIndexs = new LinkedList<Integer>();

		for (String history : searchHistory) {
			// The key must be non-null; an empty key matches every entry at index 0, which returns
			// the whole history in its stored order.
			int index = history.indexOf(key);
			if (index != -1) {
				// Counts the entries whose match position is less than or equal to this one, so
				// ties keep history order: for key "a" and history ["ab","xa","a"], the result is
				// ["ab","a","xa"].
				int insertIndex = 0;
				for (int firstIndex : firstIndexs) {
					if (firstIndex > index) {
						break;
					}
					insertIndex++;
				}
				firstIndexs.add(insertIndex, index);
				historys.add(insertIndex, history);
			}
		}

		// Returns an empty array when nothing matches.
		return historys.toArray(new String[0]);
	}

	/*create booklist callback listener*/
	public interface CreateBookListCallback {

		/**
		 * Receives the parsed result with status 0; error codes are 0 for network failures and
		 * otherwise the server status.
		 */
		void onCreateSuccess(ValueResult<Integer> result);
		void onCreateError(int code, String msg);
	}
	/*search booklist callback listener*/
	public interface SearchBookListCallback {
		/**
		 * Error calls carry no code, only the key and page of the failed request.
		 */
		void onSearchSuccess(String key, int page, PagedResult<BookListChannelItemBean[]> result);
		void onSearchError(String key, int page);
	}

    /**
     * Callback for searchBook, with the same contract as SearchBookListCallback but with BookBase
     * items.
     */
    public interface SearchBookCallback {
        void onSearchSuccess(String key, int page, PagedResult<BookBase[]> result);
        void onSearchError(String key, int page);
    }

	/*fetch search suggestion callback*/
	public interface FetchSuggestCallback {
		/**
		 * On success the key that was requested is passed back with the suggestions.
		 */
		void onFetchSuggestSuccess(String key, SearchSuggestion[] result);
		void onFetchSuggestError(int code, String msg);
	}

	/*获取我的书单回调*/
	public interface FetchMyBookListCallback {
		/**
		 * The page is parsed with the bookId given to fetchMyBookList.
		 */
		void onFetchMyBookListSuccess(PagedResult<BookListChannelItemBean[]> result);
		void onFetchMyBookListError(int code, String msg);
	}

    /**
     * Success carries no data; failure gives code 0 for network errors or the server status and
     * message.
     */
    public interface AddBookCallback {
        void onAddBookSuccess();
        void onAddBookError(int code, String msg);
    }
}
