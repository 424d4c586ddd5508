/*
 * Builds the notes panel of a reader's chapter list: a recycler view that shows the book's local
 * notes and, for eligible online books, pages of wonderful notes fetched from the server. The
 * constructor inflates the views and loads local notes; for eligible books requestNotes fetches
 * page one, either callback may hand a parsed page to showNotes, and showNotes merges it into the
 * adapter on the main thread. Later pages come through onLoadMore, triggered by the recycler view
 * or by tapping the error footer. Shared state ties these together: loading blocks overlapping
 * requests, page holds the next page number, fromCache records that cached data was shown, and
 * closed makes late callbacks do nothing. An item of UI type 6 toggles the wonderful notes, and
 * closeWindow saves that choice per book.
 */
package app.reader.list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.CircleItem;
import com.torbedor.iReader.idea.bean.ExtendInfo;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.NoteCircle;
import com.torbedor.iReader.idea.bean.NotePageInfo;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.idea.bean.WonderfulNoteInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.net.HttpConstants;

import app.callback.PositionClickListener;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapNotesPanel implements SuperRecyclerView.LoadMoreListener
{
    /**
     * Preferences file holding the wonderful-notes switch, one boolean per book under the key
     * "Book_" plus the book id.
     */
    private static final String PREFS_NAME = "wonderful_notes_switch";
    /**
     * Sent as pageSize in every request; the server's pageInfo, not this value, decides whether
     * more pages follow.
     */
    private static final int PAGE_SIZE = 10;
    private static final int TEXT_SIZE_SP = 12;
    private static final int PADDING_DP = 40;

    private EmptyViewGroup emptyView;
    private SuperRecyclerView recyclerView;
    private NoteListAdapter adapter;
    private View footerView;
    private TextView noLocalNoteView;
    private BallProgressBar progressBar;
    private TextView loadErrorView;
    private View noMoreView;
    private Activity activity;
    private ViewGroup rootView;
    private AbstractBook book;

    private SharedPreferences prefs;
    /**
     * True while wonderful notes are hidden; read from preferences in loadLocalNotes and written
     * back in closeWindow.
     */
    private boolean offWonders;
    private List<IdeaBean> localNotes;
    /**
     * Mirrors the wonderful notes currently in the adapter so hideWonderNotes can remove exactly
     * those items; a first-page load replaces its contents.
     */
    private List<IdeaBean> wonderNotes = new LinkedList<>();
    private WindowUIChapList chapListWindow;
    private ItemEventListener itemClickListener;
    /**
     * Stays 0 when there is no controller or render config, and 0 turns off the custom theming of
     * the header and footer.
     */
    private int readFontColor;
    private int readBgColor;
    /**
     * Network and cache callbacks post their UI work through this handler so views are only
     * touched on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a request starts and cleared in showNotes or onRequestFailed; while true,
     * requestNotes returns at once, so only one request runs at a time.
     */
    private boolean loading = false;
    /**
     * Set by closeWindow; once true, results arriving later are dropped instead of touching the
     * views.
     */
    private boolean closed = false;

    /**
     * Once a cached page has been shown, a failed first-page network request leaves that list in
     * place instead of falling back to local notes.
     */
    private boolean fromCache = false;
    /**
     * Next page to request, starting at 1; showNotes advances it only while the server reports
     * more pages.
     */
    private int page = 1;

    /**
     * Without a controller the window, listener and both colors stay null or 0. Views are built
     * and notes loaded only when both activity and book are non-null.
     */
    public ChapNotesPanel(Activity act, AbstractBook book, ChapterListController controller)
    {
        this.activity = act;
        this.book = book;
        if (null != controller)
        {
            chapListWindow = controller.getUIChapListWindow();
            itemClickListener = controller.getListenerItemClick();
            readFontColor = null == controller.getRenderConfig() ? 0 : controller.getRenderConfig().getFontColor();
            readBgColor = null == controller.getRenderConfig() ? 0 : controller.getRenderConfig().getBgColor();
        }
        this.localNotes = new LinkedList<>();
        prefs = APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
        if (null != activity && null != this.book)
        {
            setupViews();
            loadLocalNotes();
        }
    }

    /**
     * The header and footer are added to the recycler view before the adapter is set; the adapter
     * gets this panel so it can read the book and the reading colors through the getters.
     */
    private void setupViews()
    {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_notes_layout, null);

        emptyView = (EmptyViewGroup) rootView.findViewById(R.id.empty_and_loading_view);
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.content_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLoadMoreListener(this);
        recyclerView.addHeaderView(createHeaderView());
        recyclerView.addFooterView(getFooterView());
        adapter = new NoteListAdapter(activity, this);
        adapter.setOnItemClickListener(itemListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Local notes are copied in first, so every later list built by showNotes or onRequestFailed
     * starts with them.
     */
    private void loadLocalNotes()
    {
        localNotes.addAll(book.getLocalIdeas());
        final BookItem bookItem = book.getBookItem();
        // only online books of the supported types fetch wonderful notes
        if (bookItem.mBookID > 0 && bookItem.mType != 3
                && bookItem.mType != 4 && bookItem.mType != 12 && bookItem.mType != 1)
        {
            // Restores the saved switch for this book, defaulting to shown. The first page is
            // requested even when the switch is off; showNotes then adds only the switch row and
            // skips the notes.
            offWonders = prefs.getBoolean("Book_" + bookItem.mBookID, false);
            requestNotes(false);
        }
        else
        {
            if (localNotes.isEmpty())
            {
                showEmptyView();
            }
            else
            {
                // State 0 with an empty text is the call made every time data is about to be
                // shown; showEmptyView uses state 2 with a message.
                emptyView.handleEmptyView(0, "");
                adapter.setData(localNotes);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing for books without a positive id. It shows the footer spinner and hides the
     * error and no-more views, then asks for the page held in page; if a request is already
     * running, requestNotes ignores the call.
     */
    @Override
    public void onLoadMore()
    {
        if (book == null || book.getBookItem() == null)
        {
            return;
        }
        if (book.getBookItem().mBookID > 0)
        {
            footerView.setVisibility(View.VISIBLE);
            loadErrorView.setVisibility(View.INVISIBLE);
            noMoreView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startBallAnimation();
            requestNotes(true);
        }
    }

    /**
     * UI types 2 and 3 are notes, so a click closes the chapter list and opens the note, while
     * type 6 toggles the wonderful notes. Any other type is ignored, and long clicks are forwarded
     * only for types 2 and 3.
     */
    private PositionClickListener itemListener = new PositionClickListener()
    {

        @Override
        public void onClick(int position)
        {
            IdeaBean bean = adapter.getItem(position);
            if (null == bean)
            {
                return;
            }
            switch (bean.getUIType())
            {
                case 2:
                case 3:

                    onNoteClicked(position);
                    break;
                case 6:
                    onWonderSwitchClick();
                    break;
            }

        }

        @Override
        public void onLongClick(int position)
        {
            if (null != itemClickListener && null != adapter)
            {
                IdeaBean bean = adapter.getItem(position);
                if (null != bean && (2 == bean.getUIType() || 3 == bean.getUIType()))
                {
                    itemClickListener.onItemLongClick(adapter.getItem(position), adapter, position);
                }
            }

        }
    };


    /**
     * Inflated once and reused. The footer starts invisible and only appears when loading more, on
     * an error, or after the last page.
     */
    private View getFooterView()
    {
        if (null == footerView)
        {
            footerView = View.inflate(activity, R.layout.pop_read_chap_notes_footer_layout, null);
            loadErrorView = (TextView) footerView.findViewById(R.id.loading_error);
            loadErrorView.setOnClickListener(loadMoreClickListener);
            progressBar = (BallProgressBar) footerView.findViewById(R.id.loading_progress_bar);
            progressBar.setMaxRadius(5);
            progressBar.setMinRadius(2);
            progressBar.setmDistance(6);

            noMoreView = footerView.findViewById(R.id.no_more_view);
            updateFooterTheme();
            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    /**
     * Fades the reading font color by scaling its alpha byte. For 0xFF333333 the alpha is 255,
     * giving 178 (0xB2) at 0.7, 76 (0x4C) at 0.3 and 25 (0x19) at 0.1, so the colors are
     * 0xB2333333, 0x4C333333 and 0x19333333. Adding works like OR here because the low 24 bits are
     * masked before the shifted alpha is added.
     */
    private void updateFooterTheme()
    {
        if (readFontColor != 0 && null != footerView)
        {
            int alpha = readFontColor >>> 24;
            int targetColor1 = (readFontColor & 0x00FFFFFF) + ((int) (alpha * 0.7f) << 24);
            int targetColor2 = (readFontColor & 0x00FFFFFF) + ((int) (alpha * 0.3f) << 24);
            int targetColor3 = (readFontColor & 0x00FFFFFF) + ((int) (alpha * 0.1f) << 24);
            TextView tv = (TextView) footerView.findViewById(R.id.no_more_data_txt);
            View divider1 = footerView.findViewById(R.id.left_divider);
            View divider2 = footerView.findViewById(R.id.right_divider);

            divider1.setBackgroundColor(targetColor2);
            divider2.setBackgroundColor(targetColor2);

            tv.setTextColor(targetColor1);
            noMoreView.setBackgroundColor(targetColor3);
            loadErrorView.setTextColor(readFontColor);
        }
    }

    /**
     * Builds the "no local notes" line once. It stays GONE until a list holding only wonderful
     * notes is shown, or until every local note is deleted while other items remain. Its color is
     * the same 70% alpha fade used in the footer.
     */
    private View createHeaderView()
    {
        if (null == noLocalNoteView)
        {
            noLocalNoteView = new TextView(activity);
            noLocalNoteView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            noLocalNoteView.setPadding(0, Util.dipToPixel(activity, PADDING_DP), 0, Util.dipToPixel(activity, PADDING_DP));
            noLocalNoteView.setGravity(Gravity.CENTER_HORIZONTAL);
            noLocalNoteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            noLocalNoteView.setText(activity.getResources().getString(R.string.pop_chap_list_no_local_note_txt));
            if (readFontColor != 0)
            {
                int alpha = readFontColor >>> 24;
                int targetColor1 = (readFontColor & 0x00FFFFFF) + ((int) (alpha * 0.7f) << 24);
                noLocalNoteView.setTextColor(targetColor1);
            }
            else
            {
                noLocalNoteView.setTextColor(activity.getResources().getColor(R.color.color_59222222));
            }
            noLocalNoteView.setVisibility(View.GONE);
        }
        return noLocalNoteView;
    }

    private void showEmptyView()
    {
        emptyView.handleEmptyView(2, activity.getResources().getString(R.string.pop_chap_list_no_notes));
    }

    /**
     * Hides the spinner and error and shows the end-of-list marker. showNotes calls it whenever a
     * page reports no further pages.
     */
    public void showNoMore()
    {
        if (loadErrorView != null)
        {
            loadErrorView.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null)
        {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.stopBallAnimation();
        }
        if (noMoreView != null)
        {
            noMoreView.setVisibility(View.VISIBLE);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the recycler view's loading-more flag so the next scroll or a tap on the error text
     * can start a new load.
     */
    public void showLoadMoreErr()
    {
        loadErrorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.stopBallAnimation();
        noMoreView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(false);
    }

    public void setIsNoMoreData(boolean isNoMoreData)
    {
        recyclerView.setIsNoMoreData(isNoMoreData);
    }

    public boolean isNoMoreData()
    {
        return recyclerView.isNoMoreData();
    }

    public ViewGroup getRootView()
    {
        return rootView;
    }

    /**
     * Builds the request from the book id, the current page and PAGE_SIZE. The first argument to
     * getUrlString is true only for a first-page load, and both the network callback and the cache
     * callback below may deliver a page to showNotes.
     */
    private void requestNotes(final boolean loadingMore)
    {
        if (!loading)
            loading = true;
        else
            return;
        String url = PluginRely.appendURLParam(URL.URL_WONDERFUL_NOTES + "&bookId="
                + book.getBookItem().mBookID + "&page=" + page + "&pageSize=" + PAGE_SIZE);

        PluginRely.IPluginHttpListener cb = new PluginRely.IPluginHttpListener()
        {
            @Override
            public <T> void onHttpEvent(int id, Object result, Object... params)
            {

                switch (id)
                {
                    // Network errors go to the same failure path as bad responses.
                    case HttpConstants.EVENT_ON_ERROR:
                        onRequestFailed(loadingMore);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (result != null && result instanceof String
                                && !TextUtils.isEmpty((String) result))
                        {
                            try
                            {
                                JSONObject json = new JSONObject((String) result);
                                final int code = json.optInt("code");

                                // Only code 0 with at least one parsed note counts as success. Any
                                // other code, an empty list or a body that does not parse falls
                                // through to onRequestFailed after the switch.
                                switch (code)
                                {
                                    case 0:
                                        JSONObject body = json.optJSONObject("body");
                                        WonderfulNoteInfo noteInfo = parseNoteInfo(body);

                                        if (noteInfo != null && noteInfo.getList() != null
                                                && noteInfo.getList().size() > 0)
                                        {
                                            showNotes(noteInfo, loadingMore, false);
                                            // Returns so the failure call after the try block is
                                            // not reached.
                                            return;
                                        }
                                        break;
                                }

                            }
                            catch (Exception e)
                            {
                                onRequestFailed(loadingMore);
                            }
                        }
                        onRequestFailed(loadingMore);
                        break;
                }

            }
        };

        // Answers whether a cached response can be used. A cached string that parses to a
        // non-empty page is shown at once with fromCache set, and true is returned; anything else
        // returns false.
        PluginRely.IPluginHttpCacheListener cacheCb = new PluginRely.IPluginHttpCacheListener()
        {

            @Override
            public <T> boolean isCacheAvailable(String result, Object... params)
            {
                boolean isSuccess = false;
                if (!TextUtils.isEmpty(result))
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        final int code = json.optInt("code");
                        switch (code)
                        {
                            case 0:
                                JSONObject body = json.optJSONObject("body");
                                WonderfulNoteInfo noteInfo = parseNoteInfo(body);
                                if (noteInfo != null && noteInfo.getList() != null
                                        && noteInfo.getList().size() > 0)
                                {
                                    showNotes(noteInfo, loadingMore, true);
                                    isSuccess = true;
                                }
                                break;
                        }

                    }
                    catch (Exception e)
                    {
                        isSuccess = false;
                    }
                }
                return isSuccess;
            }
        };

        PluginRely.getUrlString(loadingMore ? false : true, url, cb, cacheCb);
    }

    /**
     * Clears loading only while the panel is open. A failed first page keeps any cached list
     * already shown; without one it shows the local notes with paging stopped, or the empty view
     * when there are none. A failed later page shows the tappable error footer instead.
     */
    private void onRequestFailed(final boolean loadingMore)
    {
        if (!closed)
        {
            loading = false;
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    emptyView.handleEmptyView(0, "");
                    if (!loadingMore)
                    {
                        if (!fromCache)
                        {
                            if (localNotes.isEmpty())
                            {
                                showEmptyView();
                            }
                            else
                            {
                                adapter.setData(localNotes);
                                recyclerView.getAdapter().notifyDataSetChanged();
                                recyclerView.setLoadingMore(false);
                                setIsNoMoreData(true);
                            }
                        }
                    }
                    else
                    {
                        showLoadMoreErr();
                    }
                }
            });
        }
    }

    /**
     * Clears loading before posting the UI work. Without pageInfo, or when the current page equals
     * the total, paging stops and the end marker shows. For example, current_page 1 of total_page
     * 3 keeps paging on, and page then advances from 1 to 2.
     */
    private void showNotes(final WonderfulNoteInfo info, final boolean loadingMore,
                           final boolean fromCache)
    {
        if (!closed)
        {
            loading = false;
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if (fromCache)
                    {
                        ChapNotesPanel.this.fromCache = true;
                    }
                    emptyView.handleEmptyView(0, "");

                    NotePageInfo pageInfo = info.getPageInfo();
                    if (pageInfo != null && pageInfo.getCurrentPage() < pageInfo.getTotalPage())
                    {
                        setIsNoMoreData(false);
                    }
                    else
                    {
                        setIsNoMoreData(true);
                        showNoMore();
                    }

                    // A first-page result rebuilds the whole list from local notes, then the
                    // switch row, then the wonderful notes unless they are switched off. A later
                    // page is appended and added to wonderNotes.
                    if (!loadingMore)
                    {
                        List<IdeaBean> dataList = new LinkedList<>();
                        dataList.addAll(localNotes);
                        if (dataList.isEmpty())
                        {
                            noLocalNoteView.setVisibility(View.VISIBLE);
                        }
                        CircleItem mWonderfulMarkView = new CircleItem();
                        // Both callers pass only lists with at least one note, so get(0) exists;
                        // the row takes that note's circle code, or an empty string when the note
                        // has no circle.
                        mWonderfulMarkView.setCircleId(null == info.getList().get(0).getCircle() ? "" : info.getList().get(0).getCircle().getCircleCode());
                        dataList.add(mWonderfulMarkView);
                        if (!isOffWonders())
                        {
                            dataList.addAll(info.getList());
                            wonderNotes.clear();
                            wonderNotes.addAll(info.getList());
                        }
                        else
                        {
                            // With the switch off, paging is stopped and the footer hidden, so
                            // only local notes and the switch row remain.
                            recyclerView.setLoadingMore(false);
                            setIsNoMoreData(true);
                            footerView.setVisibility(View.INVISIBLE);
                        }
                        adapter.setData(dataList);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        // Resets to 1 so the increment below makes page 2 the next request after a
                        // fresh first page.
                        page = 1;
                    }
                    else
                    {
                        adapter.addData(info.getList());
                        recyclerView.notifyMoreFinish(true);
                        wonderNotes.addAll(info.getList());
                    }
                    if (!isNoMoreData())
                    {
                        page++;
                    }
                }
            });

        }
    }

    /**
     * Closes the chapter list window first when one was supplied, then forwards the item to the
     * controller's listener.
     */
    private void onNoteClicked(int position)
    {
        // 目录列表 关闭
        if (chapListWindow != null)
        {
            chapListWindow.close();
        }

        if (null != itemClickListener && null != adapter)
        {
            itemClickListener.onItemClick(adapter.getItem(position), adapter, position);
        }
    }

    /**
     * Tapping the error text retries the failed page, because page was not advanced when it
     * failed.
     */
    private View.OnClickListener loadMoreClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == loadErrorView)
            {
                onLoadMore();
            }
        }
    };

    private void onWonderSwitchClick()
    {
        if (isOffWonders())
        {
            showWonderNotes();
        }
        else
        {
            hideWonderNotes();
        }
    }

    /**
     * Re-requesting page 1 rebuilds the whole list through showNotes, this time including the
     * wonderful notes.
     */
    private void showWonderNotes()
    {
        offWonders = false;
        page = 1;
        requestNotes(false);
    }

    /**
     * Stops paging, hides every footer part and removes the items held in wonderNotes. Local notes
     * and the switch row stay; wonderNotes is refilled on the next first-page load.
     */
    private void hideWonderNotes()
    {
        recyclerView.setLoadingMore(false);
        setIsNoMoreData(true);
        footerView.setVisibility(View.INVISIBLE);
        loadErrorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.stopBallAnimation();
        adapter.removeAll(wonderNotes);
        recyclerView.getAdapter().notifyDataSetChanged();
        offWonders = true;
    }

    public boolean isOffWonders()
    {
        return offWonders;
    }

    /**
     * Ignores anything that is not an IdeaBean. After removing it from the adapter and localNotes,
     * an empty list shows the empty view; otherwise the header appears once no local notes are
     * left, and items from pos to the end are rebound so their positions stay correct.
     */
    public void deleteLocalNote(Object object, int pos)
    {
        if (object instanceof IdeaBean)
        {
            recyclerView.getAdapter().notifyItemRemoved(pos);
            adapter.remove((IdeaBean) object);
            localNotes.remove(object);
            if (adapter.getItemCount() <= 0)
            {
                showEmptyView();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
            {
                if (localNotes.isEmpty())
                {
                    noLocalNoteView.setVisibility(View.VISIBLE);
                }
                recyclerView.getAdapter().notifyItemRangeChanged(pos,
                        adapter.getItemCount());
            }
        }
    }

    /**
     * Removes every local note from the adapter as well as from the list. If the switch row or
     * wonderful notes remain, the "no local notes" header is shown instead of the empty view.
     */
    public void clearLocalNotes()
    {
        adapter.removeAll(localNotes);
        localNotes.clear();
        if (adapter.getItemCount() <= 0)
        {
            showEmptyView();
        }
        else
        {
            noLocalNoteView.setVisibility(View.VISIBLE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void update()
    {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns the live list the panel keeps in step with the adapter, not a copy.
     */
    public List<IdeaBean> getLocalNotes()
    {
        return localNotes;
    }

    /**
     * Returns null for a null body. When the list is missing or empty it returns an object with no
     * fields set here, and callers treat that as no data. Only notes whose status is "normal" are
     * kept, so a page with none of them gives an empty list, which callers also treat as a
     * failure. Missing JSON fields fall back to the opt defaults of 0, false or an empty string.
     */
    private WonderfulNoteInfo parseNoteInfo(JSONObject body)
    {
        WonderfulNoteInfo noteInfo = null;
        if (null != body)
        {
            noteInfo = new WonderfulNoteInfo();
            JSONArray jsonNoteArr = body.optJSONArray("list");

            if (null != jsonNoteArr && jsonNoteArr.length() > 0)
            {
                LinkedList<Note> noteList = new LinkedList<Note>();
                for (int i = 0; i < jsonNoteArr.length(); i++)
                {
                    // A non-object entry makes jsonNote null, and the call below then throws; the
                    // callers' catch blocks treat that as a failed request.
                    JSONObject jsonNote = jsonNoteArr.optJSONObject(i);
                    String status = jsonNote.optString("status");
                    if (TextUtils.equals(status, "normal"))
                    {
                        Note note = new Note();
                        note.setId(jsonNote.optInt("id"));
                        note.setLiked(jsonNote.optBoolean("liked"));
                        note.setReplyNum(jsonNote.optInt("reply_num"));
                        note.setLikeNum(jsonNote.optInt("like_num"));
                        note.setIsAuthor(jsonNote.optInt("is_author"));
                        note.setName(jsonNote.optString("name"));
                        note.setTs(jsonNote.optString("ts"));
                        note.setContent(jsonNote.optString("content"));
                        note.setRel(jsonNote.optString("rel"));
                        JSONObject jsonCircle = jsonNote.optJSONObject("circle");
                        if (null != jsonCircle)
                        {
                            NoteCircle circle = new NoteCircle();
                            circle.setImage(jsonCircle.optString("image"));
                            circle.setCircleType(jsonCircle.optString("circle_type"));
                            circle.setCircleDesc(jsonCircle.optString("circle_desc"));
                            circle.setCircleName(jsonCircle.optString("circle_name"));
                            circle.setCircleCode(jsonCircle.optString("circle_code"));
                            note.setCircle(circle);
                        }
                        JSONObject jsonObjUser = jsonNote.optJSONObject("user");

                        if (null != jsonObjUser)
                        {
                            User user = new User();
                            user.setName(jsonObjUser.optString("name"));
                            user.setNick(jsonObjUser.optString("nick"));
                            user.setLevel(jsonObjUser.optInt("level"));
                            user.setIsVip(jsonObjUser.optBoolean("is_vip"));
                            user.setAvatar(jsonObjUser.optString("avatar"));
                            user.setAvatarFrame(jsonObjUser.optString("avatarFrame"));
                            note.setUser(user);
                        }
                        JSONObject jsonObjExt = jsonNote.optJSONObject("ext");
                        if (null != jsonObjExt)
                        {
                            ExtendInfo extendInfo = new ExtendInfo();
                            JSONObject jsonObjNote = jsonObjExt.optJSONObject("note");
                            if (null != jsonObjNote)
                            {
                                Quotation quotation = new Quotation();
                                quotation.setChapter(jsonObjNote.optInt("chapter"));
                                quotation.setBook(jsonObjNote.optInt("book"));
                                quotation.setChapterName(jsonObjNote.optString("chapter_name"));
                                quotation.setSummary(jsonObjNote.optString("summary"));
                                quotation.setMakeTime(jsonObjNote.optString("makeTime"));
                                extendInfo.setNote(quotation);
                            }
                            note.setExt(extendInfo);

                        }
                        noteList.add(note);
                    }
                }
                noteInfo.setList(noteList);
                // The note count, rel and pageInfo are read only when the list had entries.
                noteInfo.setNoteCount(body.optInt("noteCount"));
                noteInfo.setRel(body.optString("rel"));

                JSONObject jsonObjPageInfo = body.optJSONObject("pageInfo");
                if (null != jsonObjPageInfo)
                {
                    NotePageInfo pageInfo = new NotePageInfo();
                    pageInfo.setCurrentPage(jsonObjPageInfo.optInt("current_page"));
                    pageInfo.setPageSize(jsonObjPageInfo.optInt("page_size"));
                    pageInfo.setTotalPage(jsonObjPageInfo.optInt("total_page"));
                    pageInfo.setTotalRecord(jsonObjPageInfo.optInt("total_record"));
                    noteInfo.setPageInfo(pageInfo);
                }
            }
        }
        return noteInfo;
    }

    /**
     * Marks the panel closed so results arriving later are dropped. The switch is saved
     * synchronously under "Book_" plus the book id, so the next panel opened for this book
     * restores it in loadLocalNotes.
     */
    public void closeWindow()
    {
        closed = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Book_" + book.getBookItem().mBookID, offWonders);
        editor.commit();
    }

    public AbstractBook getBook()
    {
        return book;
    }

    /**
     * 0 when no render config was available; the adapter can use this to choose the default
     * colors.
     */
    public int getReadFontColor()
    {
        return readFontColor;
    }

    public int getReadBgColor()
    {
        return readBgColor;
    }
}
