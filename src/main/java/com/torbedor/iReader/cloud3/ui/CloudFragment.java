/*
 * Builds the cloud shelf screen in code: a search field with an edit toggle, a tab row, a
 * ViewPager with one list page per adapter, and an edit bar that starts hidden. The four adapters
 * sit in adapters in PAGE_ order, and emptyViews holds each page's empty text at the same index,
 * so one page number indexes both. The presenter loads the data and answers through the callbacks
 * and the bind methods. Those methods drop results of an older search and set the page's list.
 * Select all, add and delete in the edit bar act on the adapter of the page shown.
 */
package com.torbedor.iReader.cloud3.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.cloud3.vo.ICloudBookStatus;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.CloudPresenter;

import java.util.ArrayList;
import java.util.List;

import app.cloud.CloudBookDatabase;
import app.cloud.book.CloudBookManager;
import app.cloud.sync.CloudHelper;

/**
 * The cloud shelf: pages for the books, the bought audio albums, the notebooks and the reserved
 * books kept in the account, a search over all of them, and an edit mode to add the selected ones
 * to the bookshelf or delete them.
 */
public class CloudFragment extends BaseFragment<CloudPresenter> {

    /**
     * Page indexes; they must match the order in which onCreateView adds the adapters, which is
     * also the pager's page order.
     */
    private static final int PAGE_BOOK = 0;
    private static final int PAGE_ALBUM = 1;
    private static final int PAGE_NOTEBOOK = 2;
    private static final int PAGE_RESERVE = 3;
    /** The server found the clicked reserved book bought. */
    private static final int MSG_BOOK_ASSET = 920016;
    /** A book download finished, or failed (EbookDownloadTask). */
    private static final int MSG_DOWNLOAD_DONE = 122;
    /**
     * Both download codes are handled together in handleMessage and differ only in the status
     * written to the book.
     */
    private static final int MSG_DOWNLOAD_FAILED = 120;

    /** Told how adding the selected rows to the bookshelf goes: 0 started, 1 stopped, 2 done. */
    public interface AddBookShelfListener {
        void onAddBookShelfEvent(int event);
    }

    /** Each search stamps its lists; a list of an older search is not shown. */
    public int mBookChangeDataTag;
    /**
     * None of the four tags is changed in this class; they are public and compared in isStale when
     * a search result arrives.
     */
    public int mAlbumChangeDataTag;
    public int mNotebookChangeDataTag;
    public int mReserveChangeDataTag;
    /** Sort orders: 0 by time, 1 by name (books: 1 bought, 2 free), 2 not on the shelf. */
    public int mAlbumSort;
    public int mNotebookSort;
    public int mReserveSort;
    private int mBookSort;
    /** The reserved book whose buy page was opened, checked again on return. */
    public CloudReserveBean.ReserveBookItem mClickBook;

    private ViewPager viewPager;
    /**
     * Indexed by page number and filled once in onCreateView; until then it is empty, and the bind
     * methods return early.
     */
    private final List<CloudBaseAdapter> adapters = new ArrayList<CloudBaseAdapter>();
    /**
     * Same indexing as adapters; showEmpty checks the index because a result can arrive before the
     * pages are built.
     */
    private final List<TextView> emptyViews = new ArrayList<TextView>();
    private final List<TextView> tabs = new ArrayList<TextView>();
    private EditText searchEdit;
    private TextView editButton;
    private View editBar;
    private TextView addButton;

    /**
     * The presenter is set here, so mPresenter is ready when onCreateView hands it to each
     * adapter.
     */
    public CloudFragment() {
        setPresenter(new CloudPresenter(this));
    }

    /**
     * A cursor result is turned into CloudBook objects in bindCloudBookList. Both onSuccess forms
     * pass isSearch false, so they are never dropped as stale.
     */
    public final CloudBookManager.BookShelfCallback mBookCallback = new CloudBookManager.BookShelfCallback() {
        @Override
        public void onSuccess(Cursor cursor, List<String> ids) {
            bindCloudBookList(cursor, null, false, mBookChangeDataTag);
        }

        @Override
        public void onFail() {
            // Only the empty text changes; rows already shown stay, because the adapter's data is
            // left as it is.
            showEmpty(PAGE_BOOK, R.string.tip_net_error);
        }

        @Override
        public void onSuccess(List<CloudBook> list) {
            bindCloudBookList(null, list, false, mBookChangeDataTag);
        }
    };

    public final CloudBookManager.AlbumCallback mAlbumCallback = new CloudBookManager.AlbumCallback() {
        @Override
        public void onFial() {
            showEmpty(PAGE_ALBUM, R.string.tip_net_error);
        }

        @Override
        public void onSuccess(List<CloudItem> albums, boolean hasData) {
            bindBuyedAlbumList(albums, hasData, false, mAlbumChangeDataTag);
        }
    };

    public final CloudBookManager.NotebookCallback mNotebookCallback = new CloudBookManager.NotebookCallback() {
        @Override
        public void onFail() {
            showEmpty(PAGE_NOTEBOOK, R.string.tip_net_error);
        }

        @Override
        public void onSuccess(List<CloudNotebookBean> notebookBeans, boolean hasMore) {
            bindNoteBookList(notebookBeans, hasMore, false, mNotebookChangeDataTag);
        }
    };

    /**
     * The work is posted to the fragment's handler so the view changes run on that handler's
     * thread. Event 0, started, changes nothing; any other code closes the progress dialog and
     * leaves edit mode.
     */
    private final AddBookShelfListener addBookShelfListener = new AddBookShelfListener() {
        @Override
        public void onAddBookShelfEvent(final int event) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (event != 0) {
                        APP.hideProgressDialog();
                        setEditMode(false);
                        currentAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // 12 dp in pixels, reused for the padding of the top row, the tabs and the edit bar.
        int padding = Util.dipToPixel(getActivity(), 12);

        LinearLayout top = new LinearLayout(getActivity());
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(padding, padding, padding, padding);
        searchEdit = new EditText(getActivity());
        searchEdit.setHint(R.string.search_hint_text);
        searchEdit.setSingleLine();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change starts a search with the trimmed text, including deletions
                // down to an empty string.
                mPresenter.search(s.toString().trim());
            }
        });
        // Zero width with weight 1 lets the field take all the space the edit button leaves.
        top.addView(searchEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        editButton = new TextView(getActivity());
        editButton.setText(R.string.channel_editing);
        editButton.setPadding(padding, 0, 0, 0);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the flag of the shown page's adapter, not a flag kept by the
                // fragment.
                setEditMode(!currentAdapter().mIsEdit);
            }
        });
        top.addView(editButton);
        root.addView(top);

        LinearLayout tabRow = new LinearLayout(getActivity());
        String[] names = getResources().getStringArray(R.array.cloud_tab_names);
        for (int i = 0; i < names.length; i++) {
            // Copied into a final local so that each click handler keeps its own page index.
            final int page = i;
            TextView tab = new TextView(getActivity());
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding / 2, 0, padding / 2);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabs.add(tab);
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabRow);

        AlbumAdapter albums = new AlbumAdapter(getActivity());
        albums.setPresenter(mPresenter);
        CloudNotebookAdapter notebooks = new CloudNotebookAdapter(getActivity());
        notebooks.setPresenter(mPresenter);
        CloudReserveAdapter reserved = new CloudReserveAdapter(getActivity());
        reserved.setPresenter(mPresenter);
        // The order of adding sets the page numbers: books 0, albums 1, notebooks 2, reserve 3,
        // the same as the PAGE_ constants.
        adapters.add(new CloudBookAdapter(getActivity()));
        adapters.add(albums);
        adapters.add(notebooks);
        adapters.add(reserved);
        List<View> pages = new ArrayList<View>();
        // All adapters share one presenter, checkbox listener and status handler. createPage also
        // appends each page's empty view to emptyViews in this same order.
        for (CloudBaseAdapter adapter : adapters) {
            adapter.presenter = mPresenter;
            adapter.setCheckListener(checkListener);
            adapter.setICloudDownBook(bookStatus);
            pages.add(createPage(adapter));
        }
        viewPager = new ViewPager(getActivity());
        viewPager.setAdapter(new CloudAdapterViewPager(pages));
        // Switching pages turns edit mode off on the newly shown page and recolours the tabs; a
        // tab click goes through setCurrentItem and arrives here too.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setEditMode(false);
                markTab(position);
            }
        });
        // Height 0 with weight 1 makes the pager fill whatever the top row, the tabs and the edit
        // bar leave.
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        editBar = createEditBar(padding);
        // Hidden until setEditMode(true) shows it.
        editBar.setVisibility(View.GONE);
        root.addView(editBar);
        // The page listener runs only on a change, so the first tab is coloured here.
        markTab(PAGE_BOOK);
        return root;
    }

    private View createPage(CloudBaseAdapter adapter) {
        FrameLayout page = new FrameLayout(getActivity());
        ListView list = new CloudBookListView(getActivity());
        list.setAdapter(adapter);
        page.addView(list);
        TextView empty = new TextView(getActivity());
        empty.setGravity(Gravity.CENTER);
        empty.setText(R.string.cloud_list_empty);
        page.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The list shows this text whenever its adapter has no rows; showEmpty switches the text
        // between the empty message and the network error.
        list.setEmptyView(empty);
        emptyViews.add(empty);
        return page;
    }

    private View createEditBar(int padding) {
        LinearLayout bar = new LinearLayout(getActivity());
        bar.setPadding(padding, padding, padding, padding);
        TextView selectAll = new TextView(getActivity());
        selectAll.setText(R.string.public_select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentAdapter().selectedAll();
            }
        });
        addButton = new TextView(getActivity());
        addButton.setText(R.string.add_to_bookshelf);
        addButton.setGravity(Gravity.CENTER);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the listener to the adapter. The base method is empty, so what happens
                // next depends on the adapter subclass.
                currentAdapter().setAddBookShelfListener(addBookShelfListener);
            }
        });
        TextView delete = new TextView(getActivity());
        delete.setText(R.string.menu_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens only when something is selected; with nothing
                // selected a tip toast appears instead.
                if (currentAdapter().mCheckedCount > 0) {
                    currentAdapter().showRemoveDialog();
                } else {
                    APP.showToast(R.string.cloud_book_delete_tips);
                }
            }
        });
        bar.addView(selectAll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(addButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(delete);
        return bar;
    }

    private final CloudBaseAdapter.CheckListener checkListener = new CloudBaseAdapter.CheckListener() {
        // Example: 3 selected with all 3 already on the shelf gives 3 > 3, false, so adding is
        // off; 3 selected with 1 on the shelf turns it on.
        @Override
        public void onCheckCountChange(int checkedCount, int checkedBKCount) {
            // Rows already on the shelf need no adding.
            addButton.setEnabled(checkedCount > checkedBKCount);
        }

        @Override
        public void onRemoveDone(boolean removeAll) {
            // Edit mode ends only when the removal emptied the list, and leaving it also clears
            // the counters.
            if (removeAll) {
                setEditMode(false);
            }
        }

        @Override
        public void onHideSoftKeyboard(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the search field's window token, so the keyboard closes whichever row view
                // was tapped.
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        }
    };

    /** A book row's status button: downloads the book back, or opens it once it is on the device. */
    private final ICloudBookStatus bookStatus = new ICloudBookStatus() {
        @Override
        public void onEventChangeStatus(View view) {
            // Only a CloudBook tag starts a download; status clicks on other item types do nothing
            // here.
            if (view.getTag() instanceof CloudBook) {
                CloudHelper.downloadBook((CloudBook) view.getTag(), getHandler(), null, downloadListener);
            }
        }
    };

    private final CloudHelper.CloudDownloadListener downloadListener = new CloudHelper.CloudDownloadListener() {
        @Override
        public void onDownloadSuccess(String path, boolean isNew) {
            // These update callbacks only redraw the book page.
            adapters.get(PAGE_BOOK).notifyDataSetChanged();
        }

        @Override
        public void updateCloudAdapter(int oldBookId, String path) {
            adapters.get(PAGE_BOOK).notifyDataSetChanged();
        }

        @Override
        public void updateCloudAdapter(int oldBookId, CloudBook book) {
            adapters.get(PAGE_BOOK).notifyDataSetChanged();
        }

        @Override
        public void openBook(CloudBook book, ImageView coverIv) {
            BookOpener.openBook(getActivity(), book.getFilePath());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load of all four lists. It runs after onCreateView, so the bind calls find the
        // adapters filled.
        mPresenter.loadAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reserved book whose buy page was opened is checked once on return. It is then
        // cleared so that a later resume does not repeat the check.
        if (mClickBook != null) {
            mPresenter.getManager().checkBookAsset(mPresenter, mClickBook);
            mClickBook = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_BOOK_ASSET) {
            // The reserved book is bought now: it moves to the books, so the lists load again.
            mPresenter.loadAll();
            return true;
        }
        if (msg.what == MSG_DOWNLOAD_DONE || msg.what == MSG_DOWNLOAD_FAILED) {
            // A book downloaded back from the cloud: its row shows it open, or offers the download again.
            CloudBook book = adapters.isEmpty() ? null : ((CloudBookAdapter) adapters.get(PAGE_BOOK)).getItem((String) msg.obj);
            if (book != null) {
                // Writes 4 on success and 0 on failure; the book adapter draws the row from this
                // value.
                book.mDownStatus = msg.what == MSG_DOWNLOAD_DONE ? 4 : 0;
                adapters.get(PAGE_BOOK).notifyDataSetChanged();
            }
        }
        // Download messages also fall through to the base handler; only the asset message is
        // consumed here.
        return super.handleMessage(msg);
    }

    private CloudBaseAdapter currentAdapter() {
        // Before the pager exists this falls back to the book page, but adapters must already be
        // filled or get throws.
        return adapters.get(viewPager == null ? PAGE_BOOK : viewPager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            // The selected tab gets the accent colour and every other tab turns grey.
            tabs.get(i).setTextColor(i == position ? getResources().getColor(R.color.share_idea_style0_color) : Color.GRAY);
        }
    }

    /**
     * Leaving edit mode first clears the selection. That reports (0, 0) to checkListener and so
     * disables the add button before the bar hides.
     */
    private void setEditMode(boolean edit) {
        CloudBaseAdapter adapter = currentAdapter();
        if (!edit) {
            adapter.clearSelectedState();
        }
        adapter.mIsEdit = edit;
        adapter.notifyDataSetChanged();
        editBar.setVisibility(edit ? View.VISIBLE : View.GONE);
        // The add button appears only on the book and album pages. INVISIBLE keeps its space so
        // the other buttons do not shift.
        addButton.setVisibility(viewPager.getCurrentItem() == PAGE_BOOK || viewPager.getCurrentItem() == PAGE_ALBUM
                ? View.VISIBLE : View.INVISIBLE);
        editButton.setText(edit ? R.string.channel_editing_finish : R.string.channel_editing);
    }

    private void showEmpty(int page, int textId) {
        // Pages that are not built yet are skipped, because emptyViews is filled in onCreateView.
        if (page < emptyViews.size()) {
            emptyViews.get(page).setText(textId);
        }
    }

    private boolean isStale(boolean isSearch, int tag, int current) {
        // Only search results can be dropped, and only when their tag is older than the current
        // one. Tag 3 against current 5 is dropped; 5 against 5 is kept. Non-search loads always
        // pass.
        return isSearch && tag < current;
    }

    public boolean isInSearchMode() {
        // Search mode means a non-empty CloudPresenter.sSearchText, which all pages share.
        return CloudPresenter.sSearchText != null && CloudPresenter.sSearchText.length() > 0;
    }

    public int getSortTypeCloudBook() {
        return mBookSort;
    }

    public int getSortTypeAlbum() {
        return mAlbumSort;
    }

    public int getSortTypeNotebook() {
        return mNotebookSort;
    }

    public int getSortTypeReserve() {
        return mReserveSort;
    }

    public void bindCloudBookList(Cursor cursor, List<CloudBook> list, boolean isSearch, int tag) {
        if (adapters.isEmpty() || isStale(isSearch, tag, mBookChangeDataTag)) {
            return;
        }
        // A ready list wins over a cursor; with both null the page shows no rows.
        if (list == null && cursor != null) {
            list = CloudBookDatabase.cursorToCloudBooks(cursor);
        }
        // Restores the empty text in case a network error replaced it, before the new data is set.
        showEmpty(PAGE_BOOK, R.string.cloud_list_empty);
        adapters.get(PAGE_BOOK).setData(list);
    }

    public void bindBuyedAlbumList(List<CloudItem> albums, boolean hasData, boolean isSearch, int tag) {
        if (adapters.isEmpty() || isStale(isSearch, tag, mAlbumChangeDataTag)) {
            return;
        }
        showEmpty(PAGE_ALBUM, R.string.cloud_list_empty);
        adapters.get(PAGE_ALBUM).setData(albums);
    }

    public void bindNoteBookList(List<CloudNotebookBean> notebooks, boolean hasMore, boolean isSearch, int tag) {
        if (adapters.isEmpty() || isStale(isSearch, tag, mNotebookChangeDataTag)) {
            return;
        }
        showEmpty(PAGE_NOTEBOOK, R.string.cloud_list_empty);
        adapters.get(PAGE_NOTEBOOK).setData(notebooks);
    }

    public void bindReserveBookList(CloudReserveBean reserve, boolean isSearch) {
        // Passes the current tag, so this overload is never dropped as stale.
        bindReserveBookList(reserve, isSearch, mReserveChangeDataTag);
    }

    public void bindReserveBookList(CloudReserveBean reserve, boolean isSearch, int tag) {
        if (adapters.isEmpty() || isStale(isSearch, tag, mReserveChangeDataTag)) {
            return;
        }
        // A null bean means the load failed: the page is emptied and shows the network error text.
        if (reserve == null) {
            showEmpty(PAGE_RESERVE, R.string.tip_net_error);
            adapters.get(PAGE_RESERVE).setData(null);
            return;
        }
        showEmpty(PAGE_RESERVE, R.string.cloud_list_empty);
        adapters.get(PAGE_RESERVE).setData(reserve.mBookList);
    }
}
