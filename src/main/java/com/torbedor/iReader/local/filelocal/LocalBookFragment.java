/*
 * Lets the user browse book files on the device, in two pages of a pager that cannot be swiped.
 * Page 0 (TAB_INDEX) lists results from a background file scan, which arrive through the static
 * FileSearchTask callback. Page 1 (TAB_LOCAL) walks directories, starting from the storage
 * volumes. A bottom bar selects, adds to the shelf or deletes, and a search bar filters the
 * scanned items by name. When the presenter reports wifi-send mode, directory browsing and opening
 * are skipped and the add button sends the selected items instead. Add, delete, rename and open
 * results are mirrored between indexItems, fileItems and searchResults so both pages agree. Call
 * onCreateView, then assembleToolbar, then initSearch.
 */
package com.torbedor.iReader.local.filelocal;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookFileItem;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ShelfDialogs;
import com.torbedor.iReader.bookshelf.ui.BookshelfJumper;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.local.fileindex.FileIndexAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexBaseAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexGridDialog;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.local.fileindex.FileIndexLocalBrowser;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileSearchTask;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LocalBookPresenter;
import com.torbedor.iReader.ui.view.OverScrollListView;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.widget.BottomNavigationLayout;
import ui.filepicker.LocalPathPopup;
import app.book.LabelCallListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalBookFragment extends BaseFragment<LocalBookPresenter> 
{
	public static final String WIFI_SERVER_URL = "WIFI_SERVER_URL";
	public static final String IS_FROM_WIFISENDBOOK = "IS_FROM_WIFISENDBOOK";

	// --------------- Note: Constant Values -----------
	private static final int TAB_INDEX = 0, TAB_LOCAL = 1;

	/**
	 * Set just before a book is opened from the index or search list. syncImportState clears it on
	 * the next resume and checks whether the opened file became a shelf book.
	 */
	private boolean pendingIndexImportCheck = false;
	/**
	 * Same as pendingIndexImportCheck, but for the local directory list; openBookItem also sets it
	 * after launching the PDF, office or notebook readers.
	 */
	private boolean pendingFileImportCheck = false;

	// --------------- Note: UI Components ------------
	private ZYDialog importMenuDialog, sortMenuDialog;
	/**
	 * Popup content for the title menu. It is rebuilt on every title tap and nulled together with
	 * importMenuDialog on dismiss.
	 */
	private ImportMenuPopup importMenu;
	private SortMenu sortMenu;

	private String[] supportTypes;



	private FileLocalListAdapter fileLocalAdapter;
	private FileIndexAdapter fileIndexAdapter;
	/**
	 * Created lazily by the first non-empty keyword in filterSearch and reused afterwards, so many
	 * null checks guard it.
	 */
	private FileIndexAdapter searchAdapter;



	/**
	 * Current local listing: either the volume roots or the contents of the current directory.
	 * Add, rename and delete results from the index page are applied to these same items.
	 */
	private ArrayList<FileItem> fileItems;

	/**
	 * Checked count for the local page. It is updated from adapter message 808 and from
	 * countSelected; the bottom bar's add and delete branches act only when it is non-zero.
	 */
	private int localSelectedCount;
	/**
	 * Checked count for the index or search list, recomputed by countSelected.
	 * toggleSelectAllIndex compares it with the selectable count.
	 */
	private int indexSelectedCount;

	/**
	 * File name to scroll to after the first directory load. navigateUp nulls it so that later
	 * loads start at the top.
	 */
	private String bookName;

	// --------------- Note: Browse State --------------
	private LocalBrowseState browseState;
	/**
	 * Storage roots listed as the first level of the local page while browseState.mIsRoot is true.
	 */
	private String[] volumePaths;
	private ZYViewPager viewPager;
	private FileLocalListView fileLocalList;

	// --------------- Note: Total UI --------------
	private View emptyView;
	private View fileBrowserOneView;
	private View fileBrowserTwoView;
	private View wifiSendingView;
	private TextView loadingText;
	private BottomNavigationLayout bottomLayout;


	//----------------Note: 文件顶部UI --------------
	private LinearLayout headFastLayout;
	private TextView pathText;
	private TextView backText;

	//----------------Note: 搜索UI --------------
	private View searchLayout;
	private TextView titleView;
	private ImageView searchClearButton;
	private View searchButton;
	private EditText searchEdit;
	private InputMethodManager inputMethodManager;
	private TextView promptText;
	private TextView bookCityButton;
	private OverScrollListView searchListView;
	private View searchNoResultView;
	private String searchKeyword;

	private FileIndexListView fileIndexList;

	// --------------- Note: Dialog & Menu Popup ---------------
	private ProgressDialogHelper progressDialogHelper;
	private FileIndexGridDialog localFastDialog;
	private FileIndexGridDialog indexFastDialog;

	private FileItem selectedFileItem;
	private FileIndexItem selectedIndexItem;
	/**
	 * Pager page on show, TAB_INDEX or TAB_LOCAL. It is taken from the "tab" argument and written
	 * back under the same key in onSaveInstanceState.
	 */
	private int tabIndex;

	/**
	 * Absolute path of the volume the user entered. It is the base of the relative path in the
	 * header, and the stop point for navigateUp and the path popup. It is empty while the volume
	 * list is shown.
	 */
	private String lastRootPath = "";
	/**
	 * Result of the last scan. The same list is handed to fileIndexAdapter, so marking items
	 * imported here changes what that adapter draws.
	 */
	private ArrayList<FileIndexItem> indexItems;
	/**
	 * Reused list of index items matching the keyword; filterSearch clears it on each search
	 * instead of allocating a new one.
	 */
	private ArrayList<FileIndexItem> searchResults;

	// --------------- Note: Menu State ---------------
	private boolean searchMode;
	/**
	 * Set by initSearch. Until then adapters and listeners do not exist, so the search menu item
	 * refuses to open.
	 */
	private boolean initialized;
	/**
	 * Repeating icon animation of the wifi sending bar. It is cancelled and nulled when a transfer
	 * ends, so the next transfer builds a new one.
	 */
	private ValueAnimator sendingAnimator;

	public LocalBookFragment() 
	{
		// The presenter is set in the constructor because initViews and onCreateView already ask
		// it whether wifi-send mode is on.
		setPresenter(new LocalBookPresenter(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.file_browser_list_search, null);

		Bundle bundle = getArguments();
		if(bundle != null)
		{
			tabIndex = bundle.getInt("tab", 0);
			String path = bundle.getString("Path");
			if (!TextUtils.isEmpty(path))
			{
				// Stores a requested start path under the preference key that setupAdapters reads
				// later. A caller's path therefore overrides the last path saved in onDestroy.
				SPHelper.getInstance().setString("LastlocalNewPath", path);
			}

			// bookName is kept non-null here so that the directory load can compare file names
			// against it.
			bookName = bundle.getString("BookName");
			if (TextUtils.isEmpty(bookName)) 
			{
				bookName = "";
			}
		}
		// The progress helper must exist before any add, delete or directory load, since their
		// callbacks show and dismiss it.
		progressDialogHelper = new ProgressDialogHelper(getActivity());
		initViews(view);
		return view;
	}


	/**
	 * Second stage of setup, run once the supported types are known. It builds browse state and
	 * adapters, binds listeners, then fills both pages. It needs the views from onCreateView and
	 * the search widgets from assembleToolbar. If a scan is already running (static mSearchRun),
	 * it only shows the loading text and waits for the callback bound in bindListeners. Otherwise
	 * it starts a new scan with the given types.
	 */
	public void initSearch(String[] types) 
	{
		initialized = true;
		setupAdapters(types);
		bindListeners();
		boolean isInitLoad = com.torbedor.iReader.local.fileindex.FileSearchTask.mSearchRun;
		if (isInitLoad) 
		{
			loadingText.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
			fileIndexList.setVisibility(View.INVISIBLE);
		} 
		else 
		{
			startFileIndexScan(types);
		}

		// The local page is left empty in wifi-send mode. Otherwise it opens either at the volume
		// list or at the restored directory, without forcing a reload.
		if (!mPresenter.isWifiSendbook()) 
		{
			if (browseState.mIsRoot) 
			{
				showRootVolumes();
			} 
			else 
			{
				FragLocalFile_loadDir(false);
			}
		}
	}

	/**
	 * Inflates the two pager pages on their own. Page one holds the index list, its loading text
	 * and the empty view; page two holds the directory list and its path header.
	 */
	private void initViews(View view) {
		viewPager = (ZYViewPager) view.findViewById(R.id.viewpager);
		bottomLayout = (BottomNavigationLayout) view.findViewById(R.id.llBottom);
		fileBrowserOneView = View.inflate(getActivity(), R.layout.file_browser_one, null);
		fileBrowserTwoView = View.inflate(getActivity(), R.layout.file_browser_two, null);
		fileLocalList = (FileLocalListView) fileBrowserTwoView.findViewById(R.id.file_browser_list_id);
		fileLocalList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// ------------------------------
		emptyView = fileBrowserOneView.findViewById(R.id.llNotResult);
		emptyView.setVisibility(View.INVISIBLE);

		headFastLayout = (LinearLayout) fileBrowserTwoView.findViewById(R.id.file_local_head_fast);
		pathText = (TextView) fileBrowserTwoView.findViewById(R.id.local_path);
		backText = (TextView) fileBrowserTwoView.findViewById(R.id.local_back);

		// ----------------------------
		fileIndexList = (FileIndexListView) fileBrowserOneView.findViewById(R.id.file_browser_list_id);
		if(mPresenter.isWifiSendbook()) {
			fileIndexList.setScrollMode(0);
		}else {
			fileIndexList.setScrollMode(2);
		}
		fileIndexList.setOverScrollBackground(new ColorDrawable(Color.parseColor("#F5F5F5")));
		fileIndexList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The index list starts with the sort type the presenter stored under key 1; the scan
		// callback applies the same value again after each scan.
		fileIndexList.setSortType(mPresenter.getSortType(1));

		loadingText = (TextView) fileBrowserOneView.findViewById(R.id.tvLoading);
		promptText = (TextView)view.findViewById(R.id.tv_prompt);
		bookCityButton = (TextView)view.findViewById(R.id.bt_search_to_bookcity);
		searchLayout = view.findViewById(R.id.search_layout);
		// Themes with a gradient window background get a transparent search layout; the others use
		// the title bar background.
		if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
			searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
		} else {
			searchLayout.setBackgroundColor(0);
		}

		if (Build.VERSION.SDK_INT < 16)
		{
			searchLayout.setVisibility(View.INVISIBLE);
		}

		searchListView = (OverScrollListView)view.findViewById(R.id.lv_search_books);
		searchListView.setScrollMode(2);
		wifiSendingView = view.findViewById(R.id.wifi_sending);
		
		ZYToolbar toolbar = (ZYToolbar) view.findViewById(R.id.titlebar_stub);
		toolbar.setImmersive(getIsImmersive());

		// This looks up llNotResult in the root view, while emptyView came from the page-one
		// layout with the same id, so the two fields can hold different views.
		searchNoResultView = view.findViewById(R.id.llNotResult);
		// In wifi-send mode the delete button is hidden, the add button becomes the send button,
		// and cover gestures are turned off. Context menus are registered only outside that mode.
		if(mPresenter.isWifiSendbook())
		{
			bottomLayout.getDelTextView().setVisibility(View.GONE);
			bottomLayout.getAddBKTextView().setText(R.string.wifi_client_send_book);
			getCoverFragmentManager().setGuestureEnable(false);
		} else {
			bookCityButton.setVisibility(View.VISIBLE);
			registerForContextMenu(fileLocalList);
			registerForContextMenu(fileIndexList);
		}
		
	}
	
	@Override
	protected boolean isUseToolbar() {
		return true;
	}
	
	/**
	 * Reads the search widgets from the inflated toolbar; initSearch's listeners depend on them.
	 * setCursorColor is wrapped so that a failure only loses the cursor tint.
	 */
	@Override
	public void assembleToolbar() {
		mToolbar.inflateMenu(R.menu.menu_local);
		titleView = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
		titleView.setVisibility(View.VISIBLE);
		searchEdit = (EditText) findViewById(R.id.search_edit_id);
		try{
			Util.setCursorColor(searchEdit , ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
		}catch (Throwable e){
			e.printStackTrace();
		}
		searchClearButton = (ImageView) findViewById(R.id.search_clear_btn);
		searchClearButton.setVisibility(View.GONE);
		searchClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		searchButton = findViewById(R.id.search_tv);
		// Logs the click in wifi-send mode, then filters with the current text right away and
		// closes the keyboard.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPresenter.isWifiSendbook()) {
					ArrayMap<String, String> param = new ArrayMap<>();
					param.put("page_type", "directory");
					param.put("page_name", "文件目录");
					param.put("cli_res_type", "search");
					BEvent.clickEvent(param, true, null);

				}
				filterSearch(searchEdit.getText().toString());
				hideSoftKeyboard();
			}
		});

		// In wifi-send mode the title is a fixed label with no drawable and no click. Otherwise it
		// shows the current page name and opens the menu that switches pages.
		if (mPresenter.isWifiSendbook()) {
			titleView.setText("文件目录");
			titleView.setCompoundDrawables(null, null, null, null);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(getPageTitle(tabIndex));
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImportMenu(titleView);
				}
			});
		}
	}

	/**
	 * Closes things in a set order: an open search bar first, then a wifi-send exit confirmation,
	 * and only then the fragment itself.
	 */
	@Override
	public void onNavigationClick(View v) 
	{
		if(searchMode) 
		{
			hideSearchBar();
		}
		else
		if(mPresenter.isWifiSendbook())
		{
			showExitDialog();
		}
		else
		{
			finish();
		}
	}
	/**
	 * The sort item toggles the sort dialog through onMenuOpened. The search item works only after
	 * initSearch and while no scan is running. A quick repeat tap is consumed without action.
	 */
	@Override
	public boolean onToolMenuItemClick(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case R.id.menu_local_sort_id:
			{
				if(mPresenter.isWifiSendbook())
				{
					ArrayMap<String, String> param = new ArrayMap<>();
					param.put("page_type", "directory");
					param.put("page_name", "文件目录");
					param.put("cli_res_type", "sort");
					param.put("cli_res_name", "排序icon");
					BEvent.clickEvent(param, true, null);

				}
				onMenuOpened();
				break;
			}
			case R.id.menu_local_search_id:
			{
				if (!com.torbedor.iReader.local.fileindex.FileSearchTask.mSearchRun && initialized) 
				{
					if(Util.inQuickClick()) 
					{
						return true;
					}

					if(mPresenter.isWifiSendbook())
					{
						ArrayMap<String, String> param = new ArrayMap<>();
						param.put("page_type", "directory");
						param.put("page_name", "文件目录");
						param.put("cli_res_type", "search");
						BEvent.clickEvent(param, true, null);

					}
					showSearchBar();
				} 
				else 
				{
					APP.showToast(APP.getString(R.string.file_scaning));
				}
				break;
			}
			default:
				return super.onToolMenuItemClick(item);
		}
		return true;
	}

	// 绑定所有UI组件监听器
	private void bindListeners() 
	{

		// FileSearchTask keeps one static callback slot. It is replaced here and cleared in
		// onDestroy. Results are posted to the fragment handler before any view is touched.
		com.torbedor.iReader.local.fileindex.FileSearchTask.setSearchDataCallback(new FileSearchTask.SearchCallback() 
		{
			public void searchFinsh(final ArrayList<FileIndexItem> fileCloud) 
			{
				getHandler().post(new Runnable() 
				{
								public void run() 
								{
									// The presenter gets the new list first; then indexItems and
									// the adapter both point at it.
									mPresenter.updateLocalBooklist(fileCloud);
									indexItems = fileCloud;
									fileIndexAdapter.updateListNotify(indexItems);
									if (indexItems == null || indexItems.size() == 0) 
									{
										showEmptyState();
										fileIndexList.setVisibility(View.INVISIBLE);
									} 
									else
									{
										emptyView.setVisibility(View.INVISIBLE);
										fileIndexList.setVisibility(View.VISIBLE);
										// In wifi-send mode a footer shows the selectable count.
										// The getActivity check skips the footer when the fragment
										// is detached by the time the post runs.
										if(mPresenter.isWifiSendbook())
										{
											if(getActivity() != null)
											{
												LayoutInflater inflate = LayoutInflater.from(getActivity());
												View footerListView = inflate.inflate(R.layout.file_browser_list_footer, null);
												TextView numTextView = (TextView) footerListView
														.findViewById(R.id.wifi_client_search_num);
												int selectableCount = countSelectable();
												numTextView.setText(String.format("共%s项" , selectableCount));
												fileIndexList.addFooterView(footerListView);
											}

										}
									}

									loadingText.setVisibility(View.INVISIBLE);
									// The bottom bar reflects the index page only while that page
									// is visible; otherwise the local page's counts stay on show.
									if(tabIndex == TAB_INDEX) 
									{
										refreshSelectionState();
									}

									// Scrolls back to the top and reapplies the stored sort,
									// because the scan delivers its own order.
									fileIndexList.setSelection(0);
									int sort = mPresenter.getSortType(1);
									fileIndexList.setSortType(sort);
									if (tabIndex == TAB_INDEX) 
									{
										applyTabState();
									}
								}
				});
			}
		});

		
		// The back header moves up one directory, or closes the fragment at the top (see
		// navigateUp).
		backText.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				hideSoftKeyboard();
				navigateUp();
			}
		});
		
		// Errors while building the path popup are printed and otherwise ignored, leaving the
		// listing unchanged.
		pathText.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				hideSoftKeyboard();
				try 
				{
					showPathPopup();
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}

			}
		});
		
		// fileLocalList
		if (!mPresenter.isWifiSendbook()) 
		{
			fileLocalList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					hideSoftKeyboard();
					FileLocalListAdapter adapter = (FileLocalListAdapter) fileLocalList.getAdapter();
					selectedFileItem = adapter.getItem(position);
					// Tapping a volume root makes it the new base, so later header paths are shown
					// relative to that volume.
					if (selectedFileItem.mIsRoot == true) 
					{
						lastRootPath = selectedFileItem.mFile.getAbsolutePath();
					}

					// Label rows open the quick-jump dialog. Unreadable directories are rejected
					// with a toast. Readable ones update browseState and reload with IsOpen true.
					if(selectedFileItem.isLabel()) 
					{
						if (fileLocalList.mListenerLabelCall != null) 
						{
							fileLocalList.mListenerLabelCall.onLabelCallBack();
						}
					} 
					else if (selectedFileItem.isDirectory()) 
					{
						boolean isLegalDir = FileTitleHelper.isLegalDir(selectedFileItem.getFullPath()); 
						if (!isLegalDir) 
						{
							APP.showToast(APP.getString(R.string.file_no_can_read_dir));
							return;
						}
						String showPath = FileTitleHelper.getRelativelyPath(lastRootPath, selectedFileItem.getFullPath());
						browseState.mShowPath = showPath;
						browseState.mFilePath = selectedFileItem.getFullPath();
						browseState.mIsRoot = false;

						FragLocalFile_loadDir(true);
					} 
					else if (selectedFileItem.isFile()) 
					{
						// The flag must be set before opening, since the reader takes the screen
						// and syncImportState runs on return.
						pendingFileImportCheck = true;
						openBookItem(selectedFileItem);
					}
				}
			});
		}
		if (!mPresenter.isWifiSendbook()) 
		{
			fileLocalList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
			{
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
				{
					hideSoftKeyboard();
					// A long press is ignored while the jump dialog is showing. Directories get
					// LocalFileManager's directory menu; files get the item menu at the last touch
					// point.
					if (localFastDialog != null && localFastDialog.isShowing()) 
					{
					} 
					else 
					{

						FileLocalListAdapter adapter = (FileLocalListAdapter) fileLocalList.getAdapter();

						selectedFileItem = adapter.getItem(position);
						if (selectedFileItem != null
								&& !selectedFileItem.isLabel() 
								&& !selectedFileItem.isLabel()) 
						{
							if (selectedFileItem.isDirectory()) 
							{
								LocalFileManager.getInstance().onMenuDir(getActivity(), selectedFileItem.getFullPath());
							} 
							else 
							{
								showItemMenu(view, fileLocalList.getDownX(), fileLocalList.getRawY(), false, selectedFileItem.mImport);
							}
						}
					}

					return true;
					
				}

			});
		}
		fileLocalList.setListenerLabelCall(new LabelCallListener() 
		{
			@Override
			public void onLabelCallBack() 
			{
				// The dialog object is reused while alive. Its dismiss listener nulls the field so
				// the next call builds a new dialog. The grid adapter is rebuilt from
				// fileLocalAdapter on every call so it matches the current listing.
				if (localFastDialog != null && localFastDialog.isShowing())
				{
				} 
				else 
				{
					if (localFastDialog == null) 
					{
						localFastDialog = new FileIndexGridDialog(getActivity(), new AdapterView.OnItemClickListener() 
						{
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								FileIndexBaseAdapter adapterFast = localFastDialog.getGridViewAdapter();
								String object = (String) adapterFast.getItem(position);
								// isExist turns the tapped label into a list position, and the
								// list jumps there.
								int l = adapterFast.isExist(object);
								fileLocalList.setSelection(l);
								localFastDialog.dismiss();
							}
						});
						
						localFastDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
						{
							@Override
							public void onDismiss(DialogInterface arg0) 
							{
								localFastDialog = null;
							}
						});
					}
					
					FileLocalGridAdapter mAdapterFileLocalFast = new FileLocalGridAdapter(APP.getAppContext());
					mAdapterFileLocalFast.setAdapterFileLocal(fileLocalAdapter);
					localFastDialog.setGridAdapter(mAdapterFileLocalFast);
					localFastDialog.show();
					
				}
			}
		});
		
		// fileIndexList

		fileIndexList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
					hideSoftKeyboard();
					// Null items are ignored. selectedIndexItem is stored so that the context menu
					// and syncImportState know which row was used.
					FileIndexAdapter adapter = (FileIndexAdapter) fileIndexList.getListAdapter();

					FileIndexItem item = adapter.getItem(position);
					if (item == null) 
					{
						return;
					}

					selectedIndexItem = adapter.getItem(position);
					if(selectedIndexItem.isTitle()) 
					{
						// Title rows open the letter-jump dialog only under sort type 2, the type
						// fileNameSort sets; under time or size order they do nothing.
						if (fileIndexList.mListenerLabelCall != null && fileIndexList.getSortType() == 2) 
						{
							fileIndexList.mListenerLabelCall.onLabelCallBack();
							if(mPresenter.isWifiSendbook())
							{
								ArrayMap<String, String> param = new ArrayMap<>();
								param.put("page_type", "directory");
								param.put("page_name", "文件目录");
								param.put("cli_res_type", "letter");
								param.put("block_type", "sort");
								param.put("block_name", "按名称");
								BEvent.clickEvent(param, true, null);

							}
						}
					} 
					else if(mPresenter.isWifiSendbook())
					{

					} 
					else
					{
						pendingIndexImportCheck = true;
						openBookItem(selectedIndexItem);
					}


			}

		});
		
		fileIndexList.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Any scroll that is not idle hides the keyboard; the local and search lists do
				// the same below.
				if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
				{
					hideSoftKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
			}
		});

		fileLocalList.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					hideSoftKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
			}
		});

		if (!mPresenter.isWifiSendbook()) 
		{
			fileIndexList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
			{
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
				{
					hideSoftKeyboard();
					// Long presses on the index list are refused while a scan is running, because
					// indexItems is about to be replaced.
					if (com.torbedor.iReader.local.fileindex.FileSearchTask.mSearchRun) 
					{
						APP.showToast(APP.getString(R.string.file_scaning));
						return true;
					}
					if (indexFastDialog != null && indexFastDialog.isShowing()) 
					{

					} 
					else 
					{

						FileIndexAdapter adapter = (FileIndexAdapter) fileIndexList.getAdapter();

						selectedIndexItem = adapter.getItem(position);
						if (selectedIndexItem != null && !selectedIndexItem.isTitle()) 
						{
							showItemMenu(view, fileIndexList.getDownX(), fileIndexList.getRawY(), true, selectedIndexItem.mIsImport);
						}
					}
					return true;
				}

			});
		}
		fileIndexList.setListenerLabelCall(new LabelCallListener() 
		{
			@Override
			public void onLabelCallBack() 
			{
				// Same lifecycle as the local jump dialog. The grid adapter here is built from
				// fileIndexAdapter and refused during a scan.
				if (com.torbedor.iReader.local.fileindex.FileSearchTask.mSearchRun)
				{
					APP.showToast(APP.getString(R.string.file_scaning));
					return;
				}
				if (indexFastDialog != null && indexFastDialog.isShowing()) 
				{
				} 
				else
				{
					if (indexFastDialog == null) 
					{
						indexFastDialog = new FileIndexGridDialog(getActivity(), new AdapterView.OnItemClickListener() 
						{
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								FileIndexBaseAdapter adapterFast = indexFastDialog.getGridViewAdapter();
								String object = (String) adapterFast.getItem(position);
								int l = adapterFast.isExist(object);
								indexFastDialog.dismiss();
								fileIndexList.setSelection(l);
							}
						});
						
						indexFastDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface arg0) 
							{
								indexFastDialog = null;
							}
						});
					}
					
					FileIndexLocalBrowser mAdapterFileIndexFast = new FileIndexLocalBrowser(IreaderApplication.getInstance());
					mAdapterFileIndexFast.setAdapterLocalFile(fileIndexAdapter);
					indexFastDialog.setGridAdapter(mAdapterFileIndexFast);
					indexFastDialog.show();
					
				}
			}
		});
		bottomLayout.setBottomClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// The view tag picks the action: 2 adds to the shelf or sends, 1 toggles
				// select-all, and 3 deletes.
				int tag = (Integer)v.getTag();
				if(tag == 2) 
				{// 添加
					if(mPresenter.isWifiSendbook()) 
					{
						// Sends the selected items through the presenter. The add button is
						// disabled at once, then refreshSelectionState sets it again from the new
						// checked count.
						mPresenter.onClickSendBook(fileIndexAdapter.getSelectNums(), true);
						bottomLayout.getAddBKTextView().setEnabled(false);
						refreshSelectionState();

					} 
					else
					{
						// Visible search results take priority when the pager is hidden. Otherwise
						// the current page acts only if it has checked items. The whole list is
						// passed in each case.
						if (viewPager.getVisibility() != View.VISIBLE && searchListView.getVisibility() == View.VISIBLE &&  searchResults != null && 0 < searchResults.size() ) 
						{
							confirmAddIndexToShelf(searchResults, false);
						}
						else if(tabIndex == TAB_INDEX && indexSelectedCount != 0) 
						{
							confirmAddIndexToShelf(fileIndexAdapter.getFileIndexList(), false);
						} 
						else if(tabIndex == TAB_LOCAL && localSelectedCount != 0) 
						 {
							confirmAddFilesToShelf(fileLocalAdapter.getItems(), false);
						}
					}
				} 
				else
				if(tag == 1)
				{// 全选
					int selectedAll = 0 ;
					if(tabIndex == TAB_INDEX) 
					{
						// Each toggle returns 1 after selecting all and 0 after clearing. Outside
						// wifi-send mode that value is logged.
						selectedAll = toggleSelectAllIndex();
					} 
					else
					{
						selectedAll = toggleSelectAllLocal();
					}
					
					if(mPresenter.isWifiSendbook())
					{
						ArrayMap<String, String> param = new ArrayMap<>();
						param.put("page_type", "directory");
						param.put("page_name", "文件目录");
						param.put("cli_res_type", "select_all");
						param.put("block_type", "sort");
						param.put("block_name", fileIndexList.getSortName());
						BEvent.clickEvent(param, true, null);
					}
					else
					{
						BEvent.event("mu0103",String.valueOf(selectedAll));
					}

				}
				else if(tag == 3)
				{
					// Delete uses the same priority as add: first visible search results, then the
					// current page when its count is non-zero.
					if (viewPager.getVisibility() != View.VISIBLE && searchListView.getVisibility() == View.VISIBLE &&  searchResults != null && 0 < searchResults.size()) 
					{
						confirmDeleteIndexItems(searchResults , false);
					}
					else if(tabIndex == TAB_INDEX && indexSelectedCount != 0)
					{// 删除
						confirmDeleteIndexItems(fileIndexAdapter.getFileIndexList() , false);
					} 
					else if(tabIndex == TAB_LOCAL && localSelectedCount != 0) 
					{
						confirmDeleteFiles(fileLocalAdapter.getItems() , false);
					}
				}
			}
		});

		bookCityButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The no-result button sends the trimmed keyword to the presenter.
				mPresenter.onClickNoSearchResult(searchEdit.getText().toString().trim());
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			@Override
			public void afterTextChanged(final Editable data)
			{

				// Every edit filters again, so clearing the text (for example from hideSearchBar)
				// brings the pager back through filterSearch's empty branch.
				if(data.toString().length() != 0)
				{
					searchClearButton.setVisibility(View.VISIBLE);
				}
				else
				{
					searchClearButton.setVisibility(View.INVISIBLE);
				}
				filterSearch(data.toString());
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// The search and enter keys only close the keyboard, because filtering already ran
				// on each change; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) 
				{
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

		if (!mPresenter.isWifiSendbook()) 
		{
			// Outside wifi-send mode a search hit opens like an index row and marks the index page
			// for the import check on resume.
			searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					hideSoftKeyboard();
					FileIndexAdapter adapter = (FileIndexAdapter) searchListView.getAdapter();
					selectedIndexItem = adapter.getItem(position);
					pendingIndexImportCheck = true;
					openBookItem(selectedIndexItem);
				}
			});
		}

		searchListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
				{
					hideSoftKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
		// Tapping the sending bar hands control to the presenter's send list.
		wifiSendingView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPresenter.onClickSendlist();
			}
		});
	}

	/**
	 * Restores the browse position from preferences: the last directory (default: the book
	 * directory) and the last root (default: external storage). For example, root
	 * /storage/emulated/0 and current /storage/emulated/0/Books give a relative display path and
	 * mIsRoot false. An unreadable directory, or a failure while computing the relative path,
	 * falls back to the volume list.
	 */
	private void setupAdapters(String[] types) 
	{
		volumePaths = FileTitleHelper.getVolumePaths();
		browseState = new LocalBrowseState();
		String currPath1 = SPHelper.getInstance().getString("LastlocalNewPath", PATH.getBookDir());
		String curRootPath = SPHelper.getInstance().getString("LastlocalRootPath", Environment.getExternalStorageDirectory().toString());
		lastRootPath = curRootPath;
		if (mPresenter.isWifiSendbook()) 
		{
			// Wifi-send mode always starts at the saved root, not at the last directory.
			currPath1 = lastRootPath;
		}

		boolean isLegalDir = FileTitleHelper.isLegalDir(currPath1);
		if (isLegalDir) 
		{
			if(TextUtils.isEmpty(lastRootPath)) 
			{
				// An empty saved root is replaced by external storage, so that the relative path
				// has a base.
				lastRootPath = Environment.getExternalStorageDirectory().toString();
			}
			try 
			{
				String showPath = FileTitleHelper.getRelativelyPath(lastRootPath, currPath1);
				browseState.mShowPath = showPath;
				browseState.mIsRoot = false;
				browseState.mFilePath = currPath1;
			}
			catch (Throwable e1) 
			{
				browseState.mShowPath = File.separator;
				browseState.mIsRoot = true;
				browseState.mFilePath = "";
				lastRootPath = "";
			}
		} 
		else
		{
			browseState.mShowPath = File.separator;
			browseState.mIsRoot = true;
			browseState.mFilePath = "";
			lastRootPath = "";
		}

		// The header shows LocalBrowseState.DIR in grey followed by the relative path; the same
		// markup is built after each navigation.
		pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + LocalBrowseState.DIR + "</font>") + browseState.mShowPath));

		supportTypes = types;

		ArrayList<View> mViewPagerList = new ArrayList<View>();
		mViewPagerList.add(fileBrowserOneView);

		mViewPagerList.add(fileBrowserTwoView);


		LocalBookAdapterViewPager adapter = new LocalBookAdapterViewPager(mViewPagerList);
		viewPager.setAdapter(adapter);
		// Both pages stay alive and swiping is off, so pages change only through the title menu's
		// switchTab.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCanScroll(false);
		viewPager.setCurrentItem(tabIndex);
		viewPager.setScrollIndex(tabIndex);

		// Both adapters start with null data; the directory load and the scan callback fill them
		// later.
		fileLocalAdapter = new FileLocalListAdapter(getActivity(), getHandler() , null , bookName);
		fileLocalList.setAdapter(fileLocalAdapter);

		fileIndexAdapter = new FileIndexAdapter(getActivity() , null, getHandler(),0 , mPresenter);
		fileIndexList.setAdapter(fileIndexAdapter);

	}

	/**
	 * Maps page index to title. TAB_INDEX uses the "right" string and TAB_LOCAL the "left" string;
	 * any other index gives an empty title. showImportMenu compares against this text to decide
	 * which page is current.
	 */
	public CharSequence getPageTitle(int position) 
	{
		CharSequence title = "";
		switch (position) 
		{
			case TAB_INDEX:
				title = APP.getString(R.string.local_book_bar_menu_right);
				break;
			case TAB_LOCAL:
				title = APP.getString(R.string.local_book_bar_menu_left);
				break;
			default:
				break;
		}
		return title;
	}
	
	@Override
	public void onThemeChanged(boolean isChangeTheme)
	{
		super.onThemeChanged(isChangeTheme);
	}

	/**
	 * Updates the bottom bar from countSelected. With no checked items, add and delete are
	 * disabled. Counts above 999 show as 999, so 1200 displays "999".
	 */
	private void refreshSelectionState() 
	{
		int checkedCount = countSelected();

		if(checkedCount == 0)
		{
			bottomLayout.setCountText(String.valueOf(0));
			bottomLayout.getAddBKTextView().setEnabled(false);
			bottomLayout.getDelTextView().setEnabled(false);
		} 
		else
		{
			if (checkedCount > 999)
			{
				bottomLayout.setCountText(String.valueOf(999));
			} 
			else 
			{
				bottomLayout.setCountText(String.valueOf(checkedCount));
			}
			bottomLayout.getAddBKTextView().setEnabled(true);
			bottomLayout.getDelTextView().setEnabled(true);
		}

		// The select-all label becomes "cancel" when every selectable item is checked, for example
		// 5 of 5. With nothing selectable it stays "select all".
		int selectableCount = countSelectable();
		if (selectableCount > 0) 
		{
			boolean isAllSelect = (checkedCount == selectableCount);
			if (isAllSelect) 
			{
				bottomLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
			} 
			else 
			{
				bottomLayout.setSelectText(APP.getString(R.string.public_select_all));
			}
		} 
		else 
		{
			bottomLayout.setSelectText(APP.getString(R.string.public_select_all));
		}
	}

	private void applyTabState() 
	{
		switch (tabIndex) 
		{
			case TAB_INDEX:
				break;
			default:
				break;
			case TAB_LOCAL:
				break;
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		refreshOnResume();
	}

	private void refreshOnResume() 
	{
		refreshLists();
	}


	/**
	 * Runs on every resume. A missing SD card empties both lists; without an SD card the counts
	 * are reset too. Import state is then checked for a book opened before pausing, and the search
	 * adapter is refreshed if it is visible.
	 */
	private void refreshLists() 
	{

		boolean isSD = Util.getSDCardState();
		if (!isSD) 
		{
			fileLocalAdapter.setItems(null);
			fileLocalAdapter.notifyDataSetChanged();
			fileIndexAdapter.updateListNotify(null); 
		}

		if (!StorageUtil.hasSdcard()) 
		{
			indexSelectedCount = 0;
			localSelectedCount = 0;
			refreshSelectionState();
		}

		syncImportState();

		if(searchAdapter != null && searchListView.getVisibility() == View.VISIBLE) 
		{
			searchAdapter.updateSelectedState();
		}


	}

	/**
	 * Adds nothing to the system menu. It shows the custom popup for the item that the click and
	 * long-press listeners stored last on the current page.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		switch (tabIndex) 
		{
			case TAB_INDEX:
				if (selectedIndexItem != null && !selectedIndexItem.isTitle()) 
				{
					showItemMenu(v, fileIndexList.getDownX(), fileIndexList.getRawY(), true, selectedIndexItem.mIsImport);
				}
				break;
			case TAB_LOCAL:
				if(selectedFileItem != null && !selectedFileItem.isLabel()) 
				{
					if(selectedFileItem.isDirectory())
					{
						LocalFileManager.getInstance().onMenuDir(getActivity(), selectedFileItem.getFullPath());
					}
					else
					{
						showItemMenu(v, fileLocalList.getDownX(), fileLocalList.getRawY(), false, selectedFileItem.mImport);
					}

				}

				break;
			default:
				break;
		}
	}

	/**
	 * Builds a 120dp popup whose entries depend on whether the item is already imported. Ids 1, 2
	 * and 3 add, rename and delete. Each action wraps the stored item in a one-element list and
	 * passes true as isOnlyOne. isIndex chooses which stored item and manager are used.
	 */
	private void showItemMenu(View view, int x, int y, final boolean isIndex, boolean isImport) 
	{
		ZYMenuPopWindow menu = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), FrameLayout.LayoutParams.WRAP_CONTENT);
		menu.setData(IMenu.initLocalBookMenu(isImport));

		menu.setOnItemClick(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				switch ((int) id) 
				{
					case 1:
					{
						if(isIndex) 
						{
							if(selectedIndexItem != null) 
							{
								ArrayList<FileIndexItem> items = new ArrayList<FileIndexItem>();
								items.add(selectedIndexItem);
								confirmAddIndexToShelf(items, true);
							}
						}
						else
						{
							if(selectedFileItem != null)
							{
								ArrayList<FileItem> items = new ArrayList<FileItem>();
								items.add(selectedFileItem);
								confirmAddFilesToShelf(items, true);
							}
						}

						break;
					}
					case 2:
					{
						if(isIndex)
						{
							if(selectedIndexItem != null) 
							{
								renameIndexItem();
							}
						}
						else
						{
							if(selectedFileItem != null) 
							{
								renameFileItem();
							}
						}
						break;
					}
					case 3:
					{
						if(isIndex)
						{
							if(selectedIndexItem != null) 
							{
								ArrayList<FileIndexItem> items = new ArrayList<FileIndexItem>();
								items.add(selectedIndexItem);
								confirmDeleteIndexItems(items, true);
							}

						}
						else
						{

							if(selectedFileItem != null) 
							{
								ArrayList<FileItem> items = new ArrayList<FileItem>();
								items.add(selectedFileItem);
								confirmDeleteFiles(items, true);
							}
						}
						break;
					}
					default:
						break;
				}
			}
		});
		// The popup is anchored top-left at the coordinates the list recorded for the touch.
		menu.show(view, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * 803, 804 and 8161 are consumed without action. 808 carries the local checked count in arg1.
	 * 8160 recounts; with arg2 0 it updates the bar, and with arg2 1 it lets the base class handle
	 * it as well. Any other message goes to the base class.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;
		switch (msg.what)
		{
			case 803:
			case 804:
			case 8161:
				break;
			case 808:
			{
				localSelectedCount = msg.arg1;
				refreshSelectionState();
				break;
			}
			case 8160:
			{
				countSelected();
				int type = msg.arg2;
				if (type == 0) 
				{
					refreshSelectionState();
				} 
				else if (type == 1) 
				{
					handled = false;
				}
				hideSoftKeyboard();
				break;
			}
			default:
				handled = false;
				break;
		}
		
		return handled || super.handleMessage(msg);
	}

	/**
	 * Loads browseState.mFilePath into the local page; nothing happens in wifi-send mode. The
	 * count is reset first so the bar does not show stale selections. The manager reports start
	 * and finish on its own terms, so both are posted to the handler. A loading dialog appears
	 * only when the manager asks for it.
	 */
	private void FragLocalFile_loadDir(boolean IsOpen) 
	{
		if (mPresenter.isWifiSendbook()) 
		{
		}

		else 
		{
			localSelectedCount = 0;
			refreshSelectionState();
			pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + LocalBrowseState.DIR + "</font>") + browseState.mShowPath));
			LocalFileManager.getInstance().searchLocalFile(browseState.mFilePath,
											getHandler(),
											new FileSearcher.SearchCallback() 
											{
												public void searchItem(FileItem file , int totalFile) 
												{

												}

												public void searchStart(final boolean isLoading) 
												{
													getHandler().post(new Runnable() 
													{
														public void run() 
														{
															if (isLoading) 
															{
																String text = APP.getString(R.string.tip_serch_book);
																showLoadingDialog(text);

															}
														}
													});

												}

												public void searchFinsh(final ArrayList<FileItem> fileCloud, final boolean isLoading) 
												{
													getHandler().post(new Runnable() 
													{
																	public void run() 
																	{

																		progressDialogHelper.dismissDialog();
																		fileItems = fileCloud;
																		fileLocalAdapter.updateListNotify(fileItems);
																		// The local sort comes from "fileSortType", default
																		// 2, which is the type fileNameSort sets.
																		int sort = SPHelper.getInstance().getInt("fileSortType", 2);
																		fileLocalList.setSortType(sort);
																		applyTabState();
																		// When a book name was passed in, the list is
																		// positioned one row above the matching file so that
																		// the file is not pressed against the top edge.
																		// Otherwise it starts at the top.
																		if(!StringUtil.isEmptyNull(bookName)) 
																		{
																			int len = fileItems != null ? fileItems.size() : 0;
																			for (int i = 0; i < len; i++) 
																			{
																				FileItem fileItem = fileItems.get(i);
																				if (fileItem.mFile != null && fileItem.mFile.getName().equals(bookName))
																				{
																					fileLocalList.setSelection(i-1);
																					break;
																				}
																			}

																		} 
																		else 
																		{

																			fileLocalList.setSelection(0);
																		}
																		refreshSelectionState();
																	}
													});
												}
											}, IsOpen);
		}

	}

	/**
	 * Shows one root FileItem per storage volume; nothing happens in wifi-send mode or when there
	 * are no volume paths. The volumes are sorted with the stored local sort, and under sort type
	 * 2 title rows are added by name, as in a normal directory.
	 */
	private void showRootVolumes() 
	{
		if (mPresenter.isWifiSendbook()) 
		{
		}

		else 
		{
			localSelectedCount = 0;
			pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + LocalBrowseState.DIR + "</font>") + browseState.mShowPath));
			ArrayList<FileItem> tmpItems = new ArrayList<FileItem>();
			if (volumePaths != null) 
			{
				for (int i = 0; i < volumePaths.length; i++) 
				{
					FileItem fileItem = new FileItem(new File(volumePaths[i]));
					fileItem.mIsRoot = true;
					tmpItems.add(fileItem);
				}
				fileItems = tmpItems;
				int sort = SPHelper.getInstance().getInt("fileSortType", 2);
				Comparator<FileItem> comparator = FileLocalSorter.getFileLocalSorter(sort, false);

				if(fileItems != null && !fileItems.isEmpty() && comparator != null) 
				{
					Collections.sort(tmpItems, comparator);
					switch (sort) {
						case 2: {
							LocalFileManager.getInstance().addTitleByName(fileItems);
							break;
						}
						default:
							break;
					}
				}

				fileLocalAdapter.updateListNotify(fileItems);
				fileLocalList.setSortType(sort);
				applyTabState();
				refreshSelectionState();
			}
		}

	}

	/**
	 * Clears the index page, shows the loading text and zeroes its count before asking
	 * FileIndexManager to scan. Results come back through the callback set in bindListeners.
	 */
	private void startFileIndexScan(String[] types)
	{
		loadingText.setVisibility(View.VISIBLE);
		fileIndexList.setVisibility(View.INVISIBLE);
		emptyView.setVisibility(View.INVISIBLE);
		indexItems = null;
		fileIndexAdapter.updateListNotify(indexItems);
			refreshSelectionState();
		indexSelectedCount = 0;
			refreshSelectionState();
		com.torbedor.iReader.local.fileindex.FileIndexManager.getInstance().createFileIndex(mPresenter.isWifiSendbook() , types);
	}


	

	

	/**
	 * Asks for confirmation first. Only footer event 11 continues. The names are logged
	 * comma-joined, for example "a.txt,b.epub" with pos "1" for the local page. obj is read as the
	 * Boolean isDir option passed to addFilesToShelf.
	 */
	private void confirmAddFilesToShelf(final ArrayList<FileItem> items, final boolean isOnlyOne) 
	{
		ShelfDialogs.alertDeleteBook(getActivity(), APP.getString(R.string.tanks_tip),
										 APP.getString(R.string.local_book_import_dir_content),
										 new IDefaultFooterListener()
										 {
															@Override
															public void onEvent(int which, Object obj)
															{
																if (which == 11)
																{
																	ArrayMap<String, String> map = new ArrayMap<String, String>();
																	map.put("pos", "1");
																	StringBuilder bid = new StringBuilder();
																	if (items != null && items.size() > 0)
																	{
																		for (int i = 0; i < items.size(); i++)
																		{
																			FileItem fileItem = items.get(i);
																			bid.append(i == 0 ? fileItem.mFileName : ("," + fileItem.mFileName));
																		}
																	}
																	map.put("bid", bid.toString());
																	BEvent.event("addBkshelf", map);
																	addFilesToShelf(items, isOnlyOne, ((Boolean) obj).booleanValue());
																}
															}
														  }
        );
	}

	/**
	 * Adds local items through LocalFileManager. On success, every index entry whose path equals
	 * an added file is marked imported and unchecked, so the index page agrees. UI work is posted
	 * to the handler: the dialog closes, a toast gives the count, and all three adapters redraw
	 * their selection state.
	 */
	private void addFilesToShelf(final ArrayList<FileItem> items, boolean isOnlyOne , boolean isDir)
	{
		LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback()
								{
									@Override
									public void successAdd(final ArrayList<FileItem> items, final int setCount)
									{
										if(indexItems != null && items != null )
										{
											for (FileItem md: items)
											{
												if (!md.isLabel() && !md.isDirectory())
												{
													if (md.getFullPath() != null)
													{
														// Title rows in indexItems have no file path and are
														// skipped; the inner break stops at the first
														// matching path.
														for (FileIndexItem fc : indexItems)
														{
															String originalPath = fc.mFilePath;
															if (fc.isTitle())
															{
															} else
															{
																if (originalPath != null)
																{
																	if (md.getFullPath().equals(originalPath))
																	{
																		fc.mIsImport = true;
																		fc.mSelect = false;
																		break;
																	}
																}

															}
														}
													}
												}
											}
										}


										getHandler().post(new Runnable()
										{
											public void run()
											{
												progressDialogHelper.dismissDialog();

												APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf) , setCount)));

												if(fileLocalAdapter != null)
												{
													fileLocalAdapter.updateSelectedState();
												}
												if(fileIndexAdapter != null)
												{
													fileIndexAdapter.updateSelectedState();
												}
												if(searchAdapter != null)
												{
													searchAdapter.updateSelectedState();
												}
												ArrayMap<String, String> map = new ArrayMap<String, String>();
												map.put("set", String.valueOf(setCount));
												map.put("tg", String.valueOf(1));
												BEvent.event("mu0104", map);
											}
										});
									}

									@Override
									public void addOne(FileItem item)
									{
									}

									@Override
									public void startAdd()
									{
										getHandler().post(new Runnable()
										{
											public void run()
											{
												String message = APP.getString(R.string.tip_add_book);
												showLoadingDialog(message);
											}
										});
									}
								} , isOnlyOne , isDir);
	}

	/**
	 * Same confirmation as confirmAddFilesToShelf, but logs pos "0" and adds through the index
	 * manager.
	 */
	private void confirmAddIndexToShelf(final ArrayList<FileIndexItem> items, final boolean isOnlyOne)
	{
		ShelfDialogs.alertDeleteBook(getActivity(), APP.getString(R.string.tanks_tip),
										 APP.getString(R.string.local_book_import_dir_content),
										 new IDefaultFooterListener()
										 {
															@Override
															public void onEvent(int which, Object obj)
															{
																if (which == 11)
																{
																	ArrayMap<String, String> map = new ArrayMap<String, String>();
																	map.put("pos", "0");
																	StringBuilder bid = new StringBuilder();
																	if (items != null && items.size() > 0)
																	{
																		for (int i = 0; i < items.size(); i++)
																		{
																			FileIndexItem fileItem = items.get(i);
																			bid.append(i == 0 ? fileItem.mFileName : ("," + fileItem.mFileName));
																		}
																	}
																	map.put("bid", bid.toString());
																	BEvent.event("addBkshelf", map);
																	addIndexItemsToShelf(items, isOnlyOne, ((Boolean) obj).booleanValue());
																}
															}
														  }
        );
	}

	/**
	 * On success, the matching local FileItems are marked imported and unchecked by full path,
	 * then the adapters are refreshed on the handler. The event is logged with tg 0, against tg 1
	 * for local adds.
	 */
	private void addIndexItemsToShelf(final ArrayList<FileIndexItem> items, boolean isOnlyOne, boolean isDir) 
	{
		FileIndexManager.getInstance().addFileIndex2Shelf(items, new FileIndexManager.AddCallback() 
		{
			@Override
			public void successAdd(final ArrayList<FileIndexItem> items, final int setCount)
			{
				if( items != null && fileItems != null )
				{
					for (FileIndexItem fc: items)
					{
						for (FileItem fileLoclaMd: fileItems)
						{
							if (!fileLoclaMd.isLabel() && !fileLoclaMd.isDirectory())
							{
								if (fileLoclaMd.getFullPath() != null)
								{
									String originalPath = fc.mFilePath;
									if (fileLoclaMd.getFullPath().equals(originalPath))
									{
										fileLoclaMd.mImport = true;
										fileLoclaMd.mSelected = false;
										break;
									}
								}
							}
						}
					}
				}


				getHandler().post(new Runnable()
				{
					public void run()
					{
						progressDialogHelper.dismissDialog();
						APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf) , setCount)));
						if(fileIndexAdapter != null)
						{
							fileIndexAdapter.updateSelectedState();
						}
						if(fileLocalAdapter != null)
						{
							fileLocalAdapter.updateSelectedState();
						}
						if(searchAdapter != null)
						{
							searchAdapter.updateSelectedState();
						}
						ArrayMap<String, String> map = new ArrayMap<String, String>();
						map.put("set", String.valueOf(setCount));
						map.put("tg", String.valueOf(0));
						BEvent.event("mu0104", map);
					}
				});
			}

			@Override
			public void startAdd() 
			{
				getHandler().post(new Runnable() 
				{
					public void run() 
					{
						String message = APP.getString(R.string.tip_add_book);
						showLoadingDialog(message);
					}
				});

			}
		} , isOnlyOne , isDir);
	}

	// ---------- Note: [Method]: Delete ----------
	private void confirmDeleteIndexItems(final ArrayList<FileIndexItem> items, boolean isOnlyOne)
	{
		// FileIndexManager shows the delete confirmation and reports start and success. On success
		// the entries are removed from the index and search adapters, the checked count is
		// reduced, and the empty view toggles. The same files are then removed from the local
		// listing through removeFilesByIndex.
		FileIndexManager.getInstance().deleteFileIndexDialog(getActivity(), items, new FileIndexManager.DeleteCallback() 
		{
			@Override
			public void successDelete(final ArrayList<FileIndexItem> items, final int setCount) 
			{
				getHandler().post(new Runnable() 
				{
					public void run() 
					{
								if(items != null && items.size() > 0)
								{
									for(FileIndexItem fileItem :items) 
									{
										fileIndexAdapter.removeByTitle(fileItem);
										if(searchAdapter != null)
										{
											searchAdapter.removeByTitle(fileItem);
										}
									}
								}
						progressDialogHelper.dismissDialog();

						APP.showToast(APP.getString(R.string.file_tip_delete));
						fileIndexAdapter.changeCheckedCount(setCount);
						fileIndexAdapter.notifyDataSetChanged();
						if (indexItems == null || indexItems.size() == 0) 
						{
							showEmptyState();
							fileIndexList.setVisibility(View.INVISIBLE);
						}
						else
						{
							emptyView.setVisibility(View.INVISIBLE);
							fileIndexList.setVisibility(View.VISIBLE);
						}
						removeFilesByIndex(items);
						
						if(searchAdapter != null && searchListView.getVisibility() == View.VISIBLE) 
						{
							searchAdapter.updateSelectedState();
							updateSearchResultView();
						} 
					}
				});
			}

			@Override
			public void startDelete() 
			{
				getHandler().post(new Runnable() 
				{
					public void run() 
					{
						String message = APP.getString(R.string.tip_bookshelf_removeAll_book);
						showLoadingDialog(message);
					}
				});

			}
		}, isOnlyOne);
	}

	/**
	 * Mirror of confirmDeleteIndexItems for the local page. After the local adapter is updated,
	 * removeIndexItemsByFile removes the same files from indexItems and the search list.
	 */
	private void confirmDeleteFiles(final ArrayList<FileItem> items, boolean isOnlyOne)
	{
		LocalFileManager.getInstance().deleteLocalFileDialog(getActivity(), items, new LocalFileManager.DeleteCallback() {
			@Override
			public void successDelete(final ArrayList<FileItem> items, final int setCount)
			{
				getHandler().post(new Runnable()
				{
					public void run()
					{
						if (items != null && items.size() > 0)
						{
							for (FileItem fileItem : items)
							{
								fileLocalAdapter.removeByLabel(fileItem);
							}
						}
						progressDialogHelper.dismissDialog();

						APP.showToast(APP.getString(R.string.file_tip_delete));
						fileLocalAdapter.changeCheckedCount(setCount);
						fileLocalAdapter.notifyDataSetChanged();
						removeIndexItemsByFile(items);
					}
				});
			}

			@Override
			public void startDelete()
			{
				getHandler().post(new Runnable()
				{
					public void run()
					{
						String message = APP.getString(R.string.tip_bookshelf_removeAll_book);
						showLoadingDialog(message);
					}
				});

			}
		}, isOnlyOne);
	}

	
	/**
	 * Silent follow-up to an index delete with no dialog. The manager matches the deleted index
	 * items against fileItems, and the local adapter drops what it reports.
	 */
	private void removeFilesByIndex(final ArrayList<FileIndexItem> items)
	{
		LocalFileManager.getInstance().deleteFileLocalByIndex(fileItems, items, new LocalFileManager.DeleteCallback()
		{
			
			@Override
			public void successDelete(final ArrayList<FileItem> items, final int setCount)
			{
				getHandler().post(new Runnable()
				{
					public void run()
					{
						if (items != null && items.size() > 0)
						{
							for (FileItem fileItem : items)
							{
								fileLocalAdapter.removeByLabel(fileItem);
							}
						}
						fileLocalAdapter.changeCheckedCount(setCount);
						fileLocalAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void startDelete() 
			{
			}
		});
	}

	/**
	 * Silent follow-up to a local delete. It drops matching entries from the index and search
	 * adapters and updates the empty view and search result view, as the index delete does.
	 */
	private void removeIndexItemsByFile(final ArrayList<FileItem> items)
	{
		FileIndexManager.getInstance().deleteFileIndexByLocal(indexItems, items, new FileIndexManager.DeleteCallback()
		{

			@Override
			public void successDelete(final ArrayList<FileIndexItem> items, final int setCount)
			{
				getHandler().post(new Runnable()
				{
					public void run()
					{
						if (items != null && items.size() > 0)
						{
							for (FileIndexItem fileItem : items)
							{
								fileIndexAdapter.removeByTitle(fileItem);
								if(searchAdapter != null)
								{
									searchAdapter.removeByTitle(fileItem);
								}
							}
						}

						fileIndexAdapter.changeCheckedCount(setCount);
						fileIndexAdapter.notifyDataSetChanged();
						if (indexItems == null || indexItems.size() == 0)
						{
							showEmptyState();
							fileIndexList.setVisibility(View.INVISIBLE);
						}
						else
						{
							emptyView.setVisibility(View.INVISIBLE);
							fileIndexList.setVisibility(View.VISIBLE);
						}

						if(searchAdapter != null && searchListView.getVisibility() == View.VISIBLE)
						{
							searchAdapter.updateSelectedState();
							updateSearchResultView();
						}
					}
				});
			}

			@Override
			public void startDelete() 
			{
			}
		});
	}

	/**
	 * The manager runs the rename dialog. The local listing is updated from the item's mFilePath
	 * before fileIndexAdapter applies the new name.
	 */
	private void renameIndexItem()
	{
		FileIndexManager.getInstance().renameFileIndex(getActivity(), selectedIndexItem, new FileIndexManager.ItemRenameCallback()
		{
			
			@Override
			public void updateItem(FileIndexItem fileindexItem, String dst) 
			{
				if(fileindexItem != null) 
				{
					updateLocalByIndexRename(fileindexItem.mFilePath, dst);
				}
				if(fileIndexAdapter != null) 
				{
					fileIndexAdapter.updateItem(fileindexItem, dst);
				}
			}
		});
	}

	/**
	 * Renames a local file, then updates the index entry by the file's absolute path so both pages
	 * show the new name.
	 */
	private void renameFileItem()
	{
		LocalFileManager.getInstance().renameFileLocal(getActivity(), selectedFileItem, new LocalFileManager.RenameCallback() 
		{
			
			@Override
			public void updateItem(FileItem fileItem, String dst)
			{
				if(fileItem != null && fileItem.mFile != null) 
				{
					updateIndexByLocalRename(fileItem.mFile.getAbsolutePath(), dst);
				}

				if(fileLocalAdapter != null) 
				{
					fileLocalAdapter.updateItem(fileItem, dst);
				}
			}
		});
	}

	/**
	 * Updates the index list by the old path; the adapter is invalidated on the handler because
	 * the callback thread is not known here.
	 */
	private void updateIndexByLocalRename(final String mOriginalPath, final String newName)
	{

		FileIndexManager.getInstance().updateFileIndexByLocalRename(mOriginalPath, indexItems, newName, new FileIndexManager.ItemRenameCallback()
		{
			
			@Override
			public void updateItem(FileIndexItem fileItem, String dst) 
			{
				getHandler().post(new Runnable() 
				{
					public void run() 
					{
						if(fileIndexAdapter != null) 
						{
							fileIndexAdapter.notifyDataSetInvalidated();
						}
					}
				});

			}
		});
	}

	/**
	 * Updates the local listing by the old path and redraws the adapter on the handler.
	 */
	private void updateLocalByIndexRename(final String filePath, final String newName)
	{
		LocalFileManager.getInstance().updateFileLocalByIndexRename(filePath, fileItems , newName, new LocalFileManager.RenameCallback()
		{
			
			@Override
			public void updateItem(FileItem fileItem, String dst) 
			{
				getHandler().post(new Runnable() 
				{
					public void run() 
					{
						if(fileLocalAdapter != null) 
						{
							fileLocalAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// mControl gets the key first; only keys it does not consume reach the base class.
		if (mControl.dispathKey(event)) 
		{
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Any dismissal of the progress dialog clears the add and delete run flags of both managers,
	 * so a new add or delete can start afterwards.
	 */
	private void showLoadingDialog(String content) 
	{
		progressDialogHelper.showDialog(content, new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				LocalFileManager.getInstance().mAddFileRun = false;
				LocalFileManager.getInstance().mDeleteRun = false;

				// File Index
				FileIndexManager.getInstance().mAddFileRun = false;
				FileIndexManager.getInstance().mDeleteRun = false;
			}
		});
	}

	/**
	 * Moves up one directory. At the volume list, or with an empty or "/" path, it closes the
	 * fragment. Example with root /storage/emulated/0 and current /storage/emulated/0/Books: the
	 * parent is readable and the current path is not the root, so the parent loads. When the
	 * current path equals the root, or the parent is unreadable, it returns to the volume list and
	 * clears the root.
	 */
	private void navigateUp() 
	{
		if(browseState == null || browseState.mIsRoot) 
		{
			finish();
			return;
		}

		
		// Clears the target file name so the parent listing starts at the top.
		bookName = null;
		fileLocalAdapter.setBookName(bookName);
		String currPath = browseState.mFilePath;
		if (TextUtils.isEmpty(currPath) || currPath.equals("/")) 
		{
			finish();
			return;
		}
		
		File file = new File(currPath);
		File fileParent = file.getParentFile();
		boolean isLegalDir = fileParent!=null && fileParent.exists() && fileParent.canRead();

		if (isLegalDir && !currPath.equals(lastRootPath)) 
		{
			String showPath = null;
			try
			{
				showPath = FileTitleHelper.getRelativelyPath(lastRootPath, fileParent.getAbsolutePath());
			}
			catch (Exception e) 
			{
				finish();
				return;
			}
			browseState.mShowPath = showPath;
			browseState.mFilePath = fileParent.getAbsolutePath();
			browseState.mIsRoot = false;
			FragLocalFile_loadDir(true);
		} 
		else
		{
			browseState.mShowPath = File.separator;
			browseState.mFilePath = "";
			browseState.mIsRoot = true;
			lastRootPath = "";
			showRootVolumes();
		}
		
	}
	
	/**
	 * Lists the ancestors of the current directory, from the directory itself upward, stopping at
	 * "/", an unreadable directory or the root. Levels count down from 1, and max ends one below
	 * the last level added. With root /sdcard and current /sdcard/Books/a: a gets level 1, Books
	 * gets level 0, then /sdcard stops the loop with max -1.
	 */
	private void showPathPopup()
	{
		View view = BasePopupWindow.getLayout(getActivity(), R.layout.file_local_path_tree);
		final LocalPathPopup pop = new LocalPathPopup(view, null, getActivity().getApplication(), false);
		File file = new File(browseState.mFilePath);
		boolean flag = file.exists();
		int level = 1;
		int max =0;
		while(flag) 
		{
			String path = file.getAbsolutePath();
			boolean isLegalDir = FileTitleHelper.isLegalDir(path);
			if (path.equals("/") || !isLegalDir || path.equals(lastRootPath)) 
			{
				break;
			}
			
			LocalPathPopup.PathItem pathItem = new LocalPathPopup.PathItem();
			pathItem.isRoot = false;
			pathItem.itemName = file.getName();
			pathItem.itemLever = level;
			pathItem.itemPath = path;
			pop.addItems(pathItem, true);
			file = file.getParentFile();
			if (file != null && file.exists()) 
			{
				flag = true;
			} 
			else 
			{
				flag = false;
			}
			max = --level;
		}
		
		pop.setOnItemClickListener(new LocalPathPopup.OnRecItemListener()
		{
			
			@Override
			public void onRecItem(LocalPathPopup.PathItem path)
			{
				pop.dismiss();
				String curPath = null;
				File tmpFile = new File(path.itemPath);
				// A path that no longer exists falls back to the book directory, and that case
				// resets the root to external storage.
				if(tmpFile.exists()) 
				{
					curPath = path.itemPath;
				} 
				else
				{
					curPath = PATH.getBookDir();
				}
				
				browseState.mFilePath = curPath;
				if (curPath.equals(PATH.getBookDir())) 
				{
					lastRootPath = Environment.getExternalStorageDirectory().toString();
				}
				
				boolean isLegalDir = FileTitleHelper.isLegalDir(curPath);
				if (!isLegalDir) 
				{
					browseState.mShowPath = File.separator;
					browseState.mFilePath = "";
					browseState.mIsRoot = true;
					lastRootPath = "";
					pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + LocalBrowseState.DIR + "</font>") + browseState.mShowPath));
					showRootVolumes();
				} 
				else 
				{
					// With no root known, the relative path cannot be built, so the volume list is
					// shown instead.
					if("".equalsIgnoreCase(lastRootPath)) 
					{
						browseState.mShowPath = File.separator;
						browseState.mFilePath = "";
						browseState.mIsRoot = true;
						lastRootPath = "";
						pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + LocalBrowseState.DIR + "</font>") + browseState.mShowPath));
						showRootVolumes();
						return;
					}
					
					String showPath = FileTitleHelper.getRelativelyPath(lastRootPath, curPath);
					browseState.mShowPath = showPath;
					browseState.mFilePath = curPath;
					browseState.mIsRoot = false;
					pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + LocalBrowseState.DIR + "</font>") + browseState.mShowPath));
					FragLocalFile_loadDir(true);
				}
				
			}
		});
		pop.init();
		pop.setMax(max);
		pop.showAsDropDown(headFastLayout);
	}
	
	
	@Override
	public void onDestroy() 
	{
		// Outside wifi-send mode the current directory and root are saved for setupAdapters next
		// time. The static scan callback is then cleared so that a running scan no longer posts
		// into this fragment.
		super.onDestroy();
		String mCurrSearchPath = browseState != null ? browseState.mFilePath : null;
		if(browseState != null && !mPresenter.isWifiSendbook()) 
		{ // 记录用户上次打开的本地文件路径
			SPHelper.getInstance().setString("LastlocalNewPath", mCurrSearchPath);
			SPHelper.getInstance().setString("LastlocalRootPath", lastRootPath);
		}
		
		com.torbedor.iReader.local.fileindex.FileSearchTask.setSearchDataCallback(null);
	}

	/**
	 * Runs on resume after a book was opened. If the opened path is now in the book database, the
	 * item is marked imported and unchecked, and the checked count drops by 1 if it had been
	 * checked. The same file is then found by book.mFile in the other page's list and updated the
	 * same way. The index flag is checked first and the file flag only if it was not set.
	 */
	private void syncImportState() 
	{
		if (pendingIndexImportCheck) 
		{
			pendingIndexImportCheck = false;
			BookItem book = null;
			if (selectedIndexItem != null) 
			{
				book = DBAdapter.getInstance().queryBook(selectedIndexItem.mFilePath);
			}

			if (book != null) 
			{
				selectedIndexItem.mIsImport = true;

				int decSelectCount = selectedIndexItem.mSelect ? 1 : 0;
				selectedIndexItem.mSelect = false;

				if(fileIndexAdapter != null)
				{
					fileIndexAdapter.changeCheckedCount(decSelectCount);
					fileIndexAdapter.notifyDataSetChanged();
				}

				decSelectCount = 0;
				if (fileItems != null && fileItems.size() > 0) 
				{
					for (FileItem fileLoclaMd: fileItems)
					{
						if (!fileLoclaMd.isLabel() && !fileLoclaMd.isDirectory())
						{
							if (fileLoclaMd.getFullPath() != null) 
							{
								if (fileLoclaMd.getFullPath().equals(book.mFile))
								{
									fileLoclaMd.mImport = true;
									decSelectCount = fileLoclaMd.mSelected ? 1 : 0;
									fileLoclaMd.mSelected = false;
									if(fileLocalAdapter != null)
									{
										fileLocalAdapter.changeCheckedCount(decSelectCount);
										fileLocalAdapter.notifyDataSetChanged();
									}
									break;
								}
							}
						}

					}
				}
			}
		}
		else if (pendingFileImportCheck) 
		{
			pendingFileImportCheck = false;
			BookItem book = null;
			if (selectedFileItem != null) 
			{
				book = DBAdapter.getInstance().queryBook(selectedFileItem.getFullPath());
			}

			if (book != null) 
			{
				selectedFileItem.mImport = true;

				int decSelectCount = selectedFileItem.mSelected ? 1 : 0;
				selectedFileItem.mSelected = false;

				if(fileLocalAdapter != null)
				{
					fileLocalAdapter.changeCheckedCount(decSelectCount);
					fileLocalAdapter.notifyDataSetChanged();
				}

				decSelectCount = 0;
				if (indexItems != null && indexItems.size() > 0) 
				{
					for (FileIndexItem fc: indexItems)
					{
						if (!fc.isTitle())
						{
							if (fc.mFilePath != null) 
							{
								if (fc.mFilePath.equals(book.mFile))
								{
									fc.mIsImport = true;
									decSelectCount = fc.mSelect ? 1 : 0;
									fc.mSelect = false;
									if(fileIndexAdapter != null)
									{
										fileIndexAdapter.changeCheckedCount(decSelectCount);
										fileIndexAdapter.notifyDataSetChanged();
									}
									break;
								}
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Saved under "tab", the key onCreateView reads from its arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if(outState != null) 
		{
			outState.putInt("tab", tabIndex);
		}
	}
	
	@Override
	public boolean canRecyle()
	{
		return false;
	}

	/**
	 * The popup's checked entry follows the title on show. Choosing an entry closes the dialog,
	 * sets tabIndex, refreshes the bar and title, and flips the pager without animation. The
	 * dialog is built lazily, and its dismiss clears both fields so the next tap starts fresh. The
	 * menu key, on release, also closes it.
	 */
	private void showImportMenu(TextView titleView){
		if (APP.getString(R.string.local_book_bar_menu_right).equals(getPageTitle(tabIndex))){
			importMenu = new ImportMenuPopup(getActivity(), TAB_INDEX);
		}else{
			importMenu = new ImportMenuPopup(getActivity(), TAB_LOCAL);
		}
		importMenu.setItemClickListener(new ImportMenuPopup.ItemClickListener() {
			@Override
			public void onImport() {
				switchTab(TAB_INDEX);
			}

			@Override
			public void onPhone() {
				switchTab(TAB_LOCAL);
			}

			private void switchTab(int tab){
				importMenuDialog.dismiss();
				tabIndex = tab;
				refreshSelectionState();
				applyTabState();
				titleView.setText(getPageTitle(tabIndex));
				viewPager.setCurrentItem(tabIndex, false);
			}
		});

		if(importMenuDialog == null){
			importMenuDialog = ZYDialog.newDialog(getActivity())
					.setTheme(R.style.search_Dialog)
					.setWindowFormat(PixelFormat.TRANSLUCENT)
					.setAnimationId(R.style.Animation_bookshelfAddAnim)
					.setGravity(Gravity.TOP | Gravity.LEFT)
					.setTransparent(true)
					.setDimAmount(0f)
					.setWindowWidth(FrameLayout.LayoutParams.WRAP_CONTENT)
					.setRootView(importMenu.getContentView())
					.setOffsetX(Util.dipToPixel2(getActivity(), 3))
					.setOffsetY(Util.dipToPixel2(getActivity(), 6))
					.setOnZYKeyCallbackListener(new OnZYKeyListener() {
						@Override
						public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
							boolean isIntercept = false;
							if (importMenuDialog != null) {
								if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
										&& KeyEvent.ACTION_UP == event.getAction()) {
									isIntercept = true;
									importMenuDialog.dismiss();
								}
							}
							return isIntercept;
						}
					})
					.create();
			importMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					importMenu = null;
					importMenuDialog = null;
				}
			});
		}

		importMenuDialog.show();
	}

	/**
	 * Acts as a toggle: an open sort dialog is closed. Otherwise the menu opens with sort type
	 * minus one as its checked row, so type 2 (name) checks row 1. Each choice sets the type on
	 * the current page's list and adapter, scrolls to the top, closes the dialog, and logs in
	 * wifi-send mode.
	 */
	@SuppressLint("RtlHardcoded")
	@Override
	public boolean onMenuOpened() {
		if (sortMenuDialog != null && sortMenuDialog.isShowing()){
			sortMenuDialog.dismiss();
			return true;
		}
		if(tabIndex == TAB_LOCAL) {
			sortMenu = new SortMenu(getActivity(), fileLocalList.getSortType() - 1);
		} else {
			sortMenu = new SortMenu(getActivity(), fileIndexList.getSortType() - 1);
		}
		sortMenu.setItemClickListener(new SortMenu.SortListener() {
			@Override
			public void timeSort() {
				if(tabIndex == TAB_LOCAL) {
					fileLocalList.setSortType(1);
					if(fileLocalAdapter != null) {
						fileLocalAdapter.changeSortType(1);
						fileLocalList.setSelection(0);
					}
				} else if(tabIndex == TAB_INDEX) {
					fileIndexList.setSortType(1);
					if(fileIndexAdapter != null) 
					{
						fileIndexAdapter.changeSortTypeIndex(1);
						fileIndexList.setSelection(0);
					}
				}
				dismissSortMenu();

				if(mPresenter.isWifiSendbook())
				{
					ArrayMap<String, String> param = new ArrayMap<>();
					param.put("page_type", "directory");
					param.put("page_name", "文件目录");
					param.put("cli_res_type", "sort");
					param.put("cli_res_name", "按时间");
					BEvent.clickEvent(param, true, null);

				}
			}

			@Override
			public void fileNameSort() {
				if(tabIndex == TAB_LOCAL) {
					fileLocalList.setSortType(2);
					if(fileLocalAdapter != null) {
						fileLocalAdapter.changeSortType(2);
						fileLocalList.setSelection(0);
					}
				} else if(tabIndex == TAB_INDEX) 
				{
					fileIndexList.setSortType(2);
					if(fileIndexAdapter != null) 
					{
						fileIndexAdapter.changeSortTypeIndex(2);

						fileIndexList.setSelection(0);
					}
				}
				dismissSortMenu();

				if(mPresenter.isWifiSendbook())
				{
					ArrayMap<String, String> param = new ArrayMap<>();
					param.put("page_type", "directory");
					param.put("page_name", "文件目录");
					param.put("cli_res_type", "sort");
					param.put("cli_res_name", "按名称");
					BEvent.clickEvent(param, true, null);

				}
			}

			@Override
			public void fileSizeSort() {
				if(tabIndex == TAB_LOCAL) {
					fileLocalList.setSortType(3);
					if(fileLocalAdapter != null)
					{
						fileLocalAdapter.changeSortType(3);
						fileLocalList.setSelection(0);
					}
				} else if(tabIndex == TAB_INDEX) {
					fileIndexList.setSortType(3);
					if(fileIndexAdapter != null) 
					{
						fileIndexAdapter.changeSortTypeIndex(3);
						fileIndexList.setSelection(0);
					}
				}
				dismissSortMenu();

				if(mPresenter.isWifiSendbook())
				{
					ArrayMap<String, String> param = new ArrayMap<>();
					param.put("page_type", "directory");
					param.put("page_name", "文件目录");
					param.put("cli_res_type", "sort");
					param.put("cli_res_name", "按大小");
					BEvent.clickEvent(param, true, null);

				}
			}
		});

		if(sortMenuDialog == null) {
			sortMenuDialog = ZYDialog.newDialog(getActivity())
					.setTheme(R.style.search_Dialog)
					.setWindowFormat(PixelFormat.TRANSLUCENT)
					.setAnimationId(R.style.Animation_bookshelfAddAnim)
					.setGravity(Gravity.TOP | Gravity.RIGHT)
					.setRootView(sortMenu.getContentView())
					.setTransparent(true)
					.setDimAmount(0f)
					.setOffsetX(Util.dipToPixel2(getActivity(), 3))
					.setOffsetY(Util.dipToPixel2(getActivity(), 6))
					.setWindowWidth(FrameLayout.LayoutParams.WRAP_CONTENT)
					.setOnZYKeyCallbackListener(new OnZYKeyListener() {
						@Override
						public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
							boolean isIntercept = false;
							if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
									&& KeyEvent.ACTION_UP == event.getAction()) {
								isIntercept = true;
								dismissSortMenu();
							}
							return isIntercept;
						}
					})
					.create();
			sortMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						sortMenuDialog = null;
						sortMenu = null;
					}
				});
		}
		if(!sortMenuDialog.isShowing()) {
			sortMenuDialog.show();
		}
		return true;
	}

	private void dismissSortMenu(){
		if (sortMenuDialog != null)
		{
			sortMenuDialog.dismiss();
		}
	}

	/**
	 * Keeps the keyword for the no-result prompt. When the sending bar is showing, the search
	 * views are pushed down 39dp. An empty keyword brings the pager back. Otherwise every
	 * non-title item of indexItems is matched, either by a case-sensitive substring of mFileName
	 * or by mPY containing the upper-cased keyword. For example, "ab" matches "lab.txt" or an mPY
	 * holding "AB".
	 */
	private void filterSearch(String part) 
	{
		searchKeyword = part;
		if (wifiSendingView.getVisibility() == View.VISIBLE)
		{
			int translationY = Util.dipToPixel(getActivity(), 39);
			if (searchListView != null)
			{
				searchListView.setPaddingTop(translationY);
				searchListView.setTranslationY(translationY);
			}

			if (searchNoResultView != null)
			{
				searchNoResultView.setPadding(searchNoResultView.getPaddingLeft(), translationY, searchNoResultView.getPaddingRight(), searchNoResultView.getPaddingBottom());
			}
		}

		if(TextUtils.isEmpty(part)) 
		{
			viewPager.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.GONE);
			searchNoResultView.setVisibility(View.GONE);

			refreshSelectionState();
			if(tabIndex == TAB_INDEX && fileIndexAdapter != null) 
			{
				fileIndexAdapter.notifyDataSetChanged();
			}
			return;
		}
		
		viewPager.setVisibility(View.INVISIBLE);
		searchListView.setVisibility(View.GONE);
		searchNoResultView.setVisibility(View.GONE);
		if(searchResults == null) 
		{
			searchResults = new ArrayList<FileIndexItem>();
		}
		else
		{
			searchResults.clear();
		}

		for (FileIndexItem mFileIndexItem: indexItems != null ? indexItems : new ArrayList<FileIndexItem>())
		{
			if (!mFileIndexItem.isTitle() && !TextUtils.isEmpty(mFileIndexItem.mFileName)  )
			{
				if (mFileIndexItem.mFileName.contains(part) || (!TextUtils.isEmpty(mFileIndexItem.mPY) && mFileIndexItem.mPY.contains(part.toUpperCase())))
				{
					searchResults.add(mFileIndexItem);
				}
			}
		}

		// The adapter is created on the first search and only updated afterwards; the keyword is
		// passed on each time.
		if(searchAdapter == null)
		{
			searchAdapter = new FileIndexAdapter(getActivity() , searchResults , getHandler() , 0 , mPresenter);
			searchAdapter.setKeyWord(part);
			searchListView.setAdapter(searchAdapter);
		}
		else
		{
			searchAdapter.setKeyWord(part);
			searchAdapter.updateListNotify(searchResults);
		}
		if(!TextUtils.isEmpty(part))
		{
			updateSearchResultView();
		}
		else
		{
			searchListView.setVisibility(View.VISIBLE);
			searchNoResultView.setVisibility(View.GONE);
		}

		refreshSelectionState();
	}

	/**
	 * Shows the list when there are hits. Otherwise it shows the no-result view with the keyword
	 * in its prompt; the empty click listener makes that view take taps itself.
	 */
	private void updateSearchResultView() 
	{
		if(searchResults != null && searchResults.size() > 0) 
		{
			searchListView.setVisibility(View.VISIBLE);
			searchNoResultView.setVisibility(View.GONE);
		}
		else
		{
			searchListView.setVisibility(View.GONE);
			searchNoResultView.setVisibility(View.VISIBLE);
			searchNoResultView.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
				}
			});
			String promptContent = String.format(APP.getString(R.string.search_no_data), searchKeyword);
			promptText.setText(promptContent);
		}
		
		
	}

	/**
	 * Chooses a reader by type; nothing is opened when toastSdcard returns true. CHM and HTML go
	 * to the HTML browser. PDF needs its plugin: if it is missing, a download prompt appears; if
	 * an update exists, a dialog decides. Event 11 starts the plugin flow, any other event except
	 * 1 opens with the installed plugin, and 1 does nothing. Office files need their plugin,
	 * notebooks of version 1 or lower open in the notebook reader, and everything else opens in
	 * the TXT reader.
	 */
	private void openBookItem(final BookFileItem book) 
	{
		if(!Util.toastSdcard())
		{
			Class<?> mActivityReaderClass = null;
			if(!book.isCHM() && !book.isHTML())
			{
				if(book.isPDF()) 
				{
					boolean isInstalled = PluginManager.isInstall("pluginwebdiff_pdf");

					if(!isInstalled) 
					{
						LocalFileManager.getInstance().confirmToDownloadPDFPlugin(getActivity());
						return;
					}

					boolean hasNewPlugin = SlideManager.getInstance().isPdfNeedUpdate();
					if(hasNewPlugin) 
					{
						final ArrayMap<String, String> map = new ArrayMap<String, String>();
						String content = APP.getString(R.string.tip_confirm_update_pdf);
						APP.showDialog(APP.getString(R.string.update_tip), content, R.array.alert_btn_d, new IDefaultFooterListener() 
						{
							@Override
							public void onEvent(int which , Object obj)
							{
								if(which != 1) 
								{
									if(which == 11) 
									{
										map.put("tg", "1");
										Plugin.startPluginPDF(APP.getCurrActivity());
									} 
									else
									{
										map.put("tg", "0");
										try 
										{
											PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
											String className = "com.torbedor.iReader.PDF2.ui.ActivityPDF2";
											// The PDF reader class is loaded by name after loading
											// the plugin; if loading fails, opening is abandoned.
											Class<?> pdfClass = IreaderApplication.getInstance().getClassLoader().loadClass(className);
											LocalFileManager.getInstance().openBookFix(getActivity() , book.getBookType(), book.getFullPath(), pdfClass);
											pendingFileImportCheck = true;
										} 
										catch (Throwable e)
										{
											e.printStackTrace();
										}
									}
								}
							}
						}, null );

						return;
					}

					try 
					{
						PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
						String className = "com.torbedor.iReader.PDF2.ui.ActivityPDF2";
						mActivityReaderClass = IreaderApplication.getInstance().getClassLoader().loadClass(className);
					} 
					catch (Throwable e) 
					{
						e.printStackTrace();
						return;
					}
				}
				else 
				{
					if(book.isOffice()) 
					{
						if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) 
						{
							BookshelfJumper.tryOfficePlugin();
							return;
						}

						OfficeManager.openBook(book.getAbsolutePath(), 4);
						pendingFileImportCheck = true;
						return;
					}
					else if(book.isHWN())
					{
						String filePath = book.getFullPath();
						NoteInfo note = NoteEngine.parseNoteInfo(filePath);
						// Notebooks newer than version 1 get the version error dialog; if the file
						// cannot be parsed, nothing opens.
						if(note != null && note.mVersion <= 1)
						{
							ActivityBookBrowserNotebook.startNotebook(getActivity(), filePath);
							pendingFileImportCheck = true;
						}
						else if(note != null)
						{
							ShelfDialogs.onOpenNotebookVersionError((ActivityBase) getActivity(), filePath, note.mBookId, note.mName);
						}
						return;
					}
					else
					{
						mActivityReaderClass = Activity_BookBrowser_TXT.class;
					}
				}
			} 
			else
			{
				mActivityReaderClass = Activity_BookBrowser_HTML.class;
			}

			LocalFileManager.getInstance().openBookFix(getActivity(), book.getBookType(), book.getFullPath(), mActivityReaderClass);
		}
	}
	
	/**
	 * Animates the search field in from its right edge. The pivot is the field's width, or the
	 * display width minus 106dp before the field has been measured. The sort icon slides 60dp
	 * right. After 200ms the search icon hides. After 300ms the sort icon and title hide, the
	 * keyboard opens and the bar recounts.
	 */
	private void showSearchBar()
	{
		final View upView = mToolbar.findViewById(R.id.menu_local_search_id);
		searchEdit.setText("");
		searchLayout.setVisibility(View.VISIBLE);
		searchMode = true;

		int top = searchEdit.getWidth() <= 0 ? DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 106) : searchEdit.getWidth();

		ObjectAnimator animRight = ObjectAnimator.ofFloat(searchEdit, "scaleX", 0 , 1);
		searchEdit.setPivotX(top);
		searchEdit.setPivotY(0f);
		animRight.setDuration(300);
		animRight.setInterpolator(new DecelerateInterpolator());
		animRight.start();
		final View rightView = mToolbar.findViewById(R.id.menu_local_sort_id);
		ObjectAnimator animRightButton = ObjectAnimator.ofFloat(rightView, "translationX", 0 , Util.dipToPixel(getContext(), 60));
		animRightButton.setDuration(330);
		animRightButton.start();
		ObjectAnimator animText = ObjectAnimator.ofFloat(searchLayout, "alpha", 0 , 1);
		animText.setDuration(300);
		animText.start();

		ObjectAnimator animCancel = ObjectAnimator.ofFloat(searchButton, "alpha", 0 , 1);
		animCancel.setDuration(300);
		animCancel.start();
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run()
			{
				upView.setVisibility(View.INVISIBLE);

			}
		} , 200);
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run()
			{
				rightView.setVisibility(View.INVISIBLE);
				titleView.setVisibility(View.INVISIBLE);
				showSoftKeyboard();
				refreshSelectionState();
			}
		} , 300);

	}

	/**
	 * Runs only while the search layout is shown. It plays the reverse animations, restores the
	 * toolbar items and pager, and hides the search views. It leaves search mode and recounts
	 * against the pager. The delayed text clear triggers afterTextChanged, so filterSearch("")
	 * runs once more.
	 */
	private void hideSearchBar() 
	{
		if(searchLayout != null && searchLayout.isShown())
		{
		ObjectAnimator animRight = ObjectAnimator.ofFloat(searchEdit, "scaleX",  1, 0);
		searchEdit.setPivotX(searchEdit.getWidth());
		searchEdit.setPivotY(0f);
		animRight.setDuration(300);
		animRight.setInterpolator(new DecelerateInterpolator());
		animRight.start();

		final View rightView = mToolbar.findViewById(R.id.menu_local_sort_id);
		ObjectAnimator animRightButton = ObjectAnimator.ofFloat(rightView, "translationX" , Util.dipToPixel(getContext(), 50), 0);
		animRightButton.setDuration(240);
		animRightButton.start();
		ObjectAnimator animText = ObjectAnimator.ofFloat(searchLayout, "alpha", 1 , 0);
		animText.setDuration(300);
		animText.start();

		getHandler().postDelayed(new Runnable() 
				  {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(searchEdit.getText())) {
							searchEdit.setText("");
						}
						searchLayout.setVisibility(View.GONE);
					}
				},300);

		rightView.setVisibility(View.VISIBLE);
		View menuSearch = mToolbar.findViewById(R.id.menu_local_search_id);
		menuSearch.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		fileIndexAdapter.notifyDataSetChanged();
		searchNoResultView.setVisibility(View.GONE);
		searchListView.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		searchMode = false;
		hideSoftKeyboard();
		refreshSelectionState();
		}
	}
	
	/**
	 * Also stores the InputMethodManager; hideSoftKeyboard does nothing until this has run once.
	 */
	private void showSoftKeyboard()
	{
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(searchEdit, 0);
	}
	
	private void hideSoftKeyboard()
	{
		if(inputMethodManager == null || searchEdit == null) 
		{
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		if(searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused()) 
		{
			searchEdit.clearFocus();
		}
	}

	/**
	 * The empty state shows its "initial" variant and hides the search variant.
	 */
	private void showEmptyState() 
	{
		emptyView.setVisibility(View.VISIBLE);
		emptyView.findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
		emptyView.findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 处理物理按键返回键
	 */
	@Override
	public boolean onBackPress()
	{
		// Returns false, leaving the back key to the default handling, only when neither search
		// mode nor wifi-send mode applies.
		if(searchMode) 
		{
			hideSearchBar();
		} 
		else if(mPresenter.isWifiSendbook())
		{
			showExitDialog();
		}
		else
			return false;
		
		return true;
	}

	/**
	 * On the visible local page the adapter's checked count is used and cached. Otherwise it
	 * counts checked, named, non-title items whose mUploadStatus is 0 or 4. It counts indexItems
	 * while the pager shows and searchResults while search shows, and caches the result in
	 * indexSelectedCount.
	 */
	private int countSelected() 
	{
		int result = 0 ;
		if(viewPager.getVisibility() == View.VISIBLE && tabIndex == TAB_LOCAL && fileLocalAdapter != null) 
		{
			localSelectedCount = fileLocalAdapter.mCheckedCount;
			return localSelectedCount;
		}

		ArrayList<FileIndexItem> data = null;
		if(viewPager.getVisibility() == View.VISIBLE) 
		{
			data = indexItems;
		}
		else
		{
			data = searchResults;
		}
		
		if(data != null) 
		{
			for (FileIndexItem item:data)
			{
				if (!item.isTitle() && !TextUtils.isEmpty(item.mFileName)  )
				{
					if(item.mSelect && (item.mUploadStatus == 0 || item.mUploadStatus == 4))
					{// 计算有效选中
						result ++;
					}
				}
			}
			indexSelectedCount = result;
			result = indexSelectedCount;
		}
		return result;
	}

	/**
	 * Counts the items the select-all toggle could check. On the pager the current adapter reports
	 * it. In search, non-title hits count if their upload status is 0 or 4 in wifi-send mode, or
	 * if they are not imported otherwise.
	 */
	private int countSelectable()
	{
		int result = 0 ;
		if(viewPager.getVisibility() == View.VISIBLE) 
		{
			if(tabIndex == TAB_INDEX) 
			{
				if(fileIndexAdapter != null)
				{
					result = fileIndexAdapter.getCanSelectCount();
				}
			}
			else
			{
				if(fileLocalAdapter != null) 
				{
					result = fileLocalAdapter.getCanSelectSize();
				}
			}
		}
		else
		{
			int len = searchResults != null ? searchResults.size() : 0;
			
			for (int i = 0; i < len; i++) 
			{
				FileIndexItem item = searchResults.get(i);
				if(!item.isTitle()) 
				{
					if(mPresenter.isWifiSendbook()) 
					{
						if(item.mUploadStatus == 0 || item.mUploadStatus == 4) 
						{
							result ++;
						}
					}
					else
					{
						if(!item.isImport()) 
						{
							result ++;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * On first use the lists are padded down 39dp and the bar slides in over 400ms, moving the
	 * title shader along. Transfer is over when the position passes the length, for example 6 of
	 * 5. The end state shows the fail count if it is non-zero and stops the icon animation;
	 * otherwise the text shows position/length.
	 */
	public void showSendBookBar(int currentPostion, int length, int failCount)
	{
		boolean notShowSending = wifiSendingView.getVisibility() != View.VISIBLE;
		if(notShowSending) 
		{

			int translationY = Util.dipToPixel(getActivity(), 39);
			fileIndexList.setPaddingTop(translationY);
			if (searchListView != null)
			{
				searchListView.setPaddingTop(translationY);
			}

			if (searchNoResultView != null)
			{
				searchNoResultView.setPadding(searchNoResultView.getPaddingLeft(), translationY, searchNoResultView.getPaddingRight(), searchNoResultView.getPaddingBottom());
			}
			final View shader = findViewById(R.id.title_shader);
			final int top = shader.getTop();
			wifiSendingView.setVisibility(View.VISIBLE);
			ValueAnimator anim = ValueAnimator.ofFloat(0 , mToolbar.getBottom() );
			anim.setDuration(400);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation) 
				{
					float value = (Float) animation.getAnimatedValue();
					float bottom = value + wifiSendingView.getBottom();
					wifiSendingView.setTranslationY(value);
					if(bottom > mToolbar.getBottom()) 
					{
						shader.setTranslationY(bottom - top);
					}
				}
			});
			anim.start();
			anim.addListener(new Animator.AnimatorListener() 
			{
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}

		final TextView tv = (TextView) wifiSendingView.findViewById(R.id.wifi_sending_text);
		TextView resoult = (TextView) wifiSendingView.findViewById(R.id.wifi_sending_resoult);
		final ImageView iv = (ImageView) wifiSendingView.findViewById(R.id.wifi_sending_icon);
		
		if(currentPostion > length)
		{
			tv.setText("传输结束");
			
			if(failCount == 0) 
			{
				resoult.setVisibility(View.GONE);
			}
			else
			{
				resoult.setVisibility(View.VISIBLE);
				resoult.setText(String.format("%s项传书失败" , failCount));
			}
			iv.setImageResource(R.drawable.wifi_sending_ok);
			iv.setTranslationY(0);
			if(sendingAnimator != null) 
			{
				sendingAnimator.cancel();
				sendingAnimator = null;
			}

		} 
		else
		{
			tv.setText(String.format("正在传输(%s/%s)" ,currentPostion , length));
			resoult.setVisibility(View.GONE);
			iv.setImageResource(R.drawable.wifi_sending_up);
			// The icon moves from 0 up to -9dp, jumps to +20dp, then rises back to 0 by the end of
			// each 800ms cycle. At value -15dp it sits at 20 - (-9 + 15) = 14dp.
			final int max = Util.dipToPixel(getResources(), 9);
			final int min = Util.dipToPixel(getResources(), 20);
			
			if(sendingAnimator == null) 
			{
				sendingAnimator = ValueAnimator.ofFloat(0 , -max - min);
				sendingAnimator.setDuration(800);
				sendingAnimator.setInterpolator(new LinearInterpolator());
				sendingAnimator.setRepeatCount(ValueAnimator.INFINITE);
				sendingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation) 
					{
						float value = (Float) animation.getAnimatedValue();
						
						if(value >= -max - 0) 
						{
							iv.setTranslationY(value);
						}
						else
						{
							iv.setTranslationY(min - (-max - value));
						}
					}
				});
				
				sendingAnimator.start();
			}
		}
	}
	/**
	 * Redraws the search and index adapters so that changed item fields, such as upload status,
	 * appear on screen.
	 */
	public void notifyDataSetChanged(List<FileIndexItem> fileItem)
	{
		if(searchAdapter != null) 
		{
			searchAdapter.notifyDataSetChanged();
		}
		if(fileIndexAdapter != null)
		{
			fileIndexAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * The fragment closes only on footer event 11; any other event leaves the wifi-send screen
	 * open.
	 */
	public void showExitDialog()
	{
		String title = getResources().getString(R.string.wifi_client_exit);
		String content = getResources().getString(R.string.wifi_client_exit_content);
		APP.showDialog(title,
					   content,
					   R.array.alert_btn_d,
					   new IDefaultFooterListener()
					   {
						   @Override
						   public void onEvent(int which , Object obj)
						   {
							   if (which == 11)
							   {
								   finish();
							   }
						   }
					   }, null);
	}
	/**
	 * Uses the activity's dialog controller; with no controller nothing is shown. Event 11 tells
	 * the presenter the failure was seen.
	 */
	public void showUploadFailDialog(String content){
		String title = getResources().getString(R.string.ask_tital);
		AlertDialogController controller = ((ActivityBase)getActivity()).getAlertDialogController();
		if(controller != null){
			controller.showDialog(getActivity() , content, title, R.array.shelf_sync_tip,false);
			controller.setListenerResult(new IDefaultFooterListener()
			{
				@Override
				public void onEvent(int which , Object obj)
				{
					if (which == 11)
					{
						mPresenter.onClickKnowFail();
					}
				}
			});
		}

	}
	/**
	 * Event 11 sends the whole list, duplicates included. Any other event unchecks the duplicates,
	 * resets their upload status to 0 and removes them, then sends the rest. If nothing is left,
	 * the list is only redrawn. The bar is recounted in every case.
	 */
	public void showUploadDumpEpub(String content , final ArrayList<FileIndexItem> fileItems , final ArrayList<FileIndexItem> dumList )
	{
			String title = getResources().getString(R.string.ask_tital);
			APP.showDialog(title, content, R.array.wifi_btns, new IDefaultFooterListener()
			{
				@Override
				public void onEvent(int which , Object obj)
				{
					if (which == 11)
					{
						mPresenter.onClickSendBook(fileItems , false);
					}
					else
					{
						for (FileIndexItem item: dumList)
						{
							item.mSelect = false;
							item.mUploadStatus = 0;
							fileItems.remove(item);
						}

						if (fileItems.size() > 0)
						{
							mPresenter.onClickSendBook(fileItems , false);
						} else
						{
							fileIndexAdapter.notifyDataSetChanged();
						}
					}

					refreshSelectionState();
				}
			}, null);


	}


	/**
	 * 全选
	 * @return
	 * 当前选中状态
	 */
	private int toggleSelectAllIndex()
	{
		// On the pager, it clears everything when the selectable count equals the cached index
		// count, and selects all otherwise. In search, the same test uses fresh counts against the
		// search adapter. It returns 0 after clearing and 1 otherwise.
		int selectedAll = 1;
		if(viewPager.getVisibility() == View.VISIBLE) 
		{

				int count = countSelectable();
				if (count == indexSelectedCount)
				{
					fileIndexAdapter.clearSelectedStateNotify();
					selectedAll = 0;
				} else
				{
					fileIndexAdapter.selectAll();
				}


		}
		else
		{
				if (searchAdapter != null)
				{
					int count = countSelectable();
					if (count == countSelected())
					{
						searchAdapter.clearSelectedStateNotify();
						selectedAll = 0;
					} else
					{
						searchAdapter.selectAll();
					}
				}

			}

		return selectedAll;
	}
	
	
	private int toggleSelectAllLocal()
	{
		// Same toggle for the local page, using the adapter's selectable size and
		// localSelectedCount. In search mode it acts on the search adapter instead.
		int selectedAll =1;
		if(viewPager.getVisibility() == View.VISIBLE)
		{

				int count = fileLocalAdapter.getCanSelectSize();
				if (count == localSelectedCount)
				{
					fileLocalAdapter.clearSelectedState();
					selectedAll = 0;
				} else
				{
					fileLocalAdapter.selectedAll();
				}
		}
		else
		{
				if (searchAdapter != null)
				{
					int count = countSelectable();
					if (count == countSelected())
					{
						searchAdapter.clearSelectedStateNotify();
						selectedAll = 0;
					} else
					{
						searchAdapter.selectAll();
					}
				}

			}
		return selectedAll;
	}

}
