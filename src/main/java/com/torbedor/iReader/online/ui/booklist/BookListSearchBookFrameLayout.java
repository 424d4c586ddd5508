/*
 * A frame layout hosting a search panel for adding books to a book list: typing fetches
 * suggestions, submitting runs a paged search whose results fill a list with add and delete
 * toggles. onCreate must run first, since it builds the main-thread handler, both adapters and
 * every view reference. Search and suggestion callbacks from BookListManager are posted to the
 * main thread and applied only while they still match the current keyword or input text. The
 * fields books, currentPage, hasMore and loading are shared by the adapter, the scroll listener
 * and the search callbacks. setViewState switches which of the result list, suggestion list, error
 * view and empty view are shown.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import app.book.model.BookBase;
import app.book.model.BookDetail;
import app.book.model.BookRecord;
import app.book.model.SearchSuggestion;
import app.booklist.service.BookListManager;
import app.booklist.service.PagedResult;

import java.util.ArrayList;

public class BookListSearchBookFrameLayout extends FrameLayout {
	
	/**
	 * Page size sent with every searchBook request.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * View states handled by setViewState; INIT and RESULT produce the same visibility.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_ERROR = 1;
	private static final int STATE_RESULT = 2;
	private static final int STATE_EMPTY = 3;
	private static final int STATE_SUGGEST = 4;
	private static final int STATE_HIDDEN = 5;
	
	private int bookListId;
	/**
	 * Trimmed keyword of the running search; search callbacks compare their key with it and drop
	 * responses that do not match.
	 */
	private String keyword = "";
	private int searchType = 0;
	
	private Handler mainHandler = null;
	private View footerView = null;
	private EditText inputView = null;
	private AnimationDrawable loadingAnimation = null;
	private View titleView;
	
	private ArrayList<BookBase> books = new ArrayList<BookBase>();
	/**
	 * Last page loaded, 0 before any result; each request asks for currentPage + 1.
	 */
	private int currentPage = 0;
	private boolean hasMore = true;
	/**
	 * Set when a request is sent and cleared when its matching response arrives, so scrolling
	 * cannot fire a second request for the same page.
	 */
	private boolean loading = false;
	
	/**
	 * onCreate replaces this instance before any list is given an adapter.
	 */
	private BaseAdapter resultAdapter = new BookItemAdapter();
	private PluginUrlParser suggestAdapter;
	
	private View resultRootView;
	private ListView resultListView;
	private ListView suggestListView;
	private View errorView;
	private View refreshView;
	private View emptyView;
	private LinearLayout retryView;
	private View clearView;
	
	/**
	 * Local count of books in the list, seeded by setBookListTotalCount and changed on each add or
	 * remove tap; new adds stop at 300.
	 */
	private int bookCount = 0;
	private ActivityBookListAddBook addBookActivity;
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer row, so with 10 books and the footer, first 5
			// plus visible 6 equals 11 and paging fires.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				// 加载更多
				if (hasMore && !loading && retryView.getVisibility() == View.GONE) {
					resultListView.setSelection(resultListView.getLastVisiblePosition());
					loadNextPage();
				}
			}
		}
	};
	
	private OnClickListener retryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 重试
			if (v == retryView) {
				loadNextPage();
			}
		}
	};
	
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Returns early while the views are not yet bound.
			if (clearView == null)
				return;
			// Old suggestions are cleared on every edit so the list never shows entries for
			// earlier text.
			if (suggestAdapter != null)
				suggestAdapter.clearSuggestInfo();
			if (s.length() == 0) {
				clearView.setVisibility(View.INVISIBLE);
				setViewState(STATE_HIDDEN);
			} else {
				// Suggestions are fetched only while the field has focus; the clear button still
				// shows for any non-empty text.
				if (inputView.isFocused()) {
					setViewState(STATE_SUGGEST);
					BookListManager.getInstance().fetchSearchSuggestWord(s.toString(), new BookListManager.FetchSuggestCallback() {
						
						@Override
						public void onFetchSuggestSuccess(final String key, final SearchSuggestion[] suggestion) {
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									// Compared ignoring case with the current text, so a late
									// response for text already edited away is dropped.
									if (key.equalsIgnoreCase(inputView.getText().toString())) {
										suggestAdapter.setSuggestInfo(key, suggestion);
									}
								}
							});
						}
						
						@Override
						public void onFetchSuggestError(int errorType, String message) {
							
						}
					});
				}
				clearView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	public BookListSearchBookFrameLayout(Context context) {
		super(context);
	}
	
	public BookListSearchBookFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Should be set before result taps, because the 300-book limit reads this count.
	 */
	public void setBookListTotalCount(int bookListTotalCount) {
		bookCount = bookListTotalCount;
	}
	
	public BookListSearchBookFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Must be called once before the view is used; until then the handler, adapters and view
	 * fields are null.
	 */
	public void onCreate(int bookListId, ActivityBookListAddBook activity) {
		this.addBookActivity = activity;
		this.bookListId = bookListId;
		mainHandler = new Handler(Looper.getMainLooper());
		resultAdapter = new BookItemAdapter();
		suggestAdapter = new PluginUrlParser(getContext());
		initViews();
	}
	
	public EditText getInputView() {
		return inputView;
	}
	
	@SuppressLint("InflateParams")
	private void initViews() {
		// Inflated without attaching, then added, so the findViewById calls below search this
		// layout.
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.book_list__search_book_result_view, this, false);
		addView(rootView);
		
		// The footer holds both the loading row and the retry row; showLoading and
		// showLoadMoreError switch between them.
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.online_loading_prompt_view, null);
		loadingAnimation = (AnimationDrawable) footerView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
		retryView = (LinearLayout)footerView.findViewById(R.id.reConnection);
		retryView.setOnClickListener(retryClickListener);
		clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
		clearView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputView.setText("");
			}
		});
		inputView = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
		inputView.addTextChangedListener(inputWatcher);
		// Only the IME search action starts a search; other actions return false and keep default
		// handling.
		inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(inputView.getText().toString());
					ret = true;
				}
				return ret;
			}
		});
		View searchView = findViewById(R.id.book_list__search_book_result_view__search_view);
		searchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search(inputView.getText().toString());
			}
		});
		
		
		titleView = findViewById(R.id.book_list__search_book_result_view__search_title);
		((TextView) titleView.findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__search_book__result_title);
		
		resultRootView = findViewById(R.id.book_list__search_book_result_view__result_root);
		resultListView = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
		APP.setPauseOnScrollListener(resultListView, scrollListener);
		// The footer is added before setAdapter, which ListView requires on older Android
		// versions.
		resultListView.addFooterView(footerView);
		resultListView.setAdapter(resultAdapter);
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getAdapter returns the wrapping adapter whose count and items include the
				// footer; the footer's item is null, so the null check below is what skips it.
				if (position < resultListView.getAdapter().getCount()) {
					View addBookView = view.findViewById(R.id.book_list__book_item_view__add);
					View deleteBookView = view.findViewById(R.id.book_list__book_item_view__delete);
					BookBase item = (BookBase)resultListView.getAdapter().getItem(position);
					if (item != null) {
						String author = "";
						// The book id is the uuid as text, or "ISBN:" plus the ISBN for a
						// BookRecord; bindBookItem derives it the same way, so button states and
						// taps refer to the same id.
						String bid = Integer.toString(item.mBookUuid);
						if (item instanceof BookDetail) {
							BookDetail tmp = (BookDetail)item;
							author = tmp.mAuthors;
						} else if (item instanceof BookRecord) {
							BookRecord tmp = (BookRecord)item;
							bid = "ISBN:" + tmp.mIsbn;
							author = tmp.mAuthors;
						}
						
						// When the activity handles the tap itself (returns true), the add and
						// remove logic below is skipped.
						if(!addBookActivity.checkAndDealWithFormDetail(item.mTitle, bid, author, item.mCoverUrl)) {
							// The limit only blocks new adds: with bookCount 300 a book already in
							// the list still takes the removal branch and the count drops to 299.
							if (!addBookActivity.hasAdd2BookList(bid) && bookCount >= 300) {
								APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
							} else if (addBookActivity.hasAdd2BookList(bid)) {
								ArrayMap<String, String> map = new ArrayMap<String, String>();
								// Analytics tag "0" marks a removal, "1" marks an add.
								map.put("tg", "0");
								map.put("page", "1");
								BEvent.event("bookPlus_search", map);
								addBookActivity.deleteBook(bid);
								--bookCount;
								// The row's buttons are flipped in place; the next bind reads the
								// state back from the activity.
								addBookView.setVisibility(View.VISIBLE);
								deleteBookView.setVisibility(View.GONE);
							} else {
								ArrayMap<String, String> map = new ArrayMap<String, String>();
								map.put("tg", "1");
								map.put("page", "1");
								BEvent.event("bookPlus_search", map);
								addBookActivity.addBook(bid);
								++bookCount;
								addBookView.setVisibility(View.GONE);
								deleteBookView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		});
		
		suggestListView = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
		suggestListView.setAdapter(suggestAdapter);
		suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Suggestion rows carry their search text in the view tag; rows with an empty or
				// missing tag do nothing.
				String key = (String) view.getTag();
				if (!TextUtils.isEmpty(key)){
					Object obj = suggestAdapter.getItem(position);
					// Type defaults to 0, the same type a typed search uses.
					int type = 0;
					if (obj instanceof  SearchSuggestion){
						SearchSuggestion suggestion = (SearchSuggestion)obj;
						type = suggestion.mType;
					}
					inputView.setText(key);
					inputView.setSelection(key.length());
					startSearch((String) view.getTag(), type);
				}
			}
		});
		
		errorView = findViewById(R.id.book_list__search_book_result_view__error);
		refreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
		refreshView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh repeats the last keyword and type, restarting from page 1.
				startSearch(keyword, searchType);
			}
		});
		
		emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
		
	}
	
	/**
	 * SUGGEST and HIDDEN only swap the result root and the suggestion list, leaving the inner
	 * views as the last full state set them.
	 */
	private void setViewState(int state) {
		switch (state) {
		case STATE_INIT:
		case STATE_RESULT:
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.VISIBLE);
			suggestListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			break;
		case STATE_ERROR:
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			resultListView.setVisibility(View.GONE);
			suggestListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			break;
		case STATE_EMPTY:
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			suggestListView.setVisibility(View.GONE);
			break;
		case STATE_SUGGEST:
			resultRootView.setVisibility(View.GONE);
			suggestListView.setVisibility(View.VISIBLE);
			break;
		case STATE_HIDDEN:
			resultRootView.setVisibility(View.VISIBLE);
			suggestListView.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Used by scrolling and retry; it requests the next page without resetting results.
	 */
	private void loadNextPage() {
		showLoading();
		requestSearch();
	}
	
	private void requestSearch() {
		loading = true;
		BookListManager.getInstance().searchBook(keyword, searchType, currentPage+1, PAGE_SIZE,  new BookListManager.SearchBookCallback() {
			
			@Override
			public void onSearchSuccess(final String key, final int page, final PagedResult<BookBase[]> data) {
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A response is used only when its keyword matches and its page is exactly
						// the next one; after a new search resets currentPage to 0, a late page-3
						// response for the old keyword is ignored.
						if (keyword.equals(key) && currentPage + 1 == page) {
							loading = false;
							loadingAnimation.stop();
							// An empty first page shows a count of 0 and the empty state; an empty
							// later page shows the retry row instead.
							if (data == null || (data.mValue.length == 0)) {
								if (currentPage == 0) {
									TextView resultCountTextView = (TextView) titleView.findViewById(R.id.common_right_content_tv);
									resultCountTextView.setText(String.format(getContext().getString(R.string.book_list__general_title__book_count), 0));
									setViewState(STATE_EMPTY);
								} else {
									showLoadMoreError();
								}
							} else {
								TextView resultCountTextView = (TextView) titleView.findViewById(R.id.common_right_content_tv);
								resultCountTextView.setText(String.format(getContext().getString(R.string.book_list__general_title__book_count), data.mTotalRecord));
								
								
								
								setViewState(STATE_RESULT);
								// The page and hasMore come from the server: page 2 of 5 leaves
								// hasMore true, page 5 of 5 sets it false and hides the footer.
								currentPage = data.mCurPage;
								hasMore = data.mCurPage < data.mTotalPage;
								
								for (BookBase info : data.mValue) {
									books.add(info);
								}
								
								if (!hasMore) {
									footerView.setVisibility(View.GONE);
								}
								resultAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
			
			@Override
			public void onSearchError(final String key, final int page) {
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A failed request shows the retry row; if no page loaded yet, the full
						// error view replaces the list.
						if (keyword.equals(key) && currentPage + 1 == page) {
							loading = false;
							showLoadMoreError();
							if (currentPage == 0) {
								setViewState(STATE_ERROR);
							}
						}
					}
				});
			}
		});
	}
	
	private void search(String keyword) {
		this.startSearch(keyword, 0);
	}
	
	/**
	 * The keyword parameter shadows the field; null or blank input shows a toast, otherwise paging
	 * is reset and page 1 is requested.
	 */
	private void startSearch(String keyword, int type) {
		if (keyword == null) {
			APP.showToast(getContext().getString(R.string.book_list_general__input_null));
			return;
		}
		keyword = keyword.trim();
		if (TextUtils.isEmpty(keyword)) {
			APP.showToast(getContext().getString(R.string.book_list_general__input_null));
		} else {
			// 清楚状态
			resetSearch();
			
			this.keyword = keyword;
			this.searchType = type;
			// 搜索
			UiUtil.hideVirtualKeyboard(getContext(), inputView);
			// 显示加载动画
			footerView.setVisibility(View.VISIBLE);
			setViewState(STATE_INIT);
			// Notified right after clearing so old results vanish before the new request returns.
			resultAdapter.notifyDataSetChanged();
			showLoading();
			requestSearch();
		}
	}
	
	/**
	 * Only local paging state is reset; responses still in flight are filtered by the keyword and
	 * page check in requestSearch.
	 */
	private void resetSearch() {
		books.clear();
		currentPage = 0;
		hasMore = true;
		loading = false;
	}
	
	private void showLoading() {
		loadingAnimation.start();
		footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
		retryView.setVisibility(View.GONE);
	}
	
	private void showLoadMoreError() {
		// Posted to the main handler, so the footer update runs on the UI thread after the current
		// message.
		mainHandler.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			loadingAnimation.stop();
        		footerView.findViewById(R.id.loadMore).setVisibility(View.GONE);
        		retryView.setVisibility(View.VISIBLE);
    		}
    	});
	}
	
	
	
	private void bindBookItem(View rootView, BookBase bookInfo, int index) {
		View bookRoot = rootView.findViewById(R.id.book_list__book_item_view__book_root);
		bookRoot.setVisibility(View.VISIBLE);
		
		ImageView icon = (ImageView) rootView.findViewById(R.id.book_list__book_item_view__book_icon);
		PlatForm platFrom = new PlatForm();
		// The icon's current drawable and the view itself are passed with a default cover resource
		// and the cover URL.
		Drawable coverDrawable = platFrom.getCoverDrawable(getContext(), R.drawable.booklist_channel_cover,  bookInfo.mTitle, "", bookInfo.mCoverUrl, icon.getDrawable(), icon);
		icon.setImageDrawable(coverDrawable);
		
		TextView bookNameView = (TextView)bookRoot.findViewById(R.id.book_list__book_item_view__book_name);
		String bookName = PATH.getBookNameNoQuotation(bookInfo.mTitle);
		bookNameView.setText( bookName);
		String author = "";
		String description = "";
		String bid = Integer.toString(bookInfo.mBookUuid);
		if (bookInfo instanceof BookDetail) {
			BookDetail tmp = (BookDetail)bookInfo;
			author = tmp.mAuthors;
			description = tmp.mDescription;
		} else if (bookInfo instanceof BookRecord) {
			BookRecord tmp = (BookRecord)bookInfo;
			author = tmp.mAuthors;
			bid = "ISBN:" + tmp.mIsbn;
			description = tmp.mDescription;
		}
		TextView authorView = (TextView)bookRoot.findViewById(R.id.book_list__book_item_view__author);
		authorView.setText(author);
		TextView addBookView = (TextView)bookRoot.findViewById(R.id.book_list__book_item_view__add);
		TextView deleteBookView = (TextView)bookRoot.findViewById(R.id.book_list__book_item_view__delete);
		
		// When opened from a detail page both buttons are hidden; taps then go to
		// checkAndDealWithFormDetail.
		if (addBookActivity.isFromDetail()) {
			addBookView.setVisibility(View.GONE);
			deleteBookView.setVisibility(View.GONE);
		} else {

			
			
			// Button backgrounds are rebuilt on every bind: red frame for add, darker red when
			// pressed, grey frame for delete.
			RoundRectDrawable addBookNormalDrawable = new RoundRectDrawable(0);
			
			addBookNormalDrawable.setFrameColor(Color.rgb(0xe8, 0x55, 0x4d));
			addBookNormalDrawable.setHasFrame(true);
			RoundRectDrawable addBookPressedDrawable = new RoundRectDrawable(0);
			
			addBookPressedDrawable.setFrameColor(Color.rgb(0xc2, 0x44, 0x3e));
			addBookPressedDrawable.setHasFrame(true);
			
			addBookView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(addBookNormalDrawable, addBookPressedDrawable));
			
			RoundRectDrawable deleteBookNormalDrawable = new RoundRectDrawable(0);
			deleteBookNormalDrawable.setFrameColor(Color.rgb(0x99,0x99,0x99));
			deleteBookNormalDrawable.setHasFrame(true);
			deleteBookView.setBackgroundDrawable(deleteBookNormalDrawable);
			
			// Button state is read from the activity on each bind, so recycled rows show the
			// current membership.
			if (addBookActivity.hasAdd2BookList(bid)) {
				addBookView.setVisibility(View.GONE);
				deleteBookView.setVisibility(View.VISIBLE);
			} else {
				addBookView.setVisibility(View.VISIBLE);
				deleteBookView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionView = (TextView)bookRoot.findViewById(R.id.book_list__book_item_view__description);
		// The description is rendered as HTML.
		descriptionView.setText(Html.fromHtml(description));
		
	}
	
	private class BookItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			return  position >= books.size() ? null : books.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0; the adapter has no stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = convertView;
			// A recycled convertView is reused and fully rebound by bindBookItem.
			final BookBase bookInfo = books.get(position);

			if (rootView == null) {
				rootView = LayoutInflater.from(getContext()).inflate(R.layout.book_list__book_item_view, parent, false);
			}
			bindBookItem(rootView, bookInfo, position);
			
			return rootView;
		}
		
	}
}
