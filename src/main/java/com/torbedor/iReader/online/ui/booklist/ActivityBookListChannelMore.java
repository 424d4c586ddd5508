/*
 * Shows a paged list of book lists for one category or one tag, chosen by the booklist_type extra:
 * 1 posts class_id to the category endpoint, and any other value posts booklist_tag_str to the tag
 * endpoint. loadChannelListData sends one page request with start and size. parseResult turns the
 * JSON reply into BookListChannelItemBean entries, appends the ones with unseen ids to bookList,
 * and posts a handler task. That task advances pageStart, updates the footer and hands a copy of
 * bookList to ChannelAdapter. The loading flag links the steps: it is set when more pages remain
 * and consumed by loadMoreData, which both scroll-to-bottom and footer taps call.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;
import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书单分类更多
 * 分类类型由 Intent 参数 booklist_type 传入
 */
public class ActivityBookListChannelMore extends ActivityBase {
    /**
     * 1-based offset of the first item of the next page, sent as start. Each successful page adds
     * pageSize, so with size 10 it goes 1, 11, 21. While it is 1, loadChannelListData checks the
     * network first.
     */
    private int pageStart = 1;
    private int pageSize = 10;
    /**
     * True only when the last reply showed more items remain, or a footer tap set it. loadMoreData
     * clears it before requesting, so scroll callbacks start at most one request until a reply or
     * a footer tap sets it again.
     */
    private boolean loading = false;
    private ListView listView;
    private View loadMoreProgress;
    private TextView loadMoreText;
    private View footerView;
    /**
     * Shown in place of the list when the first page cannot be requested for lack of network;
     * tapping it retries.
     */
    private View noNetView;

    /**
     * Total reported by the server; compared with pageStart to decide whether another page exists.
     */
    private int totalCount;
    /**
     * Category name from a type 1 reply; when it is non-empty it replaces the toolbar title.
     */
    private String className = "";
    /**
     * Every unique entry loaded so far, in arrival order. Positions here match adapter positions
     * because the adapter shows a copy of this list.
     */
    private ArrayList<BookListChannelItemBean> bookList = new ArrayList<>();
    /**
     * Ids already in bookList, so an entry returned again on a later page is added only once.
     */
    private HashSet<String> bookIds = new HashSet<>();
    private ChannelAdapter adapter;

    /**
     * Adapter position of the row last tapped; onActivityResult uses it to find the entry whose
     * counts the detail screen sends back.
     */
    private int clickedPosition;
    private PlayTrendsView playTrendsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel_more);
        // Views and adapter must exist before onPostCreate triggers the first request, because the
        // reply handling writes to the footer and the adapter.
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The request titles the toolbar with the tag, so it waits for the toolbar (made in onPostCreate).
        loadChannelListData();
    }

    private void initViews() {
        noNetView = findViewById(R.id.booklist_channel_no_net);
        // Retry for the first page. With no network it only shows a toast; otherwise it runs the
        // same request, which hides this view again once its network check passes.
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //-1 表示无网络
                if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadChannelListData();
                }
            }
        });
        listView = (ListView) findViewById(R.id.booklist_channel_more_listview);
        // The footer serves as load-more indicator, error retry button and END marker. Its
        // progress drawable animates from the start and is only shown or hidden afterwards.
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) loadMoreProgress.getBackground();
        mFooterViewAnim.start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        // Enabled only after a failed request. A tap disables it, restores the progress text and
        // sets loading, so loadMoreData passes its gate and re-sends the page at the current
        // pageStart.
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                loading = true;
                loadMoreData();
            }
        });
        // Stays disabled until an error occurs, so taps do nothing while loading or at the end.
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        // Reaching the last item triggers loadMoreData. totalItemCount includes the footer, so
        // this fires once the footer is in view: with 10 rows plus footer, first 5 + visible 6 ==
        // 11.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMoreData();
                }
            }
        });
    }

    /**
     * Consumes the loading gate. A request goes out only when the gate is true, and the gate is
     * cleared first, so repeated scroll callbacks before the reply send no duplicate request for
     * the same pageStart.
     */
    public void loadMoreData() {
        if (loading) {
            loading = false;
            loadChannelListData();
        }
    }

    @Override
    public void assembleToolbar() {
        // Adds the audio play indicator to the toolbar, sized from dimension resources and tinted
        // with the theme title colour, then passes it to AudioPlayEntryUtils.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(
                getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView
                .setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Requests the page starting at pageStart. Only the first page checks connectivity: without
     * network it shows noNetView and returns with no request. Later pages go straight to the
     * request and report failures in the footer.
     */
    public void loadChannelListData() {
        if (pageStart == 1) {
            if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                noNetView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                return;
            } else {
                noNetView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        CachedHttpClient httpsChannel = new CachedHttpClient(new HttpChannelListener() {
            @Override
            public void onHttpEvent(int event, Object data) {
                // Only the error and string-finish events are handled; other event codes are
                // ignored.
                switch (event) {
                    //请求失败
                    case HttpConstants.EVENT_ON_ERROR:
                        // UI changes are posted to the activity's handler. After an error the
                        // footer becomes a retry button and loading stays false, so scrolling
                        // alone does not retry.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                footerView.setEnabled(true);
                                loading = false;
                                loadMoreProgress.setVisibility(View.GONE);
                                loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                            }
                        });
                        break;
                    //返回数据
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        // A null payload leaves all state untouched, including loading, which
                        // loadMoreData already cleared.
                        if (data != null) {
                            String result = (String) data;
                            parseResult(result);
                        }
                        break;
                }
            }
        });
        // Defaults to 0 when the extra is missing, which takes the tag branch.
        int type = getIntent().getIntExtra("booklist_type", 0);
        if (type == 1) {
            //字段分类更多
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            String classId = getIntent().getStringExtra("booklist_class_id");
            ArrayMap<String, String> postData = new ArrayMap<>();
            postData.put("user_name", Account.getInstance().getUserName());
            postData.put("class_id", classId);
            postData.put("start", String.valueOf(pageStart));
            postData.put("size", String.valueOf(pageSize));
            // Called after start and size are put, so the map it receives already holds every
            // request field.
            AccountLoginBase.addSignParam(postData);
            httpsChannel.onPost(URL.appendURLParamNoSign(url), postData);
        } else {
            //标签分类更多
            String url = URL.URL_BOOKLIST_TAG_MORE;
            // The tag is both the request key and, when non-empty, the toolbar title. The reply
            // for this branch sets no className, so the title stays the tag.
            String tag = getIntent().getStringExtra("booklist_tag_str");
            if (!TextUtils.isEmpty(tag)) {
                mToolbar.setTitle(tag);
            }
            ArrayMap<String, String> postData = new ArrayMap<>();
            postData.put("user_name", Account.getInstance().getUserName());
            postData.put("tag", tag);
            postData.put("start", String.valueOf(pageStart));
            postData.put("size", String.valueOf(pageSize));
            AccountLoginBase.addSignParam(postData);
            httpsChannel.onPost(URL.appendURLParamNoSign(url), postData);
        }
    }

    /**
     * Parses one page reply. Type 1 replies carry class_name in body and nest total and book_lists
     * in body.booklist_info; type 2 replies hold total and book_lists directly in body. Both
     * branches build beans the same way. Any exception from a missing object or array ends parsing
     * in the catch below, and the UI task is then not posted.
     */
    private void parseResult(String result) {
        try {
            JSONObject pjo = new JSONObject(result);
            // Same extra the request used, so the reply is read with the layout of the endpoint
            // that produced it.
            int type = getIntent().getIntExtra("booklist_type", 0);
            if (type == 1) {
                JSONObject mpjo = pjo.optJSONObject("body");
                className = mpjo.optString("class_name");
                JSONObject booklistInfo = mpjo.optJSONObject("booklist_info");
                totalCount = booklistInfo.optInt("total");
                JSONArray bookLists = booklistInfo.optJSONArray("book_lists");
                for (int j = 0; j < bookLists.length(); j++) {
                    JSONObject mjo = bookLists.optJSONObject(j);
                    BookListChannelItemBean mBookListChannelItemBean = new BookListChannelItemBean();
                    mBookListChannelItemBean.description = mjo.optString("description");
                    mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
                    mBookListChannelItemBean.createTime = mjo.optString("create_time");
                    mBookListChannelItemBean.owner = mjo.optString("user_nick");
                    mBookListChannelItemBean.id = mjo.optString("id");
                    mBookListChannelItemBean.name = mjo.optString("name");
                    mBookListChannelItemBean.count = mjo.optInt("count");
                    mBookListChannelItemBean.like = mjo.optInt("like");
                    mBookListChannelItemBean.cover = mjo.optString("cover");
                    mBookListChannelItemBean.userLevel = mjo.optInt("user_level");
                    mBookListChannelItemBean.type = mjo.optString("type");
                    mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
                    JSONArray tagsArray = mjo.optJSONArray("tags");
                    for (int k = 0; k < tagsArray.length(); k++) {
                        // Each tag is appended followed by '、': ["A","B"] gives "A、B、", and the
                        // substring below drops the last character to leave "A、B". The loop
                        // appends to whatever tags value the new bean starts with.
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags + tagsArray.optString(k) + "、";
                    }
                    if (tagsArray.length() > 0) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                    }
                    // Dedup by id across pages: an entry whose id was already seen is skipped, so
                    // bookList keeps the first copy.
                    if (!bookIds.contains(mBookListChannelItemBean.id)) {
                        bookIds.add(mBookListChannelItemBean.id);
                        bookList.add(mBookListChannelItemBean);
                    }
                }
            } else if (type == 2) {
                JSONObject bodyObj = pjo.optJSONObject("body");
                totalCount = bodyObj.optInt("total");
                JSONArray bookLists = bodyObj.optJSONArray("book_lists");
                for (int j = 0; j < bookLists.length(); j++) {
                    JSONObject mjo = bookLists.optJSONObject(j);
                    BookListChannelItemBean mBookListChannelItemBean = new BookListChannelItemBean();
                    mBookListChannelItemBean.description = mjo.optString("description");
                    mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
                    mBookListChannelItemBean.createTime = mjo.optString("create_time");
                    mBookListChannelItemBean.owner = mjo.optString("user_nick");
                    mBookListChannelItemBean.id = mjo.optString("id");
                    mBookListChannelItemBean.name = mjo.optString("name");
                    mBookListChannelItemBean.count = mjo.optInt("count");
                    mBookListChannelItemBean.like = mjo.optInt("like");
                    mBookListChannelItemBean.cover = mjo.optString("cover");
                    mBookListChannelItemBean.userLevel = mjo.optInt("user_level");
                    mBookListChannelItemBean.type = mjo.optString("type");
                    mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
                    JSONArray tagsArray = mjo.optJSONArray("tags");
                    for (int k = 0; k < tagsArray.length(); k++) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags + tagsArray.optString(k) + "、";
                    }
                    if (tagsArray.length() > 0) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                    }
                    if (!bookIds.contains(mBookListChannelItemBean.id)) {
                        bookIds.add(mBookListChannelItemBean.id);
                        bookList.add(mBookListChannelItemBean);
                    }
                }
            }
            // Pagination state and the adapter are updated on the handler's thread, after this
            // reply's entries are already in bookList.
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n") @Override
                public void run() {
                    // Worked case with size 10 and total 25: after page one pageStart is 11, and
                    // 11 <= 25, so loading is set. After page three it is 31 > 25, and the footer
                    // shows END.
                    pageStart = pageStart + pageSize;
                    if (pageStart <= totalCount) {
                        loading = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } else {
                        loading = false;
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);
                        // When everything fits in one page (total 10 or less), the footer is
                        // removed entirely instead of showing END.
                        if (totalCount <= pageSize) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    if (!TextUtils.isEmpty(className)) {
                        mToolbar.setTitle(className);
                    }
                    if (adapter != null) {
                        // The adapter receives a fresh copy of the list here; entries appended to
                        // bookList do not appear until this call.
                        adapter.setList(bookList);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-row view cache stored as the row's tag. picKey records which cover the row currently
     * wants, so a late image reply for a recycled row can be recognised and dropped.
     */
    private static class ChannelItemHolder {
        private BookListChannelItemBean item;
        private ImageView picBg;
        private BookListChannelIconView iconView;
        private String picKey;
        private BookListItemTextView textView;
        private View titleLayout;
        private TextView titleName;
        private TextView titleMore;
    }

    private class ChannelAdapter extends BaseAdapter {
        /**
         * A shallow copy of bookList taken by setList. Appending to bookList does not change what
         * the adapter reports until setList runs again, but the bean objects themselves are
         * shared.
         */
        private ArrayList<BookListChannelItemBean> items = new ArrayList<>();

        public void setList(ArrayList<BookListChannelItemBean> list) {
            // A null list is ignored and the current items stay.
            if (list != null) {
                items = (ArrayList<BookListChannelItemBean>) list.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the bean; rows read their data from items directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListChannelItemBean mBookListChannelItemBean = items.get(position);
            final ChannelItemHolder holder;
            if (convertView == null) {
                holder = new ChannelItemHolder();
                convertView = View.inflate(ActivityBookListChannelMore.this, R.layout.booklist_channel_item, null);
                holder.picBg = (ImageView) convertView.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) convertView.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) convertView.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) convertView.findViewById(R.id.booklist_pic);
                holder.textView = (BookListItemTextView) convertView.findViewById(R.id.booklist_item_textview);
                convertView.setTag(holder);
            } else {
                holder = (ChannelItemHolder) convertView.getTag();
            }
            holder.item = mBookListChannelItemBean;
            // The section title is always hidden in this list, and the background picture is
            // chosen by position through ActivityBookListChannel.
            holder.titleLayout.setVisibility(View.GONE);
            holder.picBg.setImageResource(ActivityBookListChannel.getBookListItemIcon(position));
            // Cache key derived from the cover URL. It is stored on the holder before loading so
            // the callback can compare against it.
            holder.picKey = FileDownloadConfig.getDownloadFullIconPathHashCode(mBookListChannelItemBean.cover);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.picKey, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_W, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_H);
            // A bitmap that BitmapUtil.isRecycle flags counts as a cache miss: the icon is reset
            // and the cover is fetched asynchronously at the same size.
            if (BitmapUtil.isRecycle(bitmap)) {
                holder.iconView.reset();
                final ChannelItemHolder holderRef = holder;
                VolleyLoader.getInstance().get(mBookListChannelItemBean.cover, holder.picKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The key check drops replies for a row that has since been rebound to a
                        // different cover.
                        if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(holderRef.picKey)) {
                            holderRef.iconView.setBitmapAnim(response.mBitmap);
                            holderRef.iconView.postInvalidate();
                        }
                    }
                }, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_W, ActivityBookListChannel.BOOKLIST_CHANNLE_PIC_H);
            } else {
                holder.iconView.setBitmap(bitmap);
            }
            // Tags get the prefix '标签：', the book count gets the suffix '本', and the owner level
            // is shown as 'LV' plus the number.
            holder.textView.setText(mBookListChannelItemBean.name, mBookListChannelItemBean.owner, "标签：" + mBookListChannelItemBean.tags,
                    mBookListChannelItemBean.description, mBookListChannelItemBean.count + "本", "LV" + mBookListChannelItemBean.userLevel,
                    String.valueOf(mBookListChannelItemBean.favNum), String.valueOf(mBookListChannelItemBean.like));
            final ChannelItemHolder holderRef = holder;
            // The listener is replaced on each bind, so it opens the detail for the bean now in
            // the holder. It records the position first so onActivityResult can map the returned
            // counts to the row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clickedPosition = position;
                        BookListActivityLauncher.startActivityBookListDetailForResult(ActivityBookListChannelMore.this, holderRef.item.id);
                    } catch (Exception e) {
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide transition after the finish call.
        Util.overridePendingTransition(ActivityBookListChannelMore.this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //书单详情返回收藏数与点赞数
            case 4353:
                if (data != null) {
                    int collect = data.getIntExtra("collect", -1);
                    int doLike = data.getIntExtra("doLike", -1);
                    if (bookList != null) {
                        BookListChannelItemBean mBookListChannelItemBean = bookList.get(clickedPosition);
                        if (mBookListChannelItemBean != null && adapter != null) {
                            if (collect != -1) {
                                mBookListChannelItemBean.favNum = collect;
                            }
                            if (doLike != -1) {
                                mBookListChannelItemBean.like = doLike;
                            }
                            adapter.setList(bookList);
                        }
                    }
                }
                break;
        }
    }
}
