/*
 * Shows a book list's detail page in edit mode. It reads the list id and name from the launching
 * intent, requests the detail with the edit flag "true", parses the JSON into mBeanDetail and
 * fills a header view above the book list. The user can rename the list or change its description
 * in a WindowBookListEdit, which mControl shows under key 900000010. The user can also switch
 * visibility and replenish permission through a two-option popup, or add books through a launch
 * that returns a result. The static flags mIsEdited and mIsEditBook and the counter
 * mPublicSwitchCount record what changed, and finish() turns them into a result code for the
 * caller.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Entrance.CommentActivityLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import floatview.AudioPlayEntryUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书单详情编辑页
 */
public class ActivityDetailEdit extends AbsActivityDetail {
	/**
	 * 100 dp converted to pixels once, when the class is initialised, using the application
	 * context.
	 */
	private static final int POPUP_MIN_WIDTH = Util.dipToPixel2(APP
			.getAppContext(), 100);
	protected TextView mCollectNumTv; // 收藏数量
	protected TextView mCommentNumTv; // 评论数量
	protected TextView mLikeNumTv; // 点赞数量
	/**
	 * Comes from the "bookListName" intent extra; opening the replenish screen requires it to be
	 * non-empty.
	 */
	private String bookListName;
	private EditText mNameEdit; // 书单名称
	private EditText mIntroduceEdit; // 书单简介
	private ImageMenu mPublicMenu;
	private ImageView mSwitchIv; // 公开开关图标
	private TextView mAddBookTv; // 添加书籍
	/**
	 * Only read in dispatchKeyEvent: while it is non-null and showing, the Back key dismisses it
	 * instead of reaching onKeyDown.
	 */
	private GuidePopupManager mGuidePopup;

	// 本界面缺省状态为正常状态
	public Status mCurrentStatus = Status.STATUS_NORMAR;
	/**
	 * Static, so its value is shared by every instance and outlives this one; set true after a
	 * successful info update, a successful switch change or an add-book result.
	 */
	public static boolean mIsEdited = false;

	public static final String IS_SHOW_GUIDE = "editDetailShow";
	// 公开状态切换成功的次数
	private int mPublicSwitchCount = 0;
	private PlayTrendsView mPlayTrendsView;
	/**
	 * Receives the response to requestDetail; only the finished-string event is handled, and every
	 * other event is ignored.
	 */
	private HttpChannelListener mDetailListener = new HttpChannelListener() {
		@Override
		public void onHttpEvent(int event, Object data) {
			switch (event) {
			// EVENT_ON_FINISH_STRING carries the response body as a String. A null body is
			// ignored, so the previous views are kept.
			case HttpConstants.EVENT_ON_FINISH_STRING:
				if (null == data) {
					return;
				}
				String str = (String) data;
				// Parsing replaces mBeanDetail before updateHeadViews posts its UI work, so the
				// posted runnable reads the new bean.
				parseDetail(str);
				updateHeadViews();
				break;
			}
		}
	};

	/**
	 * Blocks a second updateBookListInfo submit while one is in flight; every outcome of the
	 * update callback sets it back to false.
	 */
	private boolean mIsUpdating = false;
	private LinearLayout mCommentLayout; // 书单评论块

	/**
	 * Static and reset to false in onCreate so a value left by an earlier instance is not
	 * reported; set true when the add-book request returns, and finish() then answers 4359.
	 */
	public static boolean mIsEditBook = false;

	public enum Status {
		STATUS_EDIT, STATUS_NORMAR,
	}

	/**
	 * Adds nothing to the base handling; the call is passed straight to the superclass.
	 */
	public boolean handleMessage(Message msg) {
		return super.handleMessage(msg);
	}

	/**
	 * Opens the shared edit window in type 2 to edit a single book's introduction, pre-filled with
	 * that book's current text.
	 */
	public void showBookEdit(final BeanDetailBook book) {
		// Swipe gestures stay off while the window is up; dismissEditWindow and hideEditWindow
		// turn them back on.
		setGuestureEnable(false);
		final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(
				this);
		windowBookListEdit.setIntruduce(book.mBookIntruduce);
		windowBookListEdit.setCurrentType(2);
		windowBookListEdit
				.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
					@Override
					public void onClickComplete(WindowBookListEdit.Content content) {
						if (windowBookListEdit.getCurrentType() == 2) {
							// For each entry in mDetailBookList whose id equals the edited book's
							// id, the passed book's temp fields are flagged and given the new
							// introduction.
							for (AbsBeanDetail b : mBeanDetail.mDetailBookList) {
								if (book.mBookId.equals(b.mBookId)) {
									book.temp.isUpdate = true;
									book.temp.tempIntruduce = content.description;
								}
							}
							// Passes the list's stored name and description, so inside
							// updateBookListInfo both inequality checks fail and bName and bDesc
							// stay null.
							updateBookListInfo(mBeanDetail.mBeanUpdate.mName,
									mBeanDetail.mBeanUpdate.mDescription);
						}
					}

					@Override
					public void onClickCancel() {
						dismissEditWindow();
					}
				});
		// 900000010 is the window key used with show, dissmiss, isShowing and getWindow throughout
		// this class, so all of those calls must use the same value.
		this.mControl.show(900000010, windowBookListEdit);
	}

	/**
	 * Runs on the caller's thread, unlike hideEditWindow, which posts its work with runOnUiThread;
	 * it is only called from the window's cancel callback.
	 */
	private void dismissEditWindow() {
		setGuestureEnable(true);
		this.mControl.dissmiss(900000010);
	}

	/**
	 * Left empty, so a new intent delivered to a running instance is ignored and the page keeps
	 * the list id read in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	/**
	 * Hides the name and description editors behind their text views, re-enables adding books,
	 * syncs the public menu with mBeanDetail, restores the title and refreshes the book rows.
	 */
	public void changeToNormalStatus() {
		this.mCurrentStatus = Status.STATUS_NORMAR;
		setAddBookEnabled(true);
		mNameTv.setVisibility(View.VISIBLE);
		mNameEdit.setVisibility(View.GONE);
		mIntroduceTv.setVisibility(View.VISIBLE);
		mIntroduceEdit.setVisibility(View.GONE);
		updatePublicMenu();
		mToolbar.setTitle(APP
				.getString(R.string.booklist_detail_edit));
		notifyBookAdapter();
	}

	public void notifyBookAdapter() {
		if (mBookAdapter != null) {
			mBookAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 添加书籍按钮是否可用
	 */
	private void setAddBookEnabled(boolean isEnable) {
		if (isEnable) {
			mAddBookTv.setEnabled(true);
			mAddBookTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
			mAddBookTv.setBackgroundResource(R.drawable.booklist_add_book_selector);
		} else {
			mAddBookTv.setEnabled(false);
			mAddBookTv.setTextColor(APP.getResources().getColor(R.color.color_dark_text_disable));
			mAddBookTv.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
		}
	}

	/**
	 * The id and name are read before super.onCreate, so they are already set when the base
	 * class's creation code runs.
	 */
	protected void onCreate(Bundle savedInstanceStatus) {
		mIsEditBook = false;
		Intent intent = getIntent();
		this.mBookListId = intent.getStringExtra("bookListId");
		this.bookListName = intent.getStringExtra("bookListName");
		super.onCreate(savedInstanceStatus);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.booklist_detail_edit);
	}

	@Override
	protected void initListener() {
		super.initListener();
		this.mCommentLayout.setOnClickListener(this.mOnClickListener);
		this.mNameTv.setOnClickListener(this.mOnClickListener);
		this.mIntroduceTv.setOnClickListener(this.mOnClickListener);
		this.mReplenishSwitchTv.setOnClickListener(this.mOnClickListener);
		this.mSwitchIv.setOnClickListener(this.mOnClickListener);
		this.mAddBookTv.setOnClickListener(this.mOnClickListener);
		// Applies a 15-character limit to the name editor and a 1000-character limit to the
		// introduction text view.
		Util.limitInputLength(this.mNameEdit, 15);
		Util.limitInputLength(this.mIntroduceTv, 1000);

		// On ACTION_DOWN the parent list is told not to intercept, so a drag scrolls the
		// introduction editor's own text; ACTION_UP releases the parent again. Returning false
		// lets the EditText still handle the touch itself.
		this.mIntroduceEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}

		});

		// When list scrolling settles, the soft keyboard is hidden.
		mListView.setIOnScrollIdleListener(new ViewLoadMore.OnScrollIdleListener() {
			@Override
			public void OnScrollIdle() {
				UiUtil.hideVirtualKeyboard(APP.getAppContext(), mListView);
			}
		});
	}

	@Override
	protected void initView() {
		// The base initView runs first; the head view is then inflated and all header fields are
		// looked up in it, including the ones declared by the base class.
		super.initView();
		mHeadView = View.inflate(APP.getAppContext(),
				R.layout.booklist_detail_edit_head, null);
		this.mCollectNumTv = (TextView) this.mHeadView.findViewById(R.id.booklist_collect_num_tv);
		this.mCommentLayout = (LinearLayout) this.mHeadView.findViewById(R.id.ll_comment);
		this.mCommentNumTv = (TextView) this.mHeadView.findViewById(R.id.booklist_comment_num_tv);
		this.mLikeNumTv = (TextView) this.mHeadView.findViewById(R.id.booklist_like_num_tv);
		this.mTagTv = (TextView) this.mHeadView.findViewById(R.id.booklist_tag_tv);
		this.mUserNameTv = (TextView) this.mHeadView.findViewById(R.id.booklist_username_tv);
		this.mUserLevelTv = (TextView) this.mHeadView.findViewById(R.id.booklist_user_level_tv);
		this.mNameTv = (TextView) this.mHeadView.findViewById(R.id.booklist_name_tv);
		this.mIntroduceTv = (TextView) this.mHeadView.findViewById(R.id.booklist_intruduce_tv);
		this.mAskBookListTv = (TextView) this.mHeadView.findViewById(R.id.ask_booklist_tv);
		this.mTimeTv = (TextView) this.mHeadView.findViewById(R.id.booklist_time_tv);
		this.mAddBookTv = (TextView) this.mHeadView.findViewById(R.id.add_book);
		this.mSwitchIv = (ImageView) this.mHeadView.findViewById(R.id.booklist_switch_iv);
		this.mNameEdit = (EditText) this.mHeadView.findViewById(R.id.booklist_name_etv);
		this.mIntroduceEdit = (EditText) this.mHeadView
				.findViewById(R.id.booklist_intruduce_etv);

		// The header is attached here, before updateHeadViews sets a book adapter; until then the
		// adapter is null.
		this.mListView.addHeaderView(this.mHeadView);

		// The replenish icon starts in the closed state until a detail response says otherwise.
		setTopDrawable(R.drawable.booklist_replenish_close);
		this.mListView.setAdapter(null);
	}

	/**
	 * Loads the bitmap through VolleyLoader, sizes it to a 20 dp square and sets it as the top
	 * compound drawable. The text is set to three spaces, so only the icon and a little blank text
	 * show.
	 */
	private void setTopDrawable(int drawableId) {
		Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
				drawableId);
		BitmapDrawable topDrawable = new BitmapDrawable(bitmap);
		int size = Util.dipToPixel2(getApplicationContext(), 20);
		topDrawable.setBounds(0, 0, size, size);
		mReplenishSwitchTv.setGravity(Gravity.CENTER_VERTICAL);
		mReplenishSwitchTv.setText("   ");
		mReplenishSwitchTv.setCompoundDrawables(null, topDrawable, null, null);
	}

	@Override
	protected void requestDetail() {
		// The request object is created on first use and reused for later retries from the error
		// view.
		if (mDetailRequest == null) {
			mDetailRequest = new BookListDetailRequest();
		}
		// The "true" argument matches getEditFlag.
		mDetailRequest.requestDetailData(mBookListId, "true", mDetailListener);
	}

	@Override
	protected String getEditFlag() {
		return String.valueOf(true);
	}

	/**
	 * Starts from an empty BeanDetail, which the parser's result replaces only when "msg" equals
	 * "OK", ignoring case. With any other msg the empty bean stays, and updateHeadViews fills the
	 * header from it. A null from parserHeadDetail makes updateHeadViews show the error view. A
	 * JSONException part way keeps what was already assigned: if "addition_books" is missing, the
	 * head and books are kept but no replenish list is set.
	 */
	private void parseDetail(String str) {
		this.mBeanDetail = new BeanDetail();
		try {
			JSONObject jsonObject = new JSONObject(str);
			String msg = jsonObject.getString("msg");
			if ("OK"
					.equalsIgnoreCase(msg)) {
				jsonObject = jsonObject.getJSONObject("body");
				this.mBeanDetail = BookListDetailParser.parserHeadDetail(jsonObject);
				if (this.mBeanDetail != null) {
					// Total book count for the list comes from the parsed header data, not from
					// the size of the "books" array.
					this.mTotalBookCount = this.mBeanDetail.mBeanUpdate.mTotalBookCount;
					JSONArray jsonArrayBooks = jsonObject.getJSONArray("books");
					this.mBeanDetail.mDetailBookList = BookListDetailParser
							.parserBooks(jsonArrayBooks);

					// jsonObject now points at the nested "addition_books" object, which holds
					// "total" and an array also named "addition_books"; optInt yields 0 when
					// "total" is absent.
					jsonObject = jsonObject.getJSONObject("addition_books");
					this.mBeanDetail.mBeanUpdate.mTotalRepNum = jsonObject
							.optInt("total");

					JSONArray jsonArrayAddBooks = jsonObject
							.getJSONArray("addition_books");
					this.mBeanDetail.mReplenishBookList = BookListDetailParser
							.parserReplenishBooks(jsonArrayAddBooks);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All view work is posted to the UI thread. mType 2 shows the ask-list label and 1 hides it;
	 * any other type leaves it as it was. mPage advances each time a detail response is applied. A
	 * new adapter is built over the parsed books whenever any are present.
	 */
	private void updateHeadViews() {
		runOnUiThread(new Runnable() {
			@SuppressLint("SetTextI18n")
			@Override
			public void run() {
				if (ActivityDetailEdit.this.mBeanDetail == null) {
					ActivityDetailEdit.this.mErrorView.setVisibility(View.VISIBLE);
					return;
				}
				ActivityDetailEdit.this.mErrorView.setVisibility(View.GONE);
				if (2 == ActivityDetailEdit.this.mBeanDetail.mType) {
					ActivityDetailEdit.this.mAskBookListTv.setVisibility(View.VISIBLE);
				} else if (1 == ActivityDetailEdit.this.mBeanDetail.mType) {
					ActivityDetailEdit.this.mAskBookListTv.setVisibility(View.GONE);
				}
				ActivityDetailEdit.this.mPage++;
				if (ActivityDetailEdit.this.mBeanDetail.mDetailBookList != null
						&& ActivityDetailEdit.this.mBeanDetail.mDetailBookList.size() > 0) {
					ActivityDetailEdit.this.updateBookCount(ActivityDetailEdit.this.mBeanDetail.mDetailBookList.size());
					ActivityDetailEdit.this.mListView.setVisibility(View.VISIBLE);

					ActivityDetailEdit.this.mBookAdapter = new BookListDetailAdapter(
							null, ActivityDetailEdit.this.mBeanDetail.mDetailBookList, ActivityDetailEdit.this, true, ActivityDetailEdit.this.mBookListId);
					ActivityDetailEdit.this.mBookAdapter.setDeatilType(ActivityDetailEdit.this.mBeanDetail.mType);
					ActivityDetailEdit.this.mListView.setILoadMoreListener(ActivityDetailEdit.this.mLoadMoreListener);
					ActivityDetailEdit.this.mListView.setAdapter(ActivityDetailEdit.this.mBookAdapter);
					ActivityDetailEdit.this.mBookAdapter.notifyDataSetChanged();
				} else {
					ActivityDetailEdit.this.updateBookCount(0);
				}

				// 更新头部
				String date = BookListHelper
						.getYearMonthDay(ActivityDetailEdit.this.mBeanDetail.mCreateTime + "");
				ActivityDetailEdit.this.mTimeTv.setText(date);
				// The tag line is the localized label string followed directly by mTag.
				ActivityDetailEdit.this.mTagTv.setText((APP
						.getString(R.string.booklist_detail_tag)
						+ ActivityDetailEdit.this.mBeanDetail.mTag));
				// The counts are concatenated with "" so setText receives a String; passing an int
				// to setText would be taken as a string resource id.
				ActivityDetailEdit.this.mCollectNumTv.setText("" + ActivityDetailEdit.this.mBeanDetail.mFavNum);
				ActivityDetailEdit.this.mCommentNumTv.setText("" + ActivityDetailEdit.this.mBeanDetail.mCommentNum);
				ActivityDetailEdit.this.mLikeNumTv.setText("" + ActivityDetailEdit.this.mBeanDetail.mLikeNum);
				ActivityDetailEdit.this.mNameTv.setText(ActivityDetailEdit.this.mBeanDetail.mBeanUpdate.mName);
				String des = ActivityDetailEdit.this.mBeanDetail.mBeanUpdate.mDescription;
				setDescription(des);
				// Only "yes", in any letter case, shows the open replenish icon; any other value,
				// including null, shows the closed one.
				if ("yes".equalsIgnoreCase(ActivityDetailEdit.this.mBeanDetail.mBeanUpdate.mCanAdd)) {
					setTopDrawable(R.drawable.booklist_replenish_open);
				} else {
					setTopDrawable(R.drawable.booklist_replenish_close);
				}

				// Only "public", in any letter case, shows the public menu and the visible switch
				// icon; any other value hides the menu and shows the invisible icon.
				if ("public".equalsIgnoreCase(ActivityDetailEdit.this.mBeanDetail.mBeanUpdate.mIsPublic)) {
					if (ActivityDetailEdit.this.mPublicMenu != null
							&& ActivityDetailEdit.this.mPublicMenu.getMenuView() != null) {
						ActivityDetailEdit.this.mPublicMenu.getMenuView().setVisibility(View.VISIBLE);
					}
					ActivityDetailEdit.this.mSwitchIv
							.setImageResource(R.drawable.booklist_switch_icon_visible);
				} else {
					if (ActivityDetailEdit.this.mPublicMenu != null
							&& ActivityDetailEdit.this.mPublicMenu.getMenuView() != null) {
						ActivityDetailEdit.this.mPublicMenu.getMenuView().setVisibility(View.GONE);
					}
					ActivityDetailEdit.this.mSwitchIv
							.setImageResource(R.drawable.booklist_switch_icon_invisible);
				}
			}
		});
	}

	private void setDescription(String desc) {
		if (TextUtils.isEmpty(desc)) {
			mIntroduceTv.setText(APP
					.getString(R.string.booklist_detail_add_description));
			mIntroduceTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
		} else {
			mIntroduceTv.setText(desc);
			mIntroduceTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
		}
		ViewTreeObserver vto = mIntroduceTv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = mIntroduceTv.getViewTreeObserver();
				// The listener removes itself first, so its own setText does not trigger it again
				// on the following layout.
				obs.removeGlobalOnLayoutListener(this);
				// 超过三行时截断并补省略号
				if (mIntroduceTv.getLineCount() > 3) {
					int lineEndIndex = mIntroduceTv.getLayout().getLineEnd(2);
					String text = mIntroduceTv.getText().subSequence(0,
							lineEndIndex - 1)
							+ "...";
					mIntroduceTv.setText(text);
				}
			}
		});
	}

	/**
	 * Same visibility rule for the public menu as in updateHeadViews, but the switch icon is left
	 * alone; nothing happens before a detail has been parsed.
	 */
	private void updatePublicMenu() {
		if (this.mBeanDetail != null) {
			if ("public".equalsIgnoreCase(this.mBeanDetail.mBeanUpdate.mIsPublic)) {
				if (this.mPublicMenu != null
						&& this.mPublicMenu.getMenuView() != null) {
					this.mPublicMenu.getMenuView().setVisibility(View.VISIBLE);
				}
			} else {
				if (this.mPublicMenu != null
						&& this.mPublicMenu.getMenuView() != null) {
					this.mPublicMenu.getMenuView().setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public Status getCurrentStatus() {
		return mCurrentStatus;
	}

	/**
	 * Actions that need server data check mBeanDetail and mBookListId first and show the
	 * network-error toast when either is missing. The error view retries requestDetail only when
	 * the device reports a network type other than NET_TYPE_INVALID. Add-book launches with
	 * request code 4358, which onActivityResult matches.
	 */
	@Override
	protected void onViewClick(View v) {
		if (v == this.mReplenishView) { // 补充书籍点击事件
			if (this.mBeanDetail != null && !TextUtils.isEmpty(mBookListId)
					&& !TextUtils.isEmpty(this.bookListName)) {
				BookListActivityLauncher.startActivityReplenishMore(
						APP.getCurrActivity(), this.mBeanDetail.mBeanUpdate.mTotalRepNum,
						this.mBookListId, this.bookListName, this.mBeanDetail.mBeanUpdate.mCanAdd);
			} else {
				APP.showToast(R.string.tip_net_error);
			}
		} else if (v == this.mNameTv || v == this.mIntroduceTv) { // 书单编辑点击事件
			showEditBookListWindow();
		} else if (v == mCommentLayout) { // 书单评论
			if (this.mBeanDetail != null && !TextUtils.isEmpty(mBookListId)) {
				CommentActivityLauncher.startActivityFroResultBookListComment(
						this, this.mBookListId, this.mBeanDetail.mBeanUpdate.mName,
						this.mBeanDetail.mBeanUpdate.mCanAdd);
			} else {
				APP.showToast(R.string.tip_net_error);
			}
		} else if (v == this.mErrorView) { // 重新加载数据
			if (DeviceInfor.getNetType(APP.getAppContext()) == HttpConstants.NET_TYPE_INVALID) {
				APP.showToast(R.string.booklist_nonet_toast);
			} else {
				requestDetail();
			}
		} else if (v == this.mSwitchIv) { // 设为公开设置
			showSwitchPopup(this.mSwitchIv,
					APP.getString(R.string.booklist_detail_for_self),APP.getString(R.string.booklist_detail_for_all));
		} else if (v == this.mReplenishSwitchTv) { // 是否允许补充设置
			showSwitchPopup(this.mReplenishSwitchTv,
					APP.getString(R.string.booklist_detail_close),APP.getString(R.string.booklist_detail_open));
		} else if (v == mAddBookTv) { // 添加书籍
			startAddBook(2, 4358);
		}
	}

	/**
	 * Does nothing before a detail has been parsed. The name comes from the text view, but the
	 * description comes from mBeanDetail, because the text view may hold the prompt or a text cut
	 * to three lines.
	 */
	private void showEditBookListWindow() {
		if (this.mBeanDetail != null) {
			setGuestureEnable(false);
			final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(
					this);
			windowBookListEdit.setCurrentType(1);

			if (this.mNameTv.getText() != null) {
				String text = this.mNameTv.getText().toString();
				windowBookListEdit.setBookListName(text);
			}

			String content = this.mBeanDetail.mBeanUpdate.mDescription;
			if (TextUtils.isEmpty(content)) {
				windowBookListEdit.setIntruduce("");
			} else {
				windowBookListEdit.setIntruduce(content);
			}
			windowBookListEdit
					.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
						@Override
						public void onClickComplete(WindowBookListEdit.Content content) {
							if (windowBookListEdit.getCurrentType() == 1) {
								WindowBookListEdit.BookListContent c = (WindowBookListEdit.BookListContent) content;
								// A name that is empty after trimming is rejected with a toast and
								// the window stays open; otherwise the untrimmed name is
								// submitted.
								if (TextUtils.isEmpty(c.name.trim())) {
									APP.showToast(APP
											.getString(R.string.booklist_detail_name_is_empty));
								} else {
									updateBookListInfo(c.name, c.description);
								}
							}
						}

						@Override
						public void onClickCancel() {
							dismissEditWindow();
						}
					});
			this.mControl.show(
					900000010, windowBookListEdit);
		}
	}

	/**
	 * Any result for request 4358 counts as an edit, whatever resultCode is: both flags are set,
	 * the data is reloaded and the toolbar is rebuilt.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4358) {
			mIsEdited = true;
			mIsEditBook = true; // 当修改数据后则将该值设为TRUE
			reload();
			initToolbar(); // 当状态改变时toolbar进行重组
		}
	}

	/**
	 * Runs only when no update is in flight and BookListHelper.checkNetWork() returns false. Only
	 * changed fields are sent and unchanged ones stay null. For example, name "A" to "A" and
	 * description "x" to "y" give bName null and bDesc "y".
	 */
	private void updateBookListInfo(final String bookListName,
			final String description) {
		if (!mIsUpdating && !BookListHelper.checkNetWork()) {
			if (this.mBeanDetail == null) {
				APP.showToast(R.string.tip_net_error);
				return;
			}
			mIsUpdating = true;
			BookListDetailRequest request = new BookListDetailRequest();
			String bName = null;
			String bDesc = null;
			if (!TextUtils.equals(this.mBeanDetail.mBeanUpdate.mName, bookListName)) {
				bName = bookListName;
			}
			if (!TextUtils.equals(this.mBeanDetail.mBeanUpdate.mDescription,
					description)) {
				bDesc = description;
			}
			request.requestUpdateInfo(bName, bDesc, this.mBeanDetail,
					new HttpChannelListener() {
						@Override
						public void onHttpEvent(int event, Object data) {
							switch (event) {
							// An error clears the busy flag and shows a toast, then falls through
							// after the switch to close the window.
							case HttpConstants.EVENT_ON_ERROR:
								mIsUpdating = false;
								APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
								break;
							case HttpConstants.EVENT_ON_FINISH_STRING:
								try {
									if (data == null) {
										mIsUpdating = false;
										APP.showToast(APP
												.getString(R.string.booklist_detail_update_fail));
										break;
									}
									String str = (String) data;
									JSONObject jsonObject = new JSONObject(str);
									final int code = jsonObject.getInt("code");
									// Code 0 means success: onUpdateSuccess runs on the UI thread,
									// and mIsUpdating is cleared only after it finishes, so a
									// second submit stays blocked until then.
									final int CODE_OK = 0;
									if (code == CODE_OK) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												onUpdateSuccess(bookListName,
														description);
												mIsUpdating = false;
											}
										});
										break;
									}
									final String msg = jsonObject
											.getString("msg");
									mIsUpdating = false;
									// The window is fetched before posting, and the return below
									// skips hideEditWindow, so the window stays open for the user
									// to correct the input.
									final WindowBookListEdit window = (WindowBookListEdit) mControl
											.getWindow(900000010);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Code 31213 shows msg under the title, 31214 and
											// 31216 under the content, 31215 under both, and any
											// other code shows it as a toast.
											if (code == 31213) {
												window.getTitlefilterPromptTv()
														.setVisibility(
																View.VISIBLE);
												window.getTitlefilterPromptTv()
														.setText(msg);
											} else if (code == 31214) {
												window.getContentfilterPromptTv()
														.setVisibility(
																View.VISIBLE);
												window.getContentfilterPromptTv()
														.setText(msg);
											} else if (code == 31215) {
												window.getContentfilterPromptTv()
														.setVisibility(
																View.VISIBLE);
												window.getTitlefilterPromptTv()
														.setVisibility(
																View.VISIBLE);
												window.getContentfilterPromptTv()
														.setText(msg);
												window.getTitlefilterPromptTv()
														.setText(msg);
											} else if (code == 31216) {
												window.getContentfilterPromptTv()
														.setVisibility(
																View.VISIBLE);
												window.getContentfilterPromptTv()
														.setText(msg);
											} else {
												APP.showToast(msg);
											}
										}
									});
									return;
								} catch (Exception e) {
									// Any exception while reading the response, such as malformed
									// JSON, a missing key or a failed cast, closes the window,
									// clears the busy flag and shows the failure toast.
									hideEditWindow();
									mIsUpdating = false;
									APP.showToast(APP
											.getString(R.string.booklist_detail_update_fail));
									break;
								}
							}
							// This is reached after EVENT_ON_ERROR, after null data, and after a
							// successful response, so the window closes in each of those cases.
							hideEditWindow();
						}
					});
		}
	}

	/**
	 * The adapter's update flag is true while changeToNormalStatus refreshes the rows, and a
	 * runnable posted to the handler clears it after the current UI task. The new name and
	 * description are then stored in mBeanDetail, so later inequality checks compare against them.
	 */
	private void onUpdateSuccess(String bookListName, String description) {
		mIsEdited = true;
		setBookAdapterUpdate(true);
		changeToNormalStatus();
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				setBookAdapterUpdate(false);
			}
		});
		this.mBeanDetail.mBeanUpdate.mName = bookListName;
		this.mBeanDetail.mBeanUpdate.mDescription = description;
		mNameTv.setText(bookListName);
		setDescription(description);
		APP.showToast(APP
				.getString(R.string.booklist_detail_update_sucess));
	}

	/**
	 * If the edit window is showing, it is closed and the activity stays open; otherwise the
	 * activity finishes.
	 */
	private void handleBack() {
		if (this.mControl != null
				&& this.mControl
						.isShowing(900000010)) {
			hideEditWindow();
		} else {
			finish();
		}
	}

	/**
	 * Posted with runOnUiThread because it is called from network callbacks as well as from the
	 * back key.
	 */
	private void hideEditWindow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setGuestureEnable(true);
				ActivityDetailEdit.this.mControl
						.dissmiss(900000010);
			}
		});
	}

	private void setBookAdapterUpdate(boolean isUpdate) {
		if (mBookAdapter != null) {
			mBookAdapter.setUpdateData(isUpdate);
		}
	}

	/**
	 * Both labels are measured at 12 sp, and the popup width is the wider label plus 15 dp on each
	 * side, but at least 100 dp. At density 2, labels of 40 px and 60 px give max(60 + 60, 200) =
	 * 200 px. offsetY lifts the drop-down by the anchor's measured height, and the night-mode
	 * setting picks the layout.
	 */
	private void showSwitchPopup(final View view, String closeText, String openText) {
		int layoutId;
		int offsetY;
		Paint paint = new Paint();
		paint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
		float closeWidth = paint.measureText(closeText);
		float openWidth = paint.measureText(openText);
		float width = Math.max(closeWidth, openWidth);
		width = Math.max(width + Util.dipToPixel(APP.getAppContext(), 15.0F) * 2, Util.dipToPixel(APP.getAppContext(), 100.0F));

		offsetY = -view.getMeasuredHeight();
		layoutId = ConfigMgr.getInstance().getGeneralConfig()
				.mEnableNight ? R.layout.booklist_detail_pop_switch_night
				: R.layout.booklist_detail_pop_switch;
		final OpenClosePopup pop = new OpenClosePopup(
				com.torbedor.iReader.ui.view.widget.base.BasePopupWindow
						.getLayout(IreaderApplication.getInstance(), layoutId),
				(int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setCloseText(closeText);
		pop.setOpenText(openText);
		pop.setIOnClickListener(new OpenClosePopup.OnSwitchClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes on every click before the chosen option is handled.
				pop.dismiss();
				if (v == pop.getOpenTv()) {
					// Changes are sent only when BookListHelper.checkNetWork() returns false. In
					// each branch the new value is written into mBeanDetail before
					// requestUpdateSwitch is given the bean, and no request is sent when the field
					// already holds that value.
					if (!BookListHelper.checkNetWork()) {
						if (view == mReplenishSwitchTv) { // 设置是否允许补充
							if (mBeanDetail == null) {
								APP.showToast(R.string.tip_net_error);
								return;
							}
							if (!"yes".equalsIgnoreCase(mBeanDetail.mBeanUpdate.mCanAdd)) {
								mBeanDetail.mBeanUpdate.mCanAdd = "yes";
								BookListDetailRequest request = new BookListDetailRequest();
								request.requestUpdateSwitch(mBeanDetail,
										new HttpChannelListener() {
											@Override
											public void onHttpEvent(int event,
													Object data) {
												switch (event) {
												case HttpConstants.EVENT_ON_ERROR:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case HttpConstants.EVENT_ON_FINISH_STRING:
													try {
														if (data == null) {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
															return;
														}
														String str = (String) data;
														JSONObject jsonObject = new JSONObject(
																str);
														str = jsonObject
																.getString("msg");
														// Only a "msg" of "ok", in any letter case, counts
														// as success; any other message leaves the icon
														// unchanged and shows nothing.
														if ("ok".equalsIgnoreCase(str)) {
															mIsEdited = true;
															APP.showToast(APP
																	.getString(R.string.booklist_detail_name_can_add));
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	setTopDrawable(R.drawable.booklist_replenish_open);
																}
															});
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;
												}
											}
										});
							}
						} else if (view == mSwitchIv) { // 设置是否公开
							if (mBeanDetail == null) {
								APP.showToast(R.string.tip_net_error);
								return;
							}
							if (!"public"
									.equalsIgnoreCase(mBeanDetail.mBeanUpdate.mIsPublic)) {
								mBeanDetail.mBeanUpdate.mIsPublic = "public";
								BookListDetailRequest request = new BookListDetailRequest();
								request.requestUpdateSwitch(mBeanDetail,
										new HttpChannelListener() {
											@Override
											public void onHttpEvent(int event,
													Object data) {
												switch (event) {
												case HttpConstants.EVENT_ON_ERROR:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case HttpConstants.EVENT_ON_FINISH_STRING:
													try {
														if (data == null) {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
															return;
														}
														String str = (String) data;
														JSONObject jsonObject = new JSONObject(
																str);
														str = jsonObject
																.getString("msg");
														if ("ok".equalsIgnoreCase(str)) {
															mIsEdited = true;
															// Counts successful visibility changes in either
															// direction; finish() reads its parity.
															mPublicSwitchCount++;
															APP.showToast(APP
																	.getString(R.string.booklist_detail_name_all_see));
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	if (mPublicMenu != null
																			&& mPublicMenu.getMenuView() != null) {
																		mPublicMenu.getMenuView()
																				.setVisibility(
																						View.VISIBLE);
																	}
																	mSwitchIv.setImageResource(R.drawable.booklist_switch_icon_visible);
																}
															});
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;
												}
											}
										});
							}
						}
					}
				} else if (v == pop.getCloseTv()) {
					if (!BookListHelper.checkNetWork()) {
						if (view == mReplenishSwitchTv) { // 设置是否允许补充
							if (mBeanDetail == null) {
								APP.showToast(R.string.tip_net_error);
								return;
							}
							if (!"no".equalsIgnoreCase(mBeanDetail.mBeanUpdate.mCanAdd)) {
								mBeanDetail.mBeanUpdate.mCanAdd = "no";
								BookListDetailRequest request = new BookListDetailRequest();
								request.requestUpdateSwitch(mBeanDetail,
										new HttpChannelListener() {
											@Override
											public void onHttpEvent(int event,
													Object data) {
												switch (event) {
												case HttpConstants.EVENT_ON_ERROR:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case HttpConstants.EVENT_ON_FINISH_STRING:
													try {
														if (data == null) {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
															return;
														}
														String str = (String) data;
														JSONObject jsonObject = new JSONObject(
																str);
														str = jsonObject
																.getString("msg");
														if ("ok".equalsIgnoreCase(str)) {
															mIsEdited = true;
															APP.showToast(APP
																	.getString(R.string.booklist_detail_name_can_not_add));
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	setTopDrawable(R.drawable.booklist_replenish_close);
																}
															});
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;
												}
											}
										});
							}
						} else if (view == mSwitchIv) { // 设置是否公开
							if (mBeanDetail == null) {
								APP.showToast(R.string.tip_net_error);
								return;
							}
							if (!"private"
									.equalsIgnoreCase(mBeanDetail.mBeanUpdate.mIsPublic)) {
								mBeanDetail.mBeanUpdate.mIsPublic = "private";
								BookListDetailRequest request = new BookListDetailRequest();
								request.requestUpdateSwitch(mBeanDetail,
										new HttpChannelListener() {
											@Override
											public void onHttpEvent(int event,
													Object data) {
												switch (event) {
												case HttpConstants.EVENT_ON_ERROR:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case HttpConstants.EVENT_ON_FINISH_STRING:
													try {
														if (data == null) {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
															return;
														}
														String str = (String) data;
														JSONObject jsonObject = new JSONObject(
																str);
														str = jsonObject
																.getString("msg");
														if ("ok"
																.equalsIgnoreCase(str)) {
															mIsEdited = true;
															mPublicSwitchCount++;
															APP.showToast(APP
																	.getString(R.string.booklist_detail_name_self_see));
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	if (mPublicMenu != null
																			&& mPublicMenu.getMenuView() != null) {
																		mPublicMenu.getMenuView()
																				.setVisibility(
																						View.GONE);
																	}
																	mSwitchIv.setImageResource(R.drawable.booklist_switch_icon_invisible);
																}
															});
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;
												}
											}
										});
							}
						}
					}
				}
			}
		});

		// Any exception thrown while showing the popup is caught and ignored, so the popup just
		// does not appear.
		try {
			pop.showAsDropDown(view, 0, offsetY);
		} catch (Exception e) {
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The guide popup takes Back first, before it reaches onKeyDown.
		if (this.mGuidePopup != null && this.mGuidePopup.isShowing()) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				this.mGuidePopup.dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * mIsEditBook takes precedence and answers 4359. Otherwise an odd number of successful
	 * visibility changes answers 4361 with the current visibility in "canShare". One toggle gives
	 * a count of 1 and is reported; public to private to public gives 2 and reports nothing.
	 */
	public void finish() {
		if (mIsEditBook) {
			setResult(4359);
		} else if ((this.mPublicSwitchCount % 2 == 1) && this.mBeanDetail != null) {
			Intent itent = new Intent();
			itent.putExtra("canShare", this.mBeanDetail.mBeanUpdate.mIsPublic);
			setResult(4361, itent);
		}
		super.finish();
	}

	/**
	 * Builds the toolbar with its title and menu and adds a play indicator view. The indicator is
	 * sized from dimension resources, placed in the toolbar and registered with
	 * AudioPlayEntryUtils.
	 */
	public void assembleToolbar() {
		this.mToolbar.setTitle(R.string.booklist_detail_edit);
		this.mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);

		// 增加播放indicator
		this.mPlayTrendsView = new PlayTrendsView(this);
		this.mPlayTrendsView.setViewCustom(
				getResources().getDimensionPixelSize(
						R.dimen.audio_play_trend_long),
				getResources().getDimensionPixelSize(
						R.dimen.audio_play_trend_itempad),
				getResources().getDimensionPixelSize(
						R.dimen.audio_play_trend_item_width_bookshelf));
		// Theme application is turned off for this view, so its colours come only from the values
		// set next.
		this.mPlayTrendsView.setApplyTheme(false);
		this.mPlayTrendsView.setAnimColor(getResources().getColor(
				R.color.color_dark_text_secondary));
		this.mPlayTrendsView.setColorFilter(ThemeManager.getInstance().getColor(
				R.color.theme_big_title_color));
		int padding = (int) getResources().getDimension(
				R.dimen.play_icon_padding);
		this.mPlayTrendsView.setPadding(padding, padding, padding, padding);

		this.mToolbar.addCustomView(this.mPlayTrendsView);
		AudioPlayEntryUtils.addView(this.mPlayTrendsView);
	}

	/**
	 * A click inside the quick-click window is consumed without being handled; otherwise
	 * beforeMenuItemClick runs before the base handler.
	 */
	public boolean onToolMenuItemClick(MenuItem item) {
		if (Util.inQuickClick()) {
			return true;
		}
		beforeMenuItemClick();
		return super.onToolMenuItemClick(item);
	}

	@Override
	public void onNavigationClick(View view) {
		handleBack();
	}

}
