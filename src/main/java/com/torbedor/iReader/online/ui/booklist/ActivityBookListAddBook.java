/*
 * Lets the user pick books from their cloud shelf to add to one book list, whose id comes in
 * through the launching Intent. Cloud shelf pages are fetched one at a time into cloudBooks and
 * shown in a ListView whose footer serves as both loading indicator and retry button; stopping a
 * scroll on the last row fetches the next page. Taps toggle book ids in the pending addBookIds
 * list, which is also reachable through the public addBook, deleteBook and hasAdd2BookList, and
 * this activity is handed to the search view in onCreate. Pending ids are sent to BookListManager
 * from the toolbar menu or on closing; when opened with FROM_BOOKLIST_DETAIL, a tap instead
 * returns that book as the result.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import app.booklist.service.BookListManager;
import app.cloud.sync.CloudSyncManager;
import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Intent keys BOOK_LIST_ID, BOOK_LIST_NAME, BOOK_LIST_BOOK_COUNT and FROM_SOURCE configure the
 * screen; the ARG_BOOK_* keys name the extras of the result Intent built by returnBookToDetail.
 */
public class ActivityBookListAddBook extends ActivityBase {
    public static final String BUNDLE = "bundle";
    public static final String BOOK_LIST_ID = "BOOK_LIST_ID";
    public static final String BOOK_LIST_BOOK_COUNT = "BOOK_LIST_BOOK_COUNT";
    public static final String BOOK_LIST_NAME = "BOOK_LIST_NAME";
    public static final String ARG_BOOK_NAME = "bookName";
    public static final String ARG_BOOK_AUTHOR = "bookAuthor";
    public static final String ARG_BOOK_BOOKID = "bookId";
    public static final String ARG_BOOK_COVERURL = "coverUrl";
    public static final String FROM_SOURCE_STRING = "FROM_SOURCE";
    /**
     * Default for fromSource when the Intent has no FROM_SOURCE extra; it matches none of the
     * FROM_* values, so a user-requested close takes the submit-then-open-detail path in finish.
     */
    private static final int NO_VALUE = -1;

    /**
     * 由浏览详情页进入
     */
    public static final int FROM_BOOKLIST_DETAIL = 1;
    /**
     * 由编辑书单进入
     */
    public static final int FROM_BOOKLIST_DETAIL_EDIT = 2;
    /**
     * 由自己创建书单进入
     */
    public static final int FROM_BOOKLIST_DETAIL_SELF = 3;

    private PlayTrendsView playTrendsView;
    private TextView bookCountView;
    private View cloudView;
    private BookListSearchBookFrameLayout searchView;
    private View emptyView;
    private ListView bookListView;
    private BaseAdapter adapter;
    private LinearLayout footerView;
    /**
     * Retry button inside the footer; while it is visible, scroll-triggered loading is suppressed,
     * so only a tap on it fetches again.
     */
    private LinearLayout reConnectView;

    private String bookListName = "";

    /**
     * Next 1-based cloud shelf page to request; it only advances after a successful load, so a
     * retry asks for the same page.
     */
    private int currentPage;
    private int bookListId;
    /**
     * Books in the list as passed in, then moved by one on each toggle in the item click handler;
     * a new book cannot be added once it reaches 300.
     */
    private int bookCount;
    /**
     * Set while a scroll-triggered page request is in flight so reaching the end again does not
     * start a second one.
     */
    private boolean loadingMore = false;

    //云书架为空时，置为true
    private boolean showingEmptySearch = false;
    //只有通过左上角的回退或者保存按钮关闭时置为true
    private boolean finishRequested = false;
    private ArrayList<CloudBook> cloudBooks = new ArrayList();
    /**
     * Ids of books chosen but not yet submitted, in tap order and without duplicates; cleared
     * after a successful submit.
     */
    private ArrayList<String> addBookIds = new ArrayList();

    private View.OnClickListener reConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //重试按钮点击事件
            if (v == reConnectView) {
                // Requests currentPage again; showLoadingFooter inside loadCloudBooks hides this
                // button and shows the loading view.
                loadCloudBooks();
            }
        }
    };

    /**
     * 用户来源标示
     */
    private int fromSource = NO_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent bundle = getIntent();
        if (bundle != null) {
            // A missing BOOK_LIST_ID reads as 0, which is caught below.
            bookListId = bundle.getIntExtra(BOOK_LIST_ID, 0);
            bookListName = bundle.getStringExtra(BOOK_LIST_NAME);
            bookCount = bundle.getIntExtra(BOOK_LIST_BOOK_COUNT, 0);
            fromSource = bundle.getIntExtra(FROM_SOURCE_STRING,NO_VALUE);
        }

        if (savedInstanceState != null) {
            // On recreation the saved id replaces the one from the Intent.
            bookListId = savedInstanceState.getInt(BOOK_LIST_ID);
            bookListName = bundle.getStringExtra(BOOK_LIST_NAME);
        }

        // Without a list id there is nothing to add to; finishRequested is still false here, so
        // finish goes through finishWithAnimation.
        if (bookListId == 0) {
            finish();
        }

        setContentView(R.layout.book_list__add_book_view);
        cloudView = findViewById(R.id.book_list__add_book_view__cloud);
        searchView = findViewById(R.id.book_list__add_book_view__search);
        // The search view gets the list id and this activity; the count is only forwarded when the
        // Intent supplied a nonzero one.
        searchView.onCreate(bookListId, this);
        if (bookCount != 0) {
            searchView.setBookListTotalCount(bookCount);
        }
        bookListView = findViewById(R.id.book_list__add_book_view__cloud_book_list);
        emptyView = findViewById(R.id.book_list__add_book_view__empty);
        TextView titleView = findViewById(R.id.common_left_title_tv);
        titleView.setText(R.string.book_list__cloud_book_shelf__title);
        bookCountView = findViewById(R.id.common_right_content_tv);

        View inputTextView = findViewById(R.id.book_list__add_book_view__input_view);
        RoundRectDrawable drawable = new RoundRectDrawable(0);
        drawable.setFrameColor(Color.rgb(204, 204, 204));
        drawable.setHasFrame(true);

        // Tapping the placeholder input swaps the cloud list for the search panel and opens the
        // keyboard on its real input; handleBackPress reverses this.
        inputTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                cloudView.setVisibility(View.GONE);
                UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, searchView.getInputView());
            }
        });

        inputTextView.setBackgroundDrawable(drawable);
        // Must be set before setupBookList, which starts the first page request.
        currentPage = 1;
        setupBookList();
    }

    /**
     * True when at least one selected book has not been submitted yet.
     */
    protected boolean hasPendingAddBooks() {
        return addBookIds != null && addBookIds.size() > 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(BOOK_LIST_ID, bookListId);
        outState.putString(BOOK_LIST_NAME, bookListName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    public void addBook(String bookId) {
        addPendingBook(bookId);
    }

    public void deleteBook(String bookId) {
        removePendingBook(bookId);
    }

    /**
     * Linear scan of the pending ids; bookId must not be null since equals is called on it.
     */
    public boolean hasAdd2BookList(String bookId) {
        for (String id : addBookIds) {
            if (bookId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void handleBackPress() {
        // Back first closes the search panel, unless it is the empty-shelf search, where there is
        // no list to return to; otherwise the close is marked as user-requested.
        if (searchView.getVisibility() == View.VISIBLE && !showingEmptySearch) {
            UiUtil.hideVirtualKeyboard(this, searchView.getInputView());
            searchView.setVisibility(View.GONE);
            cloudView.setVisibility(View.VISIBLE);
        } else {
            finishRequested = true;
            finish();
        }
    }

    @Override
    public void finish() {
        // A user-requested close from a screen opened without any FROM_* source submits the
        // pending ids and, on success or failure alike, closes and opens the book list's detail
        // page. Every other close, including the one from returnBookToDetail, goes through
        // finishWithAnimation, which does not wait for the submit.
        if (finishRequested && !isFromDetail()  && !isFromDetailEdit() && !isFromDetailSelf() ) {
        	submitPendingBooks(new BookListManager.AddBookCallback() {

				@Override
				public void onAddBookSuccess() {
					// super.finish is called directly because this.finish would re-enter this
					// branch, as finishRequested is still true.
					ActivityBookListAddBook.super.finish();
					BookListActivityLauncher.startActivityBookListDetail(ActivityBookListAddBook.this, bookListId + "");
				}

				@Override
				public void onAddBookError(int errCode, String stateMsg) {
					APP.showToast(stateMsg);
					ActivityBookListAddBook.super.finish();
					BookListActivityLauncher.startActivityBookListDetail(ActivityBookListAddBook.this, bookListId + "");
				}
			});
        } else {
            finishWithAnimation();
        }
    }

    private void setupBookList() {
        // The footer is added before the adapter and before the first load, because
        // showLoadingFooter and the scroll listener read footerView and reConnectView.
        ensureFooterView();
        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every piece of row state below is reset on each call,
                // including the cover drawable and button visibility.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityBookListAddBook.this)
                            .inflate(R.layout.book_list__clound_book_item_view, parent, false);
                }
                final CloudBook book = (CloudBook) getItem(position);
                if (book != null) {
                    View bookRootView = convertView.findViewById(R.id.book_list__clound_book_item_view__book_root);
                    bookRootView.setVisibility(View.VISIBLE);
                    String name = PATH.getBookNameNoQuotation(book.getBookName());
                    ImageView bookIcon = convertView.findViewById(R.id.book_list__clound_book_item_view__book_icon);
                    // The cover file is looked up by the quote-stripped book name; the default
                    // cover's size sets both the cache lookup and the download size.
                    String fileapth = PATH.getCoverDir() + name + ".jpg";
                    Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.booklist_channel_cover);
					int wid = defaultBitmap.getWidth();
					int hei = defaultBitmap.getHeight();
                    Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fileapth, wid, hei);
                    DrawableCover	mDrawableCover;
                    // A recycled row keeps its DrawableCover, which is reused; only a fresh row
                    // gets a new one built on the default bitmap.
                    if (null != bookIcon.getDrawable() && bookIcon.getDrawable() instanceof DrawableCover) {
                    	mDrawableCover = (DrawableCover) bookIcon.getDrawable();
    				} else {
    					mDrawableCover = new DrawableCover(ActivityBookListAddBook.this, null, defaultBitmap, null, book.mResType);
    					bookIcon.setImageDrawable(mDrawableCover);
    				}
					// The current path is stored on the drawable so the async callbacks below can
					// tell whether the row still shows this book.
					mDrawableCover.mCoverPath = fileapth;
					// No usable cached bitmap: restart the cover animation and download the cover
					// by book id into the cache path.
					if(BitmapUtil.isRecycle(bitmap)){
						mDrawableCover.resetAnim(bookIcon);
						String bookId = String.valueOf(book.mBookId);
						if(!StringUtil.isEmpty(bookId)){
							String url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
							final DrawableCover coverDrawable = mDrawableCover;
							VolleyLoader.getInstance().get(url, mDrawableCover.mCoverPath, 
									new ImageListener() {

										@Override
										public void onErrorResponse(ErrorVolley error) {
											// Only falls back to the default cover if the failed
											// request is for the path the row shows now; a
											// recycled row may already show another book.
											if (error != null && error.mCacheKey.equals(coverDrawable.mCoverPath)) {
												Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.book_cover_default);
												coverDrawable.resetDefaultBitmap(defaultBitmap);
												coverDrawable.invalidateSelf();
											}
										}

										@Override
										public void onResponse(ImageContainer response, boolean isImmediate) {
											// Drops recycled bitmaps and responses for a path the
											// row no longer shows, e.g. a slow download finishing
											// after the row was reused for another book.
											if (BitmapUtil.isRecycle(response.mBitmap) || !response.mCacheKey.equals(coverDrawable.mCoverPath)) {
												return;
											}
											coverDrawable.setCoverAnim(response.mBitmap, bookIcon);
											coverDrawable.invalidateSelf();
										}
									}, wid, hei);
						}
					}else{
						mDrawableCover.setCover(bitmap);
						mDrawableCover.invalidateSelf();
					}
                    
                    TextView bookNameView = bookRootView.findViewById(R.id.book_list__clound_book_item_view__book_name);
                    bookNameView.setText(name);
                    TextView authorView = bookRootView.findViewById(R.id.book_list__clound_book_item_view__author);
                    authorView.setText(book.mAuthor);
                    final View addBookView = convertView.findViewById(R.id.book_list__clound_book_item_view__add);
                    final View deleteBookView = convertView.findViewById(R.id.book_list__clound_book_item_view__delete);
					
					// Opened from the detail page, a tap returns the book, so neither add nor
					// delete button is shown.
					if (isFromDetail()) {
		            	
		            	addBookView.setVisibility(View.GONE);
		                deleteBookView.setVisibility(View.GONE);
		            	
		            } else {
		            	
		            	RoundRectDrawable drawable = new RoundRectDrawable(0);
		                drawable.setFrameColor(Color.rgb(232, 85, 77));
		                drawable.setHasFrame(true);
		                
		                RoundRectDrawable pressDrawable = new RoundRectDrawable(0);
		                pressDrawable.setFrameColor(Color.rgb(194, 68, 62));
		                pressDrawable.setHasFrame(true);
		                addBookView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(drawable, pressDrawable));
		               
		                RoundRectDrawable openBookNormalDrawable = new RoundRectDrawable(0);
		                openBookNormalDrawable.setFrameColor(Color.rgb(153, 153, 153));
		                openBookNormalDrawable.setHasFrame(true);
		                deleteBookView.setBackgroundDrawable(openBookNormalDrawable);
		                
		                // Button state follows the pending list, so a recycled row shows add or
		                // delete for its current book, not the previous one.
		                if (hasAdd2BookList(String.valueOf(book.mBookId))) {
		                    addBookView.setVisibility(View.GONE);
		                    deleteBookView.setVisibility(View.VISIBLE);
		                } else {
		                    addBookView.setVisibility(View.VISIBLE);
		                    deleteBookView.setVisibility(View.GONE);
		                }
		            }
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Ids are not used by this screen; every item reports 0.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                // Positions past the data, such as the footer row at index cloudBooks.size(), give
                // null; callers check for it.
                if (position >= cloudBooks.size()) {
                    return null;
                }
                return cloudBooks.get(position);
            }

            @Override
            public int getCount() {
                return cloudBooks.size();
            }
        };

        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer taps reach here too and give null from getItem, so every step below
                // checks book.
                final CloudBook book = (CloudBook) adapter.getItem(position);
                // In detail-source mode the tap closes the screen with this book as the result and
                // nothing else runs; the cover URL is passed empty.
                if(book != null && checkAndDealWithFormDetail(book.getBookName(), String.valueOf(book.mBookId), book.mAuthor, "")){
					return;
				}
                
                // Adding is blocked at 300 books, but removing is still allowed: with bookCount
                // 300 an unselected book shows the toast, while a selected one is removed and
                // bookCount drops to 299.
                if(book != null && !hasAdd2BookList(String.valueOf(book.mBookId)) && bookCount >= 300){
                	APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
                	return;
                }
                
                final View addBookView = view.findViewById(R.id.book_list__clound_book_item_view__add);
                final View deleteBookView = view.findViewById(R.id.book_list__clound_book_item_view__delete);
                if (book != null) {
                    // Toggle: a pending id is removed and its add button shown again, otherwise
                    // the id is added; bookCount follows each toggle. The analytics event differs
                    // only in tg, 0 for removal and 1 for adding.
                    if (hasAdd2BookList(String.valueOf(book.mBookId))) {
                    	
                    	 ArrayMap<String, String> map = new ArrayMap<String, String>();
         		        map.put("tg", "0");
         		        map.put("page", "2");
         		        BEvent.event("bookPlus_search", map);
                    	
                        deleteBook(String.valueOf(book.mBookId));
                        bookCount--;
                        addBookView.setVisibility(View.VISIBLE);
                        deleteBookView.setVisibility(View.GONE);
                    } else {
                    	ArrayMap<String, String> map = new ArrayMap<String, String>();
         		        map.put("tg", "1");
         		        map.put("page", "2");
         		        BEvent.event("bookPlus_search", map);
                        addBook(String.valueOf(book.mBookId));
                        bookCount++;
                        addBookView.setVisibility(View.GONE);
                        deleteBookView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Emptied before the first request so pages are appended starting from page 1.
        cloudBooks.clear();
        loadCloudBooks();

        APP.setPauseOnScrollListener(bookListView, new AbsListView.OnScrollListener() {

            private int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                // Loads the next page only when scrolling stops on the last data row, the footer
                // is still attached (more pages remain), no load is running and the retry button
                // is hidden.
                if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE) && (lastVisiblePosition == adapter.getCount() - 1)
                        && (bookListView.getFooterViewsCount() > 0) && !loadingMore
                        && reConnectView.getVisibility() == View.GONE) {
                    loadingMore = true;
                    loadCloudBooks();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Subtracts one more than the usual last index to skip the footer row. Example:
                // first 10 and visible 6 give 14; with 15 books, 14 equals count minus 1, so a
                // load can start.
                lastVisiblePosition = firstVisibleItem + visibleItemCount - 1 - 1;

            }
        });
    }

    /**
     * Only when opened with FROM_BOOKLIST_DETAIL does this return the book, close the screen and
     * give true; otherwise it does nothing and gives false.
     */
    public boolean checkAndDealWithFormDetail(String bookName, String bookId, String author, String coverUrl) {
        if(isFromDetail()){
            returnBookToDetail( bookName, bookId, author,  coverUrl);
            return true;
        }
        return false;
    }
    
    /**
     * @return 是否从详情页面跳转进来的
     */
	public boolean isFromDetail() {
		return fromSource == FROM_BOOKLIST_DETAIL;
	}
	
	/**
	 * 是否从书单编辑状态进入的
	 */
	public boolean isFromDetailEdit() {
		return fromSource == FROM_BOOKLIST_DETAIL_EDIT;
	}
	
	/**
	 * 是否由自己创建书单，进入添加书籍入口
	 */
	public boolean isFromDetailSelf() {
		return fromSource == FROM_BOOKLIST_DETAIL_SELF;
	}
	

    /**
     * The result code is FROM_BOOKLIST_DETAIL itself; finishRequested is false here, so finish
     * closes via finishWithAnimation.
     */
    private void returnBookToDetail(String bookName, String bookId, String author, String coverUrl) {
        Intent intent = new Intent();
        intent.putExtra(ARG_BOOK_NAME, bookName);
        intent.putExtra(ARG_BOOK_BOOKID, bookId);
        intent.putExtra(ARG_BOOK_AUTHOR, author);
        intent.putExtra(ARG_BOOK_COVERURL, coverUrl);
        setResult(FROM_BOOKLIST_DETAIL, intent);
        finish();
    }

    private void loadCloudBooks() {
        // The success callback hands the page to onCloudBooksLoaded, which posts its work, so
        // loadingMore is cleared before the new rows are appended.
        showLoadingFooter();
        CloudSyncManager.getInstance().loadCloudShelf(new ResultCallback<CloudBook>() {

            @Override
            public void onFinish(int type, List<CloudBook> result, int countPage,
                                 int total) {
                onCloudBooksLoaded(result, countPage, total);
                loadingMore = false;
                APP.hideProgressDialog();

            }

            @Override
            public void onError(String error) {
                // On error currentPage is unchanged and the footer switches to the retry button.
                loadingMore = false;
                APP.showToast(R.string.tip_net_error);
                showLoadError();
                APP.hideProgressDialog();
            }
        }, currentPage);
    }

    private void onCloudBooksLoaded(final List<CloudBook> arrayList, final int countPage, final int total) {
        // Applied on the activity's handler. An empty first page switches to the empty-shelf
        // search; an empty later page only advances currentPage.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                // The header shows total from the callback, not the number of books loaded so far.
                bookCountView.setText(String.format(getResources().getString(R.string.book_list__general_title__book_count), total));
                if ((arrayList == null || arrayList.isEmpty()) && (adapter.getCount() == 0)) {
                    //云书架没有书籍时，显示搜索
                    showEmptySearch();
                } else {
                    int size = arrayList != null ? arrayList.size() : 0;
                    for (int i = 0; i < size; i++) {
                        CloudBook book = arrayList.get(i);
                        String filepath = book.getFilePath();
                        // Sets mStatus to 4 if the book's file exists locally, to 1 if the
                        // download manager reports downloadStatus 1, and otherwise leaves it as
                        // received.
                        if (FILE.isExist(filepath)) {
                            book.mStatus = 4;
                        } else {
                            DOWNLOAD_INFO info = EbookDownloadManager.getInstance().getDownloadInfo(filepath);
                            if (info != null && info.downloadStatus == 1) {
                                book.mStatus = 1;
                            }
                        }
                    }

                    // Last page reached: removing the footer stops further scroll loads. Example:
                    // with countPage 3, loading page 3 removes it and currentPage becomes 4.
                    if (currentPage >= countPage) {
                        removeFooterView();
                    }

                    if (arrayList != null) {
                        for (CloudBook cDownloadBook : arrayList) {
                            cloudBooks.add(cDownloadBook);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    currentPage++;
                }
            }
        });
    }

    private void showEmptySearch() {
        // The search panel replaces the whole screen, and this flag makes back close the screen
        // instead of returning to the empty list.
        showingEmptySearch = true;
        cloudView.setVisibility(View.GONE);
        bookListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
        UiUtil.requestVirtualKeyboard(this, searchView.getInputView());
    }

    @SuppressLint("InflateParams")
    private void ensureFooterView() {
        // Inflated only once; the footer holds both the loading view and the retry button.
        if (bookListView.getFooterViewsCount() <= 0) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            footerView = (LinearLayout) inflater.inflate(R.layout.cloud_note_book_footer, null);
            reConnectView = footerView.findViewById(R.id.reConnection);
            bookListView.addFooterView(footerView);
            reConnectView.setOnClickListener(reConnectClickListener);
        }
    }

    private void removeFooterView() {
        int count = bookListView.getFooterViewsCount();
        if (count != 0) {
            // footerView itself is kept, so showLoadingFooter and showLoadError still find their
            // views after removal.
            bookListView.removeFooterView(footerView);
        }
    }

    private void showLoadingFooter() {
        View loadingView = footerView.findViewById(R.id.loadMore);
        loadingView.setVisibility(View.VISIBLE);
        reConnectView.setVisibility(View.GONE);
    }

    private void showLoadError() {
        // Posted to the handler like the page result, so it applies after any list update already
        // queued.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                View loadingView = footerView.findViewById(R.id.loadMore);
                loadingView.setVisibility(View.GONE);
                reConnectView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addPendingBook(String bookId) {
        // Ignores ids already pending, keeping addBookIds free of duplicates.
        for (String id : addBookIds) {
            if (bookId.equals(id)) {
                return;
            }
        }
        addBookIds.add(bookId);
    }

    private void removePendingBook(String bookId) {
        for (String id : addBookIds) {
            if (bookId.equals(id)) {
                addBookIds.remove(id);
                // Stops right after removing so the for-each iterator is not advanced over the
                // changed list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    private void submitPendingBooks(final BookListManager.AddBookCallback listener) {
        // Sends all pending ids in one request. With none pending it calls the listener's success
        // at once, on the calling thread, and makes no request. Results are posted to the main
        // looper: success clears the ids then notifies; failure keeps them for another try when
        // there is a listener, or clears them when there is none.
        ArrayList<String> books = addBookIds;
        if (books == null || books.size() == 0) {
            if (listener != null) {
                listener.onAddBookSuccess();
            }
            return;
        }
        // Array copy of the ids in the order they were selected.
        String[] bookIds = new String[books.size()];
        int index = 0;
        for (String bookId : books) {
            bookIds[index] = bookId;
            index++;
        }
        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        BookListManager.getInstance().addBookToBookList(bookListId, bookIds, new BookListManager.AddBookCallback() {
            @Override
            public void onAddBookSuccess() {
                APP.hideProgressDialog();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addBookIds.clear();
                        if (listener != null) {
                            listener.onAddBookSuccess();
                        }
                    }
                });
            }

            @Override
            public void onAddBookError(int errCode, String stateMsg) {
                APP.hideProgressDialog();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAddBookError(errCode, stateMsg);
                        } else {
                            addBookIds.clear();
                        }
                    }
                });
            }
        });
    }

    private void finishWithAnimation() {
        // The submit is started but not awaited: the screen closes at once, and with no listener a
        // failure just clears the pending ids.
        submitPendingBooks(null);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
    
    /**
     * 由不同入口进入添加书籍后，关闭返回值
     * @param isAddBook 是否添加了书籍
     */
    private void setResultForSource(boolean isAddBook){
    	// Sets a result code only when books were added and the source was editing or own-list
    	// creation; other sources leave the result unchanged.
    	if(isAddBook && fromSource == FROM_BOOKLIST_DETAIL_EDIT){
			setResult(4358);
		}
    	if(isAddBook && fromSource == FROM_BOOKLIST_DETAIL_SELF){
			setResult(4359);
		}
    }

    @Override
    public void assembleToolbar() {
        // Title is the list name from the Intent; the submit menu is only offered when not opened
        // from the detail page.
        mToolbar.setTitle(bookListName);
        mToolbar.setTitleTextColor(Color.rgb(230, 86, 78));
        if (!isFromDetail()) {
            mToolbar.inflateMenu(R.menu.menu_booklist_addbook);
        }
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(playTrendsView);
        // The audio play indicator is created with each toolbar and registered with
        // AudioPlayEntryUtils.
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
    	
    	// Analytics: num is the pending count before submitting, page is 1 while the search panel
    	// shows and 2 for the cloud list.
    	ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("num", "" + addBookIds.size());
        if (searchView.getVisibility() == View.VISIBLE) {
            map.put("page", "1");
        } else {
        	map.put("page", "2");
        }
        BEvent.event("bookPlus_submit", map);
      
        // Captured before submitting, because a successful submit clears addBookIds.
        final boolean isAddBook = hasPendingAddBooks();
        // On success finish runs with finishRequested set. Trace for a screen with no source:
        // finish submits again, now with an empty list, so success fires at once, the activity
        // closes and the detail page opens. For the edit or self sources finish goes through
        // finishWithAnimation instead. On failure the screen stays open with the ids still
        // pending.
        submitPendingBooks(new BookListManager.AddBookCallback() {
            @Override
            public void onAddBookSuccess() {
            	setResultForSource( isAddBook);
            	finishRequested = true;
                finish();
            }

            @Override
            public void onAddBookError(int errCode, String stateMsg) {
            	//点击完成按钮，如果提交失败的话
            	APP.showToast(stateMsg);
            }
        });
        // Returns without waiting for the request to complete.
        return super.onToolMenuItemClick(item);
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void onNavigationClick(View view) {
        // The toolbar's back arrow behaves the same as the system back key.
        handleBackPress();
    }
}
