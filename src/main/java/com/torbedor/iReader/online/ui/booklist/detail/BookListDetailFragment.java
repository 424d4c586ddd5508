/*
 * Shows one 书单 screen: a header with up to four book covers and a blurred image, the owner and
 * counters, the paged list of books, and a 增补书目 footer once paging ends. The fragment fetches the
 * detail JSON through BookListDetailRequest, parses it into a BeanDetail held in bookListDetail,
 * and renderDetail binds that bean to the views. Further pages come from the list's load-more
 * callback and are appended until loadedCount reaches totalCount, which attaches the replenish
 * footer. Network callbacks hop back to the main thread through runOnUiThread or a main-looper
 * handler, and a detail response that arrives during a fragment animation is parked until the
 * animation ends. Like, collect, comment, share and edit actions call the server or start other
 * screens, and onActivityResult reloads from page 1 when they return.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Entrance.CommentActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareListener;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.extension.view.BookShelfMenuView;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.iReader.ui.presenter.BookListDetailPresenter;
import com.torbedor.iReader.ui.view.CustomListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.TitleBarLayout;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;
import statusbar.StatusBarHelper;
import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a single 书单 detail (header, description, book list, replenish area, likes/comments).
 */
public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter>
        implements CustomListView.HeadOffsetChangedListener {

    /**
     * Static, so one value is shared by every instance; onCreate clears it and onActivityResult
     * sets it for request codes 4354 and 4359.
     */
    public static boolean mIsEdited = false; // 是否编辑过
    /**
     * Set when a detail response arrives while isAnimating() is true; onAnimation(false) then
     * applies it, using pendingRefreshArg as the needsReloadBook flag, and clears both.
     */
    private boolean pendingRefresh = false;
    private boolean pendingRefreshArg = false;

    /**
     * Written by the network callback before the main-thread post and read by applyDetailData; it
     * holds only the latest body, so a newer response replaces one not yet applied.
     */
    private String responseData; // Network response body, used by animation callback

    /**
     * Request code under which onActivityResult hands the returned Intent to
     * replenishContainer.refreshView instead of reloading the detail.
     */
    public static final int CODE_RESULT_FROM_ACTIVITYBOOKLISTADDBOOK = 1;

    // 共有多少本书, 最多允许300本
    public static final int MOST_BOOK_NUMBERS = 300;

    /**
     * Intent extra read for request code 4361; its string becomes mIsPublic, which shareBookList
     * compares with "public".
     */
    protected static final String SHARE_FLAG_KEY = "canShare";

    /**
     * Compared with bookListDetail.mType and passed to the adapter through setDeatilType.
     */
    public static final int TYPE_SHOW_BOOKLIST = 1;
    public static final int TYPE_ASK_FOR_BOOKLIST = 2;

    protected View noNetView; // 无网络

    /**
     * Draws the covers in slots 0 to 3 and the blurred copy in slot 4; each slot carries a
     * cache-key tag used to drop late image responses.
     */
    private ViewHeadDetail headDetailView;

    private CircleImageView avatarView;

    private TextView placeholderView;

    /**
     * Its tag records the intro panel state that handleClick toggles.
     */
    private BookShelfMenuView introMenuView;

    protected TextView userNameView;

    protected TextView userLevelView;

    protected TextView tagView;

    protected TextView introduceView;

    private TextView introDeployView;

    /**
     * The intro panel that taps on the header covers open and close with an animation.
     */
    private LinearLayout introContainer;

    /**
     * Holds the full description while the description is expanded.
     */
    private TextView introHideView;

    /**
     * Tap target for expanding the description; its tag holds the expanded state.
     */
    private View introToggleView;

    protected TextView collectNumView;

    protected TextView shareNumView;

    protected TextView commentNumView;

    protected TextView likeNumView;

    protected View headView;

    protected TextView titleView;

    protected TextView hotView;

    private View divideLine;

    private LinearLayout replenishTitleLayout;

    protected TextView rightContentView;

    private ViewReplenishContainer replenishContainer;

    protected View replenishView;

    protected ListLayoutView replenishListView;

    protected ViewCenterDrawableTV replenishEmptyView;

    protected ViewLoadMore listView;

    private View statusBarView;

    /**
     * Next page number for requestDetailBooksMore; it starts at 1, renderDetail bumps it once for
     * the first page carried in the detail response, and each appended page bumps it again, so the
     * first scroll-triggered request asks for page 2.
     */
    protected int pageIndex = 1;

    protected ViewCenterDrawableTV headReplenishEmptyView;

    /**
     * Becomes false once loadedCount reaches totalCount or a page comes back empty; onLoadMore and
     * onBooksAppended then do nothing until resetAndReload sets it back to true.
     */
    protected boolean hasMore = true;

    /**
     * Keeps at most one page request in flight; set in onLoadMore and cleared on the UI thread
     * after a finished, empty, failed or unparsable response.
     */
    protected boolean loadingMore;

    /**
     * True after one cover has been blurred into slot 4, so later covers don't replace it;
     * resetBlurState clears it before each reload.
     */
    private boolean blurApplied = false;

    /**
     * The initial value uses the application context; bindViews overwrites it with
     * headDetailView's mTotalHeight minus 50dp.
     */
    private int introHeight = Util.dipToPixel(APP.getAppContext(), 130);

    // Adapter for the book list
    protected BookListDetailAdapter detailAdapter;

    private LinearLayout editContainer;

    private Button editButton;

    private LinearLayout editAddBook;

    /**
     * Rebuilt each time showReplenishBooks finds 增补书目 to show.
     */
    protected BookListReplenishAdapter replenishAdapter;

    // Current 书单 ID
    protected String bookListId;

    // Network request client
    protected BookListDetailRequest bookListRequest;

    // Data model for a single 书单
    protected BeanDetail bookListDetail;

    private BallProgressBar loadingProgressBar;

    /**
     * True only while onCreateView restores from savedInstanceState; requestDetail then renders
     * the restored bean without a network call, and the flag is cleared before onCreateView
     * returns.
     */
    private boolean fromCache;

    protected TextView emptyView;

    private View selfDivideLine;

    protected TextView extraTextView;

    protected TextView spareTextView;

    protected TextView askBooklistView;

    /**
     * Cleared in onCreate; it decides whether onCreateView paints the window's first decor child
     * with the theme background.
     */
    private boolean useThemeBackground = true;

    private View rootView;

    /**
     * Books shown so far; onBooksAppended compares it with totalCount, and resetAndReload zeroes
     * it.
     */
    protected int loadedCount = 0;

    /**
     * Set from the header's mTotalBookCount in parseDetailJson and carried across instance state.
     */
    protected int totalCount;

    // 有多少本增补书
    protected int additionBooksTotal;

    /**
     * Set only when mTotalRepNum is above three; handleClick compares tapped views against it.
     */
    protected RelativeLayout loadMoreFooter;

    private TitleBarLayout titleBarLayout;

    private float density; //屏幕密度

    private PlayTrendsView playTrendsView;

    /**
     * renderDetail applies this divider and height when the list has books and removes the divider
     * when it is empty.
     */
    private Drawable dividerDrawable;
    private int dividerHeight;

    /**
     * Last collapsed state the list header reported; onResume reapplies it as the status bar mode.
     */
    private boolean headClosed = true;

    /**
     * Creates the presenter around this fragment, so BaseFragment has one before any lifecycle
     * callback runs.
     */
    public BookListDetailFragment() {
        super();
        BookListDetailPresenter presenter = new BookListDetailPresenter(this);
        setPresenter(presenter);
    }

    /**
     * Stores the id under the "bookListId" argument that onCreate reads; without arguments,
     * onCreate finishes the host activity.
     */
    @Deprecated
    public static BookListDetailFragment newInstance(String bookListId) {
        BookListDetailFragment fragment = new BookListDetailFragment();
        BookListDetailPresenter presenter = new BookListDetailPresenter(fragment);
        fragment.setPresenter(presenter);
        Bundle args = new Bundle();
        args.putString("bookListId", bookListId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets the deferred-refresh and restore flags before super, so state from an earlier run
     * can't carry into this one. It then reads the list id and precomputes density and the divider
     * that renderDetail uses. A missing arguments bundle finishes the host activity and returns
     * early, leaving bookListId null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        pendingRefresh = false;
        pendingRefreshArg = false;
        fromCache = false;
        super.onCreate(savedInstanceState);

        mIsEdited = false;
        Bundle args = getArguments();
        if (args == null) {
            getActivity().finish();
            return;
        }

        bookListId = args.getString("bookListId");
        useThemeBackground = false;

        density = getActivity().getResources().getDisplayMetrics().density;
        dividerDrawable = getActivity().getResources().getDrawable(R.drawable.booklist_edit_default);
        dividerHeight = Util.dipToPixel(getActivity(), 10);
    }

    /**
     * BaseFragment calls this around fragment animations. At the end of one, a detail response
     * that arrived during the animation is applied now, so the list is not rebuilt while the
     * transition runs.
     */
    @Override
    public void onAnimation(boolean isStart) {
        if (!isStart && pendingRefresh) {
            applyDetailData(pendingRefreshArg);
            pendingRefresh = false;
            pendingRefreshArg = false;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Any failure while looking up the decor view's first child is swallowed, so view creation
        // continues without the background color.
        try {
            if (useThemeBackground) {
                ((ViewGroup) getActivity().getWindow().getDecorView()).getChildAt(0)
                        .setBackgroundColor(
                                getResources().getColor(R.color.color_common_theme_background));
            }
        } catch (Throwable ignored) {
        }

        // Inflated with a null parent, so the root's layout_ attributes are not applied here; the
        // returned view is attached by the caller.
        rootView = inflater.inflate(R.layout.booklist_detail, null);

        // On recreation, the saved bean and counts are restored and fromCache is raised, so
        // updateNetworkState below renders them instead of requesting the server or showing the
        // no-network view.
        if (null != savedInstanceState) {
            fromCache = true;
            bookListDetail = (BeanDetail) savedInstanceState.getSerializable("data");
            additionBooksTotal = savedInstanceState.getInt("mTotalAddBooks", additionBooksTotal);
            totalCount = savedInstanceState.getInt("mTotalCount", totalCount);
        }

        // Views must be bound before listeners are set and before updateNetworkState, which uses
        // noNetView and the progress bar.
        bindViews();
        bindClickListeners();

        updateNetworkState();
        // fromCache applies only to the synchronous render above; every later reload goes to the
        // network.
        fromCache = false;
        return rootView;
    }

    /**
     * Reapplies the status bar mode stored in headClosed and forwards the resume to the replenish
     * box, which is null if views were never bound.
     */
    @Override
    public void onResume() {
        super.onResume();

        getCoverFragmentManager().setStatusBarMode(headClosed);
        if (replenishContainer != null) {
            replenishContainer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            replenishContainer.onPause();
        }
    }

    /**
     * Check network connectivity and load detail data when online.
     */
    protected void updateNetworkState() {
        // With no network and nothing restored, this shows the retry view and hides the spinner as
        // INVISIBLE; tapping the retry view calls requestDetail once a connection exists.
        // Otherwise it requests the detail with the loading spinner shown.
        if (!fromCache && DeviceInfor.getNetType(getActivity()) == HttpConstants.NET_TYPE_INVALID) {
            showView(noNetView);
            setViewGone(loadingProgressBar,false);
        } else {
            requestDetail(false);
        }
    }

    /**
     * Finds and configures the views. The 增补书目 part is inflated detached and added later as a list
     * footer, and the detail head becomes the list header. It also sets up the title bar with its
     * back action and audio play indicator, the replenish box and the status bar spacer. Other
     * methods use these views without null checks, so this must run first.
     */
    protected void bindViews() {
        listView = (ViewLoadMore) rootView.findViewById(R.id.listView_lv);

        //添加书单布局
        replenishView = View
                .inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_replenish_part, null);
        rightContentView = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
        replenishTitleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        titleView = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotView = (TextView) replenishView.findViewById(R.id.hot_tv);
        divideLine = replenishView.findViewById(R.id.divide_line);
        replenishEmptyView = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);
        titleView.setText(APP.getString(R.string.booklist_detail_repenish));

        noNetView = rootView.findViewById(R.id.booklist_channel_no_net);

        // On the edit screen, the 增补书目 title loses its padding and shows its divider line; on
        // ActivityOnline, the hot label is shown.
        if (getActivity() instanceof ActivityDetailEdit) {
            replenishTitleLayout.setPadding(0,0,0,0);
            divideLine.setVisibility(View.VISIBLE);
        }
        if (getActivity() instanceof ActivityOnline) {
            hotView.setVisibility(View.VISIBLE);
        }

        //书单简介布局
        headView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_head, null);

        shareNumView = (TextView) headView.findViewById(R.id.booklist_share_num_tv);
        collectNumView = (TextView) headView.findViewById(R.id.booklist_collect_num_tv);
        commentNumView = (TextView) headView.findViewById(R.id.booklist_comment_num_tv);
        likeNumView = (TextView) headView.findViewById(R.id.booklist_like_num_tv);
        tagView = (TextView) headView.findViewById(R.id.booklist_tag_tv);
        userNameView = (TextView) headView.findViewById(R.id.booklist_username_tv);
        userLevelView = (TextView) headView.findViewById(R.id.booklist_user_level_tv);
        introduceView = (TextView) headView.findViewById(R.id.booklist_intruduce_tv);
        introDeployView = (TextView) headView.findViewById(R.id.booklist_intruduce_deploy);
        askBooklistView = (TextView) headView.findViewById(R.id.ask_booklist_tv);
        selfDivideLine = headView.findViewById(R.id.self_default_divide_h_line);

        avatarView = (CircleImageView) headView.findViewById(R.id.avatar_iv);
        introMenuView = (BookShelfMenuView) headView.findViewById(R.id.intuduce_iv);
        introMenuView.setData(Util.dipToPixel(getActivity(), 75),
                Util.dipToPixel(getActivity(), 10), VolleyLoader.getInstance()
                        .get(getActivity(), R.drawable.booklist_intuduce_iv));
        introContainer = (LinearLayout) headView.findViewById(R.id.head_intruduce_ll);
        headDetailView = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
        introHideView = (TextView) headView.findViewById(R.id.booklist_intrudcue_hide_tv);
        headReplenishEmptyView = (ViewCenterDrawableTV) headView.findViewById(R.id.replenish_default_tv);
        // The header goes in before renderDetail sets any adapter.
        listView.addHeaderView(headView);

        introToggleView = headView.findViewById(R.id.booklist_intruduce_ll);
        // Taken from headDetailView's mTotalHeight at bind time, minus 50dp.
        introHeight = (int) (headDetailView.mTotalHeight - Util.dipToPixel(getActivity(), 50));
        titleBarLayout = (TitleBarLayout) rootView.findViewById(R.id.detail_title_bar);
        emptyView = (TextView) rootView.findViewById(R.id.tv_empty);

        titleBarLayout.getTitleBar().setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBarLayout.getTitleBar().setTitleTextColor(Color.BLACK);
        titleBarLayout.getTitleBar().setColorFilter(Color.BLACK);
        titleBarLayout.getTitleBar().setImmersive(getIsImmersive());
        // The back arrow finishes through BaseFragment's finish.
        titleBarLayout.getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarLayout.setShadeVisible(true);
        titleBarLayout.getTitleBar().setImmersive(getIsImmersive());

        // An audio play indicator sits in the title bar and is registered with
        // AudioPlayEntryUtils; onDestroy unregisters it.
        playTrendsView = new PlayTrendsView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playTrendsView.setLayoutParams(params);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        titleBarLayout.getTitleBar().addCustomView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);

        replenishContainer = (ViewReplenishContainer) rootView.findViewById(R.id.replenish_container_ll);
        replenishContainer.setFragment(this);
        // Submit failures are ignored; a success clears the blur flag so the reloaded first cover
        // is blurred again.
        replenishContainer.setISumbitListener(new ViewReplenishContainer.SubmitListener() {
            @Override
            public void onSumbitFail() {
            }

            @Override
            public void onSumbitSucess(JSONObject json, int type, JSONArray data) {
                // A comment or a suggested book changes the counts and the 增补书目: reload them.
                resetBlurState();
                resetAndReload();
            }
        });
        // Hidden until setupEditControls, after the data arrives, chooses between the owner edit
        // bar and the replenish box.
        replenishContainer.setVisibility(View.GONE);

        loadingProgressBar = (BallProgressBar) rootView.findViewById(R.id.loading_progressBar);

        statusBarView = rootView.findViewById(R.id.status);
        // The spacer takes its color from StatusBarHelper's cover color.
        statusBarView.setBackgroundColor(StatusBarHelper.getStatusBarCoverColor());

        View head = headView.findViewById(R.id.head_fl);
        int statusHeight = 0;
        // In immersive mode, the header grows by the status bar height and its drawing moves down
        // by the same amount, and the spacer is sized to match. For example, a 72px status bar
        // makes a 600px header 672px tall, with covers drawn 72px lower.
        if (isTranslucentStatus()) {
            statusHeight = Util.getStatusBarHeight();
            ViewHeadDetail headDetailView = (ViewHeadDetail) head.findViewById(R.id.head_view_iv);
            headDetailView.getLayoutParams().height += statusHeight;
            headDetailView.addOffsetY(statusHeight);
            statusBarView.setVisibility(View.VISIBLE);
            statusBarView.getLayoutParams().height = statusHeight;
        } else {
            statusBarView.setVisibility(View.GONE);
        }
        // The list receives the title bar, its shade and the header view, and reports header open
        // or closed changes to onHeadOffsetChanged.
        listView.setTitleView(titleBarLayout.getTitleBar(),titleBarLayout.getShadeView());
        listView.setHeadView(head);
        listView.setSupportFontStatusColor(StatusBarHelper.supportSetStatusBarMode());
        listView.setStatusHeight(statusHeight > 0 ? 0 : statusHeight);
        listView.setOnHeadOffsetChangedListener(this);
    }

    // Called when a batch of books has been appended; tracks pagination info
    protected void onBooksAppended(int appended) {
        if (!hasMore) {
            return;
        }
        loadedCount += appended;
        if (loadedCount < totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            showReplenishBooks();
        }
    }

    /**
     * Posts to the fragment's handler so the adapter changes there. pageIndex advances only when
     * an adapter exists and has taken the items.
     */
    protected void appendBooksToAdapter(final ArrayList arrayList) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (detailAdapter != null) {
                    detailAdapter.addItems(arrayList);
                    detailAdapter.notifyDataSetChanged();
                    pageIndex++;
                }
            }
        });
    }

    /**
     * Scroll-triggered paging. No request is sent while one is in flight or after hasMore is
     * false, and each request carries bookListId, the current pageIndex and getListFilter().
     */
    protected ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {

        @Override
        public void onLoadMore() {
            if (!hasMore || loadingMore) {
                return;
            }
            loadingMore = true;
            bookListRequest.requestDetailBooksMore(bookListId, pageIndex, getListFilter(),
                    new HttpChannelListener() {

                        @Override
                        public void onHttpEvent(int msgId, Object param) {
                            switch (msgId) {
                                // EVENT_ON_ERROR is handled as a network failure: the list shows
                                // its no-network footer. EVENT_ON_FINISH_STRING carries the
                                // response body; other ids are ignored.
                                case HttpConstants.EVENT_ON_ERROR:
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            listView.setNoNet();
                                            loadingMore = false;
                                        }

                                    });
                                    break;
                                // A null body only clears the busy flag and leaves hasMore alone,
                                // so the next scroll retries the same page.
                                case HttpConstants.EVENT_ON_FINISH_STRING:
                                    if (param == null) {
                                        resetLoadingFlag();
                                        break;
                                    }
                                    JSONArray bookJsonArray = new JSONArray();
                                    JSONObject bookListJsonObject = null;
                                    try {
                                        String result = (String) param;
                                        bookListJsonObject = new JSONObject(result);
                                        bookJsonArray = new JSONArray();
                                        String response = bookListJsonObject.getString("msg");
                                        // A page is accepted only when msg equals OK ignoring
                                        // case. Any other msg, a missing body or a JSON error
                                        // clears the busy flag and keeps pageIndex, so the next
                                        // scroll asks for the same page again.
                                        if ("OK".equalsIgnoreCase(response)) {
                                            bookJsonArray = bookListJsonObject
                                                    .getJSONArray("body");
                                            if (bookJsonArray != null) {
                                                // An empty page ends paging even when loadedCount is
                                                // still below totalCount, and attaches the 增补书目
                                                // footer.
                                                if (bookJsonArray.length() == 0) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hasMore = false;
                                                            showReplenishBooks();
                                                            loadingMore = false;
                                                        }
                                                    });
                                                } else {
                                                    // The items reach the adapter through the handler,
                                                    // and the count reaches onBooksAppended on the UI
                                                    // thread; a non-empty array that parses to no books
                                                    // only clears the busy flag.
                                                    final ArrayList<AbsBeanDetail> list = BookListDetailParser
                                                            .parserBooks(bookJsonArray);
                                                    if (list != null && list.size() > 0) {
                                                        appendBooksToAdapter(list);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onBooksAppended(list.size());
                                                                loadingMore = false;
                                                            }
                                                        });
                                                    } else {
                                                        resetLoadingFlag();
                                                    }
                                                }
                                            } else {
                                                resetLoadingFlag();
                                            }
                                        } else {
                                            resetLoadingFlag();
                                        }
                                    } catch (Exception e) {
                                        resetLoadingFlag();
                                    }
                                    break;
                            }
                        }

                    });
        }
    };

    // Show the 增补书目 footer, its empty state on the edit screen, or the list end.
    protected void showReplenishBooks() {
        if (bookListDetail == null) {
            return;
        }
        if (bookListDetail.mReplenishBookList == null
                || bookListDetail.mReplenishBookList.size() <= 0) {
            // For ActivityDetailEdit, show the 增补书目 footer in its empty state.
            if (getActivity() instanceof ActivityDetailEdit) {
                listView.removeCurrentFooter();
                replenishEmptyView.setVisibility(View.VISIBLE);
                listView.addFooterView(replenishView);
            } else {
                listView.showNoMoreFooter();
            }
            return;
        }
        replenishAdapter = new BookListReplenishAdapter(getActivity(),
                bookListDetail.mReplenishBookList, bookListId, bookListDetail.mBeanUpdate.mName,
                bookListDetail.mBeanUpdate.mCanAdd);
        replenishListView.setAdapter(replenishAdapter);
        replenishAdapter.notifyDataSetChanged();
        // More than three suggested books adds a tappable row built from the total. For example,
        // mTotalRepNum 7 yields a row whose text combines the load-more string with 7, and tapping
        // it opens the full 增补书目 screen through handleClick.
        if (bookListDetail.mBeanUpdate.mTotalRepNum > 3) {
            loadMoreFooter = createLoadMoreFooter(replenishListView,
                    bookListDetail.mBeanUpdate.mTotalRepNum);
        }
        listView.removeCurrentFooter();
        replenishEmptyView.setVisibility(View.GONE);
        listView.addFooterView(replenishView);
        listView.setHasAddBooksFootView(true);
    }

    // Adds the "load more" footer below the 增补书目 list.
    protected RelativeLayout createLoadMoreFooter(ViewGroup parent, int totalNum) {
        RelativeLayout loadMoreFooter = (RelativeLayout) LayoutInflater
                .from(IreaderApplication.getInstance())
                .inflate(R.layout.booklist_detail_item_load_more, null);
        TextView clickLoadMoreTv = (TextView) loadMoreFooter.findViewById(R.id.click_load_more_tv);
        clickLoadMoreTv.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_load_more), totalNum));
        parent.addView(loadMoreFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(getActivity(), 45)));
        loadMoreFooter.setOnClickListener(itemClickListener);
        return loadMoreFooter;
    }

    /**
     * The share event is logged before any check, so it counts taps rather than completed shares.
     * After the network check, the first matching case wins: status "check" shows a pending
     * prompt, a non-public list shows unsupported, a list with books shares a web page using the
     * first book's cover, and an empty list shows cannot-share. With no bean loaded, nothing is
     * shown.
     */
    protected void shareBookList() {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("id", bookListId);
        map.put("pos", "bklist");
        BEvent.event("share",map);

        // A true result from BookListHelper.checkNetWork() ends the share here; the same call
        // gates like, collect and add-book.
        if (BookListHelper.checkNetWork()) {
            return;
        }
        if (bookListDetail != null && "check"
                .equalsIgnoreCase(bookListDetail.mStatus)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
        } else if (null != bookListDetail && !"public"
                .equalsIgnoreCase(bookListDetail.mBeanUpdate.mIsPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
        } else if ((bookListDetail != null) && (bookListDetail.mDetailBookList != null && bookListDetail.mDetailBookList.size() > 0)) {

            BeanDetailBook book = (BeanDetailBook) bookListDetail.mDetailBookList.get(0);

            if (book != null) {
                // The list id appears twice in the share URL, once appended directly to
                // URL_BOOKLIST_SHARE and once as the id parameter, before the URL goes through
                // URL.appendURLParam.
                String url = URL.URL_BOOKLIST_SHARE + bookListDetail.mBeanUpdate.mId + "&id="
                        + bookListDetail.mBeanUpdate.mId + "&act=share";
                JSONObject json = BookListHelper.createShareJson(bookListDetail.mBeanUpdate.mName,
                        bookListDetail.mBeanUpdate.mDescription,
                        URL.appendURLParam(url), book.mBookCoverUrl);
                Share.getInstance().shareWeb(getActivity(), json, new ShareListener());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else if ((bookListDetail != null) && (bookListDetail.mDetailBookList == null
                || bookListDetail.mDetailBookList.size() == 0)) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_RESULT_FROM_ACTIVITYBOOKLISTADDBOOK:
                // Returned from ActivityBookListAddBook, refresh the 增补书目 box
                replenishContainer.refreshView(data);
                break;
            // No break: these codes set the flag and fall into default's reload; 4359 is the code
            // openAddBook receives from the edit bar.
            case 4354:
            case 4359:
                mIsEdited = true;
            default:
                if (DeviceInfor.getNetType(getActivity()) != HttpConstants.NET_TYPE_INVALID) {
                    resetBlurState();
                    resetAndReload();
                }
                break;

            case 4355:
                if (data != null && bookListDetail != null) {
                    // Falls back to the current count when the extra is absent.
                    int currentCommentNum = data.getIntExtra("commentCount",
                            bookListDetail.mCommentNum);
                    bookListDetail.mCommentNum = currentCommentNum;
                    if (getActivity() instanceof ActivityOnline) {
                        if (commentNumView != null) {
                            commentNumView.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " "
                                    + bookListDetail.mCommentNum);
                        }
                    } else if (getActivity() instanceof ActivityDetailEdit) {
                        if (commentNumView != null) {
                            commentNumView.setText(bookListDetail.mCommentNum + "");
                        }
                    }
                }
                if (DeviceInfor.getNetType(getActivity()) != HttpConstants.NET_TYPE_INVALID) {
                    resetBlurState();
                    resetAndReload();
                }
                break;
            case 4361:
                if (null != bookListDetail && data != null) {
                    bookListDetail.mBeanUpdate.mIsPublic = data.getStringExtra(SHARE_FLAG_KEY);
                }

                if (DeviceInfor.getNetType(getActivity()) != HttpConstants.NET_TYPE_INVALID) {
                    resetBlurState();
                    resetAndReload();
                }
                break;
            case 28672:
                boolean loginSuccess = resultCode == Activity.RESULT_OK;
                replenishContainer.handleAccountAuthAfterLogin(loginSuccess);
                if (DeviceInfor.getNetType(getActivity()) != HttpConstants.NET_TYPE_INVALID) {
                    resetBlurState();
                    resetAndReload();
                }
                break;
        }
    }

    /**
     * Clears loadingMore from a network callback by hopping to the UI thread.
     */
    private void resetLoadingFlag() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingMore = false;
            }
        });
    }

    // Reload list from page 1, reset pagination state
    protected void resetAndReload() {
        pageIndex = 1;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        loadingMore = false;
        bindClickListeners();
        requestDetail(true);
    }

    /**
     * Assumes bookListDetail is loaded. It compares getTotalBookCount with the 300-book cap and
     * shows a toast when the cap is reached: 300 books gives true, 299 gives false. When the book
     * list is null, it returns false without checking.
     */
    protected boolean isBookLimitReached() {
        if (bookListDetail.mDetailBookList != null) {
            int totalCount = 0;
            totalCount = bookListDetail.mBeanUpdate.getTotalBookCount();
            if (totalCount >= MOST_BOOK_NUMBERS) {
                APP.showToast(R.string.booklist_most_add_book_numbers);
                return true;
            }
        }
        return false;
    }

    // Open ActivityBookListAddBook to add books to this 书单
    protected void openAddBook(int fromBooklistWhere, int requestCode) {
        if (!BookListHelper.checkNetWork() && !isBookLimitReached()) {
            Intent intent = new Intent(getActivity(), ActivityBookListAddBook.class);
            int bookListId = 0;
            try {
                bookListId = Integer.parseInt(this.bookListId);
            } catch (Exception e) {
            }
            intent.putExtra("BOOK_LIST_ID", bookListId);
            intent.putExtra("FROM_SOURCE", fromBooklistWhere);
            intent.putExtra("BOOK_LIST_NAME", bookListDetail.mBeanUpdate.mName);
            intent.putExtra("BOOK_LIST_BOOK_COUNT", bookListDetail.mBeanUpdate.getTotalBookCount());
            startActivityForResult(intent, requestCode);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                    R.anim.push_left_out);
        }
    }

    //Render book count, description, book list, replenish area and counters
    protected void renderDetail() {
        getActivity().runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (null == bookListDetail) {
                    return;
                }

                noNetView.setVisibility(View.GONE);

                setupEditControls();

                // Load up to four covers into the header
                if (bookListDetail.mDetailBookList != null) {
                    int bookCount = bookListDetail.mDetailBookList.size();
                    // Reset the state of the canvas to allow new bitmap data to be received
                    headDetailView.resetDrawable();
                    if (bookCount == 1) {
                        loadCover(0);
                        headDetailView.computeExtraLeftOffset(1);
                    } else if (bookCount == 2) {
                        loadCover(0);
                        loadCover(1);
                        headDetailView.computeExtraLeftOffset(2);
                    } else if (bookCount == 3) {
                        loadCover(0);
                        loadCover(1);
                        loadCover(2);
                        headDetailView.computeExtraLeftOffset(3);
                    } else if (bookCount >= 4) {
                        loadCover(0);
                        loadCover(1);
                        loadCover(2);
                        loadCover(3);
                    }
                }

                // Only mCanAdd equal to yes, ignoring case, shows the replenish part of the box.
                if ("yes"
                        .equalsIgnoreCase(bookListDetail.mBeanUpdate.mCanAdd)) {
                    replenishContainer.setReplenishVisibility(View.VISIBLE);
                } else {
                    replenishContainer.setReplenishVisibility(View.GONE);
                }
                // Pass the 书单 ID and name to the 增补书目 box
                replenishContainer
                        .setBookListIdAndName(bookListId, bookListDetail.mBeanUpdate.mName);

                if (TYPE_SHOW_BOOKLIST == bookListDetail.mType) {
                }

                // Counts the first page that came with the detail, so load-more starts at page 2.
                pageIndex++;
                // A non-empty list gets a new adapter, the load-more listener and the divider, and
                // its size then goes to onBooksAppended. When the first page already holds all
                // totalCount books, that call ends paging and attaches the 增补书目 footer at once.
                if (bookListDetail.mDetailBookList != null
                        && bookListDetail.mDetailBookList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setDivider(dividerDrawable);
                    listView.setDividerHeight(dividerHeight);
                    detailAdapter = new BookListDetailAdapter(getCoverFragmentManager(),
                            bookListDetail.mDetailBookList, getActivity(), false,
                            bookListId);
                    listView.setAdapter(detailAdapter);
                    listView.setILoadMoreListener(loadMoreListener);
                    onBooksAppended(bookListDetail.mDetailBookList.size());
                    detailAdapter.setDeatilType(bookListDetail.mType);
                    detailAdapter.notifyDataSetChanged();
                } else {
                    // An empty list still calls onBooksAppended(0): with totalCount 0, this sets
                    // hasMore false and shows the 增补书目 footer or its fallback.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setAdapter(null);
                    onBooksAppended(0);
                    listView.onListEmpty();
                    listView.setDivider(null);
                    selfDivideLine.setVisibility(View.VISIBLE);

                }

                userNameView.setText(bookListDetail.mUserNick);
                userLevelView.setText(" / LV" + bookListDetail.mUserLevel);
                tagView.setText(APP.getString(R.string.booklist_detail_tag) + bookListDetail.mTag);
                commentNumView.setText(APP.getString(R.string.booklist_detail_comment_reduce)
                        + " " + bookListDetail.mCommentNum);

                titleBarLayout.getTitleBar().setTitle(bookListDetail.mBeanUpdate.mName);

                // An mFavAble or mLikeAble other than "true" is the state toggleCollect and
                // likeBookList set after a successful collect or like, so the pressed icons are
                // shown.
                if (!"true".equalsIgnoreCase(bookListDetail.mFavAble)) {
                    setTopIcon(collectNumView, R.drawable.booklist_collect_press);
                }

                if (!"true".equalsIgnoreCase(bookListDetail.mLikeAble)) {
                    setTopIcon(likeNumView, R.drawable.booklist_like_press);
                }

                // Set counters and description
                collectNumView.setText(APP.getString(R.string.booklist_detail_collect) + " "
                        + bookListDetail.mFavNum);
                likeNumView.setText(APP.getString(R.string.booklist_detail_dolike) + " "
                        + bookListDetail.mLikeNum);

                String desc = bookListDetail.mBeanUpdate.mDescription;
                if (TextUtils.isEmpty(desc)) {
                    introduceView.setText(APP.getString(R.string.booklist_detail_default_tag));
                } else {
                    introduceView.setText(bookListDetail.mBeanUpdate.mDescription);
                }

                // Only show the expand/collapse toggle when the description is wider
                // than the available width.
                if (measureTextLength(introduceView) > (DeviceInfor
                        .DisplayWidth() - Util.dipToPixel(getActivity(), 75))) {
                    introDeployView.setVisibility(View.VISIBLE);
                    introDeployView.setText(APP.getString(R.string.booklist_detail_deploy));
                    introToggleView.setOnClickListener(itemClickListener);
                } else {
                    introDeployView.setVisibility(View.GONE);
                }

                // Set user avatar from URL, with default @drawable when unavailable
                avatarView.setImageResource(R.drawable.profile_default_avatar);
                String bitmapStrKey = PATH.getUsrHeadPicPath(bookListDetail.mAvatarUrl);
                avatarView.setTag(R.id.bitmap_str_key, bitmapStrKey);
                VolleyLoader.getInstance()
                        .get(bookListDetail.mAvatarUrl, bitmapStrKey, new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(ImageContainer response,
                                                   boolean isImmediate) {
                                if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey
                                        .equals(avatarView.getTag(R.id.bitmap_str_key))) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            avatarView.setImageBitmap(response.mBitmap);
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    /**
     * Pixel width of the whole text drawn on one line, measured with a new Paint that copies only
     * the view's text size.
     */
    public static  float measureTextLength(TextView textView) {
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        return paint.measureText(textView.getText().toString());
    }

    //set top icon
    protected void setTopIcon(TextView textView, int resourceId) {
        Drawable drawable = getResources().getDrawable(resourceId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }

    //Bind click listeners for top buttons, header, no-network view, etc.
    protected void bindClickListeners() {
        noNetView.setOnClickListener(itemClickListener);
        collectNumView.setOnClickListener(itemClickListener);
        commentNumView.setOnClickListener(itemClickListener);
        likeNumView.setOnClickListener(itemClickListener);
        shareNumView.setOnClickListener(itemClickListener);
        headDetailView.setOnClickListener(itemClickListener);

        rootView.findViewById(R.id.head_intruduce_ll).setOnClickListener(itemClickListener);
        titleBarLayout.setOnClickListener(itemClickListener);
    }

    /**
     * For the owner, this reveals the edit bar and hides the replenish box; everyone else sees the
     * replenish box. An empty mUserName counts as not owned.
     */
    private void setupEditControls() {
        if (bookListDetail != null && !TextUtils.isEmpty(bookListDetail.mUserName)
                && isOwnBookList()) {
            editContainer = (LinearLayout) rootView.findViewById(R.id.detail_edit_container);
            editButton = (Button) rootView.findViewById(R.id.booklist_edit_bt);
            editAddBook = (LinearLayout) rootView.findViewById(R.id.detail_edit_add_book);
            editContainer.setVisibility(View.VISIBLE);
            replenishContainer.setVisibility(View.GONE);

            // Editing needs a non-empty list name; the tap is logged, and the edit screen is
            // started for a result.
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (bookListDetail != null
                            && !TextUtils.isEmpty(bookListDetail.mBeanUpdate.mName)) {
                        ArrayMap<String,String> map = new ArrayMap<>();
                        map.put("bklist", bookListId);
                        BEvent.event("bklist_edit", map);
                        BookListActivityLauncher.startActivityBookListDetailEditForResult(
                                getActivity(), bookListId, bookListDetail.mBeanUpdate.mName);
                    }
                }
            });

            editAddBook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAddBook(3, 4359);
                }
            });

        } else {
            replenishContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Case-insensitive match of the list owner's user name against the signed-in account's name; a
     * null owner name never matches.
     */
    private boolean isOwnBookList() {
        return bookListDetail != null && bookListDetail.mUserName != null
                && bookListDetail.mUserName
                .equalsIgnoreCase(Account.getInstance().getUserName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("data", bookListDetail);
        outState.putInt("mTotalAddBooks", additionBooksTotal);
        outState.putInt("mTotalCount", totalCount);
        outState.putInt("firstItemPosition", listView.getFirstVisiblePosition());
        outState.putFloat("progress", listView.getProgress());
        outState.putInt("firstItemTop",
                (listView.getChildAt(0) != null) ? listView.getChildAt(0).getTop() : 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        final int firstItemPosition = savedInstanceState.getInt("firstItemPosition", 0);
        final int firstItemTop = savedInstanceState.getInt("firstItemTop", 0);
        final float progress = savedInstanceState.getFloat("progress", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelectionFromTop(firstItemPosition, firstItemTop);
            // make selection after layout finish
            listView.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    listView.setSelectionFromTop(firstItemPosition, firstItemTop);
                }
            });
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the title bar state from the saved header progress.
                listView.resetTitle(progress);
            }
        },100);
    }

    /**
     * Acts only on a visible view: true hides it with GONE, and false with INVISIBLE, which keeps
     * its layout space.
     */
    private void setViewGone(View view, boolean delay) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(delay ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * Does nothing when the view is already visible.
     */
    private void showView(View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    // Request detail and render 书单 books
    protected void requestDetail(final boolean needsReloadBook) {
        if (bookListRequest == null) {
            bookListRequest = new BookListDetailRequest();
        }

        setViewGone(noNetView, true);

        if(fromCache){
            applyDetailData(false);
        }else {
            if (!needsReloadBook) {
                showView(loadingProgressBar);
            }
            bookListRequest.requestDetailData(bookListId, "false",
                    new HttpChannelListener() {
                        @Override
                        public void onHttpEvent(int msgId, Object paramObject) {
                            switch (msgId) {
                                case HttpConstants.EVENT_ON_FINISH_STRING:
                                    //服务器请求成功
                                    if (null == paramObject) {
                                        if (!needsReloadBook) {
                                            setViewGone(loadingProgressBar, true);
                                        }
                                        break;
                                    }
                                    // Stored before posting, so the main-thread runnable and a
                                    // later onAnimation read the same body.
                                    responseData = (String) paramObject;
                                    android.os.Handler mainHandler = new android.os.Handler(
                                            android.os.Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingRefreshArg = needsReloadBook;
                                            // isAnimating comes from BaseFragment; a response that
                                            // arrives mid-transition waits in pendingRefresh for
                                            // onAnimation(false).
                                            if(isAnimating()){
                                                pendingRefresh = true;
                                            }else {
                                                pendingRefresh = false;
                                                applyDetailData(pendingRefreshArg);
                                            }
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                        }

                    });
        }
    }

    /**
     * Hides the first-load spinner, parses responseData into a new bean and renders it. An empty
     * body stops before parsing, leaving the current bean and views. With fromCache set, it
     * renders the restored bean directly.
     */
    private void applyDetailData(boolean needsReloadBook) {
        if(!fromCache) {
            if (!needsReloadBook) {
                setViewGone(loadingProgressBar, true);
            }

            if (StringUtil.isEmpty(responseData)) {
                return;
            }
            parseDetailJson(responseData);
        }
        renderDetail();
    }

    /**
     * Expects msg OK and a body holding the header fields, a books array for page 1, and an
     * addition_books object with total and its own addition_books array. It sets totalCount and
     * additionBooksTotal as side effects. A JSON or number error stops parsing at that point and
     * keeps what was already set. A non-OK msg leaves the empty BeanDetail created first, and a
     * null header result leaves bookListDetail null, so renderDetail does nothing.
     */
    private void parseDetailJson(String data) {
        bookListDetail = new BeanDetail();
        // Step1: parse header data and books need paging
        try {
            JSONObject mbookListJsonObject = new JSONObject(data);
            String response = mbookListJsonObject.getString("msg");
            if ("OK".equalsIgnoreCase(response)) {
                // From here the variable points at the body, and it is reassigned again to
                // addition_books below.
                mbookListJsonObject = mbookListJsonObject.getJSONObject("body");
                // Parse header info
                bookListDetail = BookListDetailParser.parserHeadDetail(mbookListJsonObject);

                if (null != bookListDetail) {
                    // Parse books that need paging loading
                    totalCount = bookListDetail.mBeanUpdate.mTotalBookCount;
                    JSONArray bookJsonArray = mbookListJsonObject.getJSONArray("books");
                    bookListDetail.mDetailBookList = BookListDetailParser
                            .parserBooks(bookJsonArray);

                    // Parse total number of 增补书目
                    mbookListJsonObject = mbookListJsonObject.getJSONObject("addition_books");
                    // optInt gives 0 when total is missing, while getInt below throws;
                    // mTotalRepNum drives the load-more row, and additionBooksTotal is saved with
                    // instance state.
                    bookListDetail.mBeanUpdate.mTotalRepNum = mbookListJsonObject.optInt("total");

                    // Parse 增补书目
                    bookJsonArray = mbookListJsonObject.getJSONArray("addition_books");
                    additionBooksTotal = mbookListJsonObject.getInt("total");
                    bookListDetail.mReplenishBookList = BookListDetailParser
                            .parserReplenishBooks(bookJsonArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } // end Step 1
    }

    /**
     * Sends a like only when the bean says likable and BookListHelper.checkNetWork() returns
     * false. Code 0 marks the list liked, adds one to the count, sets
     * ActivityMyBookList.sIsCollectChanged, and updates the icon and text on the UI thread. Any
     * other code shows the server msg as a toast.
     */
    private void likeBookList() {
        if (bookListDetail != null && !BookListHelper.checkNetWork()) {
            if ("true".equalsIgnoreCase(bookListDetail.mLikeAble)) {
                BookListDetailRequest doLike = new BookListDetailRequest();
                doLike.requestDoLike(bookListId,
                        new HttpChannelListener() {
                            @Override
                            public void onHttpEvent(int msgId, Object paramObject) {
                                switch (msgId) {
                                    case HttpConstants.EVENT_ON_FINISH_STRING:
                                        if (paramObject != null) {
                                            JSONObject responseJsonObject;
                                            try {
                                                responseJsonObject = new JSONObject((String) paramObject);
                                                int code = responseJsonObject.getInt("code");
                                                if (code == 0) {
                                                    bookListDetail.mLikeAble = "false";
                                                    bookListDetail.mLikeNum = ++(bookListDetail.mLikeNum);
                                                    ActivityMyBookList.sIsCollectChanged = true;

                                                    getActivity().runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            setTopIcon(likeNumView,
                                                                    R.drawable.booklist_like_press);
                                                            likeNumView.setText(APP.getString(R.string.booklist_detail_dolike)
                                                                    + " "
                                                                    + bookListDetail.mLikeNum);

                                                        }
                                                    });

                                                } else {
                                                    String message = responseJsonObject
                                                            .getString("msg");
                                                    APP.showToast(message);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                        });
            }
        }

    }


    // Toggle collect: add to / remove from favorites.
    private void toggleCollect() {
        if (bookListDetail != null && !BookListHelper.checkNetWork()) {
            if (!Util.doubleClickFilter(800)) {
                if (bookListDetail != null && "check"
                        .equalsIgnoreCase(bookListDetail.mStatus)) {
                    APP.showToast(R.string.booklist_detail_collect_prompt);
                } else if (!"true".equalsIgnoreCase(bookListDetail.mFavAble)) {
                    BookListDetailRequest removeFromFavorites = new BookListDetailRequest();
                    removeFromFavorites.requestRemoveToCollect(bookListId,
                            new HttpChannelListener() {
                                @Override
                                public void onHttpEvent(int msgId, Object paramObject) {
                                    switch (msgId) {
                                        case HttpConstants.EVENT_ON_FINISH_STRING:
                                            if (paramObject != null) {
                                                JSONObject responseJsonObject;
                                                try {
                                                    responseJsonObject = new JSONObject(
                                                            (String) paramObject);
                                                    int code = responseJsonObject.getInt("code");
                                                    // On code 0, the count, flag and icon change
                                                    // together, so the next tap adds again. Codes 31201
                                                    // and 31202 end without a message, and any other
                                                    // code shows the server msg as a toast.
                                                    if (code == 0) {
                                                        bookListDetail.mFavNum = --(bookListDetail.mFavNum);
                                                        bookListDetail.mFavAble = "true";
                                                        ActivityMyBookList.sIsCollectChanged = true;

                                                        getActivity().runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        collectNumView
                                                                                .setText(APP.getString(
                                                                                        R.string.booklist_detail_collect)
                                                                                        + " "
                                                                                        + bookListDetail.mFavNum);
                                                                        setTopIcon(
                                                                                collectNumView,
                                                                                R.drawable.booklist_collect_normal);
                                                                        APP.showToast(
                                                                                R.string.booklist_detail_cancle_collect_sucess);
                                                                    }
                                                                });
                                                    } else if (code != 31201 && code != 31202) {
                                                        String message = responseJsonObject
                                                                .getString("msg");
                                                        APP.showToast(message);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                } else {
                    BookListDetailRequest addToFavorites = new BookListDetailRequest();
                    addToFavorites.requestAddToCollect(bookListId,
                            new HttpChannelListener() {
                                @Override
                                public void onHttpEvent(int msgId, Object paramObject) {
                                    switch (msgId) {
                                        case HttpConstants.EVENT_ON_FINISH_STRING:
                                            if (paramObject != null) {
                                                JSONObject responseJsonObject;
                                                try {
                                                    responseJsonObject = new JSONObject(
                                                            (String) paramObject);
                                                    int code = responseJsonObject.getInt("code");
                                                    // Mirror of removal: the count goes up and the flag
                                                    // becomes false, so the next tap removes, and the
                                                    // pressed icon is shown.
                                                    if (code == 0) {
                                                        bookListDetail.mFavNum = ++(bookListDetail.mFavNum);
                                                        bookListDetail.mFavAble = "false";
                                                        ActivityMyBookList.sIsCollectChanged = true;

                                                        getActivity().runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        collectNumView
                                                                                .setText(APP.getString(
                                                                                        R.string.booklist_detail_collect)
                                                                                        + " "
                                                                                        + bookListDetail.mFavNum);
                                                                        setTopIcon(
                                                                                collectNumView,
                                                                                R.drawable.booklist_collect_press);
                                                                        APP.showToast(
                                                                                R.string.booklist_detail_add_collect_sucess);
                                                                    }
                                                                });
                                                    } else if (code != 31201 && code != 31202) {
                                                        String message = responseJsonObject
                                                                .getString("msg");
                                                        APP.showToast(message);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            }
        }
    }

    // Unified click event handler
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };

    /**
     * Branches by view identity. The comment and load-more branches need a loaded bean with a
     * non-empty name, and the retry view requests again with the spinner only when a network is
     * present.
     */
    protected void handleClick(View v) {
        // Tap on favorites button
        if (v == collectNumView) {
            toggleCollect();
            // Tap on share button
        } else if (v == shareNumView) {
            shareBookList();
            // Tap on comment button
        } else if (v == commentNumView) {
            if (null != bookListDetail && !TextUtils.isEmpty(bookListId)
                    && !TextUtils.isEmpty(bookListDetail.mBeanUpdate.mName)) {
                CommentActivityLauncher
                        .startActivityFroResultBookListComment(getActivity(), bookListId,
                                bookListDetail.mBeanUpdate.mName,
                                bookListDetail.mBeanUpdate.mCanAdd);
            }
            // Tap on like button
        } else if (v == likeNumView) {
            likeBookList();
            // Tap on the "load more" footer of the 增补书目 list
        } else if (v == loadMoreFooter) {
            if (null != bookListDetail && !TextUtils.isEmpty(bookListId) && !TextUtils
                    .isEmpty(bookListDetail.mBeanUpdate.mName)) {
                BookListActivityLauncher.startActivityReplenishMore(APP.getCurrActivity(),
                        bookListDetail.mBeanUpdate.mTotalRepNum, bookListId,
                        bookListDetail.mBeanUpdate.mName, bookListDetail.mBeanUpdate.mCanAdd);
            }
            // Tap on no-network placeholder
        } else if (v == noNetView) {
            if (DeviceInfor.getNetType(getActivity()) == HttpConstants.NET_TYPE_INVALID) {
                APP.showToast(R.string.booklist_nonet_toast);
            } else {
                requestDetail(false);
            }
            // Tap on the header covers: show/hide the intro panel
        } else if (v == headDetailView) {
            // The intro panel state lives in introMenuView's tag: null (never opened) and "false"
            // open the panel, and "true" closes it. Each change logs bklistDetail_click with tg 1
            // for open and 0 for close.
            Object object1 = introMenuView.getTag();
            if (null == object1) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "1");
                BEvent.event("bklistDetail_click", map);
                introMenuView.setTag("true");
                introContainer.setVisibility(View.VISIBLE);
                introMenuView.startAnim();
                Animation an = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.anim_bookshelf_menu_enter);
                an.setInterpolator(new OvershootInterpolator(1.5f));
                an.setDuration(250);
                introContainer.startAnimation(an);
            } else {
                String str = (String) object1;
                if ("true".equalsIgnoreCase(str)) {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    BEvent.event("bklistDetail_click", map);
                    // Closing also collapses an expanded description and resets the toggle tag, so
                    // the next expand starts from the collapsed state.
                    introMenuView.setTag("false");
                    introMenuView.endAnim();
                    introDeployView.setText(APP.getString(R.string.booklist_detail_deploy));
                    introToggleView.setTag("false");
                    introHideView.setVisibility(View.GONE);
                    Animation an = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.options_panel_exit);
                    an.setInterpolator(new OvershootInterpolator(1.5f));
                    an.setDuration(250);//设置动画时间
                    an.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The container is hidden only after the exit animation ends, posted
                            // to the handler, so the animation stays visible while it runs.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    introContainer.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    introContainer.startAnimation(an);
                } else {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "1");
                    BEvent.event("bklistDetail_click", map);
                    introMenuView.setTag("true");
                    introContainer.setVisibility(View.VISIBLE);
                    introMenuView.startAnim();
                    Animation an = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.anim_bookshelf_menu_enter);
                    an.setInterpolator(new OvershootInterpolator(1.5f));
                    an.setDuration(250);//设置动画时间
                    introContainer.startAnimation(an);
                }
            }
            // Tap on collapse/expand arrow next to description
        } else if (v == introToggleView) {
            // The description toggle uses the same three-state tag: null or "false" expands by
            // copying the full description into introHideView, and "true" collapses it.
            Object object2 = introToggleView.getTag();
            if (null == object2) {
                introDeployView.setText(APP.getString(R.string.booklist_detail_up));
                introToggleView.setTag("true");
                introHideView.setVisibility(View.VISIBLE);
                introHideView.setText(bookListDetail.mBeanUpdate.mDescription);

            } else {
                String str = (String) object2;
                if ("true".equalsIgnoreCase(str)) {
                    introDeployView.setText(APP.getString(R.string.booklist_detail_deploy));
                    introToggleView.setTag("false");
                    introHideView.setVisibility(View.GONE);
                } else {
                    introDeployView.setText(APP.getString(R.string.booklist_detail_up));
                    introToggleView.setTag("true");
                    introHideView.setVisibility(View.VISIBLE);
                    introHideView.setText(bookListDetail.mBeanUpdate.mDescription);
                }
            }
        }
    }

    /**
     * Loads one header cover; an out-of-range position or a missing list does nothing. The slot is
     * tagged with the cover's cache key first, so a late response for a slot now showing another
     * book is dropped. A usable cached bitmap is applied at once; otherwise VolleyLoader fetches
     * it.
     */
    private void loadCover(final int position) {
        if (bookListDetail == null || bookListDetail.mDetailBookList == null) {
            return;
        }
        int bookCount = bookListDetail.mDetailBookList.size();
        if (position >= bookCount) {
            return;
        }
        BeanDetailBook mBeanDetailBook = (BeanDetailBook) bookListDetail.mDetailBookList
                .get(position);
        final String bitmapStrKey = FileDownloadConfig
                .getDownloadFullIconPathHashCode(mBeanDetailBook.mBookCoverUrl);
        headDetailView.setDrawableTag(position, bitmapStrKey);
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(bitmapStrKey);

        // A bitmap that BitmapUtil.isRecycle rejects is fetched again, and fetch errors leave the
        // slot as resetDrawable left it.
        if (BitmapUtil.isRecycle(bitmap)) {
            VolleyLoader.getInstance()
                    .get(mBeanDetailBook.mBookCoverUrl, bitmapStrKey, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey
                                    .equals(headDetailView.getDrawableTag(position))) {
                                setCoverBitmap(position, response.mBitmap, response.mCacheKey);
                            }
                        }
                    });
        } else {
            setCoverBitmap(position, bitmap, bitmapStrKey);
        }

    }

    /**
     * Puts the cover in its slot and redraws. The first cover to arrive, whichever its slot, also
     * feeds slot 4 with the bitmap that ImageBlur.doBlurJniBitMapPath returns for its cache key.
     * Any error during that step is swallowed, so the cover still shows.
     */
    private void setCoverBitmap(int position, Bitmap bitmap, String bitmapStrKey) {
        headDetailView.setDrawable(position, new BitmapDrawable(bitmap));
        headDetailView.invalidate();
        if (!blurApplied) {
            try {
                Bitmap part = ImageBlur
                        .doBlurJniBitMapPath(getActivity(), bitmapStrKey, 13);
                if (null != part) {
                    headDetailView.setDrawable(4, new BitmapDrawable(part));
                    blurApplied = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Filter value sent with each page request; "false" here, and protected so subclasses can
     * change it.
     */
    protected String getListFilter() {
        return "false";
    }

    /**
     * Called before each reload so the reloaded first cover replaces the image in slot 4.
     */
    private void resetBlurState() {
        blurApplied = false;
    }

    /**
     * Key names of the 书单 detail JSON.
     */
    class BookListJsonKeys {
        static final String STATUS_KEY = "status";
        static final String CREATE_TIME_KEY = "create_time";
        static final String UPDATE_TIME_KEY = "update_time";
        static final String IS_PUBLIC_KEY = "is_public";
        static final String DESCRIPTION_KEY = "description";
        static final String COMMENT_NUM_KEY = "comment_num";
        static final String FAV_NUM_KEY = "fav_num";
        static final String LIKE_KEY = "like";
        static final String USER_NICK_KEY = "user_nick";
        static final String USER_NAME_KEY = "user_name";
        static final String USER_LEVEL_KEY = "user_level";
        static final String ID_KEY = "id";
        static final String NAME_KEY = "name";
        static final String TYPE_KEY = "type";
        static final String TAGS_KEY = "tags";
        static final String BOOKS_KEY = "books";
        static final String ADDITION_BOOKS_KEY = "addition_books";
        static final String TOTAL_KEY = "total";
        static final String FAVORITE_ABLE_KEY = "favorite_able";
        static final String CAN_ADD_KEY = "can_add";
        static final String LIKABLE_KEY = "likable";
        static final String COUNT_KEY = "count";
        static final String AVATAR_KEY = "avatar";
        static final String TOTAL_COUNT_KEY = "total";

    }

    class BookJsonKeys { // Keys for book info JSON objects
        static final String ID_KEY = "id";
        static final String NAME_KEY = "name";
        static final String DESCRIPTION_KEY = "description";
        static final String LIKE_KEY = "like";
        static final String BOOK_TYPE_KEY = "book_type";
        static final String AUTHOR_KEY = "author";
        static final String COPYRIGHT_KEY = "copyright";
        static final String READABLE_KEY = "readable";
        static final String FEE_UNIT_KEY = "fee_unit";
        static final String COVER_KEY = "cover";
        static final String LIKABLE_KEY = "likable";
        static final String IS_ISBN_KEY = "is_isbn";
        static final String IS_REMOVED_KEY = "is_removed";
        static final String CAN_ADD_BOOKSHELF_KEY = "can_add_bookshelf";
    }

    class CommentJsonKeys { // Keys for comment JSON objects
        static final String COMMENT_ID_KEY = "cmnt_id";
        static final String BOOK_ID_KEY = "book_id";
        static final String NICK_NAME_KEY = "nick_name";
        static final String NAME_KEY = "name";
        static final String AUTHOR_KEY = "author";
        static final String LIKE_NUM_KEY = "like_num";
    }

    /**
     * Translucent status follows the immersive setting, and fitsSystemWindows is requested only
     * when not translucent, because bindViews grows the header by the status bar height in that
     * case.
     */
    @Override
    public boolean isTranslucentStatus() {
        return getIsImmersive();
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return !isTranslucentStatus();
    }

    /**
     * Records the state for onResume and applies the matching status bar mode now.
     */
    @Override
    public void onHeadOffsetChanged(boolean isClosed) {
        headClosed = isClosed;
        getCoverFragmentManager().setStatusBarMode(isClosed);
    }

    /**
     * Unregisters the play indicator before super, then sets the status bar mode used for a closed
     * header.
     */
    @Override
    public void onDestroy() {
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
        getCoverFragmentManager().setStatusBarMode(true);
    }

    /**
     * The night mode change is forwarded only to the list.
     */
    @Override
    public void onNightChanged() {
        listView.onNightChanged();
    }

    /**
     * Forwards the multi-window change to the replenish box when it has been bound.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (replenishContainer != null) {
            replenishContainer.onMultiWindowModeChanged(isInMultiWindowMode);
        }

    }

    /**
     * Returns the field itself; it is null before the first parse, or when the header parser
     * returned null.
     */
    public BeanDetail getBookListDetail() {
        return bookListDetail;
    }
}
