/*
 * Searches book lists by keyword and shows paged results, with a history list when the input is
 * empty and a suggestion list while typing. Text edits reach afterTextChanged, which switches the
 * suggest list between HistoryAdapter and the suggestion adapter. A search from the keyboard, the
 * search button or a tapped row goes through doSearch, which resets paging state and calls
 * requestBookList. Result callbacks are posted to the main looper and accepted only if their key
 * and page still match keyword and currentPage + 1; they are then merged into bookList, with
 * bookIds dropping repeats. Scrolling to the footer or tapping its retry layout loads the next
 * page, and showState chooses which of the result, error, empty and suggest views are visible.
 * Tapping a result opens its detail screen, and onActivityResult copies the returned favourite and
 * like counts back into that row.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import app.booklist.service.BookListManager;
import app.booklist.service.PagedResult;
import app.book.model.SearchSuggestion;

public class ActivityBookListChannelSearch extends ActivityBase {

    /**
     * Page size sent with every search request, for the first page and for each scroll-triggered
     * load.
     */
    private static final int PAGE_SIZE = 20;

    private Handler handler = null;

    private View footerLoadingView = null;
    private EditText searchInput = null;

    private View clearInputView;

    private AnimationDrawable loadingAnimation = null;

    private View errorView;
    private View refreshView;
    private View titleView;
    private View resultRootView;

    /**
     * Results in display order across all loaded pages. SearchResultAdapter reads this list
     * directly, so each change is followed by notifyDataSetChanged on the main thread.
     */
    private ArrayList<BookListChannelItemBean> bookList = new ArrayList<>();
    /**
     * Ids already in bookList. A list that comes back again on a later page is skipped, so the
     * adapter never shows it twice.
     */
    private HashSet<String> bookIds = new HashSet<>();

    /**
     * Keyword of the current search. Response callbacks compare their key against it to drop
     * results that belong to an earlier search.
     */
    private String keyword = "";
    /**
     * Last page merged into bookList, or 0 before the first page arrives. The next request always
     * asks for currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Becomes false once the server's current page reaches its total page count. After that the
     * scroll listener stops loading more.
     */
    private boolean hasMore = true;
    /**
     * True while a page request is in flight, so the scroll listener does not start a second one.
     */
    private boolean loading = false;

    private ListView resultListView;
    private BaseAdapter resultAdapter = new SearchResultAdapter();
    /**
     * Type passed to the search call: 0 for typed keywords, or the mType of a tapped suggestion.
     * The error view's refresh button reuses it.
     */
    private int searchType = 0;
    // History
    private ListView suggestListView;
    private View emptyView;
    private final HistoryAdapter historyAdapter = new HistoryAdapter();
    /**
     * History rows shown by HistoryAdapter. The field is reassigned from BookListManager after
     * each clear or removal.
     */
    private LinkedList<String> historyList = new LinkedList<>();
    private PluginUrlParser suggestAdapter;
    private TextView clearHistoryView;
    /**
     * Retry layout inside the footer, shown after a page fails. While it is visible the scroll
     * listener does not load, so the user has to tap it.
     */
    private LinearLayout loadMoreLayout;
    /**
     * 点击某个item的索引
     */
    private int clickedPosition;
    /**
     * Values for showState. STATE_SUGGEST and STATE_HISTORY set only some of the views and leave
     * the rest as they were.
     */
    private static final int STATE_LIST = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_LIST_WITH_TITLE = 2;
    private static final int STATE_EMPTY = 3;

    private static final int STATE_SUGGEST = 4;
    private static final int STATE_HISTORY = 5;
    /**
     * Source label logged with each search event. It is set before doSearch to one of three
     * values, depending on whether the search came from typing, a history row or a suggestion.
     */
    private String searchSource = "sousuoci";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callbacks from BookListManager post through this handler, so the list and paging fields
        // are changed only on the main thread.
        handler = new Handler(Looper.getMainLooper());

        resultAdapter = new SearchResultAdapter();
        suggestAdapter = new PluginUrlParser(this);
        setContentView(R.layout.book_list_channel_search_view);
        // Sets the window background on the decor view's first child. Any failure is swallowed and
        // the default background stays.
        try {
            ((ViewGroup) (getWindow().getDecorView())).getChildAt(0).setBackgroundResource(R.drawable.drawable_common_window_background);
        } catch (Throwable e) {
        }
        initViews();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @SuppressLint("InflateParams")
    private void initViews() {

        clearInputView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        // The footer holds both the loading animation and the retry layout. It is added to the
        // result list below, so it counts in the list's item total.
        footerLoadingView = LayoutInflater.from(this).inflate(R.layout.online_loading_prompt_view, null);
        loadingAnimation = (AnimationDrawable) footerLoadingView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        loadMoreLayout = (LinearLayout) footerLoadingView.findViewById(R.id.reConnection);
        loadMoreLayout.setOnClickListener(loadMoreClickListener);

        searchInput = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        searchInput.addTextChangedListener(searchTextWatcher);
        // The keyboard search action takes the same path as the search button. Returning false for
        // other actions leaves them to the default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchKeyword(searchInput.getText().toString());
                    result = true;
                }
                return result;
            }
        });

        View searchView = findViewById(R.id.book_list__search_book_result_view__search_view);
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String key = searchInput.getText().toString();
                searchKeyword(key);
            }
        });

        titleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.common_left_title_tv);
        titleTextView.setText(R.string.book_list__search_book__result_title);

        resultRootView = findViewById(R.id.book_list__search_book_result_view__result_root);


        resultListView = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        APP.setPauseOnScrollListener(resultListView, scrollListener);
        resultListView.addFooterView(footerLoadingView);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (index >= (resultListView.getAdapter().getCount())) {
                    return;
                }
            }
        });

        // History is loaded before the adapter is attached, so HistoryAdapter's first getCount
        // already sees it.
        historyList = BookListManager.getInstance().getSearchHistory();
        suggestListView = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestListView.setAdapter(historyAdapter);
        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // The row's tag holds the text to search; HistoryAdapter stores the history string
                // there.
                String text = (String) view.getTag();
                if (!TextUtils.isEmpty(text)) {
                    // The defaults assume a history row. If the list currently uses the suggestion
                    // adapter and the item is a SearchSuggestion, its type and the suggestion
                    // source label are used instead.
                    int type = 0;
                    searchSource = "lishici";
                    if (suggestListView.getAdapter() == suggestAdapter) {
                        Object suggestObj = suggestAdapter.getItem(position);
                        if (suggestObj instanceof SearchSuggestion) {
                            type = ((SearchSuggestion) suggestObj).mType;
                            searchSource = "houxuanci";
                        }
                    }
                    // Setting the text fires afterTextChanged, which may switch to the suggest
                    // state. doSearch then calls showState(STATE_LIST), so it has to run after
                    // setText. searchSource is set first because doSearch logs it.
                    searchInput.setText(text);
                    searchInput.setSelection(text.length());
                    doSearch((String) view.getTag(), type);
                }
            }
        });

        clearHistoryView = (TextView) findViewById(R.id.searching_view__clear_history_view);
        // Two framed round-rect drawables that differ only in frame colour become the
        // clear-history button's normal and pressed backgrounds.
        RoundRectDrawable normal = new RoundRectDrawable(0);
        normal.setHasFrame(true);
        normal.setFrameColor(getResources().getColor(R.color.color_common_text_accent));
        RoundRectDrawable press = new RoundRectDrawable(0);
        press.setHasFrame(true);
        press.setFrameColor(getResources().getColor(R.color.color_common_text_accent_pressed));
        clearHistoryView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normal, press));
        clearHistoryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After clearing, the history is fetched again, and the button stays visible only
                // if entries remain. The clear event is logged only when the list came back empty.
                BookListManager.getInstance().clearSearchHistory();
                historyList = BookListManager.getInstance().getSearchHistory();
                historyAdapter.notifyDataSetChanged();
                if (historyList.size() > 0) {
                    clearHistoryView.setVisibility(View.VISIBLE);
                } else {
                    clearHistoryView.setVisibility(View.GONE);
                    BEvent.event("bklist_historyClear");
                }
            }
        });
        // At start the clear button is shown only when there is some history.
        if (historyList.size() > 0) {
            clearHistoryView.setVisibility(View.VISIBLE);
        } else {
            clearHistoryView.setVisibility(View.GONE);
        }

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
        // Retry repeats the last keyword and type. doSearch trims the keyword and rejects it if it
        // is empty.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(keyword, searchType);
            }
        });

        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);

    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_list_channel_search_title);
    }

    @Override
    public void onNavigationClick(View v) {
        goBack();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Chooses which panels are visible. STATE_LIST also hides the keyboard. STATE_HISTORY shows
     * the result root and hides the suggest list only when results exist, so with no results the
     * history list stays in view.
     */
    private void showState(int state) {

        switch (state) {
            case STATE_LIST:
                UiUtil.hideVirtualKeyboard(this, searchInput);
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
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

            case STATE_LIST_WITH_TITLE:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                resultListView.setVisibility(View.VISIBLE);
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

            // Only swaps the result root for the suggest list. The error, empty and title views
            // keep their state inside the hidden root.
            case STATE_SUGGEST:
                resultRootView.setVisibility(View.GONE);
                suggestListView.setVisibility(View.VISIBLE);
                break;

            case STATE_HISTORY:
                resultRootView.setVisibility(View.VISIBLE);
                if (bookList != null && bookList.size() > 0) {
                    suggestListView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Called by the scroll listener and by the retry tap. requestBookList asks for page
     * currentPage + 1.
     */
    private void loadNextPage() {
        showLoadingFooter();
        requestBookList();
    }

    private void requestBookList() {
        // Set before the request so the scroll listener cannot start another one. It is cleared
        // only by a matching callback or by resetSearchResult.
        loading = true;
        BookListManager.getInstance().searchBookList(keyword, searchType, currentPage + 1, PAGE_SIZE,
                new BookListManager.SearchBookListCallback() {

                    @Override
                    public void onSearchError(final String key, final int page) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Ignored unless it answers the pending request. For example, with
                                // currentPage 2 only a page-3 error for the same keyword counts.
                                // An error on the first page replaces the list with the error
                                // view.
                                if (keyword.equals(key) && (currentPage + 1) == page) {
                                    loading = false;
                                    showLoadMoreError();
                                    if (currentPage == 0) {
                                        showState(STATE_ERROR);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onSearchSuccess(final String key, final int page, final PagedResult<BookListChannelItemBean[]> result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as onSearchError. A null or empty result on page 1
                                // shows the empty view with a count of 0; on a later page it shows
                                // the retry footer.
                                if (keyword.equals(key) && (currentPage + 1) == page) {
                                    loading = false;
                                    loadingAnimation.stop();
                                    if (result == null || result.mValue.length == 0) {
                                        if (currentPage == 0) {
                                            TextView textView = (TextView) titleView.findViewById(R.id.common_right_content_tv);
                                            textView.setText(String.format(getString(R.string.booklist_search_title_count), 0));
                                            showState(STATE_EMPTY);
                                        } else {
                                            showLoadMoreError();
                                        }
                                        return;
                                    }
                                    TextView textView = (TextView) titleView.findViewById(R.id.common_right_content_tv);
                                    // The title shows the server's total record count, not the
                                    // size of bookList.
                                    textView.setText(String.format(getString(R.string.booklist_search_title_count), result.mTotalRecord));
                                    showState(STATE_LIST_WITH_TITLE);
                                    // currentPage takes the server's page number. For example,
                                    // mCurPage 3 with mTotalPage 3 leaves hasMore false, which
                                    // hides the footer so no further loads start.
                                    currentPage = result.mCurPage;
                                    hasMore = result.mCurPage < result.mTotalPage;
                                    // Skips lists whose id is already shown and keeps the order of
                                    // first arrival.
                                    for (BookListChannelItemBean newBook : result.mValue) {
                                        if (!bookIds.contains(newBook.id)) {
                                            bookIds.add(newBook.id);
                                            bookList.add(newBook);
                                        }
                                    }

                                    if (!hasMore) {
                                        footerLoadingView.setVisibility(View.GONE);
                                    }
                                    resultAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Typed searches always use type 0 and the typed-source label.
     */
    private void searchKeyword(String text) {
        searchSource = "sousuoci";
        doSearch(text, 0);
    }

    /**
     * Trims the text and stops with a toast when it is null or blank.
     */
    private void doSearch(String text, int type) {
        if (null == text) {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        } else {
            text = text.trim();
            if (TextUtils.isEmpty(text)) {
                APP.showToast(getString(R.string.book_list_general__input_null));
                return;
            }
        }
        // Resets before assigning keyword, so pending callbacks for the old keyword fail the
        // keyword check and page numbering restarts at 1.
        resetSearchResult();
        keyword = text;
        searchType = type;
        // A previous search that ran out of pages may have hidden the footer, so it is shown
        // again.
        footerLoadingView.setVisibility(View.VISIBLE);
        showState(STATE_LIST);
        // Refreshes the list now so the old search's rows disappear while the first page loads.
        resultAdapter.notifyDataSetChanged();
        showLoadingFooter();
        requestBookList();

        // History stores the trimmed text, and the event logs that text with the current source
        // label. Both happen even if the request later fails.
        BookListManager.getInstance().addSearchHistory(text);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("src", searchSource);
        map.put("word", text);
        BEvent.event("bklist_searchSrc", map);
    }

    /**
     * Clears results and paging state. hasMore true and loading false let the scroll listener
     * start loading again.
     */
    private void resetSearchResult() {
        bookList.clear();
        bookIds.clear();
        currentPage = 0;
        hasMore = true;
        loading = false;
    }

    /**
     * Starts the spinner, shows the footer's loading row and hides the retry layout.
     */
    private void showLoadingFooter() {
        loadingAnimation.start();
        footerLoadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Posted rather than run at once. Inside the error callback it therefore runs after
     * showState(STATE_ERROR).
     */
    private void showLoadMoreError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                footerLoadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void goBack() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this,0,0);
    }

    /**
     * Per-row views for SearchResultAdapter. coverKey records which cover the row currently
     * expects, and bookItem is what a tap opens.
     */
    private static class ResultViewHolder {
        private ImageView cover;
        private View titleLayout;
        private TextView titleName;
        private TextView moreView;
        private BookListChannelIconView iconView;
        private BookListItemTextView contentView;
        private String coverKey;
        private BookListChannelItemBean bookItem;
    }


    /**
     * Adapter over bookList. The ListView adds the footer separately, so getCount leaves the
     * footer out.
     */
    private class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bookList.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= bookList.size() ? null : bookList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListChannelItemBean bookItem = bookList.get(position);
            ResultViewHolder holder;
            if (convertView == null) {
                holder = new ResultViewHolder();
                convertView = View.inflate(ActivityBookListChannelSearch.this, R.layout.booklist_channel_item, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) convertView.findViewById(R.id.booklist_title_name);
                holder.moreView = (TextView) convertView.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) convertView.findViewById(R.id.booklist_pic);
                holder.contentView = (BookListItemTextView) convertView.findViewById(R.id.booklist_item_textview);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            holder.bookItem = bookItem;
            // The group title row is never used in search results.
            holder.titleLayout.setVisibility(View.GONE);

            // A position-based placeholder is shown until the cover bitmap arrives.
            holder.cover.setImageResource(ActivityBookListChannel.getBookListItemIcon(position));

            // coverKey is stored on the holder before loading, so the async response can check
            // that it still belongs to this row.
            holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(bookItem.cover);
            Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey,
                    ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_W, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_H);
            // When BitmapUtil.isRecycle rejects the cached bitmap, the icon is reset and the cover
            // is fetched. Otherwise the cached bitmap is set at once.
            if (BitmapUtil.isRecycle(cache)) {
                holder.iconView.reset();
                final ResultViewHolder viewHolder = holder;
                VolleyLoader.getInstance().get(bookItem.cover, holder.coverKey, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // A recycled row may now show another list, so the bitmap is applied only
                        // if its cache key equals the holder's current coverKey.
                        if (!BitmapUtil.isRecycle(response.mBitmap)
                                && response.mCacheKey.equals(viewHolder.coverKey)) {
                            viewHolder.iconView.setBitmapAnim(response.mBitmap);
                            viewHolder.iconView.postInvalidate();
                        }
                    }
                }, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_W, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_H);
            } else {
                holder.iconView.setBitmap(cache);
            }
            // Passes the name, the owner, the tags with a prefix label, the description, the count
            // with a unit suffix and the level with an LV prefix, then the favourite and like
            // counts as strings.
            holder.contentView.setText(bookItem.name, bookItem.owner,
                    "标签：" + bookItem.tags, bookItem.description, bookItem.count + "本",
                    "LV" + bookItem.userLevel, "" + bookItem.favNum, "" + bookItem.like);

            // The listener is set again on every bind, so the captured position matches the bound
            // item. clickedPosition records it for onActivityResult. Exceptions from launching or
            // logging are swallowed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultViewHolder holder = (ResultViewHolder) v.getTag();
                    try {
                        clickedPosition = position;
                        BookListActivityLauncher.startActivityBookListDetailForResult(ActivityBookListChannelSearch.this, holder.bookItem.id);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("pos", String.valueOf(position));
                        map.put("bklist", holder.bookItem.id);
                        BEvent.event("searchresult_view", map);
                    } catch (Exception e) {
                    }
                }
            });

            return convertView;
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last item, the footer, is visible. For example, firstVisibleItem 15
            // plus 6 visible items equals 21 in total: 20 results plus the footer.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > 0)) {
                if (hasMore && !loading) {
                    // While the retry layout is showing, a failed page waits for a tap instead of
                    // retrying on every scroll event.
                    if (loadMoreLayout.getVisibility() == View.GONE) {
                        resultListView.setSelection(resultListView.getLastVisiblePosition());
                        loadNextPage();
                    }
                }
            }

        }
    };




    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the footer's retry layout uses this listener; the check ignores any other view.
            if (v == loadMoreLayout) {
                loadNextPage();
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Any previous suggestions are cleared on every edit before the list is rebuilt below.
            if (clearInputView != null) {
                if (suggestAdapter != null) {
                    suggestAdapter.clearSuggestInfo();
                }
                // Empty input shows the history: HistoryAdapter is swapped in, the clear icon is
                // hidden and showState(5) applies STATE_HISTORY. The clear-history button appears
                // only if the history list ends up visible.
                if (s.length() == 0) {

                    suggestListView.setAdapter(historyAdapter);
                    historyAdapter.notifyDataSetChanged();
                    clearInputView.setVisibility(View.INVISIBLE);
                    showState(5);
                    if (suggestListView.isShown()) {
                        clearHistoryView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                } else {
                    // For non-empty input, the suggestion adapter starts with local history
                    // entries that match the text. Remote suggestions replace them when they
                    // arrive.
                    clearHistoryView.setVisibility(View.GONE);
                    suggestListView.setAdapter(suggestAdapter);
                    String keyWord = searchInput.getText().toString();
                    suggestAdapter.setSuggestInfo(keyWord, BookListManager.getInstance().searchHistory(s.toString()));
                    // Remote suggestions are fetched only while the input has focus. showState(4)
                    // applies STATE_SUGGEST.
                    if (searchInput.isFocused()) {
                        showState(4);
                        BookListManager.getInstance().fetchSearchSuggestWord(s.toString(), new BookListManager.FetchSuggestCallback() {

                            @Override
                            public void onFetchSuggestSuccess(final String key, final SearchSuggestion[] suggestions) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A reply is applied only if its key still matches the
                                        // current input, ignoring case, so slow replies for older
                                        // text are dropped.
                                        if (key.equalsIgnoreCase(searchInput.getText().toString())) {
                                            suggestAdapter.setSuggestInfo(key, suggestions);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFetchSuggestError(int code, String message) {

                            }
                        });
                    }

                    clearInputView.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Lists historyList rows, each with a delete icon. Each row's tag is set to its text, which
     * the suggest list's click listener reads.
     */
    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(ActivityBookListChannelSearch.this, R.layout.searching_view__content_item_view, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.searching_view__content_item_view__title);
            title.setText(historyList.get(position));
            title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon), null, null, null);

            ImageView delete = (ImageView) convertView.findViewById(R.id.searching_view__content_item_view__delete);
            delete.setVisibility(View.VISIBLE);
            // The delete icon's tag carries the row's position at bind time. That position selects
            // the entry to remove in BookListManager.
            delete.setTag(position);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int position = (Integer) v.getTag();
                    BookListManager.getInstance().removeSearchHistory(position);
                    // historyList is fetched again after the removal, and the clear-history button
                    // is shown only if entries remain.
                    historyList = BookListManager.getInstance().getSearchHistory();
                    if (historyList.size() > 0) {
                        clearHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                }
            });

            convertView.setTag(historyList.get(position));

            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4353 is handled here. The extras "collect" and "doLike" default to -1,
        // meaning no change; other values overwrite favNum and like of the row at clickedPosition.
        switch (requestCode) {
            case 4353:
                if (null != data) {
                    int collect = data.getIntExtra("collect", -1);
                    // 点赞
                    int doLike = data.getIntExtra("doLike", -1);
                    // The guard covers a result list that was reset or became shorter since the
                    // tap.
                    if (null != bookList && bookList.size() > clickedPosition) {
                        BookListChannelItemBean clickedItem = bookList.get(clickedPosition);
                        if (null == clickedItem || resultAdapter == null) {
                            return;
                        }
                        if (collect != -1) {
                            clickedItem.favNum = collect;
                        }
                        if (doLike != -1) {
                            clickedItem.like = doLike;
                        }
                        resultAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;

        }
    }

}
