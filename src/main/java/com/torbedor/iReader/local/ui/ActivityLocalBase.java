/*
 * Abstract base activity for browsing local book files: it scans one folder, or all of storage
 * recursively, with a FileScanTask and fills a FileLocalListAdapter from the Handler messages that
 * the scan and the file tasks send to handleMessage. Shared state is currentPath, imageSearchMode,
 * the two task fields and the adapter. loadPath cancels the previous scan and pending item
 * messages before it starts a new one. Closing the progress dialog stops both tasks. Sorting
 * reorders the adapter list in place and saves the chosen type under "fileSortType", which every
 * task start also reads, defaulting to 2. This class never assigns fileAdapter or listView and
 * never calls initViews, so a subclass must do all three before they are used.
 */
package com.torbedor.iReader.local.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;

import app.book.LabelCallListener;
import app.book.LabelCallBackListener;
import app.book.SearchItemListener;
import com.torbedor.iReader.local.filelocal.FileLocalGridAdapter;
import com.torbedor.iReader.local.filelocal.FileLocalListAdapter;
import com.torbedor.iReader.local.filelocal.FileLocalListView;

import app.scan.AddToShelfTask;
import app.scan.DeleteFilesTask;
import app.scan.FileScanTask;
import app.scan.BaseFileTask;

import ui.filepicker.LocalPathPopup;
import ui.filepicker.FileScanDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地书籍浏览 - 基类，负责文件扫描，标签化…等通用接口
 */
public abstract class ActivityLocalBase extends ActivityBase implements LabelCallListener, LabelCallBackListener {

    /**
     * Display modes are consecutive ints: edit is 1 and normal is 2.
     */
    public static final int MODE_DISPLAY_EDIT = 1;
    public static final int MODE_DISPLAY_NORMAL = MODE_DISPLAY_EDIT + 1;

    protected static final String BOOKSHELF_TAG = "ireader_torbedor_bookShelf";

    /**
     * Local modes are 1 for browse, 2 for search and 3 for sort, each derived from
     * MODE_LOCAL_BROWSE.
     */
    protected static final int MODE_LOCAL_BROWSE = 1;
    protected static final int MODE_LOCAL_SEARCH = MODE_LOCAL_BROWSE + 1;
    protected static final int MODE_LOCAL_SORT = MODE_LOCAL_BROWSE + 2;

    /**
     * Starts empty and is replaced by the "openPath" intent extra in onCreate. The path popup and
     * message 807 update it, and it is also the key into positionMap.
     */
    protected String currentPath = "";

    public abstract void setSelection(int position);

    /**
     * Empty hook that subclasses may override; it does nothing here.
     */
    public void changeAliquot_EX(int size) {
    }

    public abstract void setListOnItemListener();

    protected TextView pathView;
    protected TextView backView;
    protected FileLocalListView listView;

    /**
     * Set to false in onCreate and handed to the path popup and the scan dialog. Whether loadPath
     * recurses comes from its own argument, not from this field.
     */
    protected boolean recursiveEnabled;
    protected FileLocalListAdapter fileAdapter;
    /**
     * Remembered list position for each directory path, read by showItems; no code here writes to
     * it.
     */
    protected Map<String, Integer> positionMap;

    /**
     * Only one folder scan runs at a time, because loadPath stops this task before replacing it.
     */
    protected FileScanTask searchTask;
    /**
     * Holds whichever DeleteFilesTask or AddToShelfTask was started last. Message 806 reads its
     * success count.
     */
    protected BaseFileTask sortTask;
    /**
     * Extension filter passed on every navigation reload. It is never assigned here, so it stays
     * null unless a subclass sets it.
     */
    protected String[] extFilter;
    protected FileItem currentItem;
    private ProgressDialogHelper progressHelper;
    protected ZYDialog labelDialog;
    private ZYDialog scanDialog;
    protected FileLocalGridAdapter labelAdapter;
    protected LinearLayout headFastLayout;
    /**
     * Set to true by message 809 when arg1 is 1. While it is true, message 807 no longer changes
     * the shown path, and navigateUp reloads currentPath instead of moving to the parent.
     */
    protected boolean imageSearchMode;
    /**
     * Uptime in milliseconds of the last search update forwarded to the handler; used to throttle
     * updates to one per 300 ms.
     */
    protected long lastSearchUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记录文件夹目录的位置
        positionMap = new HashMap<String, Integer>();
        Intent data = getIntent();

        if (data != null)
            currentPath = data.getStringExtra("openPath");

        recursiveEnabled = false;
        // The one progress dialog that both showProgress overloads and both hide methods share.
        progressHelper = new ProgressDialogHelper(ActivityLocalBase.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the header views, so it must run after the layout is set. The back label goes up one
     * folder and the path label opens the folder tree popup.
     */
    protected void initViews() {
        headFastLayout = (LinearLayout) findViewById(R.id.file_local_head_fast);
        pathView = (TextView) findViewById(R.id.local_path);
        pathView.setText(currentPath);
        backView = (TextView) findViewById(R.id.local_back);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });
        pathView.setOnClickListener(pathClickListener);
    }

    /**
     * The parent is looked up before the mode check, but it is used only outside image search. For
     * example, "/sdcard/Books" loads "/sdcard", while from "/sdcard" the parent is "/", so the
     * activity closes.
     */
    protected void navigateUp() {
        String path = getParentPath();
        // A recursive image search leaves currentPath on the folder it started from, so the first
        // step back reloads that folder non-recursively and leaves image mode.
        if (imageSearchMode) {
            loadPath(currentPath, extFilter, false);
            imageSearchMode = false;
        } else {
            if (path != null && !path.equals("") && !path.equals("/")) {
                loadPath(path, extFilter, false);
            } else {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // Drops any pending message with what 3 from the shared handler so that it is not
        // delivered after the activity closes.
        getHandler().removeMessages(3);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the activity directly. Moving up a folder only happens through the back
            // label or the toolbar navigation.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first, and the normal dispatch runs only when mControl does not
        // consume it.
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Called by the scan for each file it finds, with the running total. Message 798 updates the
     * progress count, and message 799 adds the item, but only when an adapter exists.
     */
    protected SearchItemListener searchListener = new SearchItemListener() {
        @Override
        public void onSearchItem(FileItem item, int searchSize) {
            long nowTime = SystemClock.uptimeMillis();
            // Calls within 300 ms of the last forwarded one are skipped entirely, so neither the
            // count nor the item is sent. With calls at 0, 120 and 350 ms after a forwarded one,
            // only the call at 350 ms goes through. The first call always passes, because
            // lastSearchUpdate starts at 0.
            if (nowTime - lastSearchUpdate > 300) {
                setDialogParam(1);
                Message msg = getHandler().obtainMessage();
                msg.arg1 = searchSize;
                msg.what = 798;
                getHandler().sendMessage(msg);
                lastSearchUpdate = nowTime;
                if (fileAdapter != null) {
                    msg = getHandler().obtainMessage();
                    msg.what = 799;
                    msg.obj = item;
                    msg.arg1 = searchSize;
                    getHandler().sendMessage(msg);
                }
            }
        }
    };

    /**
     * Builds a breadcrumb popup by walking from currentPath up through its parents. Picking an
     * entry loads that folder.
     */
    protected View.OnClickListener pathClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String root = StorageUtil.getStorageDir();
            final LocalPathPopup pop = new LocalPathPopup(BasePopupWindow.getLayout(getApplicationContext(),
                                                                                    R.layout.file_local_path_tree),
                                                          null,
                                                          getApplication(),
                                                          recursiveEnabled);
            File file = new File(currentPath);
            int max = 0;

            boolean flag = file.exists();
            // Levels count down from 1 for each ancestor added, and max ends at 1 minus the number
            // of entries. For example, "/sdcard/Books/a" with a storage root of "/sdcard/" adds a
            // at 1, Books at 0 and sdcard at -1, and max is -2.
            int lever = 1;
            while (flag) {
                String currPath = file.getAbsolutePath();
                // The trailing slash gives every path the same form for the checks against "/" and
                // the storage root.
                if (!currPath.endsWith("/"))
                    currPath += "/";
                // The filesystem root itself is never added as an entry.
                if (currPath.equals("/"))
                    break;
                LocalPathPopup.PathItem item = new LocalPathPopup.PathItem();
                item.isRoot = false;
                item.itemName = file.getName();
                item.itemLever = lever;
                item.itemPath = currPath;
                pop.addItems(item, true);
                file = file.getParentFile();
                // The walk also stops as soon as a parent is missing or does not exist.
                flag = file != null && file.exists();
                max = --lever;
                // The storage root is added before the loop breaks, so it is always the last entry
                // when it is reached.
                if (currPath.equals(root))
                    break;
            }
            pop.setOnItemClickListener(new LocalPathPopup.OnRecItemListener() {

                @Override
                public void onRecItem(LocalPathPopup.PathItem item) {
                    pop.dismiss();
                    String itemPath = item.itemPath;
                    // If the chosen folder has vanished since the popup was built, it falls back
                    // to the book directory.
                    if (!new File(itemPath).exists())
                        itemPath = PATH.getBookDir();
                    currentPath = itemPath;
                    pathView.setText(currentPath);
                    pathView.invalidate();
                    loadPath(itemPath, extFilter, false);
                }
            });
            // init runs before setMax and showAsDropDown, and the popup drops down below the fast
            // header.
            pop.init();
            pop.setMax(max);
            pop.showAsDropDown(headFastLayout);
        }
    };
    /**
     * Posted after each added item so the list refresh runs on a later handler turn.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Receives progress, item and path messages from the scan and file tasks and from
     * searchListener. Any code not handled here goes to the superclass handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 798:
                // Image browsing shows its own progress text; both texts format the running total
                // from arg1 into HTML.
                if (this instanceof ActivityLocalImage) {
                    showProgress(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr_image), msg.arg1)));
                } else {
                    showProgress(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr), msg.arg1)));
                }

                break;
            case 806:
                // Sets the checked count to the number of items the last file task handled
                // successfully, refreshes the list and closes the progress dialog.
                fileAdapter.changeCheckedCount(sortTask.mItemSuccessCount);
                fileAdapter.notifyDataSetChanged();
                hideProgressDialog();
                break;
            case 805:
                // arg1 carries the number of books added to the shelf for the toast.
                APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf), msg.arg1)));
                hideProgressDialog();
                break;

            case 799:
                FileItem item = (FileItem) msg.obj;
                fileAdapter.addItem(item);
                getHandler().post(refreshRunnable);
                break;

            case 804:
                // ArrayList.remove uses equals, so this removes an entry only when FileItem's
                // equals matches a new item built from the same path string.
                FileItem delItem = new FileItem(new File((String) msg.obj));
                if (fileAdapter != null) {
                    if (fileAdapter.getItems() != null)
                        fileAdapter.getItems().remove(delItem);
                    fileAdapter.notifyDataSetChanged();
                }
                break;

            case 803:
                FileItem addItem = new FileItem(new File((String) msg.obj));
                // Items added by path start unselected.
                addItem.mSelected = false;
                if (fileAdapter != null) {
                    fileAdapter.addItem(addItem);
                    fileAdapter.notifyDataSetChanged();
                }
                break;

            case 807:
                // During an image search the shown path stays on the folder to return to, and scan
                // path updates are ignored.
                if (!imageSearchMode) {
                    currentPath = (String) msg.obj;
                    pathView.setText(currentPath);
                    pathView.invalidate();
                }

                break;
            case 809:
                String tip = (String) msg.obj;
                // arg1 == 1 turns on image search mode and swaps the given tip for the image
                // search text.
                if (msg.arg1 == 1) {
                    imageSearchMode = true;
                    tip = this.getResources().getString(R.string.tip_serch_image);
                }
                showProgress(tip);
                break;

            case 810:
                fileAdapter.notifyDataSetChanged();
                break;
            // Consumed with no action, so it never reaches the superclass handler.
            case 813:
                break;
            default:
                ret = false;
                break;
        }

        if (!ret) {
            ret = super.handleMessage(msg);
        }
        return ret;
    }

    /**
     * Stale messages 802 and 799 are removed first so that items from the previous scan cannot
     * land in the new list. If the storage card or the folder cannot be read, a toast is shown;
     * the old scan has already been stopped, but the list is left as it was.
     */
    protected void loadPath(String path, String[] extFilter, boolean recursive) {
        getHandler().removeMessages(802);
        getHandler().removeMessages(799);
        if (searchTask != null) {
            searchTask.stop();
        }
        File file = new File(path);

        if (StorageUtil.hasSdcard() && file.exists() && file.canRead()) {
            clearAdapterItems();
            sortTask = null;
            searchTask = null;
            searchTask = new FileScanTask(path, getHandler(), extFilter, recursive);
            searchTask.setSearchItemListener(searchListener);
            // The scan starts with the saved sort type, defaulting to 2.
            searchTask.startRun(SPHelper.getInstance().getInt("fileSortType", 2));
        } else {
            APP.showToast(R.string.file_no_can_read_dir);
        }
    }

    /**
     * Runs a DeleteFilesTask over the adapter's current items and replaces sortTask, using the
     * saved sort type.
     */
    protected void startSortTask() {
        this.getHandler().removeMessages(802);
        sortTask = null;
        sortTask = new DeleteFilesTask(fileAdapter.getItems(), getHandler());
        sortTask.startRun(SPHelper.getInstance().getInt("fileSortType", 2));
    }

    /**
     * Runs an AddToShelfTask over the adapter's current items and replaces sortTask.
     */
    protected void startRefreshTask() {
        getHandler().removeMessages(802);
        sortTask = null;
        sortTask = new AddToShelfTask(fileAdapter.getItems(), getHandler());
        sortTask.startRun(SPHelper.getInstance().getInt("fileSortType", 2));
    }

    /**
     * 显示文件列表，并恢复当前目录记录的位置
     */
    protected void showItems(ArrayList<FileItem> items) {
        // Replaces the list, clears selections and scrolls to the position saved for currentPath,
        // or to 0 if none is saved.
        setDialogParam(1);
        if (fileAdapter != null) {
            fileAdapter.setItems(items);
            fileAdapter.clearSelectedState();
            fileAdapter.notifyDataSetChanged();
        }
        Integer pos = positionMap.get(currentPath);
        setSelection(pos == null ? 0 : pos);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item keeps the options menu from being empty, so opening it reaches
        // onMenuOpened, which shows the custom sort window instead.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    /**
     * Sets the items to null rather than an empty list, which is why sortItems and message 804
     * check getItems() for null.
     */
    protected void clearAdapterItems() {
        if (fileAdapter != null) {
            fileAdapter.setItems(null);
        }
    }

    /**
     * 得到父目录路径
     */
    synchronized protected String getParentPath() {
        File file = new File(currentPath);
        File parentFile = file.getParentFile();
        String parentPath = null;
        if (parentFile != null && parentFile.exists() && parentFile.canRead()) {
            parentPath = parentFile.getAbsolutePath();
        }
        return parentPath;
    }

    /**
     * Runs from the progress dialog's dismiss listener, so closing the progress dialog cancels
     * both the scan and the file task.
     */
    private void stopTasks() {
        LOG.I("LOG", "------------clearThread----------------");
        if (sortTask != null) {
            sortTask.stop();
        }
        if (searchTask != null) {
            searchTask.stop();
        }
    }

    /**
     * Called back by the scan dialog. It closes the dialog and, only when at least one format is
     * given, scans the whole storage recursively with those formats as the filter.
     */
    @Override
    public void onScan(String[] formats) {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        if (formats != null && formats.length != 0)
            loadPath(StorageUtil.getStorageDir(), formats, true);
    }

    protected void reload() {
        setDialogParam(1);
        this.loadPath(currentPath, extFilter, false);
    }

    /**
     * Returning false keeps the system menu hidden, and the custom sort window is shown instead.
     */
    @Override
    public boolean onMenuOpened(final int featureId, Menu menu) {
        showSortMenu();
        return false;
    }

    /**
     * Works as a toggle: when mControl cannot show a menu, the window with id 900000000 is
     * dismissed; otherwise a four-column menu is shown under that same id. Menu ids 1 to 3 set the
     * list's sort type and then sort the items.
     */
    private void showSortMenu() {
        if (!mControl.canShowMenu()) {
            mControl.dissmiss(900000000);
        } else if (mControl.canOpenMenu()) {
            WindowMenu mWindowMenu = new WindowMenu(getApplicationContext());
            mWindowMenu.setCol(4);
            mWindowMenu.setMenus(IMenu.initLoaclMenu());
            mWindowMenu.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onLongClickItem(MenuItem item, View v) {
                }

                @Override
                public void onClickItem(MenuItem item, View v) {
                    if (item != null) {
                        switch (item.mId) {
                            case 1:
                                listView.setSortType(1);
                                sortItems(1);
                                break;
                            case 2:
                                listView.setSortType(2);
                                sortItems(2);
                                break;
                            case 3:
                                listView.setSortType(3);
                                sortItems(3);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            mControl.show(900000000, mWindowMenu);
        }
    }

    /**
     * The adapter's list is sorted in place: 1 sorts by name and 3 by time, both after
     * removeByFast; 2 sorts by type only when the saved type is not already 2. For example, with 2
     * saved, picking 2 returns at once without refreshing or saving, while with 1 saved, picking 2
     * sorts by type and saves 2. Any other value skips sorting but still refreshes and saves.
     */
    synchronized protected void sortItems(int sortType) {
        if (fileAdapter != null) {
            ArrayList<FileItem> items = null;
            switch (sortType) {
                case 1:
                    fileAdapter.removeByFast();
                    items = fileAdapter.getItems();
                    if (items != null)
                        Collections.sort(items, new FileItem.NameComparator());
                    break;
                case 3:
                    fileAdapter.removeByFast();
                    items = fileAdapter.getItems();
                    if (items != null)
                        Collections.sort(items, new FileItem.TimeComparator());
                    break;
                case 2:
                    if (SPHelper.getInstance().getInt("fileSortType", 2) != 2) {
                        items = fileAdapter.getItems();
                        if (items != null)
                            Collections.sort(items, new FileItem.TypeComparator());
                    } else
                        return;
                    break;
            }
            fileAdapter.notifyDataSetChanged();

            SPHelper.getInstance().setInt("fileSortType", sortType);
        }
    }

    /**
     * Opens the letter grid used to jump through the list. A dialog that is already showing is
     * left alone, and a new one is built only while the field is null.
     */
    @Override
    public void onLabelCallBack() {
        if (labelDialog != null && labelDialog.isShowing())
            return;
        if (labelDialog == null) {
            labelAdapter = new FileLocalGridAdapter(APP.getAppContext());
            labelAdapter.setAdapterFileLocal(fileAdapter);
            View view = buildLabelGridView(labelAdapter);

            labelDialog = ZYDialog.newDialog(ActivityLocalBase.this).setBackgroundResource(R.color.transparent)
                                  .setGravity(Gravity.CENTER).setContent(view)
                                  .setOnZYItemClickListener(new OnZYItemClickListener() {
                                      @Override
                                      public void onItemClick(ZYDialog dialog,
                                                              AdapterView<?> parent,
                                                              View view,
                                                              int position,
                                                              long id) {
                                          // The tapped label is looked up in the grid adapter for
                                          // the list position where its entries start, and the
                                          // list scrolls there.
                                          String name = (String) labelAdapter.getItem(position);
                                          int startPosition = labelAdapter.isExist(name);
                                          labelDialog.dismiss();
                                          setSelection(startPosition);
                                      }

                                  })
                                  .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                      @Override
                                      public void onDismiss(DialogInterface dialog) {
                                          // Clearing both fields on dismiss lets the next call
                                          // rebuild the dialog with a fresh grid adapter.
                                          labelDialog = null;
                                          labelAdapter = null;
                                      }
                                  }).setCanceledOnTouchOutside(true).create();
            labelDialog.show();
        }
    }

    /**
     * Inflates the label grid with 5 dp spacing. It uses 7 columns in landscape and 4 in portrait,
     * and any other orientation keeps the layout's own column count.
     */
    private View buildLabelGridView(FileLocalGridAdapter adapterFast) {
        View view;
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(APP.getAppContext())
                                                        .inflate(R.layout.file_grid_fast, null);
        int padding = Util.dipToPixel(this, 5);
        GridView gridview = (GridView) viewGroup.findViewById(R.id.gridview_label);
        gridview.setVerticalSpacing(padding);
        gridview.setHorizontalSpacing(padding);
        gridview.setGravity(Gravity.CENTER);
        gridview.setVerticalScrollBarEnabled(false);
        gridview.setAdapter(adapterFast);

        if (APP.getAppContext().getResources()
               .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) // 横屏显示列数
            gridview.setNumColumns(7);
        else if (APP.getAppContext().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) // 竖屏显示列数
            gridview.setNumColumns(4);
        ZYDialog.setTagOnZYItemClick(gridview);
        view = viewGroup;
        return view;
    }

    /**
     * Every show installs a dismiss listener that stops the running tasks.
     */
    protected void showProgress(String tips) {
        progressHelper.showDialog(tips, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                stopTasks();
            }
        });
    }

    protected void hideProgress() {
        progressHelper.dismissDialog();
    }

    /**
     * Same as the String overload; the text is passed on through toString().
     */
    protected void showProgress(CharSequence tips) {
        progressHelper.showDialog(tips.toString(), new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                stopTasks();
            }
        });
    }

    public void hideProgressDialog() {
        progressHelper.dismissDialog();
    }

    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        // Quick repeated taps are ignored, and the click is still reported as handled.
        if (!Util.inQuickClick()) {
            int scanType = 0;
            String[] formats = null;
            switch (item.getItemId()) {
                case R.id.menu_local_image_scan_more_id:
                    showScanDialog();
                    break;
            }
            if (scanType != 0 && formats.length != 0)
                return super.onToolMenuItemClick(item);
        }
        return true;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.file_title_manager);
        mToolbar.inflateMenu(R.menu.menu_local_image);
    }

    @Override
    public void onNavigationClick(View view) {
        navigateUp();
    }

    /**
     * Builds the scan dialog only when none exists: it drops in at the top right, below the title
     * bar, with the background dimmed to half. Dismissing it clears the field, so the next call
     * rebuilds it.
     */
    private void showScanDialog() {
        FileScanDialog mScanViewHelper = new FileScanDialog(getApplicationContext(),recursiveEnabled);
        mScanViewHelper.setListenerScan(this);
        if (scanDialog == null) {
            scanDialog = ZYDialog.newDialog(ActivityLocalBase.this)
                                 .setTheme(R.style.search_Dialog)
                                 .setWindowFormat(PixelFormat.TRANSLUCENT)
                                 .setAnimationId(R.style.pop_top_in_animation)
                                 .setGravity(Gravity.TOP | Gravity.RIGHT)
                                 .setTransparent(true)
                                 .setDimAmount(0.5f)
                                 .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                                 .setContent(mScanViewHelper.getContentView())
                                 .setOffsetX(Util.dipToPixel2(this,8))
                                 .setOffsetY(getResources().getDimensionPixelSize(R.dimen.general_titlebar_height))
                                 .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                                     @Override
                                     public boolean onKeyCallback(ZYDialog dialog,
                                                                  int keyCode,
                                                                  KeyEvent event) {
                                         boolean dispatchKey = false;
                                         // Only the release of the MENU key closes the dialog and
                                         // is consumed; the press and any other key pass through.
                                         if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                                             scanDialog.dismiss();
                                             dispatchKey = true;
                                         }
                                         return dispatchKey;
                                     }

                                 })
                                 .create();

            scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    scanDialog = null;
                }
            });
        }
        scanDialog.show();
    }
}
