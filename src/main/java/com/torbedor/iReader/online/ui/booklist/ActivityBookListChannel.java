/*
 * Shows the book-list channel screen: server-defined blocks of book lists, further pages for the
 * last block, and a panel of tag groups that open filtered listings. loadChannelListData posts to
 * the channel URL. parseChannelList flattens every block into bookListItems, and the first row of
 * each block carries that block's header data. BookListAdapter renders a cloned snapshot of that
 * list. The last block seeds the paging state (classId, startIndex, pageSize, totalCount,
 * loadingMore), which loadMoreData and parseBookListPage then advance, while bookIds keeps
 * repeated book lists out. Responses are parsed in the HTTP listener, view updates are posted to
 * the activity handler, and results from the detail screen patch the clicked row's counts.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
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
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.LimitGridView;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBookListChannel extends ActivityBase {
	
	/**
	 * Background images cycled by list position through getBookListItemIcon; the modulus there
	 * assumes exactly five entries.
	 */
	public static final Integer[] BOOKLIST_LIST_ITEM_ICONS = new Integer[]{ //
			R.drawable.booklist_channel_item_icon_bg1,
			R.drawable.booklist_channel_item_icon_bg2, R.drawable.booklist_channel_item_icon_bg3,
			R.drawable.booklist_channel_item_icon_bg4, R.drawable.booklist_channel_item_icon_bg5};

	/**
	 * Cover size in pixels, computed once from the app context; the same values are used for cache
	 * lookups and network loads, so cached bitmaps match the requested size.
	 */
	public static final int BOOKLIST_CHANNLE_PIC_W = Util.dipToPixel(APP.getAppContext(), 90);
	public static final int BOOKLIST_CHANNLE_PIC_H = Util.dipToPixel(APP.getAppContext(), 120);

	/**
	 * Intent extra read in onCreate: BOOKLIST_SEARCH_TAG opens the search panel after start, and
	 * any other value, or no extra (which defaults to BOOKLIST_MAIN_TAG), leaves the channel list
	 * showing.
	 */
	public static final String BOOKLIST_ENTRY_TYPE = "entry_type";
	public static final int BOOKLIST_MAIN_TAG = 1;
	public static final int BOOKLIST_SEARCH_TAG = 2;

	/**
	 * Extras passed to ActivityBookListChannelMore: the type picks between a block's class id
	 * (BOOKLIST_CHANNEL_MORE) and a tag string (BOOKLIST_CHANNEL_TAG).
	 */
	public static final String BOOKLIST_CHANNEL_TYPE = "booklist_type";
	public static final String BOOKLIST_CHANNEL_CLASS_ID = "booklist_class_id";
	public static final String BOOKLIST_CHANNEL_TAG_STR = "booklist_tag_str";
	public static final int BOOKLIST_CHANNEL_MORE = 1;
	public static final int BOOKLIST_CHANNEL_TAG = 2;

	private View noNetView;
	private View searchNoNetView;
	private ListView listView;
	private LinearLayout searchTagsLayout;
	private View searchLoadingView;
	private View searchLoadingIcon;
	private View footerView;
	private TextView footerText;
	private BookListAdapter adapter;
	private PlayTrendsView playTrendsView;
	/**
	 * Gate for loadMoreData, where true means a further page may be requested. loadMoreData clears
	 * it before posting, parseBookListPage sets it again while startIndex <= totalCount, and a
	 * footer tap sets it to retry.
	 */
	private boolean loadingMore = false;
	private BookListChannelLayout channelLayout;
	private View footerProgress;
	/**
	 * Id and has_more flag of the last channel block, the only block this screen pages.
	 */
	private String classId;
	private String hasMore;
	private LinkedHashMap<String, ArrayList<String>> tagGroups = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * 1-based offset of the next page request; seeded as the last block's size plus one and
	 * advanced by pageSize after each page.
	 */
	private int startIndex = 1;
	private int pageSize = 10;
	private int totalCount;

	/**
	 * Flattened rows of all blocks in display order. Indices match adapter positions, so
	 * clickedPosition indexes this list directly. bookIds holds the ids of the last block's rows
	 * and of every later page, for the duplicate check.
	 */
	private ArrayList<BookListChannelItemBean> bookListItems = new ArrayList<BookListChannelItemBean>();
	private HashSet<String> bookIds = new HashSet<String>();
	private int clickedPosition;

	/**
	 * Per-row views kept in the row tag. item and coverCacheKey are rebound on every getView, so
	 * click handlers and async cover callbacks read the row's current item.
	 */
	private static class ViewHolder {
		private ImageView coverView;
		private View bottomLayout;
		private View titleBg;
		private View titleLayout;
		private TextView titleName;
		private TextView moreText;
		private BookListChannelIconView iconView;
		private BookListItemTextView itemTextView;
		private BookListChannelItemBean item;
		private String coverCacheKey;
	}

	/**
	 * Cycles through the five backgrounds by position: index 7 gives 7 % 5 = 2, the third
	 * drawable. A negative index would fall outside the array.
	 */
	public static int getBookListItemIcon(int index) {
		return BOOKLIST_LIST_ITEM_ICONS[index % 5];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist_channel);
		AccountLoginBase.tryFixAccount();
		initViews();
		// Starts the channel request only after initViews, since its callbacks toggle noNetView
		// and listView.
		loadChannelListData();

		Intent intent = getIntent();
		int entryType = intent.getIntExtra(BOOKLIST_ENTRY_TYPE, BOOKLIST_MAIN_TAG);
		// For a search entry, openSearch is posted to run 300 ms later on the activity handler,
		// after onCreate has returned.
		if (entryType == BOOKLIST_SEARCH_TAG) {
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					channelLayout.openSearch();
				}
			}, 300);
		}
	}

	/**
	 * Inflates one section per entry of tagGroups, in insertion order, and appends it to
	 * searchTagsLayout. Each section's click listener and adapter capture that group's own list.
	 */
	private void addSearchTagViews() {
		Iterator<Map.Entry<String, ArrayList<String>>> it = tagGroups.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<String>> entry = it.next();
			String key = entry.getKey();
			final ArrayList<String> value = entry.getValue();
			View view = View.inflate(this, R.layout.booklist_channel_tag_item, null);

			TextView tagsName = (TextView)view.findViewById(R.id.booklist_tags_name);
			tagsName.setText(key);

			LimitGridView mHotSearchGridView = (LimitGridView)view.findViewById(R.id.booklist_tags_limit);
			mHotSearchGridView.setGridViewMode(1);
			mHotSearchGridView.setFixedLineCount(4);
			// Sized for four tags per line: 8 tags give 8 / 4 + 1 = 3 rows, and 7 tags give 2; a
			// count that is a multiple of four leaves one spare row.
			mHotSearchGridView.setMaxRowCount(value.size() / 4 + 1);
			mHotSearchGridView.setMinSpacingX(Util.dipToPixel(this, 7.5f));
			mHotSearchGridView.setMinSpacingY(Util.dipToPixel(this, 7.5f));

			mHotSearchGridView.setItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Opens the tag listing with the clicked tag and BOOKLIST_CHANNEL_TAG, then
					// logs a tagClick event with the same tag.
					Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
					intent.putExtra(BOOKLIST_CHANNEL_TAG_STR, value.get(position));
					intent.putExtra(BOOKLIST_CHANNEL_TYPE, BOOKLIST_CHANNEL_TAG);
					ActivityBookListChannel.this.startActivity(intent);
					Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					map.put("tag", value.get(position));
					BEvent.event("tagClick", map);
				}
			});
			mHotSearchGridView.setAdapter(new BaseAdapter() {

				@Override
				public View getView(int arg0, View arg1, ViewGroup arg2) {
					// Inflates a fresh view on every call and ignores the recycled arg1. The
					// background is a framed round rect, with a slightly darker fill and frame for
					// the pressed state.
					final View v = LayoutInflater.from(ActivityBookListChannel.this).inflate(
							R.layout.booklist_channel_general_text_view, arg2, false);
					TextView tv = (TextView)v.findViewById(R.id.search_general__text_view_text);
					RoundRectDrawable bgNormal = new RoundRectDrawable(Color.rgb(248, 248, 248));
					bgNormal.setFrameColor(Color.rgb(238, 238, 238));
					bgNormal.setHasFrame(true);
					RoundRectDrawable bgPressed = new RoundRectDrawable(Color.rgb(240, 240, 240));
					bgPressed.setFrameColor(Color.rgb(230, 230, 230));
					bgPressed.setHasFrame(true);
					Drawable stateBg = UiUtil.getPressedStatesDrawable(bgNormal, bgPressed);
					tv.setBackgroundDrawable(stateBg);
					String strKey = value.get(arg0);
					tv.setText(strKey);
					return v;
				}

				@Override
				public long getItemId(int arg0) {
					return arg0;
				}

				@Override
				public Object getItem(int arg0) {
					return value.get(arg0);
				}

				@Override
				public int getCount() {
					return value.size();
				}
			});
			mHotSearchGridView.getAdapter().notifyDataSetChanged();
			searchTagsLayout.addView(view);
		}

	}

	/**
	 * Sets the title and menu. The search item launches the search plugin, and any failure there
	 * is only printed; the my-book-list item opens ActivityMyBookList. Every menu click returns
	 * true. Finally it adds a play-trend view, sized from dimens and colored from ThemeManager, to
	 * the toolbar and registers it with AudioPlayEntryUtils.
	 */
	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.booklist_channel_title);
		mToolbar.inflateMenu(R.menu.menu_booklist_channel);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
				case R.id.menu_booklist_channel_search:
					try {
						ArrayMap<String, String> arg = new ArrayMap<String, String>();
						arg.put("pos", "bkchannel");
						BEvent.event("search", arg);
						Bundle bundle = new Bundle();
						bundle.putString("action", "searchResult");
						// The plugin receives an action name and a JSON-like data string that
						// selects the book-list result type.
						bundle.putString("data", "{'type':'bkList'}");
						PluginFactory.launchSearchPlugin(ActivityBookListChannel.this, bundle, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.menu_booklist_channel_my_bklist:
					Intent intent = new Intent(ActivityBookListChannel.this, ActivityMyBookList.class);
					ActivityBookListChannel.this.startActivity(intent);
					Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
					break;
				}
				return true;
			}
		});

		playTrendsView = new PlayTrendsView(this);
		playTrendsView.setViewCustom(
				getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
				getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
				getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
		playTrendsView.setApplyTheme(false);
		playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
		playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
		int padding = (int)getResources().getDimension(R.dimen.play_icon_padding);
		playTrendsView.setPadding(padding, padding, padding, padding);

		mToolbar.addCustomView(playTrendsView);
		AudioPlayEntryUtils.addView(playTrendsView);
	}

	/**
	 * Binds views and listeners. It must run before loadChannelListData and loadSearchTagsData,
	 * which read these fields.
	 */
	private void initViews() {
		searchLoadingView = findViewById(R.id.booklist_search_loadding);
		searchLoadingIcon = findViewById(R.id.booklist_search_loadding_iv);
		noNetView = findViewById(R.id.booklist_channel_no_net);
		noNetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the device reports no network, a retry tap only shows a toast; otherwise
				// it reloads the channel.
				if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
					APP.showToast(R.string.booklist_nonet_toast);
				} else {
					loadChannelListData();
				}
			}
		});

		searchNoNetView = findViewById(R.id.booklist_search_no_net);
		searchNoNetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
					APP.showToast(R.string.booklist_nonet_toast);
				} else {
					loadSearchTagsData();
				}
			}
		});

		findViewById(R.id.booklist_channel_search_ll).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelSearch.class);
				ActivityBookListChannel.this.startActivity(intent);
				// Opens the search screen with no transition animation and logs bklistSearch.
				Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
				BEvent.event("bklistSearch");
			}
		});

		channelLayout = (BookListChannelLayout)findViewById(R.id.channel_layout);
		searchTagsLayout = (LinearLayout)findViewById(R.id.booklist_channel_search_tags_ll);
		listView = (ListView)findViewById(R.id.booklist_channel_listview);
		// The footer starts disabled, so taps do nothing until a failed page load enables it. Its
		// progress animation is started once here.
		footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
		footerProgress = footerView.findViewById(R.id.load_more_progress);
		AnimationDrawable mFooterViewAnim = (AnimationDrawable)footerProgress.getBackground();
		mFooterViewAnim.start();

		footerText = (TextView)footerView.findViewById(R.id.load_more_text);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disables the footer, shows progress and sets loadingMore before calling
				// loadMoreData, whose guard would otherwise skip the request.
				footerView.setEnabled(false);
				footerProgress.setVisibility(View.VISIBLE);
				footerText.setText(getResources().getString(R.string.dealing_tip));
				loadingMore = true;
				loadMoreData();
			}
		});
		footerView.setEnabled(false);
		listView.addFooterView(footerView);
		adapter = new BookListAdapter();
		listView.setAdapter(adapter);
		APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// True when the last adapter row, footer included, is on screen, e.g. first 12 +
				// visible 8 == total 20. This fires on every scroll event there, so the
				// loadingMore guard in loadMoreData limits it to one request at a time.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					loadMoreData();
				}
			}
		});
	}

	/**
	 * Requests the next page of the last block using classId, startIndex and pageSize, and does
	 * nothing unless loadingMore is set. Clearing the flag first means repeated onScroll calls
	 * during the request are ignored until parseBookListPage or a footer tap sets it again.
	 */
	public void loadMoreData() {
		if (loadingMore) {
			loadingMore = false;
			CachedHttpClient httpsChannel = new CachedHttpClient(new HttpChannelListener() {

				@Override
				public void onHttpEvent(int event, Object data) {
					switch (event) {
					case HttpConstants.EVENT_ON_ERROR:
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								// Enables the footer so a tap can retry with the same startIndex,
								// which only advances after a successful parse.
								footerView.setEnabled(true);
								loadingMore = false;
								footerProgress.setVisibility(View.GONE);
								footerText.setText(getResources().getString(R.string.cloud_note_error));
							}
						});
						break;
					// EVENT_ON_FINISH_STRING carries the response as a String, and EVENT_ON_ERROR
					// is handled as a failure. View changes are posted to the activity handler
					// rather than made in this callback.
					case HttpConstants.EVENT_ON_FINISH_STRING:
						if (data != null) {
							String result = (String)data;
							parseBookListPage(result);
						}
						break;
					}
				}
			});

			String url = URL.URL_BOOKLIST_CHANNEL_MORE;
			ArrayMap<String, String> postData = new ArrayMap<String, String>();
			postData.put("user_name", Account.getInstance().getUserName());
			postData.put("class_id", classId);
			postData.put("start", String.valueOf(startIndex));
			postData.put("size", String.valueOf(pageSize));
			AccountLoginBase.addSignParam(postData);
			httpsChannel.onPost(URL.appendURLParamNoSign(url), postData);
		}
	}

	// Parses a further page of book lists for the last channel block.
	private void parseBookListPage(String result) {
		// A missing body, booklist_info or tags array throws and is caught below. Beans added
		// before that point stay in bookListItems, but the adapter is not refreshed and
		// loadingMore stays false.
		try {
			JSONObject pjo = new JSONObject(result);
			JSONObject body = pjo.optJSONObject("body");
			JSONObject booklistInfo = body.optJSONObject("booklist_info");
			totalCount = booklistInfo.optInt("total");
			JSONArray booklistArray = booklistInfo.optJSONArray("book_lists");
			for (int j = 0; j < booklistArray.length(); j++) {
				JSONObject mjo = booklistArray.optJSONObject(j);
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
				// Appends each tag plus a separator, then cuts the last character so no separator
				// trails; tags a and b end as a、b after whatever text tags already held.
				for (int k = 0; k < tagsArray.length(); k++) {
					mBookListChannelItemBean.tags += tagsArray.optString(k) + "、";
				}
				if (tagsArray.length() > 0) {
					mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0,
							mBookListChannelItemBean.tags.length() - 1);
				}
				// Skips ids already present, whether from the last channel block or an earlier
				// page, so overlapping pages don't repeat rows.
				if (!bookIds.contains(mBookListChannelItemBean.id)) {
					bookIds.add(mBookListChannelItemBean.id);
					bookListItems.add(mBookListChannelItemBean);
				}
			}
			getHandler().post(new Runnable() {
				@SuppressLint("SetTextI18n")
				@Override
				public void run() {
					// The offset advances even when this page added nothing new. For example,
					// start 11 with page size 10 becomes 21: with total 25 paging continues, and
					// with total 20 the footer reads END.
					startIndex = startIndex + pageSize;
					if (startIndex <= totalCount) {
						loadingMore = true;
						footerText.setText(getResources().getString(R.string.dealing_tip));
						footerProgress.setVisibility(View.VISIBLE);
					} else {
						loadingMore = false;
						footerText.setText("END");
						footerProgress.setVisibility(View.GONE);
					}
					if (adapter != null) {
						// Passes the shared list; setList clones it, so the adapter keeps its own
						// snapshot.
						adapter.setList(bookListItems);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without network, shows the retry view and hides the list. Otherwise it posts the user name
	 * plus sign parameters to the channel URL and hands the response to parseChannelList; an HTTP
	 * error switches the same views back to the retry state.
	 */
	public void loadChannelListData() {
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			noNetView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			noNetView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			CachedHttpClient httpsChannel = new CachedHttpClient(new HttpChannelListener() {

				@Override
				public void onHttpEvent(int event, Object data) {
					switch (event) {
					case HttpConstants.EVENT_ON_ERROR:
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								noNetView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.INVISIBLE);
							}
						});
						break;
					case HttpConstants.EVENT_ON_FINISH_STRING:
						if (data != null) {
							String result = (String)data;
							parseChannelList(result);
						}
						break;
					}
				}
			});

			String url = URL.URL_BOOKLIST_CHANNEL;
			Map<String, String> postData = new ArrayMap<String, String>();
			postData.put("user_name", Account.getInstance().getUserName());
			AccountLoginBase.addSignParam(postData);
			httpsChannel.onPost(URL.appendURLParamNoSign(url), postData);
		}
	}

	/**
	 * Loads the tag groups for the search panel, and the request carries only sign parameters. On
	 * an HTTP error the loading view is removed from searchTagsLayout, while the parse paths only
	 * hide it.
	 */
	public void loadSearchTagsData() {
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			searchNoNetView.setVisibility(View.VISIBLE);
		} else {
			searchNoNetView.setVisibility(View.GONE);
			searchLoadingView.setVisibility(View.VISIBLE);
			((AnimationDrawable)searchLoadingIcon.getBackground()).start();
			CachedHttpClient httpsChannel = new CachedHttpClient(new HttpChannelListener() {

				@Override
				public void onHttpEvent(int event, Object data) {
					switch (event) {
					case HttpConstants.EVENT_ON_ERROR:
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								searchTagsLayout.removeView(searchLoadingView);
								searchTagsLayout.invalidate();
								searchNoNetView.setVisibility(View.VISIBLE);
							}
						});
						break;
					case HttpConstants.EVENT_ON_FINISH_STRING:
						if (data != null) {
							String result = (String)data;
							parseSearchTags(result);
						}
						break;
					}
				}
			});

			String url = URL.URL_BOOKLIST_SEARCH_TAG;
			Map<String, String> postData = new ArrayMap<String, String>();
			AccountLoginBase.addSignParam(postData);
			httpsChannel.onPost(URL.appendURLParamNoSign(url), postData);
		}
	}

	private void parseChannelList(String result) {
		try {
			JSONObject pjo = new JSONObject(result);
			JSONArray bodyArray = pjo.optJSONArray("body");
			for (int i = 0; i < bodyArray.length(); i++) {
				JSONObject mpjo = bodyArray.optJSONObject(i);
				// This local hasMore shadows the field of the same name; only the last block
				// copies its value into the field.
				String hasMore = mpjo.optString("has_more");
				String className = mpjo.optString("class_name");
				String titleId = mpjo.optString("id");
				int size = mpjo.optInt("size");
				JSONObject booklistInfo = mpjo.optJSONObject("booklist_info");
				JSONArray bookLists = booklistInfo.optJSONArray("book_lists");
				int total = booklistInfo.optInt("total");
				// Only the last block seeds paging: a last block with size 6 makes the first page
				// request start at 7.
				if (i == bodyArray.length() - 1) {
					this.hasMore = hasMore;
					classId = titleId;
					startIndex = size + 1;
				}
				for (int j = 0; j < bookLists.length(); j++) {
					JSONObject mjo = bookLists.optJSONObject(j);
					BookListChannelItemBean mBookListChannelItemBean = new BookListChannelItemBean();
					// Only the first row of each block carries header data; the adapter draws a
					// block title wherever titleId is non-empty.
					if (j == 0) {
						mBookListChannelItemBean.hasMore = hasMore;
						mBookListChannelItemBean.titleId = titleId;
						mBookListChannelItemBean.total = total;
						mBookListChannelItemBean.currLength = size;
					}
					mBookListChannelItemBean.className = className;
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
						mBookListChannelItemBean.tags += tagsArray.optString(k) + "、";
					}
					if (tagsArray.length() > 0) {
						mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0,
								mBookListChannelItemBean.tags.length() - 1);
					}
					// Rows of the last block are recorded in bookIds so later pages can skip them;
					// rows of earlier blocks are added without a duplicate check.
					if (i == bodyArray.length() - 1) {
						if (!bookIds.contains(mBookListChannelItemBean.id)) {
							bookIds.add(mBookListChannelItemBean.id);
							bookListItems.add(mBookListChannelItemBean);
						}
					} else {
						bookListItems.add(mBookListChannelItemBean);
					}
				}
			}

			getHandler().post(new Runnable() {

				@Override
				public void run() {
					// hasMore here is the field, set from the last block. When it is yes the
					// footer is removed and loadingMore stays false; otherwise loadingMore is set,
					// so reaching the end of the list requests the next page.
					if ("yes".equals(hasMore)) {
						listView.removeFooterView(footerView);
					} else {
						loadingMore = true;
					}
					// With no rows, the footer is removed on a further handler post and the
					// adapter is left unfilled.
					if (adapter != null && bookListItems != null && bookListItems.size() > 0) {
						adapter.setList(bookListItems);
					} else {
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								listView.removeFooterView(footerView);
							}
						});
					}
				}
			});
		} catch (Exception e) {
			// Any parse failure, including a missing body or booklist_info, shows the retry view;
			// rows added before the failure stay in bookListItems.
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					noNetView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds tagGroups from the body array, keyed by group name. The LinkedHashMap keeps
	 * response order, and a repeated name replaces the earlier group's values but keeps its
	 * original position.
	 */
	private void parseSearchTags(String result) {
		try {
			tagGroups.clear();
			JSONObject pjo = new JSONObject(result);
			JSONArray bodyArray = pjo.optJSONArray("body");
			for (int i = 0; i < bodyArray.length(); i++) {
				JSONObject mpjo = bodyArray.optJSONObject(i);
				JSONArray valueArray = mpjo.optJSONArray("values");
				String name = mpjo.optString("name");
				ArrayList<String> valueList = new ArrayList<String>();
				for (int j = 0; j < valueArray.length(); j++) {
					String value = valueArray.getString(j);
					valueList.add(value);
				}
				tagGroups.put(name, valueList);
			}
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					// Hides the spinner and builds the tag sections on the handler, once the whole
					// map has been filled.
					searchLoadingView.setVisibility(View.GONE);
					searchTagsLayout.invalidate();
					addSearchTagViews();
				}
			});
		} catch (Exception e) {
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					searchLoadingView.setVisibility(View.GONE);
					searchTagsLayout.invalidate();
					searchNoNetView.setVisibility(View.VISIBLE);
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * Renders a snapshot of the flattened rows. getItem returns the position rather than the bean,
	 * so callers index bookListItems themselves.
	 */
	private class BookListAdapter extends BaseAdapter {

		private ArrayList<BookListChannelItemBean> items = new ArrayList<BookListChannelItemBean>();

		/**
		 * ArrayList.clone is shallow, so later adds to bookListItems don't reach the adapter until
		 * the next setList, while the beans themselves stay shared. A null list is ignored and
		 * nothing is notified.
		 */
		public void setList(ArrayList<BookListChannelItemBean> list) {
			if (list != null) {
				items = (ArrayList<BookListChannelItemBean>)list.clone();
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final BookListChannelItemBean mBookListChannelItemBean = items.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ActivityBookListChannel.this, R.layout.booklist_channel_item, null);
				holder.itemTextView = (BookListItemTextView)convertView.findViewById(R.id.booklist_item_textview);
				holder.coverView = (ImageView)convertView.findViewById(R.id.booklist_pic_bg);
				holder.bottomLayout = convertView.findViewById(R.id.booklist_bottom_ll);
				holder.titleBg = convertView.findViewById(R.id.booklist_channel_title_bg);
				holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
				holder.titleName = (TextView)convertView.findViewById(R.id.booklist_title_name);
				holder.moreText = (TextView)convertView.findViewById(R.id.booklist_title_more);
				holder.iconView = (BookListChannelIconView)convertView.findViewById(R.id.booklist_pic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// A recycled row may carry header state from another item, so the title background is
			// reset first and turned on again below only for headers.
			holder.titleBg.setVisibility(View.GONE);
			holder.item = mBookListChannelItemBean;
			if (!TextUtils.isEmpty(mBookListChannelItemBean.titleId)) {
				holder.titleLayout.setVisibility(View.VISIBLE);
				// The more link shows only if the block says yes and has more rows than it
				// delivered, e.g. total 30 against size 6. The click reads holder.item at click
				// time, the item getView bound last.
				if ("yes".equals(mBookListChannelItemBean.hasMore)
						&& mBookListChannelItemBean.total > mBookListChannelItemBean.currLength) {
					holder.moreText.setVisibility(View.VISIBLE);
					holder.moreText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ArrayMap<String, String> map = new ArrayMap<String, String>();
							map.put("block", holder.item.className);
							BEvent.event("bklist_more", map);
							Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
							intent.putExtra(BOOKLIST_CHANNEL_CLASS_ID, holder.item.titleId);
							intent.putExtra(BOOKLIST_CHANNEL_TYPE, BOOKLIST_CHANNEL_MORE);
							ActivityBookListChannel.this.startActivity(intent);
							Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
									R.anim.push_left_out);
						}
					});
				} else {
					holder.moreText.setVisibility(View.GONE);
				}
				holder.titleName.setText(mBookListChannelItemBean.className);
				// The title background is shown for every block header except one at the top of
				// the list.
				if (position != 0) {
					holder.titleBg.setVisibility(View.VISIBLE);
				}
			} else {
				holder.titleLayout.setVisibility(View.GONE);
			}

			// The position-cycled background stays visible until a cover is drawn.
			holder.coverView.setImageResource(getBookListItemIcon(position));
			holder.coverCacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(mBookListChannelItemBean.cover);
			Bitmap b = VolleyLoader.getInstance().getCachedBitmap(holder.coverCacheKey, BOOKLIST_CHANNLE_PIC_W,
					BOOKLIST_CHANNLE_PIC_H);
			// A cached bitmap at the list's size is set directly; otherwise the icon view is reset
			// and the cover is requested.
			if (BitmapUtil.isRecycle(b)) {
				holder.iconView.reset();
				VolleyLoader.getInstance().get(mBookListChannelItemBean.cover, holder.coverCacheKey,
						new ImageListener() {
							@Override
							public void onErrorResponse(ErrorVolley arg0) {
							}

							@Override
							public void onResponse(ImageContainer response, boolean isImmediate) {
								// The key check drops responses for a cover this recycled row no
								// longer shows, since getView overwrites coverCacheKey on each
								// bind.
								if (!BitmapUtil.isRecycle(response.mBitmap)
										&& response.mCacheKey.equals(holder.coverCacheKey)) {
									holder.iconView.setBitmapAnim(response.mBitmap);
								}
							}

						}, BOOKLIST_CHANNLE_PIC_W, BOOKLIST_CHANNLE_PIC_H);
			} else {
				holder.iconView.setBitmap(b);
			}
			
			// Tags, book count and user level are shown with fixed text prefixes or suffixes
			// around the bean values.
			holder.itemTextView.setText(mBookListChannelItemBean.name, mBookListChannelItemBean.owner,
					"标签：" + mBookListChannelItemBean.tags, mBookListChannelItemBean.description,
					mBookListChannelItemBean.count + "本", "LV" + mBookListChannelItemBean.userLevel,
					String.valueOf(mBookListChannelItemBean.favNum), String.valueOf(mBookListChannelItemBean.like));
			holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Remembers the position so onActivityResult can update the same row in
						// bookListItems.
						clickedPosition = position;
						BookListActivityLauncher.startActivityBookListDetailForResult(ActivityBookListChannel.this, holder.item.id);
						ArrayMap<String, String> map = new ArrayMap<String, String>();
						map.put("rec_pos", holder.item.className + "_" + position);
						map.put("bklist", holder.item.id);
						BEvent.event("bkChannel_view", map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * After finishing, plays the slide-right transition, the reverse of the push-left used when
	 * this screen opens others.
	 */
	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// When the channel layout's move state is 11, Back calls openSearch and consumes the key
		// instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && channelLayout.mMoveState == 11) {
			channelLayout.openSearch();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}			
		return result;
	}

	/**
	 * For request code 4353 with data, copies the collect and doLike extras into favNum and like
	 * of the clicked row. -1, the default for a missing extra, leaves that count unchanged, and
	 * setList then redraws from a fresh snapshot.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4353:
			if (data != null) {
				int collect = data.getIntExtra("collect", -1);
				int doLike = data.getIntExtra("doLike", -1);
				if (bookListItems != null) {
					BookListChannelItemBean mBookListChannelItemBean = bookListItems.get(clickedPosition);
					if (mBookListChannelItemBean != null && adapter != null) {
						if (collect != -1) {
							mBookListChannelItemBean.favNum = collect;
						}
						if (doLike != -1) {
							mBookListChannelItemBean.like = doLike;
						}
						adapter.setList(bookListItems);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
}
