/*
 * Runs a reader for books whose pages are HTML shown in a WebView. onCreate builds a
 * ParserThreadBook from the "FilePath" intent extra and sets up the view. onResume opens the book
 * with the activity handler, and handleMessage reacts to the opening messages: 400 shows progress,
 * 401 loads the saved position and installs touch and key handling, and 402/403 abort. Taps in the
 * Nine_Five area toggle a menu bar that leads to bookmarks, brightness, zoom, the chapter list,
 * settings and page navigation. loadUrlAt and ScrollRestoreChromeClient share
 * pendingScrollX/pendingScrollY: the first sets a scroll target and the second applies it.
 * Position is saved on pause, on focus loss and in finish.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import chm.ChmTocItem;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadTimeUploader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.NavigationListener;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChmBook;
import com.torbedor.iReader.read.Book.ParserThreadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.PagePosition;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowHTMLZoom;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import java.util.ArrayList;

public class Activity_BookBrowser_HTML extends ActivityBase implements
		NavigationListener {

	/**
	 * Passed to the opening progress dialog in handleMessage. Cancelling that dialog ends the
	 * activity through finish, which also saves and closes the book.
	 */
	protected class CancelListener implements
			APP.ProgressCancelListener {
		protected CancelListener() {
		}

		@Override
		public void onCancel(Object id) {
			finish();
		}
	}

	/**
	 * Installed only after message 401. onKeyDown and onKeyUp ask it first, but it returns false
	 * for every key, so keys always fall through to the menu handling and the base class.
	 */
	protected class NoopKeyListener implements View.OnKeyListener {

		protected NoopKeyListener() {
			super();
		}

		@Override
		public boolean onKey(View paramView, int paramInt,
				KeyEvent paramKeyEvent) {
			switch (paramInt) {
			default:
				break;
			}

			return false;
		}

	}

	/**
	 * Holds a page URL with an x/y scroll pair, the same shape as the PagePosition delivered when
	 * the book opens.
	 */
	protected class SavedPosition {
		String url;
		float xPos;
		float yPos;

		protected SavedPosition() {
		}
	}

	/**
	 * Applies the scroll target recorded by loadUrlAt once the WebView reports that the page has
	 * fully loaded.
	 */
	protected class ScrollRestoreChromeClient extends WebChromeClient {
		boolean loadPending;

		public ScrollRestoreChromeClient() {
			this.loadPending = false;
			
		}

		@Override
		public void onProgressChanged(WebView paramWebView, int progress) {
			// If progress reaches 100 again later, restoreScroll runs again with whatever target
			// is still pending.
			if (progress >= 100) {
				this.loadPending = false;
				restoreScroll();
			}
		}

		private void restoreScroll() {
			float x = pendingScrollX;
			float y = pendingScrollY;
			// A content height of zero means the page has not been laid out yet. Nothing is
			// scrolled and the target is kept for a later callback.
			int h = bookView.getContentHeight();
			if (h > 0) {
				bookView.scrollXY(x, y);
				// The target is cleared only if the content height did not change across the
				// scroll. For example, a height of 4000 before and after clears it, but 4000 then
				// 5200 keeps it so the next callback scrolls again.
				if (h == bookView.getContentHeight()) {
					pendingScrollX = 0f;
					pendingScrollY = 0f;
				}
			}

		}
	}

	/**
	 * Decides which touches open or close the menu bar. It is installed through
	 * TouchGestureDetector only after the book has opened.
	 */
	protected class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		protected TapGestureListener() {

		}

		@Override
		public boolean onDown(MotionEvent ev) {
			// Touches inside a visible menu bar are ignored here, so the bar's own views handle
			// them.
			if (menuBarWindow == null || !menuBarWindow.isShown()
					|| !menuBarWindow.contains(ev.getX(), ev.getY())) {
				// Divides the view into a nine-area grid. Only the Nine_Five area reacts, and
				// touches in the other areas do nothing here.
				GestureArea.Area area = GestureArea.getGestureArea(
						GestureArea.AreaType.Nine, bookView.getWidth(),
						bookView.getHeight(), (int) ev.getX(), (int) ev.getY());
				switch (area) {
				case Nine_Five:
					WebView.HitTestResult htr = bookView.getHitTestResult();
					if (htr == null) {
						toggleMenu();
					} else {
						// A tap on a link or a linked image is left to the WebView to follow. Any
						// other hit type, or no hit result at all, toggles the menu.
						switch (htr.getType()) {
						case WebView.HitTestResult.ANCHOR_TYPE:
						case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
						case WebView.HitTestResult.SRC_ANCHOR_TYPE:
						case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
							break;
						default:
							toggleMenu();
							break;
						}
					}
					break;
				default:
					break;
				}
			}

			// onDown never reports the event as consumed, so dispatchTouchEvent goes on to hand it
			// to the normal views and the WebView still scrolls.
			return false;
		}

	}

	/**
	 * Adds no behaviour of its own; events go straight to GestureDetector, which calls back into
	 * TapGestureListener.
	 */
	protected class TouchGestureDetector extends GestureDetector {

		public TouchGestureDetector(Context context,
				GestureDetector.OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {

			return super.onTouchEvent(ev);
		}
	}

	protected class UrlWebViewClient extends WebViewClient {

		protected UrlWebViewClient() {
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A load still in progress is stopped before the new URL starts, so only one page
			// loads at a time. Returning true tells the WebView this client handled the
			// navigation, which keeps every link inside this view.
			if (view.getProgress() < 100) {
				view.stopLoading();
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			// The scale is turned into a percentage for setZoom; for example, newScale 1.5 gives
			// 150. These are the same units that loadUrlAt passes to setZoom from the book's
			// mReadZoom.
			int val = (int) (newScale * 100);
			bookView.setZoom(val);
		}

	}
	/**
	 * Checked in saveAndCloseBook before setResult(4) is called.
	 */
	private boolean resultSent;
	/**
	 * Set only in onCreate from the FilePath extra. The bookmark, chapter and navigation code
	 * casts it to ChmBook.
	 */
	private ParserThreadBook book;
	private BookView_Web bookView;
	private NightShadowFrameLayout contentLayout;
	private WindowMenu_Bar menuBarWindow;
	/**
	 * The zoom and brightness windows are kept while they are shown so that getBottomView can
	 * report their bottom views. Each is cleared in its own onClosed.
	 */
	private AbsWindow zoomWindow;
	private AbsWindow brightWindow;
	private LinearLayout containerLayout;
	private SystemBarTintManager systemBarTint;
	private View emptyView;
	private UrlWebViewClient webViewClient;
	private ScrollRestoreChromeClient chromeClient;
	/**
	 * Created lazily by showChapterList and set back to null when the list closes, so each opening
	 * builds a new controller.
	 */
	private app.reader.list.ChapterListController chapterListWindow;
	private WebSettings webSettings;
	private ConfigChanger configChanger;
	/**
	 * Scroll target set by loadUrlAt. restoreScroll zeroes both values once a restore leaves the
	 * content height unchanged.
	 */
	private float pendingScrollX;
	private float pendingScrollY;
	private NightShadowFrameLayout nightShadowLayout;
	private Bundle savedState;
	private BroadcastReceiver timeTickReceiver;
	private SavedPosition savedPosition;
	/**
	 * Screen-off timeout read from system settings each time scheduleRestReminder runs.
	 */
	private int originalScreenOffset;
	/**
	 * System brightness scaled to the range 0..1, read on every resume; for example, 204 gives
	 * 0.8. Used instead of the stored manual value while auto brightness is on.
	 */
	private float originalBrightness;
	private ReadDuration statTracker;
	private GuidePopupManager guideDialog;
	/**
	 * gestureDetector and keyListener stay null until message 401, so touches and keys before the
	 * book opens go directly to the base class.
	 */
	private GestureDetector gestureDetector;
	private View.OnKeyListener keyListener;

	public Activity_BookBrowser_HTML() {
		super();
	}

	/**
	 * NavigationListener callback, delegated so the same menu-aware check applies.
	 */
	public void closeNavigation() {
		closeNavigationBarExt();
	}

	protected void onActivityResult(int paramInt1, int paramInt2,
			Intent paramIntent) {
		super.onActivityResult(paramInt1, paramInt2, paramIntent);

	}

	private void clearForceNotFullscreen() {
		this.getWindow().clearFlags(2048); // WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
	}

	/**
	 * The navigation bar is hidden only while neither the menu bar (shown under 900000000) nor a
	 * secondary window (shown under 900000001 by the zoom and brightness panels) is showing.
	 */
	public void closeNavigationBarExt() {
		if (!mControl.isShowing(900000001)
				&& !mControl.isShowing(900000000)) {
			SystemBarUtil.closeNavigationBar(this);
		}
	}

	/**
	 * Menu button 1, back from an immersive menu, cancelling the opening dialog and failed opens
	 * all call finish. Each of them therefore saves the position and closes the book before the
	 * activity ends.
	 */
	public void finish() {
		saveAndCloseBook();
		super.finish();
	}

	/**
	 * Returns 0 when there is no book or book item, while getBookSrc returns -1 in the same case.
	 * Both values tag the reading statistics in onResume.
	 */
	private int getBookId() {
		int bookId = 0;
		if (book != null) {
			BookItem bookItem = book.getBookItem();
			if (bookItem != null) {
				bookId = bookItem.mBookID;
			}
		}
		return bookId;
	}

	private int getBookSrc() {
		int bookSrc = -1;
		if (book != null) {
			BookItem bookItem = book.getBookItem();
			if (bookItem != null) {
				bookSrc = bookItem.mBookSrc;
			}
		}
		return bookSrc;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(paramBundle);
		setContentView(R.layout.browser_html);

		if (book == null) {
			String filePath = getIntent().getStringExtra("FilePath");
			if (filePath == null || "".equals(filePath)) {
				finish();
			}
			AbstractBook book = AbstractBook.createBookByPath(filePath);
			// Only ParserThreadBook results are kept. Any other book type leaves book null, which
			// leads to the open-failure toast below.
			if (book instanceof ParserThreadBook) {
				this.book = (ParserThreadBook) book;
			}
		}

		// setRequestedOrientation is overridden below, so a configured mScreenDirection of 0 or 1
		// wins over the landscape value passed here.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		restScreenOn();
		if (book == null) {
			APP.showToast(R.string.tip_openbook_fail);
			finish();
		} else {
			configChanger = new ConfigChanger();
			initWebView();

			resultSent = false;
			// Resets the chapter list window's static memory, so a new book starts on tab 1 with
			// the bookmark and note positions at index 0, offset 0.
			WindowUIChapList.gTabIndex = 1;
			WindowUIChapList.gMarkLastIndex = 0;
			WindowUIChapList.gMarkLastOffset = 0;
			WindowUIChapList.gNotesLastIndex = 0;
			WindowUIChapList.gNotesLastOffset = 0;

			// Tracks reading time for statistics. The book id and source are added and tracking
			// starts in onResume, it pauses in onPause, and event(false) is sent in onStop.
			statTracker = ReadDuration.create().setReadType("read").setBookType("chm");

		}
	}

	protected boolean isSupportTranslucentBar() {
		return false;
	}
	protected boolean isEnableGuesture(){
		return false;
	}
	protected void onResume() {
		super.onResume();

		((View) contentLayout).setPadding(0, ScreenUtil.getTopPadding(), 0, 0);

		webSettings.setMinimumLogicalFontSize(16);

		// SCREEN_BRIGHTNESS runs from 0 to 255, so dividing by 255 gives window brightness units;
		// for example, 128 gives about 0.5. It is read before applyBrightness uses it below.
		originalBrightness = readSystemBrightness() / 255.0f;

		// The book is given the activity handler. handleMessage treats 400 to 403 as opening,
		// opened with a PagePosition, failed and unsupported.
		if (!book.isOpen()) {
			book.open(getHandler());
		}
		// The zoom settings are read again on every resume, so a change made while the activity
		// was away applies at once.
		webSettings.setBuiltInZoomControls(ConfigMgr.getInstance()
				.getReadConfig().mEnableChmZoom);
		webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);

		scheduleRestReminder();
		applyBrightness();
		applySystemBarMode();
		// Registered here and unregistered in onPause, so reading minutes are counted only while
		// this screen is in front.
		registerTimeTickReceiver();
		refreshMenuEyeProtect();
		ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
		closeNavigationBarExt();

		statTracker.setBookId(String.valueOf(getBookId())).setBookSrc(getBookSrc()); // stat
		statTracker.start();

	}

	/**
	 * Updates the eye-protect icon of an open menu bar, so a change made on another screen shows
	 * when the user returns.
	 */
	private void refreshMenuEyeProtect() {
		AbsWindow tbw = mControl.getMenuWindows();
		if (tbw != null) {
			if (tbw instanceof WindowMenu_Bar) {
				((WindowMenu_Bar) tbw).refreshEyeProtectImage();
			}
		}
	}

	protected void onPause() {
		// Saves the scroll position as percentages before the reminder, the receiver and the
		// statistics are stopped.
		book.save(bookView, bookView.getScrollXPercent(),
				bookView.getScrollYPercent());
		cancelRestReminder();
		unregisterTimeTickReceiver();
		super.onPause();

		ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), false);
		statTracker.pause();

	}

	protected void onStop() {
		super.onStop();
		statTracker.event(false);
	}

	/**
	 * Replaces any pending rest reminder with one delayed by mRestMindTime minutes; for example,
	 * 30 gives 60000 × 30 = 1,800,000 ms. A value of zero or less leaves no reminder armed. The
	 * current screen-off timeout is also recorded before restScreenOn.
	 */
	private void scheduleRestReminder() {
		getHandler().removeMessages(451);
		long reminderMinutes = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
		if (reminderMinutes > 0) {
			getHandler().sendEmptyMessageDelayed(
					451,
					60000L * reminderMinutes);
		}

		try {
			originalScreenOffset = Settings.System
					.getInt(this.getContentResolver(),
							Settings.System.SCREEN_OFF_TIMEOUT);
			restScreenOn();
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void cancelRestReminder() {
		getHandler().removeMessages(451);

	}

	public boolean handleMessage(Message paramMessage) {
		boolean handled = true;
		switch (paramMessage.what) {

		// Opens Activity_RestMinder with the book's name and id when known, then arms the next
		// reminder, so reminders repeat at the configured interval while reading.
		case 451: {
			Intent localIntent = new Intent();
			localIntent.setClass(this, Activity_RestMinder.class);
			if (book != null) {
				BookItem bi = book.getBookItem();
				if (bi != null) {
					localIntent.putExtra("bname", bi.mName);
					localIntent.putExtra("bid", bi.mBookID);
				}
			}
			startActivity(localIntent);
			getHandler().removeMessages(451);
			long restMind = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
			if (restMind > 0) {
				getHandler()
						.sendEmptyMessageDelayed(
								451,
								60000L * restMind);
			}
		}
			break;
		// The progress dialog can be cancelled; cancelling finishes the activity through
		// CancelListener.
		case 400:
			APP.showProgressDialog(getResources().getString(R.string.opening_tip),
					new CancelListener(), null);
			closeNavigationBarExt();
			break;
		// Loads the restored position at the book's stored zoom. The gesture detector and key
		// listener are created only now, so taps cannot open the menu before the book is ready. A
		// null position still installs them but loads no page.
		case 401: {
			hideProgressDialog();
			PagePosition lt = (PagePosition) paramMessage.obj;

			if (lt != null) {
				BookItem bitem = book.getBookItem();
				loadUrlAt(lt.url, lt.xPos, lt.yPos, bitem.mReadZoom);
			}
			initGestureDetector();
			initKeyListener();

		}
			break;
		case 402:
			hideProgressDialog();
			APP.showToast(R.string.tip_openbook_fail);
			finish();
			break;
		case 403:
			hideProgressDialog();
			APP.showToast(R.string.tip_openbook_fail_nosupport);
			finish();
			break;
		case 920008:
			closeNavigationBarExt();
			break;
		default:
			handled = false;
			break;
		}

		// Unhandled messages are passed to the base class, and handled ones always report true.
		if (!handled) {
			handled = handled || super.handleMessage(paramMessage);
		} else {
			handled = true;
		}
		return handled;
	}

	/**
	 * JavaScript is enabled but may not open windows on its own. The cache is disabled and
	 * cleared, so pages are always loaded without cached copies.
	 */
	private void initWebView() {
		bookView = (BookView_Web) findViewById(R.id.bookview);
		contentLayout = (NightShadowFrameLayout) findViewById(R.id.brower_html_id);

		bookView.setLongClickable(true);

		webViewClient = new UrlWebViewClient();
		chromeClient = new ScrollRestoreChromeClient();
		webSettings = bookView.getSettings();

		bookView.setWebViewClient(webViewClient);

		bookView.setWebChromeClient(chromeClient);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		bookView.clearCache(true);
		bookView.setHapticFeedbackEnabled(false);
	}

	private void initKeyListener() {
		keyListener = new NoopKeyListener();
	}

	private void initGestureDetector() {
		gestureDetector = new TouchGestureDetector(this,
				new TapGestureListener());
	}

	/**
	 * Records the scroll target for ScrollRestoreChromeClient and applies the zoom only when it is
	 * positive; callers pass -1 to keep the current zoom. The book's charset becomes the default
	 * text encoding when known, and then the page starts loading.
	 */
	private void loadUrlAt(String url, float x, float y, int zoom) {

		pendingScrollX = x;
		pendingScrollY = y;

		BookItem bitem = book.getBookItem();

		if (zoom > 0) {
			bookView.setZoom(zoom);
		}

		if (bitem.mCharset != null) {
			webSettings.setDefaultTextEncodingName(bitem.mCharset);
		}

		bookView.loadUrl(url);
	}

	/**
	 * Skipped while a menu is shown, because toggleMenu and the menu's onClosed manage the window
	 * flags then. Otherwise the status bar is hidden unless mEnableShowSysBar is set, in which
	 * case it is kept visible. systemBarTint is stored so toggleMenu can enable it when the menu
	 * opens.
	 */
	private void applySystemBarMode() {
		if (!mControl.hasShowMenu()) {
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
				getWindow().clearFlags(2048); // WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
				getWindow().setFlags(1024, 1024); // WindowManager.LayoutParams.FLAG_FULLSCREEN,
													// FLAG_FULLSCREEN
				systemBarTint = SystemBarUtil.getSystemBar(this, false);
			} else {
				getWindow().clearFlags(1024); // WindowManager.LayoutParams.FLAG_FULLSCREEN
				getWindow().setFlags(2048, 2048); // WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
													// FLAG_FORCE_NOT_FULLSCREEN
				SystemBarUtil.setSystemBarNoFull(this);
			}
		}
	}

	private void registerTimeTickReceiver() {
		// ACTION_TIME_TICK arrives once a minute, and each tick adds one unit of read time for the
		// current book. A new receiver is created on each resume.
		timeTickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_TIME_TICK.equals(action)) {
					if (book != null) {
						BookItem bookItem = book.getBookItem();
						if (bookItem != null) {
							ReadTimeUploader.getInstance().addReadTime(
									bookItem.mName, bookItem.mFile,
									bookItem.mBookID,
									1);
						}
					}
				}

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(timeTickReceiver, filter);
	}

	private void unregisterTimeTickReceiver() {
		// unregisterReceiver throws if the receiver is not registered. The exception is caught and
		// only logged, so pause carries on.
		try {
			unregisterReceiver(timeTickReceiver);
			timeTickReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Requires the book to be a ChmBook; otherwise the cast throws ClassCastException.
	 */
	private boolean deleteBookmark() {
		boolean ret = false;
		ChmBook chmBook = (ChmBook) book;
		ret = chmBook.delbookMark(bookView);
		return ret;
	}

	private void toggleMenu() {
		LOG.I("LOG", "-------onMenuOpened---------");

		// A showing guide popup takes the tap and is dismissed instead of the menu being toggled.
		if (guideDialog != null && guideDialog.isShowing()) {
			guideDialog.dismiss();
		} else {
			// Closes the menu if it can be closed. Otherwise a fresh WindowMenu_Bar is built each
			// time the menu opens.
			if (mControl.canCloseMenu()) {
				mControl.dissmiss(900000000);
			} else if (mControl.canOpenMenu()) {
				final WindowMenu_Bar windowMenu = new WindowMenu_Bar(this);

				menuBarWindow = windowMenu;
				windowMenu.isImmersive = isEnableImmersive();

				// In full-screen mode the status bar tint is enabled and FORCE_NOT_FULLSCREEN is
				// set while the menu shows, with padding for the bar. The menu's onClosed reverses
				// this.
				if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
					SystemBarUtil.setSystemBarEnabled(systemBarTint, true);

					getWindow().setFlags(2048, 2048); // WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
														// WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
					windowMenu.setBarPadding(IMenu.MENU_HEAD_HEI);
				}

				windowMenu.setMenus(IMenu.initReadHTMLMenu()); // 设置显示的按钮

				windowMenu.setListenerMenuBar(new ListenerMenuBar() {

					@Override
					public void onMenuBar(int id, int barID, int l, int t) {
						switch (barID) {
						// barID 1 dismisses the menu and then finishes after 200 ms, so the
						// dismissal runs before the activity ends.
						case 1:
							BEvent.event("bkmu01");
							mControl.dissmiss(id);

							getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
								}

							}, 200);
							break;
						// Adds a bookmark unless one already exists here. A toast is shown if one
						// exists or adding fails, and feature task 7 is counted either way.
						case 3:

							if (book.bookMarkIsExsit(bookView)) {
								APP.showToast(getResources().getString(
										R.string.toast_read_add_mark_fail));
							} else if (addBookmark()) {
							} else {
								APP.showToast(getResources().getString(
										R.string.toast_read_add_mark_fail));
							}
							TaskMgr.getInstance().addFeatureTask(7);
							SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
							break;
						// Opens the ReadMenuMore submenu 130 dp wide at the bar's top t, telling
						// it whether the current page already has a bookmark.
						case 4:
							int wid = Util.dipToPixel(APP.getAppContext(), 130);
							ReadMenuMore subMenu = new ReadMenuMore(
									book);
							subMenu.init(
									Activity_BookBrowser_HTML.this,
									mControl,
									this,
									false,
									false,
									false,
									false,
									t,
									wid,
									book.bookMarkIsExsit(bookView), false);
							break;
						case 16:
							if (deleteBookmark()) {
							}
							TaskMgr.getInstance().addFeatureTask(7);
							SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
							break;
						// Flips the eye-protect mode and redraws the menu's icon to match.
						case 5:

							boolean mode = !ConfigMgr.getInstance()
									.getReadConfig().mProtectEyes;
							Util.changeProtectEyesMIUILocal(mode);

							windowMenu.refreshEyeProtectImage();
							break;
						case 7:
							mControl.dissmiss(id);
							Intent intent = new Intent(
									Activity_BookBrowser_HTML.this,
									ActivitySettingProtectEyes.class);
							APP.startActivity(intent);
							Util.overridePendingTransition(
									Activity_BookBrowser_HTML.this,
									R.anim.push_left_in, R.anim.push_left_out);

							break;
						// Toggles night mode. The shadow layout is animated when present, and
						// configChanger stores the new state.
						case 19:
							boolean isNight = !ConfigMgr.getInstance()
									.getGeneralConfig().mEnableNight;
							if (nightShadowLayout != null) {
								nightShadowLayout.startNightAnim(isNight);
							}
							configChanger.enableNightMode(isNight, false);
							break;
						case 11:
							SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
							break;
						default:
							break;
						}
					}

				});

				windowMenu.setIWindowMenu(new IWindowMenu() {

					@Override
					public void onLongClickItem(MenuItem item, View v) {
					}

					@Override
					public void onClickItem(MenuItem item, View v) {
						if (item != null) {

							// Item ids: 3 brightness, 5 chapter list, 7 reader settings, 13 zoom,
							// 9 orientation, 10 book index page, 11 history back, 12 next chapter.
							// The chapter list waits 200 ms after the navigation bar closes, and
							// settings opens after 300 ms.
							switch (item.mId) {
							case 3:
								Activity_BookBrowser_HTML.this.showBrightnessWindow();
								break;
							case 5:
								SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
								getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Activity_BookBrowser_HTML.this.showChapterList();
									}

								}, 200);
								break;
							case 7:
								getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(
												Activity_BookBrowser_HTML.this,
												ActivityReaderSetting.class);
										intent.putExtra(
												"setting_type",
												"chm");
										Activity_BookBrowser_HTML.this.startActivity(intent);
										Util.overridePendingTransition(
												Activity_BookBrowser_HTML.this,
												R.anim.push_left_in,
												R.anim.push_left_out);
									}
								}, 300);
								break;
							case 13:
								Activity_BookBrowser_HTML.this.showZoomWindow();
								break;

							case 9:
								Activity_BookBrowser_HTML.this.toggleScreenOrientation();
								break;
							case 10:
								ChmBook chmBook = (ChmBook) book;
								loadUrlAt(
										chmBook.getPageUrl(chmBook
												.getIndexHtml()), 0, 0, -1);
								break;
							case 11:
								// The current scale is set as the initial scale before goBack, so
								// the previous page opens at the same zoom; for example, a scale
								// of 1.25 gives 125.
								bookView.setInitialScale((int) (bookView
										.getScale() * 100));
								bookView.goBack();
								break;
							case 12:
								gotoNextChapter();
								break;
							default:
								break;
							}
						}
					}

				});

				windowMenu.setListenerWindowStatus(new ListenerWindowStatus() {

					@Override
					public void onOpened(int id) {
					}

					@Override
					public void onClosed(int id) {
						// Restores full screen when the system bar is meant to be hidden. The
						// navigation bar is hidden unless a secondary window is showing. Clearing
						// menuBarWindow stops TapGestureListener from checking the bar's bounds.
						if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
							SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
							clearForceNotFullscreen();
						}
						if (!mControl.isShowing(900000001)) {
							SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
						}

						menuBarWindow = null;
					}

				});
				// The navigation bar opens first, and the menu appears after 100 ms in immersive
				// mode or 0 ms otherwise. The delayed task checks canCloseMenu and canOpenMenu
				// again, because the state may change during the delay.
				SystemBarUtil.openNavigationBar(Activity_BookBrowser_HTML.this);

				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mControl.canCloseMenu()) {
							mControl.dissmiss(900000000);
						} else if (mControl.canOpenMenu()) {
							mControl.show(900000000, windowMenu);
							windowMenu.GonePackOrder();

							book.getBookItem();
							windowMenu.goneTTS();
						}
					}

				}, windowMenu.isImmersive ? 100 : 0);

			}
		}
	}

	/**
	 * The page title is used as the bookmark title. If it is empty, the current chapter's name is
	 * used instead, and "" if no chapter is found.
	 */
	private boolean addBookmark() {
		ChmBook chmBook = (ChmBook) book;
		String title = bookView.getTitle();
		if (title == null || title.equals("")) {
			ChmTocItem chapterItem = (ChmTocItem) chmBook.getCurChapter(bookView);
			if (chapterItem == null) {
				title = "";
			} else {
				title = chapterItem.mName;
			}
		}

		return chmBook.addBookMark(bookView, title);

	}

	private void showChapterList() {
		if (chapterListWindow == null){
			chapterListWindow = new app.reader.list.ChapterListController(this);
		}

		chapterListWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			public void onOpened(int paramAnonymousInt) {
			}

			// Collapses every expanded item in the book's chapter list, so the next opening starts
			// collapsed, and drops the controller.
			public void onClosed(int paramAnonymousInt) {
				ArrayList localArrayList = book.getChapterList(true);
				int size = 0;
				if (localArrayList == null)
					size = 0;
				else
					size = localArrayList.size();
				for (int i = 0; i < size; i++) {
					ChmTocItem localTocItem = (ChmTocItem) localArrayList.get(i);

					if (localTocItem.hasExpanded()) {
						localTocItem.setExpanded(false);
					}
				}
				chapterListWindow= null;
			}
		});
		
		chapterListWindow.setListenerItemClick(new app.reader.list.ItemEventListener(){

			@Override
			public void onItemClick(Object item, Object adapter, int pos) {
				ChmBook book_CHM = (ChmBook) book;
				if (adapter instanceof app.reader.list.TreeChapterAdapter) {
					
					app.reader.list.BaseListAdapter adpter_CL = (app.reader.list.BaseListAdapter) adapter;
					ChmTocItem item_CL = (ChmTocItem) item;
					// Leaf items navigate to their page. Items with children expand or collapse in
					// place in the adapter's rows.
					if (!item_CL.hasChild()) {
						loadUrlAt(book_CHM.getPageUrl(item_CL.getPath()), 0, 0,
								-1);
					} else if (item_CL.hasChild()) {
						int level = item_CL.mLevel + 1;
						if (item_CL.hasExpanded()) { // remove
							ArrayList<ChmTocItem> remove = new ArrayList<ChmTocItem>();
							// Collapsing removes the rows after this item up to the next row at
							// the same level or above.
							for (int i = pos + 1; i < adpter_CL.getCount(); i++) {
								ChmTocItem temp = (ChmTocItem) adpter_CL.getItem(i);
								if (temp.mLevel <= item_CL.mLevel)
									break;
								remove.add(temp);
							}
							// Example: rows A(1), B(2), C(3), D(2), E(1) with A at pos 0.
							// Collapsing A removes B, C and D and stops at E.
							adpter_CL.getDatas().removeAll(remove);

						} else {
							// Expanding inserts only direct children (level + 1) after this row,
							// stopping at the next row at this level or above; count starts at 1,
							// so the first child lands at pos + 1.
							int count = 0;
							// The book's full chapter list is scanned, not the adapter, starting
							// right after this item. Deeper descendants are passed over without
							// stopping. Example: with A(1), B(2), C(3), D(2), E(1) and A at pos 0,
							// B goes to row 1, C is skipped, D goes to row 2, and the scan stops
							// at E. Each inserted child is marked collapsed.
							int startPosition = book.getChapterList(true)
									.indexOf(item) + 1;

							for (int i = startPosition; i < book
									.getChapterList(true).size(); i++) {
								ChmTocItem temp = (ChmTocItem) book
										.getChapterList(true).get(i);
								if (temp.mLevel == level) {
									count++;
									temp.setExpanded(false);
									adpter_CL.getDatas().add(count + pos, temp);
								} else if (temp.mLevel <= item_CL.mLevel) {
									break;
								}
							}
						}
						// The expanded flag is flipped only after the rows change, and then the
						// adapter redraws.
						item_CL.setExpanded(!item_CL.hasExpanded());
						adpter_CL.notifyDataSetChanged();
					}
				} else if (adapter instanceof app.reader.list.BookMarkAdapter) {
					
					// A bookmark's mPositon is turned into a page URL and loaded at the top with
					// the current zoom.
					BookMark mark = (BookMark) item;
					loadUrlAt(book_CHM.getPageUrl(mark.mPositon), 0, 0, -1);
				}
				
				
			}

			@Override
			public void onItemLongClick(Object item, Object adapter, int pos) {
				// Long-pressing a bookmark opens its context menu; long-pressing a chapter row
				// does nothing.
				if (adapter instanceof app.reader.list.ChapterListAdapter) {
				} else if (adapter instanceof app.reader.list.BookMarkAdapter) {
					chapterListWindow.openListMarkContextMenu(Activity_BookBrowser_HTML.this, item);
				}
				
			}
			
		});

		ChmBook book_CHM = (ChmBook) book;
		ChmTocItem curChapter = (ChmTocItem) book_CHM.getCurChapter(bookView);

		// The shadow layout's size is passed when it exists, and 0 by 0 otherwise.
		chapterListWindow.tryLoadCHMList(mControl, book, curChapter, null != nightShadowLayout ? nightShadowLayout.getWidth() : 0, null != nightShadowLayout ? nightShadowLayout.getHeight() : 0);
	}

	private void gotoNextChapter() {
		ChmBook book_CHM = (ChmBook) book;
		ChmTocItem curChapter = (ChmTocItem) book_CHM.getCurChapter(bookView);
		ArrayList<ChapterItem> clist = book.getChapterList(true);
		if (clist != null) {
			int count = clist.size();
			// indexOf gives -1 when the current chapter is not in the list, so next becomes 0 and
			// the first chapter loads. At the last chapter, for example curId 4 of 5, next is -1
			// and nothing loads.
			int curId = clist.indexOf(curChapter);
			int next = (curId + 1 < count) ? (curId + 1) : -1;
			if (next >= 0) {
				ChmTocItem item = (ChmTocItem) clist.get(next);
				loadUrlAt(book_CHM.getPageUrl(item.getPath()), 0, 0, -1);
			}
		}
	}

	/**
	 * Orientation changes are refused in multi-window mode with a toast. Otherwise configChanger
	 * stores the new direction, and the overridden setRequestedOrientation applies it from
	 * mScreenDirection.
	 */
	private void toggleScreenOrientation() {
		if (APP.isInMultiWindowMode) {
			APP.showToast(R.string.tip_read_screendir_limit_m);
		} else {
			configChanger.screenDirectionTo(getRequestedOrientation());
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void showZoomWindow() {
		final WindowHTMLZoom win = new WindowHTMLZoom(this);
		zoomWindow = win;
		win.isImmersive = isEnableImmersive();
		win.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int id) {
			}

			@Override
			public void onClosed(int id) {
				SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
				zoomWindow = null;
			}
		});
		// Zoom buttons carry an Integer tag: -1 zooms out, 1 zooms in, and any other tag is
		// ignored.
		win.setZoomClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				switch (((Integer) paramAnonymousView.getTag()).intValue()) {
				case -1:
					bookView.zoomOut();
					break;
				case 1:
					bookView.zoomIn();
					break;
				default:
					break;
				}
			}
		});
		win.setListenerCheck(new ListenerCheck() {
			@Override
			public void onCheck(View v, boolean isCheck) {
				// Stores the two-finger zoom switch and applies it to WebSettings immediately. The
				// view's content description records on or off.
				configChanger.enableChmZoom(isCheck);
				webSettings.setBuiltInZoomControls(ConfigMgr.getInstance()
						.getReadConfig().mEnableChmZoom);
				webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
				Util.setContentDesc(v,"zoom_two_finger_disable/"+(isCheck?"on":"off"));
			}

		});

		// Shown under 900000001, which closeNavigationBarExt and the menu's onClosed check before
		// hiding the navigation bar.
		mControl.show(900000001, win);
	}

	private void showBrightnessWindow() {
		final WindowReadBright win = new WindowReadBright(this);
		brightWindow = win;
		win.isImmersive = isEnableImmersive();
		win.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int id) {
			}

			@Override
			public void onClosed(int id) {
				SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
				brightWindow = null;
			}

		});

		boolean mIsSysLight = false;
		int mBrightness = 0;
		// Night mode uses the night-specific switch and level. Stored fractions are scaled to
		// percent for the window; for example, 0.45 gives 45.
		if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			mIsSysLight = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
			mBrightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
		} else {
			mIsSysLight = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			mBrightness = (int) (ConfigMgr.getInstance()
					.getReadConfig().mBrightness * 100);
		}

		win.init(100, 10, mBrightness, 1, mIsSysLight);

		// The night flag comes from the theme name prefix "theme_bg_yejian". A theme that is not
		// in night mode is also recorded as the read style.
		boolean dark = ConfigMgr.getInstance().getReadConfig().mUseTheme
				.startsWith("theme_bg_yejian");

		ConfigMgr.getInstance().getGeneralConfig().changeNight(dark);
		if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(
					ConfigMgr.getInstance().getReadConfig().mUseTheme);
		}

		win.setListenerBright(new ListenerBright() {

			@Override
			public void onSwitchSys(boolean sys) {
				// With auto brightness on, the system brightness captured in onResume is applied;
				// with it off, the stored manual level is used.
				configChanger.enableAutoBrightness(sys);
				if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {

					applyWindowBrightness();
				} else {

					applyBrightness();
				}

			}

			@Override
			public void onSwitchNight(boolean night) {
			}

			@Override
			public void onChangeBright(float value) {
				// Moving the slider switches the system option off. If auto brightness was on, it
				// is turned off and the window's switch is updated. Then value/100 is applied; for
				// example, 60 gives 0.6.
				win.setEnableSysBright(false);
				configChanger.brightnessTo(value / 100.0f);

				if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
					configChanger
							.enableAutoBrightness(!ConfigMgr.getInstance()
									.getReadConfig().mEnableAutoBrightness);
					win.onChangeSysSwitchPDF(ConfigMgr.getInstance()
							.getReadConfig().mEnableAutoBrightness);
				}

				applyBrightness();

			}

		});

		mControl.show(900000001, win);

		win.goneNight();
		win.showPDFSystemLight();

	}

	/**
	 * Uses the resume-time system brightness under auto mode and the stored manual value
	 * otherwise, clamped to at least 0.03; for example, 0.01 becomes 0.03.
	 */
	private void applyBrightness() {
		Window window = getWindow();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		float brigthness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? originalBrightness
				: ConfigMgr.getInstance().getReadConfig().mBrightness;
		if (brigthness < 0.03f) {
			brigthness = 0.03f;
		}

		params.screenBrightness = brigthness;
		window.setAttributes(params);
	}

	/**
	 * Returns 0 when the setting cannot be read. applyBrightness then raises that to 0.03 while
	 * auto brightness is on.
	 */
	private int readSystemBrightness() {
		int nowBrightnessValue = 0;
		ContentResolver resolver = getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nowBrightnessValue;
	}

	/**
	 * Clamps and stores originalBrightness itself, so later auto-mode calls use the raised value.
	 */
	private void applyWindowBrightness() {
		Window localWindow = getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		if (this.originalBrightness < 0.03f) {
			this.originalBrightness = 0.03f;
		}
		localLayoutParams.screenBrightness = this.originalBrightness;
		localWindow.setAttributes(localLayoutParams);
	}

	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean ret = true;
		// While the guide popup shows, back dismisses it and the volume keys are swallowed. Other
		// keys carry on to the normal handling.
		if (guideDialog != null && guideDialog.isShowing()) {
			if (paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				guideDialog.dismiss();
				return ret;
			}
			if ((paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
					|| (paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
				return ret;
			}
		}
		if (keyListener != null) {
			ret = keyListener.onKey(null, paramInt, paramKeyEvent);
			if (ret) {
				return ret;
			}
		}
		ret = super.onKeyDown(paramInt, paramKeyEvent);
		return ret;
	}

	public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent) {
		boolean ret = false;

		if (keyListener != null) {
			ret = keyListener.onKey(null, paramInt, paramKeyEvent);
			if (ret) {
				return ret;
			}
		}

		// The hardware menu key toggles the same menu bar as a tap in the Nine_Five area.
		if (paramInt == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
			ret = true;
		} else {
			ret = super.onKeyUp(paramInt, paramKeyEvent);
		}

		return ret;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = true;

		// Every touch down calls restScreenOn, so reading activity restarts the screen-on
		// handling.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			restScreenOn();
		}

		
		// Any touch while the guide popup shows dismisses it and is consumed. Otherwise the
		// gesture detector sees the event first and stops it only if it reports it as handled.
		if (guideDialog != null && guideDialog.isShowing()) {
			guideDialog.dismiss();

			ret = true;
		} else {
			if (gestureDetector != null) {
				ret = gestureDetector.onTouchEvent(ev);
				if (ret)
					return ret;
			}
			ret = super.dispatchTouchEvent(ev);
		}

		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			restScreenOn();
		}

		// Back while the menu bar shows in immersive mode dismisses the menu and finishes after
		// 100 ms. Otherwise the window controller gets the key first, and the base class gets it
		// only if the controller does not consume it.
		if (mControl.isShowing(900000000) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mControl.dissmiss(900000000);
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}

			}, 100);
		} else if (!mControl.dispathKey(event)) {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}
	
	public void setRequestedOrientation(int requestedOrientation) {
		// A stored direction of 0 forces portrait and 1 forces landscape. Any other value keeps
		// the orientation the caller asked for.
		switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
		case 0:
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case 1:
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		default:
			break;
		}
		super.setRequestedOrientation(requestedOrientation);
	}

	private void saveAndCloseBook() {

		// Saves the scroll position as percentages and then closes the book. The result code 4 is
		// set while resultSent is false.
		if (book != null) {
			book.save(bookView, bookView.getScrollXPercent(),
					bookView.getScrollYPercent());
			book.closeBook(); // 关闭书籍
		}

		if (!resultSent) {
			setResult(4);
			resultSent = false;
		}
	}

	@Override
	public boolean isReadingPage() {
		return true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
		super.onCustomMultiWindowChanged(isInMultiWindowMode);
		resetMultiWindowMenu();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Also saves the position whenever the window loses focus, for example when another window
		// covers it.
		if (book != null && bookView != null && !hasFocus) {
			book.save(bookView, bookView.getScrollXPercent(), bookView.getScrollYPercent());
		}

		if (hasFocus) {
			resetMultiWindowMenu();
		}
	}

	/**
	 * Lets the window controller lay its open windows out again for the current multi-window
	 * state.
	 */
	private void resetMultiWindowMenu() {
		if (mControl != null && mControl.hasShowWindow()) {
			mControl.resetByMultiWindow(isEnableImmersive());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (APP.isInMultiWindowMode) {
			if (chapterListWindow != null) {
				chapterListWindow.onConfigurationChanged(newConfig);
			}
		}
		// The top padding is applied again after a configuration change, as in onResume.
		if (mControl != null && contentLayout != null) {
			((View) contentLayout).setPadding(0, ScreenUtil.getTopPadding(), 0, 0);
		}
	}

	@Override
	public ArrayList<View> getBottomView() {
		ArrayList<View> lists = new ArrayList<View>(2);
		if (menuBarWindow != null && menuBarWindow.getBottomView() != null) {
			lists.add(menuBarWindow.getBottomView());
		}
		if (zoomWindow != null && zoomWindow.getBottomView() != null) {
			lists.add(zoomWindow.getBottomView());
		}
		if (brightWindow != null && brightWindow.getBottomView() != null) {
			lists.add(brightWindow.getBottomView());
		}
		// Returns null rather than an empty list when no menu, zoom or brightness window is open.
		if (lists.size() == 0) {
			lists = null;
		}
		return lists;
	}

	@Override
	protected void onGlobalLayoutChanged(View v) {
		super.onGlobalLayoutChanged(v);
		// Repositions the menu bar's eye-protect control after each global layout change.
		if (menuBarWindow != null) {
			menuBarWindow.fixProtectEyePosition();
		}
	}

}
