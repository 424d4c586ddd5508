/*
 * Shows the signed-in user's book lists in two swipeable tabs: pager index 0 holds the lists they
 * created and index 1 the lists they collected. Each tab is a pull-to-refresh ListView with a
 * loading footer, and keeps its own item list, page cursor, total and two load flags.
 * requestBookList posts a page request, parseBookLists appends the parsed items and then posts the
 * view update, and the row adapter shows a cloned copy of the list. Scrolling to the bottom or
 * tapping the footer goes through loadMoreData, while onRefresh resets the cursor and bumps a
 * sequence number so that late answers to older requests are dropped. A long press deletes or
 * uncollects a list after a dialog, a tap opens its detail screen, and that screen's result
 * patches the favourite and like counts in place.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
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
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的书单页面
 */

public class ActivityMyBookList extends ActivityBase implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener, SlidingTabStrip.OnTabClickListener {
	/**
	 * These constants tag every per-tab branch and also match the values of currentTabType, so
	 * pager position 0 maps to TYPE_MY and position 1 maps to TYPE_COLLECT.
	 */
	private static final int TYPE_MY = 1, TYPE_COLLECT = 2;
	/**
	 * This flag is set outside this class; onResume reads it, clears it and refreshes the tab that
	 * is showing when it is true.
	 */
	public static boolean sIsCollectChanged = false;
	private ZYViewPager viewPager;
	private SlidingTabStrip tab;
	private BookListPagerAdapter pageAdapter;

	private ArrayList<BookListChannelItemBean> collectItems = new ArrayList<BookListChannelItemBean>();
	private ArrayList<BookListChannelItemBean> myItems = new ArrayList<BookListChannelItemBean>();

	private View headerView;
	private ListView collectListView, myListView;
	private BookListAdapter collectAdapter, myAdapter;
	private SwipeRefreshLayout collectRefreshLayout, myRefreshLayout;
	/**
	 * This is the 1-based offset of the next item to request. It grows by the page size after each
	 * parsed page and is reset to 1 by onRefresh, so with a size of 10 the requests use start 1,
	 * 11, 21.
	 */
	private int collectStart = 1, myStart = 1;
	private int collectPageSize = 10, myPageSize = 10;
	/**
	 * This is the total count the server reports for the tab; paging goes on while start <= total.
	 */
	private int collectTotal = 0, myTotal = 0;
	// 是否还有更多数据可以加载
	private boolean collectHasMore = false, myHasMore = false;
	private View collectFooterView, myFooterView;
	private TextView collectFooterText, myFooterText;
	private View collectFooterProgress, myFooterProgress;
	private View collectEmptyView, myEmptyView;
	private View collectNoNetView, myNoNetView;
	/**
	 * needRefresh is set when the create screen is opened or when an edit flag is seen, and it is
	 * consumed by onResume.
	 */
	private boolean needRefresh = false;
	private boolean dataChanged = false;
	/**
	 * This holds the adapter position of the last tapped row; onActivityResult uses it to find the
	 * item whose counts it patches.
	 */
	private int clickedPosition;
	// 判断是否是在加载，如果是正在加载则不再加载直到加载完成
	private boolean myCanLoad = true, collectCanLoad = true;
	// 刷新时递增，用于丢弃被刷新取代的旧请求结果
	private int myRequestSeq = 0, collectRequestSeq = 0;
	/**
	 * This value is sent as "tg" when the collected tab is entered; updateTabTitleText puts it
	 * back to 2 after every selection.
	 */
	private int tabSource = 2;

	/**
	 * The value is 1 for the created tab and 2 for the collected tab, and it also chooses which
	 * list onActivityResult patches.
	 */
	private int currentTabType = 1;// 当前tab种类，用于统计数据
	/**
	 * onPageScrollStateChanged turns this on when a drag starts and off when the pager is idle
	 * again.
	 */
	private boolean isSlidingPage = false; // 是否是滑动页面

	/**
	 * This holds the row's views and is kept as the row's tag. coverPath and item are rewritten on
	 * every bind, so listeners read the item the row shows now, not the one it was inflated for.
	 */
	private static class ViewHolder {
		private ImageView typeIcon;
		private TextView nameText, countText, timeText, favCountText, likeCountText, commentCountText, draftText;
		private ImageView coverView;
		private View contentView;
		/** 缓存本地路径 */
		private String coverPath;
		/** 当前项数据 */
		private BookListChannelItemBean item;
	}

	/**
	 * This playback indicator sits in the toolbar and is registered with AudioPlayEntryUtils in
	 * assembleToolbar.
	 */
	private PlayTrendsView playTrendsView;

	/**
	 * initViews builds both tabs, and each tab issues its first page request while it is built, so
	 * both lists start loading together.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_booklist);
		initViews();
		BEvent.event("myBklist_entry");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The edit flags are static on the detail screens; clearing them here makes one edit cause
		// a single refresh.
		if (ActivityDetailEdit.mIsEdited || BookListDetailFragment.mIsEdited) {
			needRefresh = true;
			ActivityDetailEdit.mIsEdited = false;
			BookListDetailFragment.mIsEdited = false;
		}
		// A list created, edited, collected or liked meanwhile shows once the tab reloads.
		if (needRefresh || sIsCollectChanged) {
			needRefresh = false;
			sIsCollectChanged = false;
			// onRefresh reloads only the tab the pager shows now; the other tab keeps its data.
			onRefresh();
		}
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.my_booklist_title);
		mToolbar.inflateMenu(R.menu.menu_booklist_create);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				/**
				 * 创建书单
				 */
				needRefresh = true;
				// needRefresh is set before the create screen opens, so onResume reloads the shown
				// tab on return whether or not a list was made.
				Intent intent = new Intent(ActivityMyBookList.this, ActivityBookListCreater.class);
				intent.putExtra("CreateType", 0);
				// Request code 4360 has no case in onActivityResult; the reload after creating
				// comes from needRefresh instead.
				startActivityForResult(intent, 4360);
				Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);

				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("page_type", "booklist");
				map.put("cli_res_type", "add");
				BEvent.clickEvent(map, true, null);
				return true;
			}
		});

		// The indicator uses fixed dimensions, skips theme application, and takes its tint from
		// the current theme's title colour.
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
		AudioPlayEntryUtils.addView(playTrendsView);
	}

	@Override
	public void onThemeChanged(boolean changeMode) {
		super.onThemeChanged(changeMode);
		// The header background comes from ThemeUtil, so it is fetched again here for the new
		// theme.
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
	}

	private void initViews() {
		tab = (SlidingTabStrip) findViewById(R.id.my_booklist_strip);

		viewPager = (ZYViewPager) findViewById(R.id.my_booklist_view_pager);
		headerView = findViewById(R.id.ll_header);
		// The order of the pages fixes the mapping used everywhere else: index 0 is the created
		// tab and index 1 is the collected tab.
		ArrayList<View> mListViews = new ArrayList<View>();
		mListViews.add(createMyBookListView());
		mListViews.add(createCollectView());
		pageAdapter = new BookListPagerAdapter(mListViews);
		viewPager.setAdapter(pageAdapter);
		tab.setViewPager(viewPager);
		// The strip passes page and tab events back to this activity, which is how onPageSelected
		// and onPageScrollStateChanged get called.
		tab.setDelegatePageListener(this);
		tab.setDelegateTabClickListener(this);
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
	}

	/**
	 * Builds the created tab: a no-network retry view, an empty view, the list with its footer and
	 * adapter, and the first page request.
	 */
	private View createMyBookListView() {
		View view = View.inflate(this, R.layout.my_booklist_item, null);
		myNoNetView = view.findViewById(R.id.booklist_channel_no_net);
		myNoNetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrying without a network only shows a toast; with a network it asks for the
				// page at the current cursor.
				if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
					APP.showToast(R.string.booklist_nonet_toast);
				} else {
					requestBookList(TYPE_MY);
				}
			}
		});
		myEmptyView = view.findViewById(R.id.my_booklist_item_no_ll);
		ImageView noIV = (ImageView) view.findViewById(R.id.my_booklist_item_no_iv);
		TextView noTV = (TextView) view.findViewById(R.id.my_booklist_item_no_tv);
		noIV.setImageResource(R.drawable.tip_no_book);
		noTV.setText(getResources().getString(R.string.my_booklist_no_book));

		myListView = (ListView) view.findViewById(R.id.my_booklist_listview);

		myRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
		myRefreshLayout.setOnRefreshListener(this);
		myRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
		// The spinner is on from the start because the first request is sent at the end of this
		// method.
		myRefreshLayout.setRefreshing(true);

		// The listener is wrapped by APP.setPauseOnScrollListener rather than set directly as in
		// the collected tab.
		APP.setPauseOnScrollListener(myListView, new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// 滑到底部时加载更多
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// The check also holds for a short list, because the footer counts in
					// totalItemCount; loadMoreData does nothing unless hasMore is set, so this
					// call never forces a request.
					loadMoreData(TYPE_MY);

				}
			}
		});
		myAdapter = new BookListAdapter(TYPE_MY);
		myEmptyView.setVisibility(View.GONE);
		/*添加item底部加载显示View*/
		myFooterView = View.inflate(this, R.layout.booklist_channel_footerview, null);
		/*添加底部显示加载状态的控件*/
		myFooterProgress = myFooterView.findViewById(R.id.load_more_progress);
		// The footer animation starts once here and keeps running; the later code only shows or
		// hides the progress view.
		final AnimationDrawable mFooterViewAnim = (AnimationDrawable) myFooterProgress.getBackground();
		mFooterViewAnim.start();
		myFooterText = (TextView) myFooterView.findViewById(R.id.load_more_text);
		myFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer becomes clickable only after an error, and disabling it here blocks a
				// second tap until the next error.
				myFooterView.setEnabled(false);
				/*显示进度条和文字信息提示*/
				myFooterProgress.setVisibility(View.VISIBLE);
				myFooterText.setText(getResources().getString(R.string.dealing_tip));
				// hasMore is forced to true because the error path cleared it, and loadMoreData
				// would otherwise ignore the call.
				myHasMore = true;
				loadMoreData(TYPE_MY);
			}
		});
		// The footer stays disabled until an error turns it into a retry button.
		myFooterView.setEnabled(false);
		myListView.addFooterView(myFooterView);
		myListView.setAdapter(myAdapter);
		// The first page request is sent while the view is still being built.
		requestBookList(TYPE_MY);
		return view;
	}

	/**
	 * hasMore works as a one-shot gate: it is cleared before the request and set again only by
	 * parseBookLists when start <= total. Example: after page one with total 25 and size 10, start
	 * is 11 and hasMore is true, so one bottom scroll sends one request and further scrolls wait.
	 */
	public void loadMoreData(int type) {
		if (type == TYPE_COLLECT) {
			if (collectHasMore) {
				/*添加设置正在加载过程中的标志，防止并发操作*/
				collectHasMore = false;
				requestBookList(type);
			}
		} else if (type == TYPE_MY) {
			if (myHasMore) {
				/*添加设置正在加载过程中的标志，防止并发操作*/
				myHasMore = false;
				requestBookList(type);
			}
		}
	}

	/**
	 * Builds the collected tab in the same way as the created tab, with its own views, flags and
	 * empty text.
	 */
	private View createCollectView() {
		View view = View.inflate(this, R.layout.my_booklist_item, null);
		collectNoNetView = view.findViewById(R.id.booklist_channel_no_net);
		collectNoNetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
					APP.showToast(R.string.booklist_nonet_toast);
				} else {
					requestBookList(TYPE_COLLECT);
				}
			}
		});
		ImageView noIV = (ImageView) view.findViewById(R.id.my_booklist_item_no_iv);
		TextView noTV = (TextView) view.findViewById(R.id.my_booklist_item_no_tv);
		noIV.setImageResource(R.drawable.tip_no_book);
		// The empty text here differs from the created tab, where it states that no list was made.
		noTV.setText(getResources().getString(R.string.my_booklist_find));

		collectRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
		collectRefreshLayout.setOnRefreshListener(this);
		collectRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
		collectRefreshLayout.setRefreshing(true);
		collectListView = (ListView) view.findViewById(R.id.my_booklist_listview);

		// This listener is set directly on the ListView, without the wrapper used on the created
		// tab.
		collectListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// 滑到底部时加载更多
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					loadMoreData(TYPE_COLLECT);

				}
			}
		});
		collectAdapter = new BookListAdapter(TYPE_COLLECT);

		collectEmptyView = view.findViewById(R.id.my_booklist_item_no_ll);
		collectEmptyView.setVisibility(View.GONE);
		/*添加item底部加载显示View*/
		collectFooterView = View.inflate(this, R.layout.booklist_channel_footerview, null);
		/*添加底部显示加载状态的控件*/
		collectFooterProgress = collectFooterView.findViewById(R.id.load_more_progress);
		final AnimationDrawable mFooterViewAnim = (AnimationDrawable) collectFooterProgress.getBackground();
		mFooterViewAnim.start();
		collectFooterText = (TextView) collectFooterView.findViewById(R.id.load_more_text);
		collectFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectFooterView.setEnabled(false);
				/*显示进度条和文字信息提示*/
				collectFooterProgress.setVisibility(View.VISIBLE);
				collectFooterText.setText(getResources().getString(R.string.dealing_tip));
				collectHasMore = true;
				loadMoreData(TYPE_COLLECT);
			}
		});
		collectFooterView.setEnabled(false);
		collectListView.addFooterView(collectFooterView);

		collectListView.setAdapter(collectAdapter);

		requestBookList(TYPE_COLLECT);
		return view;
	}

	/**
	 * Issues one page request for a tab. The canLoad flag blocks a second request for the same tab
	 * until the listener fires or onRefresh replaces the pending request. Both failure and success
	 * reopen loading, because the listener resets the flag before it looks at the code.
	 */
	private void requestBookList(final int type) {
		// The sequence number is read now, so the listener can tell later whether onRefresh
		// replaced this request while it was pending.
		final int seq = type == TYPE_COLLECT ? collectRequestSeq : myRequestSeq;
		final CachedHttpClient httpsChannel = new CachedHttpClient(new HttpChannelListener() {

			@Override
			public void onHttpEvent(int code, Object obj) {
				// A response to a request that a refresh replaced is dropped unread.
				if (seq != (type == TYPE_COLLECT ? collectRequestSeq : myRequestSeq)) {
					return;
				}
				// canLoad is reset only by the answer to the current request, so a stale answer
				// cannot reopen loading while a newer request is pending.
				if (type == TYPE_COLLECT) {
					collectCanLoad = true;
				} else if (type == TYPE_MY) {
					myCanLoad = true;
				}
				switch (code) {
				// EVENT_ON_ERROR is handled as a failure. It stops the spinner and makes the footer
				// clickable for a retry. The no-network view shows only when the tab has no items
				// yet.
				case HttpConstants.EVENT_ON_ERROR:
					// All view changes are posted through getHandler() instead of being made
					// inside the listener.
					getHandler().post(new Runnable() {

						@Override
						public void run() {
							if (type == TYPE_COLLECT) {
								collectRefreshLayout.setRefreshing(false);
								collectFooterView.setEnabled(true);
								// hasMore is cleared so that scrolling does not retry on its own;
								// only a tap on the footer starts a retry.
								collectHasMore = false;
								collectFooterProgress.setVisibility(View.GONE);
								collectFooterText.setText(getResources().getString(R.string.cloud_note_error));
								// The no-network view replaces the list only when nothing is
								// loaded; when items are already shown the list stays and only the
								// footer reports the error.
								if (collectItems.size() == 0) {
									collectNoNetView.setVisibility(View.VISIBLE);
									collectRefreshLayout.setVisibility(View.INVISIBLE);
								} else {
									collectNoNetView.setVisibility(View.INVISIBLE);
									collectRefreshLayout.setVisibility(View.VISIBLE);
								}
								collectEmptyView.setVisibility(View.INVISIBLE);
							} else if (type == TYPE_MY) {
								myRefreshLayout.setRefreshing(false);
								myFooterView.setEnabled(true);
								myHasMore = false;
								myFooterProgress.setVisibility(View.GONE);
								myFooterText.setText(getResources().getString(R.string.cloud_note_error));
								if (myItems.size() == 0) {
									myNoNetView.setVisibility(View.VISIBLE);
									myRefreshLayout.setVisibility(View.INVISIBLE);
								} else {
									myNoNetView.setVisibility(View.INVISIBLE);
									myRefreshLayout.setVisibility(View.VISIBLE);
								}
								myEmptyView.setVisibility(View.INVISIBLE);
							}
						}

					});
					break;
				// EVENT_ON_FINISH_STRING carries the response body as a String; other codes are
				// ignored.
				case HttpConstants.EVENT_ON_FINISH_STRING:
					// A null body changes nothing on screen, but canLoad was already reset above,
					// so a later request can still be sent.
					if (obj != null) {
						String result = (String) obj;
						parseBookLists(result, type);
					}
					break;
				default:
					break;
				}
			}
		});
		String url = "";
		ArrayMap<String, String> mData = new ArrayMap<String, String>();
		// The request sends the account's user name plus the tab's start and size.
		mData.put("user_name", Account.getInstance().getUserName());
		if (type == TYPE_COLLECT) {
			// The canLoad check runs after the listener is built; when loading is blocked, the
			// client is created but nothing is posted.
			if (!collectCanLoad) {
				return;
			}
			url = URL.URL_BOOKLIST_COLLECT_LIST;
			mData.put("start", String.valueOf(collectStart));
			mData.put("size", String.valueOf(collectPageSize));
			// The flag is cleared before posting and is reset only by this request's listener or
			// by onRefresh.
			collectCanLoad = false;
		} else if (type == TYPE_MY) {
			if (!myCanLoad) {
				return;
			}
			url = URL.URL_BOOKLIST_MY_LIST;
			mData.put("start", String.valueOf(myStart));
			mData.put("size", String.valueOf(myPageSize));
			myCanLoad = false;
		}

		if (!TextUtils.isEmpty(url)) {
			// The signing step runs on the full parameter map, after start and size are in it.
			AccountLoginBase.addSignParam(mData);
			httpsChannel.onPost(URL.appendURLParamNoSign(url), mData);
		}
	}

	/**
	 * Turns one JSON page into BookListChannelItemBean items for the given tab, then posts the
	 * update of the cursor, footer, empty view and adapter.
	 */
	private void parseBookLists(final String result, final int type) {
		try {
			JSONObject jso = new JSONObject(result);
			JSONObject bodyObj = jso.optJSONObject("body");
			// A missing body or book_lists leaves a null, and using it throws; the catch below
			// then puts the footer into its retry state.
			JSONArray arr = bodyObj.optJSONArray("book_lists");
			if (type == TYPE_COLLECT) {
				collectTotal = bodyObj.optInt("total");
				// Only for the collected tab, a positive total that comes with an empty first page
				// is treated as zero, so the empty view shows instead of a blank list.
				if (collectTotal > 0 && collectStart == 1) {
					if (arr.length() == 0) {
						/*arr为空*/
						collectTotal = 0;
					}
				}
				// start == 1 means the first page of a load or refresh, so the old items are
				// dropped and this page replaces them.
				if (collectStart == 1) {
					collectItems.clear();
				}
			} else if (type == TYPE_MY) {
				myTotal = bodyObj.optInt("total");
				if (myStart == 1) {
					myItems.clear();
				}
			}
			// optInt and optString return 0 and "" for absent keys, so a partial entry still
			// yields an item with blank fields.
			for (int i = 0; i < arr.length(); i++) {
				JSONObject mjo = arr.optJSONObject(i);
				BookListChannelItemBean mBookListChannelItemBean = new BookListChannelItemBean();
				mBookListChannelItemBean.count = mjo.optInt("count");
				mBookListChannelItemBean.updateTime = mjo.optString("update_time");
				mBookListChannelItemBean.description = mjo.optString("description");
				mBookListChannelItemBean.createBy = mjo.optString("create_by");
				mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
				mBookListChannelItemBean.name = mjo.optString("name");
				mBookListChannelItemBean.id = mjo.optString("id");
				mBookListChannelItemBean.like = mjo.optInt("like");
				mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
				mBookListChannelItemBean.cover = mjo.optString("cover");
				mBookListChannelItemBean.type = mjo.optString("type");
				mBookListChannelItemBean.createTime = mjo.optString("create_time");
				mBookListChannelItemBean.favoriteTime = mjo.optString("favorite_time");
				mBookListChannelItemBean.isPublic = mjo.optString("is_public");
				if (type == TYPE_COLLECT) {
					collectItems.add(mBookListChannelItemBean);
				} else if (type == TYPE_MY) {
					myItems.add(mBookListChannelItemBean);
				}
			}
			// The item list is already changed at this point; only the cursor, flags and views are
			// updated inside the posted runnable.
			getHandler().post(new Runnable() {
				@SuppressLint("SetTextI18n")
				@Override
				public void run() {
					if (type == TYPE_COLLECT) {
						collectRefreshLayout.setRefreshing(false);
						// The cursor moves forward only here. Example: with total 25 and size 10,
						// start becomes 11, then 21, then 31, and at 31 > 25 the footer shows END.
						collectStart += collectPageSize;

						if (collectTotal <= 0) {
							collectEmptyView.setVisibility(View.VISIBLE);
						} else {
							collectEmptyView.setVisibility(View.GONE);
						}
						if (collectStart <= collectTotal) {
							collectHasMore = true;
							collectFooterText.setText(getResources().getString(R.string.dealing_tip));
							collectFooterProgress.setVisibility(View.VISIBLE);
						} else {
							collectHasMore = false;
							collectFooterText.setText("END");
							collectFooterProgress.setVisibility(View.GONE);
							// Removing the click listener makes the END footer inert.
							collectFooterView.setOnClickListener(null);
							// When everything fits in one page, such as a total of 8 with size 10,
							// the footer is removed from the list altogether.
							if (collectTotal <= collectPageSize) {
								collectListView.removeFooterView(collectFooterView);
							}
						}
						collectNoNetView.setVisibility(View.INVISIBLE);
						collectRefreshLayout.setVisibility(View.VISIBLE);
						if (collectAdapter != null) {
							// setList gives the adapter a copy of the tab list and notifies the
							// ListView.
							collectAdapter.setList(collectItems);
						}
					} else if (type == TYPE_MY) {
						myRefreshLayout.setRefreshing(false);
						myStart += myPageSize;

						if (myTotal <= 0) {
							myEmptyView.setVisibility(View.VISIBLE);
						} else {
							myEmptyView.setVisibility(View.GONE);
						}
						myNoNetView.setVisibility(View.INVISIBLE);
						myRefreshLayout.setVisibility(View.VISIBLE);
						if (myStart <= myTotal) {
							myHasMore = true;
							myFooterText.setText(getResources().getString(R.string.dealing_tip));
							myFooterProgress.setVisibility(View.VISIBLE);
						} else {
							myHasMore = false;
							myFooterText.setText("END");
							myFooterProgress.setVisibility(View.GONE);
							myFooterView.setOnClickListener(null);
							if (myTotal <= myPageSize) {
								myListView.removeFooterView(myFooterView);
							}
						}
						if (myAdapter != null) {
							myAdapter.setList(myItems);
							// myStart - myPageSize == 1 holds only right after the first page is
							// parsed (1 + 10 - 10), so a refresh jumps the list back to the top.
							if (myStart - myPageSize == 1) {
								myListView.setSelection(0);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			// The catch only puts the footer into its retry state and clears hasMore; the items
			// parsed before the failure stay in the list.
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (type == TYPE_COLLECT) {
						collectFooterView.setEnabled(true);
						collectHasMore = false;
						collectFooterProgress.setVisibility(View.GONE);
						collectFooterText.setText(getResources().getString(R.string.cloud_note_error));
					} else if (type == TYPE_MY) {
						myFooterView.setEnabled(true);
						myHasMore = false;
						myFooterProgress.setVisibility(View.GONE);
						myFooterText.setText(getResources().getString(R.string.cloud_note_error));
					}
				}
			});
			e.printStackTrace();
		}

	}

	/**
	 * Serves the two tab pages from a fixed list of views built in initViews.
	 */
	class BookListPagerAdapter extends PagerAdapter {

		private List<View> views;

		public BookListPagerAdapter(List<View> viewlist) {
			views = viewlist;
		}

		public void changeData(List<View> viewlist) {
			views = viewlist;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The identity check works because instantiateItem returns the page view itself as its
			// key.
			return (arg0 == arg1);
		}

		@Override
		public int getCount() {
			return views == null ? 0 : views.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its pages whenever the adapter is notified.
			return POSITION_NONE;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return getCurrentPageTitle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
	}

	/**
	 * Rows for one tab. The adapter keeps its own copy of the list, so changes to collectItems or
	 * myItems show only after setList.
	 */
	private class BookListAdapter extends BaseAdapter {
		private ArrayList<BookListChannelItemBean> items = new ArrayList<BookListChannelItemBean>();
		private int type;

		public BookListAdapter(int type) {
			this.type = type;
		}

		public void setList(ArrayList<BookListChannelItemBean> list) {
			if (list != null) {
				// ArrayList.clone is shallow, so the beans are shared with the tab list; field
				// edits made in onActivityResult appear after the next setList.
				this.items = (ArrayList<BookListChannelItemBean>) list.clone();
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SetTextI18n")
		public View getView(final int position, View convertView, ViewGroup parent) {
			final BookListChannelItemBean mBookListChannelItemBean = items.get(position);
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = View.inflate(ActivityMyBookList.this, R.layout.booklist_my_item, null);
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.booklist_qiu_icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.booklist_name);
				holder.draftText = (TextView) convertView.findViewById(R.id.booklist_draft);
				holder.countText = (TextView) convertView.findViewById(R.id.booklist_count);
				holder.timeText = (TextView) convertView.findViewById(R.id.booklist_time);
				holder.favCountText = (TextView) convertView.findViewById(R.id.booklist_sc_count);
				holder.likeCountText = (TextView) convertView.findViewById(R.id.booklist_zan_count);
				holder.commentCountText = (TextView) convertView.findViewById(R.id.booklist_msg_count);
				holder.coverView = (ImageView) convertView.findViewById(R.id.booklist_pic);

				// The placeholder cover is created only when a row is inflated; reused rows keep
				// their existing DrawableCover and only its bitmap changes.
				final Bitmap def = VolleyLoader.getInstance().get(ActivityMyBookList.this, R.drawable.notification_cover);
				final DrawableCover drawable = new DrawableCover(ActivityMyBookList.this, null, def, null, -1);

				//设置默认图片
				holder.coverView.setImageDrawable(drawable);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.item = mBookListChannelItemBean;
			// The type icon is shown only when the item's type is exactly "2".
			if ("2".equals(mBookListChannelItemBean.type)) {
				holder.typeIcon.setVisibility(View.VISIBLE);
			} else {
				holder.typeIcon.setVisibility(View.GONE);
			}

			//确认本地存放路径
			holder.coverPath = FileDownloadConfig.getDownloadFullIconPath(mBookListChannelItemBean.cover);

			final Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
			Drawable d = holder.coverView.getDrawable();

			if (d != null && d instanceof DrawableCover) {
				final DrawableCover mDrawableCover = (DrawableCover) d;

				// When isRecycle reports the cached bitmap unusable, the cover animation is reset
				// and the image is fetched; otherwise the cached bitmap is used directly.
				if (BitmapUtil.isRecycle(bitmap)) {
					mDrawableCover.resetAnim(holder.coverView);
					final ViewHolder capturedHolder = holder;

					VolleyLoader.getInstance().get(mBookListChannelItemBean.cover, holder.coverPath, new ImageListener() {

						@Override
						public void onErrorResponse(ErrorVolley error) {
							// On an error for this row's key, the placeholder becomes the default
							// book cover.
							if (error != null && error.mCacheKey.equals(capturedHolder.coverPath)) {
								Bitmap def = VolleyLoader.getInstance().get(ActivityMyBookList.this, R.drawable.book_cover_default);
								mDrawableCover.resetDefaultBitmap(def);
								mDrawableCover.invalidateSelf();
							}
						}

						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {
							// The animated cover is applied only when the bitmap is usable and
							// still belongs to this row.
							if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(capturedHolder.coverPath)) {
								mDrawableCover.setCoverAnim(response.mBitmap, capturedHolder.coverView);
								mDrawableCover.invalidateSelf();
							}
						}
					});
				} else {
					//历史文件
					mDrawableCover.setCover(bitmap);
					mDrawableCover.invalidateSelf();
				}
			}

			// The time label depends on the tab: collected rows show favoriteTime and created rows
			// show createTime.
			if (this.type == TYPE_COLLECT) {
				holder.timeText.setText("收藏于：" + mBookListChannelItemBean.favoriteTime);
			} else if (this.type == TYPE_MY) {
				holder.timeText.setText("编辑于：" + mBookListChannelItemBean.createTime);
			}

			holder.nameText.setText(mBookListChannelItemBean.name);
			holder.countText.setText(mBookListChannelItemBean.count + "本");
			holder.favCountText.setText(String.valueOf(mBookListChannelItemBean.favNum));
			holder.likeCountText.setText(String.valueOf(mBookListChannelItemBean.like));
			holder.commentCountText.setText(String.valueOf(mBookListChannelItemBean.commentNum));

			//长按删除书单
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The holder is read from the tag at press time, so the delete acts on the
					// item the row shows then.
					ViewHolder holder = (ViewHolder) v.getTag();
					if (type == TYPE_COLLECT) {
						// This event is logged only for the collected tab, before the dialog is
						// answered.
						BEvent.event("bklist_bkDel");
					}
					confirmDeleteBookList(type, holder.item.id, holder.item.name, position, new DeleteCallback() {
						@Override
						public void onDeleteBookListSuccess() {
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									// The item is removed from both the adapter copy and the tab
									// list, and start drops by one so the server offset matches
									// the shorter list; for example, start 11 becomes 10 and the
									// item that moved up is not skipped.
									items.remove(holder.item);
									if (type == TYPE_COLLECT) {
										collectStart--;
										collectItems.remove(holder.item);
									} else if (type == TYPE_MY) {
										myStart--;
										myItems.remove(holder.item);
									}
									APP.showToast(type == TYPE_MY ? APP.getString(R.string.booklist_delete_success)
											: APP.getString(R.string.booklist_collect_cancel_success));
									// Once the last row is gone, the tab's empty view is shown.
									if (items.size() <= 0) {
										if (type == TYPE_COLLECT && collectEmptyView != null) {
											collectEmptyView.setVisibility(View.VISIBLE);
										} else if (type == TYPE_MY && myEmptyView != null) {
											myEmptyView.setVisibility(View.VISIBLE);
										}
									}
									notifyDataSetChanged();
								}
							});
						}

						@Override
						public void onDeleteBookListError() {
							APP.showToast(APP.getString(R.string.booklist_delete_error));
						}
					});
					// The press is reported on every long press, whatever the dialog answer.
					reportBookListEvent("bl", mBookListChannelItemBean.id, mBookListChannelItemBean.name, position, "press");
					return true;
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (type == TYPE_COLLECT) {
						// On the collected tab, private lists and lists with no books are blocked
						// with a toast and do not open.
						if ("private".equals(holder.item.isPublic)) {
							APP.showToast(R.string.booklist_private_toast);
							return;
						} else if (holder.item.count == 0) {
							APP.showToast(R.string.booklist_delete_all_toast);
							return;
						}
					}
					try {
						// clickedPosition is stored before launching; any launch exception is
						// swallowed and the click is still reported.
						clickedPosition = position;
						BookListActivityLauncher.startActivityBookListDetailForResult(
								ActivityMyBookList.this, holder.item.id);
					} catch (Exception e) {
					}
					reportBookListEvent("bl", mBookListChannelItemBean.id, mBookListChannelItemBean.name, position, "click");
				}
			});
			return convertView;
		}
	}

	/**
	 * Maps pager positions to the tab titles; any other position gives an empty title.
	 */
	public String getCurrentPageTitle(int position) { 
		String result;
		switch (position) {
		case 0:
			result = "已创建";
			break;
		case 1:
			result = "已收藏";
			break;
		default:
			result = "";
			break;
		}
		return result;
	}

	@Override
	public void onRefresh() {
		// Only the shown tab is reset. Incrementing the sequence drops any pending answer, and
		// resetting canLoad lets the new request go out even while that older one is outstanding.
		if (viewPager.getCurrentItem() == 0) {
			myStart = 1;
			myRequestSeq++;
			myCanLoad = true;
			myRefreshLayout.setRefreshing(true);
			requestBookList(TYPE_MY);
		} else {
			collectStart = 1;
			collectRequestSeq++;
			collectCanLoad = true;
			collectRefreshLayout.setRefreshing(true);
			requestBookList(TYPE_COLLECT);
		}
	}

	@Override
	public void onTabClick(int position) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	
	}

	@Override
	public void onPageSelected(int arg0) {
		// currentTabType is updated before the event, so analytics and onActivityResult see the
		// new tab.
		updateTabTitleText(arg0);
		try {
			EventMapData data = new EventMapData();
			data.page_type = "booklist";
			data.cli_res_type = "tab";
			data.cli_res_name = getCurrentPageTitle(arg0);
			ArrayMap<String, String> ext = new ArrayMap<String, String>();
			// The event records whether the page change came from a drag or a tab click.
			ext.put("type", isSlidingPage ? "slide" : "click");
			data.ext = ext;
			Util.clickEvent(data);
		} catch (Throwable e) {

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// 0 and 1 are ViewPager's idle and dragging states; settling does not change the flag, so
		// a swipe is still marked as sliding when onPageSelected fires.
		switch (arg0) {
		case 0:
			isSlidingPage = false;
			break;
		case 1:
			isSlidingPage = true;
			break;
		default:break;
		}
	}

	public void updateTabTitleText(int pos) {
		// Position 0 maps to 1 (created) and any other position maps to 2 (collected).
		currentTabType = pos == 0 ? 1 : 2;
		if (pos == 1) {
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			map.put("tg", String.valueOf(tabSource));
			BEvent.event("enterMybklist", map);
		}
		tabSource = 2;
	}

	private void reportBookListEvent(String resType, String id, String name, int position, String type) {
		EventMapData data = new EventMapData();
		data.page_type = "booklist";
		data.cli_res_type = resType;
		data.cli_res_id = id;
		data.cli_res_name = name;
		data.cli_res_pos = String.valueOf(position);
		data.block_type = "tab";
		// currentTabType - 1 turns the tab type back into a pager index to look up the title.
		data.block_name = getCurrentPageTitle(currentTabType - 1);
		ArrayMap<String, String> ext = new ArrayMap<String, String>();
		ext.put("type", type);
		data.ext = ext;
		Util.clickEvent(data);
	}

	interface DeleteCallback {
		void onDeleteBookListError();

		void onDeleteBookListSuccess();
	}

	/**
	 * Shows a confirm dialog whose wording depends on the tab. A dialog event of 1 is ignored, 11
	 * confirms and starts the delete, and any other value is logged as a refusal.
	 */
	private void confirmDeleteBookList(final int type, final String id, final String name, final int position, final DeleteCallback deleteBookListCallBack) {
		String title;
		if (type == TYPE_MY) {
			title = APP.getString(R.string.remove_book_list);
		} else {
			title = APP.getString(R.string.booklist_collect_cancel);
		}
		APP.showDialog(title,
				type == TYPE_MY ? APP.getString(R.string.booklist_channel_delete_toast)
						: APP.getString(R.string.booklist_channel_collect_cancel_toast), new IDefaultFooterListener() {
					@Override
					public void onEvent(int what, Object msg) {
						if (what != 1) {
							boolean isOk = what == 11;
							BEvent.event("ps_clouds_bk_select", isOk ? 1 : 0);
							if (isOk) {
								deleteBookList(type, id, deleteBookListCallBack);
								reportBookListEvent("delete", id, name, position, "");
							}
						}
					}
				}, null);
	}

	/**
	 * Deletes a created list or uncollects a collected one. Without a network it only shows a
	 * toast; otherwise it shows a progress dialog and posts the id to the tab's delete endpoint.
	 */
	private void deleteBookList(final int type, final String id, final DeleteCallback deleteBookListCallBack) {
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			APP.showToast(R.string.tip_net_error);
		} else {
			CachedHttpClient httpsChannel = new CachedHttpClient(new HttpChannelListener() {

				@Override
				public void onHttpEvent(int event, Object data) {
					switch (event) {
					case HttpConstants.EVENT_ON_ERROR:
						APP.hideProgressDialog();
						deleteBookListCallBack.onDeleteBookListError();
						break;
					case HttpConstants.EVENT_ON_FINISH_STRING:
						APP.hideProgressDialog();
						// Success requires a msg of "OK" in any letter case, and any other msg
						// goes to the error callback; unparseable JSON reaches neither callback,
						// though the progress dialog is already hidden.
						if (data != null) {
							String result = (String) data;
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(result);
								String msg = jsonObj.optString("msg");
								if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("OK")) {
									deleteBookListCallBack.onDeleteBookListSuccess();
								} else {
									deleteBookListCallBack.onDeleteBookListError();
								}
							} catch (Exception e) {
							}
						}
						break;
					default:
						break;
					}
				}
			});

			String hintText = type == TYPE_MY ? APP.getString(R.string.booklist_delete_ing) : APP.getString(R.string.booklist_collect_cancel_ing);
			APP.showProgressDialog(hintText, new APP.ProgressDialogListener() {
				@Override
				public void onCancel(Object obj) {
				}
			}, null);
			String url = "";
			ArrayMap<String, String> mData = new ArrayMap<String, String>();
			mData.put("user_name", Account.getInstance().getUserName());
			mData.put("booklist_id", id);
			if (type == TYPE_COLLECT) {
				url = URL.URL_BOOKLIST_DELETE_COLLECT;
			} else if (type == TYPE_MY) {
				url = URL.URL_BOOKLIST_DELETE_MY;
			}
			if (!TextUtils.isEmpty(url)) {
				AccountLoginBase.addSignParam(mData);
				httpsChannel.onPost(URL.appendURLParamNoSign(url), mData);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The closing transition is applied after super.finish().
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Results with request code 4353 may carry "collect" and "doLike" extras; -1 stands for an
		// absent extra.
		case 4353:
			/*刷新点赞和收藏信息*/
			if (data != null) {
				int collect = data.getIntExtra("collect", -1);
				int doLike = data.getIntExtra("doLike", -1);

				//只更新单项发生变化的信息
				if (currentTabType == TYPE_COLLECT) {
					// The size check skips the patch when clickedPosition no longer fits, for
					// example after a refresh shrank the list.
					if (collectItems != null && collectItems.size() > clickedPosition) {
						BookListChannelItemBean mBookListChannelItemBean = collectItems.get(clickedPosition);
						if (mBookListChannelItemBean != null && collectAdapter != null) {
							// favNum is replaced only when it differs from the reported value,
							// while like is overwritten whenever the extra is present.
							if (collect != -1 && mBookListChannelItemBean.favNum != collect) {
								mBookListChannelItemBean.favNum = collect;
								dataChanged = true;
							}
							if (doLike != -1) {
								mBookListChannelItemBean.like = doLike;
							}
							// setList clones the list again and notifies, so the patched counts
							// are redrawn.
							collectAdapter.setList(collectItems);
						}
					}
				}

				if (currentTabType == TYPE_MY) {
					if (myItems != null && myItems.size() > clickedPosition) {
						BookListChannelItemBean mBookListChannelItemBean = myItems.get(clickedPosition);
						if (mBookListChannelItemBean != null && myAdapter != null) {
							if (collect != -1 && mBookListChannelItemBean.favNum != collect) {
								mBookListChannelItemBean.favNum = collect;
								dataChanged = true;
							}
							if (doLike != -1) {
								mBookListChannelItemBean.like = doLike;
							}
							myAdapter.setList(myItems);
						}
					}
				}

			}
			break;
		default:
			break;
		}
	}
}
