/*
 * Runs the reading screen's side panel of bookmarks, chapters and notes. tryLoad or tryLoadCHMList
 * builds the panel window once, reuses it on later calls, fills the list adapters and passes taps
 * and long presses to the ItemEventListener. The mark and note context menus lead to
 * deleteMarkOrNote, confirmClear and openIdeaDialog, which update local storage, the cloud sync
 * queue and the ideas manager. The panel's bottom buttons reach downloadChapters and exportNotes
 * through the chapNoteListener field. The fields book, renderConfig, chapListWindow, the adapters
 * and noteWindow are set by a load call and read by most other methods, so a load must run first.
 */
package app.reader.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.TemplateRenderer;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.net.HttpConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChapterListController {
    /**
     * Set by each load call. The delete, clear, edit, download and export paths all read it, so
     * they work only after tryLoad or tryLoadCHMList has run.
     */
    private AbstractBook book;
    /**
     * Assigned only in tryLoad. It supplies the window colors and the list font color for book
     * types other than 3, 4 and 12.
     */
    private RenderConfig renderConfig;

    private ViewGroup chapListPager;
    /**
     * Adapter of the chapter pager: a TreeChapterAdapter for mType 3, otherwise a
     * ChapterListAdapter. The click listeners, the download path and the reuse branch of tryLoad
     * act on this field.
     */
    private BaseListAdapter listAdapter;

    /**
     * chm 专用
     */
    private TreeChapterAdapter chmChapterAdapter;

    private ViewGroup markListPager;
    /**
     * Adapter of the bookmark pager. The single-delete and clear-all paths remove rows from it and
     * then refresh the empty view.
     */
    private BookMarkAdapter markAdapter;

    /**
     * Built on the first load and kept afterwards. updateEmptyView calls into it, so it must be
     * assigned before any list is set up.
     */
    private WindowUIChapList chapListWindow;
    /**
     * Created only by tryLoad, so it stays null after tryLoadCHMList alone; that is why several
     * note paths check it before use.
     */
    private ChapNotesPanel noteWindow;
    private IdeaManager ideaManager;
    private ViewGroup rootView;
    /**
     * Dialog of the latest context menu. deleteMarkOrNote, confirmClear and openIdeaDialog dismiss
     * it before they act.
     */
    private AlertDialog dialog;
    /**
     * Helper of the most recently built list dialog. Each menu replaces it; its click listener and
     * onConfigurationChanged read it.
     */
    private ListDialogHelper listDialogHelper;
    private Activity activity;

    /**
     * HTML block that buildNoteHtml renders once per note, replacing the $$-delimited chaptername,
     * time, source and note markers.
     */
    private String noteTemplate = "<div style=\"font-size:10pt;padding:0 1em;\">" +
            "<div style=\"border-bottom:1px dotted #ebebeb; padding:0.6em 0\">" +
            "<div style=\"color:#999; font-size:9pt; margin-left:-11px; margin-bottom:5px; position:relative\">" +
            "<em style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">●</em>$$chaptername$$" +
            "<span class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span></div>" +
            "<div>" +
            "<div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">原文：</span>$$source$$</div>" +
            "</div>" +
            "<div>" +
            "<div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">想法：</span>$$note$$</div>" +
            "</div>" +
            "</div>" +
            "</div>";
    /**
     * Stays false while the mark list is being set up and until its saved position is restored.
     * This keeps onScroll from overwriting the saved index and offset with the list's initial top
     * position.
     */
    private boolean scrollRestored = false;
    private ListenerWindowStatus windowStatusListener;

    /**
     * Receives the item, the adapter and the position for taps and long presses on both lists.
     * When it is null, a tap only closes the window, or does nothing for a tree row that has
     * children.
     */
    private ItemEventListener itemClickListener;

    /**
     * 50 dp converted to pixels once, when the class loads. It is left under the panel when
     * shouldShowAd returns false.
     */
    private static final int bottomMarginPx = Util.dipToPixel2(50);
    /**
     * Last scroll state reported by either the chapter list or the mark list. onTimeChanged
     * refreshes notes only while this is idle.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public ChapterListController(Activity activity) {
        // The activity may be null. tryLoad, tryLoadCHMList, exportNotes and buildNoteHtml then
        // return without doing anything.
        this.activity = activity;
    }

    public void setIdeaManager(IdeaManager ideaManager) {
        this.ideaManager = ideaManager;
    }

    public void setListenerItemClick(ItemEventListener listener) {
        this.itemClickListener = listener;
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        this.windowStatusListener = listener;
    }

    /**
     * Returns at once if the activity is null or finishing. The first call builds the window with
     * the bookmark, chapter and note pagers and shows it. Later calls reuse that window, so the w
     * and h passed then are ignored and only the chapter data and the selection are refreshed.
     */
    @SuppressLint("InflateParams")
    public void tryLoad(WindowControl wc, AbstractBook book, core jni, RenderConfig renderConfig,
                        int w, int h) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.book = book;
        this.renderConfig = renderConfig;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The chapter list is fetched on every call, so a reused window also receives current
        // data.
        ArrayList<ChapterItem> chapterList = book.getChapterList(true);
        ChapterItem currAbsChapter = (ChapterItem) jni.getCatalogItemCur();
        // Falls back to the first chapter when the native side reports no current item. With a
        // null or empty list the value stays null, and findCurrentChapterIndex then yields 0.
        if (currAbsChapter == null && null != chapterList && chapterList.size() > 0) {
            currAbsChapter = chapterList.get(0);
        }
        if (null == chapListWindow) {
            int bType = book.getBookItem().mType;
            chapListWindow = new WindowUIChapList(activity, book, w, h);
            noteWindow = new ChapNotesPanel(activity, book, this);
            List<View> pagers = new ArrayList<>();
            chapListPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager_ext, null);
            markListPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            rootView = noteWindow.getRootView();
            // The pager order (marks, chapters, notes) matches the three tab titles passed to
            // intTab below.
            pagers.add(markListPager);
            pagers.add(chapListPager);
            pagers.add(rootView);
            // This runs only after chapListWindow is assigned, because updateEmptyView inside it
            // calls the window.
            setupChapterList(book, currAbsChapter, chapterList, chapListPager);
            setupMarkList(book, book.getBookMarkList(), markListPager);
            chapListWindow.setPagers(pagers);
            chapListWindow.initShowInfor(renderConfig.getBgColor(),
                    renderConfig.getFontColor(), renderConfig.isUseBgImgPath() ? renderConfig
                            .getBgImgPath() : "");
            chapListWindow.intTab(new int[]{R.string.read_mark, R.string.read_chap, R.string.read_bz});
            chapListWindow.setBookName(book.getBookItem().mName);
            chapListWindow.noPaddingTop = true;
            chapListWindow.noPaddingBottom = true;
            FrameLayout
                    .LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The margin is 0 when shouldShowAd returns true and bottomMarginPx otherwise. A proxy
            // that answers true therefore produces the 50 dp gap.
            lp.bottomMargin = (shouldShowAd("READEND")) ? 0 : bottomMarginPx;
            // 900000008: 目录窗口ID
            wc.show(900000008, chapListWindow, lp);
            // The bottom buttons report events 1 (download) and 2 (export) through
            // chapNoteListener. Chapter cache progress reaches the visible rows through
            // cacheProgressListener.
            chapListWindow.setOnBottomClickListener(chapNoteListener, cacheProgressListener);
        } else {
            // On reuse, the list view's current adapter is checked. Only a ChapterListAdapter gets
            // new data and a new selection, but the empty view is refreshed in either case.
            ListView listView = (ListView) chapListPager.findViewById(R.id.list_id);
            BaseListAdapter adapter = (BaseListAdapter) listView.getAdapter();
            if (adapter instanceof ChapterListAdapter) {
                // The data goes to the listAdapter field, while the selection goes to the adapter
                // read from the view. After setupChapterList these are the same object.
                listAdapter.setDatas(chapterList);
                ((ChapterListAdapter) adapter).setSelectedChapter(currAbsChapter);
                listView.setSelection((findCurrentChapterIndex(currAbsChapter, chapterList)));
                listAdapter.notifyDataSetChanged();
            }
            updateEmptyView(listAdapter, chapListPager);
        }
        // Set on every call, so the listener most recently given to setListenerWindowStatus also
        // applies to a reused window.
        chapListWindow.setListenerWindowStatus(windowStatusListener);
        // Shows the window again if it was closed. On the first build the show above has already
        // run, so this is skipped.
        if (!wc.isShowing(900000008)) {
            FrameLayout
                    .LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.bottomMargin = (shouldShowAd("READEND")) ? 0 : bottomMarginPx;
            wc.show(900000008, chapListWindow, lp);
        }
    }

    /**
     * Puts the position under "position_id" in a Bundle, asks the ad proxy, and returns the
     * opposite of its answer. When no proxy is created, the result stays false and the method
     * returns true.
     */
    private boolean shouldShowAd(String position) {
        boolean result = false;
        AdProxy mAdProxy = ProxyFactory.createProxy(AdProxy.class);
        if (mAdProxy != null) {
            Bundle adData = new Bundle();
            adData.putString("position_id", position);
            result = mAdProxy.isShowAd(adData);
        }
        return !result;
    }

    @SuppressLint("InflateParams")
    public void tryLoadCHMList(WindowControl wc, AbstractBook book, chm.ChmTocItem currAbsChapter, int w,
                               int h) {
        // Counterpart of tryLoad for a tree of ChmTocItem. It builds a two-tab window once, with
        // marks and top-level chapters only, resource colors and no note panel. Later calls only
        // reset the listener and padding flags and show the window again; the lists are not
        // refreshed.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.book = book;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null == chapListWindow) {
            chapListWindow = new WindowUIChapList(activity, book, w, h);
            // Both pagers here use the same layout, whereas tryLoad uses the _ext variant for the
            // chapter pager.
            chapListPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            markListPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            List<View> pagers = new ArrayList<>();
            pagers.add(markListPager);
            pagers.add(chapListPager);
            ArrayList<ChapterItem> chapterList = book.getChapterList(true);
            // 只显示目录界面第一层级列表
            setupChapterList(book, currAbsChapter, filterTopLevel(chapterList), chapListPager);
            setupMarkList(book, book.getBookMarkList(), markListPager);
            chapListWindow.setPagers(pagers);
            // Without a RenderConfig, the background and text colors come from resources passed
            // through Util.getNightColor.
            int color = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
            int fontColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            chapListWindow.initShowInfor(color, fontColor, "");
            chapListWindow.intTab(new int[]{R.string.read_mark, R.string.read_chap});
            chapListWindow.setBookName(book.getBookItem().mName);
        }
        chapListWindow.setListenerWindowStatus(windowStatusListener);
        chapListWindow.noPaddingTop = true;
        chapListWindow.noPaddingBottom = true;
        if (!wc.isShowing(900000008)) {
            wc.show(900000008, chapListWindow);
        }
    }

    /**
     * @param currAbsChapter 当前选中章节
     */
    private void setupChapterList(AbstractBook book, ChapterItem currAbsChapter, ArrayList chapterList,
                                  ViewGroup pagerView) {
        // items starts as the caller's list. For mType 10 it is copied, so the adapter holds its
        // own list; a null list becomes an empty copy.
        ArrayList items = chapterList;
        if (book.getBookItem().mType == 10) {
            ArrayList<ChapterItem> chapterListTemp = new ArrayList<ChapterItem>();
            if (chapterList != null) {
                chapterListTemp.addAll(chapterList);
            }
            items = chapterListTemp;
        }
        // mType 3 gets a tree adapter. All other types get a flat adapter whose font color is 0
        // for types 4 and 12 and the render config's font color otherwise.
        if (book.getBookItem().mType == 3) {
            listAdapter = new TreeChapterAdapter(items, currAbsChapter);
        } else {
            int fontColorTemp = 0;
            if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4
                    || book.getBookItem().mType == 12) {
                fontColorTemp = 0;
            } else {
                fontColorTemp = renderConfig.getFontColor();
            }
            listAdapter = new ChapterListAdapter(items, currAbsChapter, fontColorTemp, book);
        }
        final ListView listView = (ListView) pagerView.findViewById(R.id.list_id);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // The tag lets code that holds only the pager view reach its adapter.
        pagerView.setTag(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For tree rows, a row with children keeps the window open, presumably so it can
                // expand. Any other row closes the window before the listener runs.
                if (listAdapter instanceof TreeChapterAdapter) {
                    // 当前点击的item
                    chm.ChmTocItem item = (chm.ChmTocItem) listAdapter.getItem(position);
                    // 若当前点击的item有子列表，则不关闭目录
                    if (!item.hasChild()) {
                        chapListWindow.close();
                    }
                } else {
                    chapListWindow.close();
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(listAdapter.getItem(position), listAdapter, position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick(listAdapter.getItem(position), listAdapter, position);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Writes the shared field that onTimeChanged reads. The mark list's listener
                // writes the same field.
                ChapterListController.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Posted so the selection is applied after the list has its adapter. The mType 10 copy
        // keeps the caller's order, so the index found in chapterList matches the adapter rows.
        listView.post(new Runnable() {
            @Override
            public void run() {
                int index = findCurrentChapterIndex(currAbsChapter, chapterList);
                listView.setSelection(index);
            }
        });
        updateEmptyView(listAdapter, pagerView);
    }

    private void setupMarkList(AbstractBook book, ArrayList marks, ViewGroup pagerView) {
        int fontColorTemp = 0;
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4
                || book.getBookItem().mType == 12) {
            fontColorTemp = APP.getResources().getColor(R.color.color_common_text_secondary);
        } else {
            fontColorTemp = renderConfig.getFontColor();
        }
        markAdapter = new BookMarkAdapter(marks, fontColorTemp);
        final ListView listView = (ListView) pagerView.findViewById(R.id.list_id);
        listView.setAdapter(markAdapter);
        markAdapter.notifyDataSetChanged();
        pagerView.setTag(markAdapter);
        // Reset before the posted restore below. Scroll events fired until then do not save a
        // position.
        scrollRestored = false;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a mark always closes the window before notifying the listener.
                chapListWindow.close();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(markAdapter.getItem(position), markAdapter, position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick(markAdapter.getItem(position), markAdapter, position);
                }
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterListController.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Ignores callbacks that have no child rows, such as those from an empty list.
                if (null == view || view.getChildCount() == 0) {
                    return;
                }
                if (!ChapterListController.this.scrollRestored) {
                    return;
                }
                // Saved in static fields of WindowUIChapList, so the position outlives this pager
                // and is restored when the panel is built again.
                WindowUIChapList.gMarkLastIndex = firstVisibleItem;
                WindowUIChapList.gMarkLastOffset = view.getChildAt(0).getTop();
            }
        });

        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example: a saved index of 12 with offset -30 shows row 12 with its top 30 px
                // above the list edge. After this runs, onScroll starts saving new positions.
                listView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
                ChapterListController.this.scrollRestored = true;
            }
        });
        updateEmptyView(markAdapter, pagerView);
    }

    private void updateEmptyView(BaseListAdapter adapter, ViewGroup pagerView) {
        // When the adapter has no rows, hides the list and shows the empty-state views, with icon
        // and text chosen by adapter type and the icon tinted in night mode. An empty
        // TreeChapterAdapter only swaps the views. The method always ends by telling the window
        // its data changed.
        TextView tView = (TextView) pagerView.findViewById(R.id.list_null_show_content_id);
        ImageView iView = (ImageView) pagerView.findViewById(R.id.list_null_show_img_id);
        if (adapter.getCount() == 0) {
            pagerView.findViewById(R.id.list_id).setVisibility(View.GONE);
            pagerView.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            if (adapter instanceof BookMarkAdapter) {
                iView.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    iView.setColorFilter(Util.getNightShadowColor());
                }
                tView.setText(R.string.tip_book_no_mark);
            } else if (adapter instanceof ChapterListAdapter) {
                iView.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    iView.setColorFilter(Util.getNightShadowColor());
                }
                tView.setText(R.string.tip_book_no_chap);
            }
        } else {
            pagerView.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            pagerView.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        chapListWindow.notifyDataSetChanged();
    }

    private int findCurrentChapterIndex(ChapterItem currAbsChapter, ArrayList<ChapterItem> chapterList) {
        // Returns 0 when either argument is null or nothing matches, so the list opens at the top.
        if (currAbsChapter != null && chapterList != null) {
            int count = chapterList.size();
            int chapterIndex = 0;
            for (int i = 0; i < count; i++) {
                // 当前章节与跟结构：chm
                if (currAbsChapter instanceof chm.ChmTocItem) {
                    chm.ChmTocItem currChm = (chm.ChmTocItem) currAbsChapter;
                    chm.ChmTocItem chm = (chm.ChmTocItem) chapterList.get(i);
                    // 若这一级有子列表，则返回这一级的索引值
                    if (chm.hasChild()) {
                        chapterIndex = i;
                    }
                    if (chm.getPath() != null && chm.getPath().equals(currChm.getPath())) {
                        return chapterIndex;
                    }
                } else {
                    ChapterItem item = chapterList.get(i);
                    // Flat lists match on id and return the first matching row.
                    if (item.getId() == currAbsChapter.getId()) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    public void openListMarkContextMenu(Activity act, Object object) {
        // Keys 1 and 2 become the ids switched on below: 1 deletes this one mark, and 2 asks
        // before clearing all marks of the book.
        Map<Integer, String> params = new ArrayMap<>();
        params.put(1, APP.getString(R.string.mark_delete));
        params.put(2, APP.getString(R.string.mark_clear));

        listDialogHelper = new ListDialogHelper(act, params);
        OnZYItemClickListener listViewListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position,
                                    long id) {
                listDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        // Position 0 is passed because deleteMarkOrNote uses the position only for
                        // notes.
                        deleteMarkOrNote(object, 0);
                        break;
                    case 2:
                        confirmClear(APP.getString(R.string.mark_clear), object,
                                APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                    default:
                        break;
                }

            }
        };

        dialog = listDialogHelper.buildDialogSys(act, listViewListener);
        dialog.show();
    }

    public void openListNoteContextMenu(Activity act, Object object, int position) {
        final LocalIdeaBean localIdeaBean = (LocalIdeaBean) object;
        // Returns without a menu when the object is null. A non-null object must be a
        // LocalIdeaBean or the cast above throws.
        if (localIdeaBean == null) {
            return;
        }
        final boolean canUpdate;
        // Editing is allowed for private notes and for notes with empty remark text. A public note
        // that has text cannot be renamed.
        if (localIdeaBean.isPrivate() || TextUtils.isEmpty(localIdeaBean.remark)) {
            canUpdate = true;
        } else {
            canUpdate = false;
        }
        // 使用LinkedHashMap保证顺序
        Map<Integer, String> params = new LinkedHashMap<>();
        // Rename is inserted first so it sits at position 0, the position disabled below when
        // editing is not allowed.
        params.put(3, APP.getString(R.string.notes_rename));
        params.put(1, APP.getString(R.string.notes_delete));
        params.put(2, APP.getString(R.string.notes_clear));
        listDialogHelper = new ListDialogHelper(act, params);
        OnZYItemClickListener listViewListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position,
                                    long id) {
                listDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1: {
                        deleteMarkOrNote(object, position);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("set", "2");
                        // Reports event "uc0102" with set=2 for a delete. Rename reports set=1,
                        // and clearing all marks reports set=3.
                        BEvent.event("uc0102", map);
                        break;
                    }
                    case 2:
                        confirmClear(APP.getString(R.string.notes_clear), object,
                                APP.getString(R.string.tanks_tip_all_delete_note));
                        break;
                    case 3:
                        // canUpdate is checked again, so a tap on the disabled row does nothing.
                        if (canUpdate) {
                            openIdeaDialog(act, object);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("set", "1");
                            BEvent.event("uc0102", map);
                        }
                        break;
                    default:
                        break;
                }

            }

        };
        // 不可编辑时禁用第一项
        if (!canUpdate) {
            listDialogHelper.setUnEnbalePosition(0);
        }
        dialog = listDialogHelper.buildDialogSys(act, listViewListener);
        dialog.show();
    }

    private void openIdeaDialog(Activity activity, Object object) {
        final IdeaDialog mIdeaDialog;

        // Closes the context menu before the edit dialog opens.
        if (dialog != null) {
            dialog.dismiss();
        }

        final LocalIdeaBean localIdeaBean = (LocalIdeaBean) object;
        if (localIdeaBean != null) {
            String summary = localIdeaBean.summary;
            // When the read config's mLanguage flag is on, a non-empty summary is passed through
            // core.convertStrFanJian with mode 1 before display.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                if (!TextUtils.isEmpty(summary)) {
                    summary = core.convertStrFanJian(summary, 1);
                }
            }
            final boolean initPublic = !localIdeaBean.isPrivate();
            final boolean initRemarkEmpty = TextUtils.isEmpty(localIdeaBean.getRemark());
            // The third argument is true for a private note. The last is true only when the book
            // exists and has a positive mBookID, which also gates the book info added below.
            Bundle bundle = IdeaDialog.initBundle(summary, localIdeaBean.getRemark(), !initPublic, book != null
                    && book.getBookItem() != null && book.getBookItem().mBookID > 0);
            if (book != null && book.getBookItem() != null) {
                IdeaDialog.addToBundle(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
            }
            mIdeaDialog = new IdeaDialog(activity, new IdeaDialog.IdeaDoneListener() {
                @Override
                public void onDone(String content, String summary, boolean onlyForSelf) {
                    // noteType is written only for notes with a positive chapter id: 1 when the
                    // user picks only-for-self, 2 otherwise. A BookHighLight whose mIdea is null
                    // is left unchanged.
                    if (localIdeaBean.getChapterId() > 0) {
                        int noteType = onlyForSelf ? 1 : 2;
                        if (localIdeaBean instanceof PercentIdeaBean) {
                            ((PercentIdeaBean) localIdeaBean).noteType = noteType;
                        } else if (localIdeaBean instanceof BookHighLight) {
                            if (((BookHighLight) localIdeaBean).mIdea != null) {
                                ((BookHighLight) localIdeaBean).mIdea.noteType = noteType;
                            }
                        }
                    }
                    // The remark is stored locally and the note panel refreshed before any upload,
                    // so a missing ideaManager still keeps the edit.
                    book.editBookHighlightRemark(localIdeaBean, content);
                    noteWindow.update();
                    boolean remarkEmpty = TextUtils.isEmpty(content);
                    if (ideaManager != null) {
                        if (localIdeaBean instanceof BookHighLight) {
                            ideaManager.updateNote((BookHighLight) localIdeaBean);
                        }
                        //公开想法 或者 修改为公开
                        if (initPublic || !onlyForSelf) {
                            if (!onlyForSelf) {
                                // 如果之前是私有的，修改变公开的，upload的接口要走add接口
                                boolean reallyAdd = (initRemarkEmpty && !remarkEmpty) || !initPublic;
                                ideaManager.uploadAdd(localIdeaBean, !reallyAdd, null);
                                // 之前是私有的修改变公开的，要修改data的notetype字段
                                if (localIdeaBean instanceof PercentIdeaBean && !initPublic) {
                                    ideaManager.updatePercnetNote((PercentIdeaBean) localIdeaBean, 1);
                                }
                            } else {
                                //想法仅本人可见
                                ideaManager.uploadAdd(localIdeaBean, true, null);
                                //公开 -》仅本人可见
                                if (!initRemarkEmpty && !remarkEmpty) {
                                    ideaManager.updateNum(localIdeaBean, false);
                                }
                                if (localIdeaBean instanceof PercentIdeaBean) {
                                    ideaManager.updatePercnetNote((PercentIdeaBean) localIdeaBean, 2);
                                }
                            }
                        }
                        // Message 300 is sent here only when ideaManager exists.
                        APP.sendEmptyMessage(300);
                    }
                }
            }, bundle);
            mIdeaDialog.show();
        }
    }

    private void deleteMarkOrNote(Object object, int position) {
        // The cloud delete is queued before the local delete in both branches, so the key built
        // from the object's positions is still available.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (object instanceof BookMark) {
            BookMark absbookmark = (BookMark) object;
            deleteCloudBookmark(absbookmark);
            DBAdapter.getInstance().deleteBookMark(absbookmark.mID);
            // Only the mark branch refreshes an adapter and the empty view here and sends message
            // 309. Note rows are removed by noteWindow using the given position. Message 300 is
            // sent for both kinds.
            markAdapter.remove(object);
            markAdapter.notifyDataSetChanged();
            updateEmptyView(markAdapter, markListPager);
            APP.sendEmptyMessage(309);
        } else if (object instanceof LocalIdeaBean) {
            deleteCloudNote((LocalIdeaBean) object);
            book.deleteBookHighlight((LocalIdeaBean) object);
            if (noteWindow != null) {
                noteWindow.deleteLocalNote(object, position);
            }
        }

        APP.sendEmptyMessage(300);
    }

    private void confirmClear(String title, final Object object, String message) {
        // Opens a confirmation dialog; the clear runs only when the callback reports 11. The
        // object tells which list to clear and, for notes, which book.
        if (dialog != null) {
            dialog.dismiss();
        }
        APP.showDialog_custom(title, message, R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object callbackParam) {
                        if (which == 11) {
                            if (object instanceof BookMark) {
                                BookMark mark = (BookMark) object;
                                // Must run before the DB delete, because it builds its key list by
                                // querying the bookmarks still stored.
                                deleteAllCloudBookmarks();
                                DBAdapter.getInstance().deleteBookMarkByBookId(mark.mBookID);
                                markAdapter.clear();
                                markAdapter.notifyDataSetChanged();
                                updateEmptyView(markAdapter, markListPager);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("set", "3");
                                BEvent.event("uc0102", map);
                                APP.sendEmptyMessage(309);
                            } else if (object instanceof LocalIdeaBean) {
                                // Taken from the tapped note, and used to clear every note of that
                                // book, not just that note.
                                final long bookid = ((LocalIdeaBean) object).bookId;

                                if (ideaManager != null) {
                                    // Receives the book's current local ideas before
                                    // clearBookHighlight empties them below.
                                    ideaManager.clearNote(book.getLocalIdeas());
                                }
                                // Runs before both DB deletes for the same reason: it queries the
                                // stored highlights and percent notes to build the keys.
                                deleteAllCloudNotes();
                                app.idea.db.IdeaManager.getInstance().deleteByBookid(bookid);
                                DBAdapter.getInstance().deleteHighLightByBookId(bookid);
                                book.clearBookHighlight();
                                if (noteWindow != null) {
                                    noteWindow.clearLocalNotes();
                                }
                            }

                            APP.sendEmptyMessage(300);
                        }

                    }
                }, false, null);
    }

    // 过滤一层目录
    private ArrayList<ChapterItem> filterTopLevel(ArrayList<ChapterItem> chapterList) {
        // Keeps non-null items whose mLevel is 0, in their original order. Example: levels 0, 1,
        // 1, 0 keep the first and fourth items.
        ArrayList<ChapterItem> topList = new ArrayList<ChapterItem>();
        ChapterItem tempItem = null;
        for (ChapterItem item : chapterList) {
            tempItem = item;
            if (tempItem == null) {
                continue;
            }
            if (tempItem.mLevel != 0) {
                continue;
            }
            topList.add(tempItem);
        }
        return topList;
    }

    private void deleteCloudBookmark(BookMark mark) {
        // Skips book types 3 and 4, and queues nothing when the book's file unique is empty.
        // Category 1 is used for marks, while note deletes pass 2.
        if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4) {
            String bookFileUnique = app.cloud.sync.CloudHelper.getFileUnique(book.getBookItem());
            if (!StringChecks.isEmpty(bookFileUnique)) {
                String unique = app.cloud.sync.CloudHelper.getMark_Uni(bookFileUnique, mark.mPositon);
                ArrayList<String> uniqueList = new ArrayList<>();
                uniqueList.add(unique);
                app.cloud.sync.CloudSyncManager.getInstance().tryDeleteCloud(1, bookFileUnique,
                        uniqueList);
            }
        }
    }

    private void deleteCloudNote(LocalIdeaBean hLight) {
        if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4) {
            String bookFileUnique = app.cloud.sync.CloudHelper.getFileUnique(book.getBookItem());
            if (!StringChecks.isEmpty(bookFileUnique)) {
                // Percent notes use their stored unique. Other notes derive the key from the file
                // unique plus the start and end positions.
                String key = hLight.isPercent() ? hLight.unique :
                        app.cloud.sync.CloudHelper.getHighLight_Uni(bookFileUnique, hLight.positionS, hLight.positionE);
                ArrayList<String> unique = new ArrayList<String>();
                unique.add(key);
                app.cloud.sync.CloudSyncManager.getInstance().tryDeleteCloud(2, bookFileUnique,
                        unique);
            }
        }
    }

    private void deleteAllCloudBookmarks() {
        // Collects one key per bookmark stored under the book's mID. A null query counts as zero,
        // and the call is still made with an empty list.
        if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4) {
            int size;
            String unique = app.cloud.sync.CloudHelper.getFileUnique(book.getBookItem());
            String tempUnique = null;

            if (!StringChecks.isEmpty(unique)) {
                ArrayList<String> list = new ArrayList<>();

                ArrayList<BookMark> bookMarks = DBAdapter.getInstance().queryBookMarksA(book.getBookItem().mID);
                size = (bookMarks == null) ? 0 : bookMarks.size();
                for (int i = 0; i < size; i++) {
                    BookMark mark = bookMarks.get(i);
                    tempUnique = app.cloud.sync.CloudHelper.getMark_Uni(unique, mark.mPositon);
                    list.add(tempUnique);
                }

                app.cloud.sync.CloudSyncManager.getInstance().tryDeleteCloudClearALL(unique, 1, list);
            }
        }
    }

    private void deleteAllCloudNotes() {
        if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4) {
            int size;
            String unique = app.cloud.sync.CloudHelper.getFileUnique(book.getBookItem());
            String tempUnique = null;

            if (!StringChecks.isEmpty(unique)) {
                ArrayList<String> list = new ArrayList<String>();

                // Gathers keys for both highlights and percent notes into one list and sends a
                // single clear call with category 2.
                ArrayList<BookHighLight> bookMarks = DBAdapter.getInstance().queryHighLightsList(
                        book.getBookItem().mID);
                size = (bookMarks == null) ? 0 : bookMarks.size();
                for (int i = 0; i < size; i++) {
                    BookHighLight hightlight = bookMarks.get(i);
                    tempUnique = app.cloud.sync.CloudHelper.getHighLight_Uni(unique, hightlight.positionS, hightlight.positionE);
                    list.add(tempUnique);
                }
                ArrayList<PercentIdeaBean> percentIdeaBeans = app.idea.db.IdeaManager.getInstance().queryList(
                        book.getBookItem().mID);
                size = percentIdeaBeans == null ? 0 : percentIdeaBeans.size();
                for (int i = 0; i < size; i++) {
                    PercentIdeaBean percentIdeaBean = percentIdeaBeans.get(i);
                    tempUnique = percentIdeaBean.unique;
                    list.add(tempUnique);
                }

                app.cloud.sync.CloudSyncManager.getInstance().tryDeleteCloudClearALL(unique, 2, list);
            }
        }
    }

    private WindowUIChapList.InvalidateChapCacheProgress cacheProgressListener = new WindowUIChapList.InvalidateChapCacheProgress() {

        @Override
        public void onProgress(int chapIndex) {
            ListView lv = (ListView) chapListPager.findViewById(R.id.list_id);
            int count = lv.getChildCount();
            // -1: 未确定; 1: 连载epub; 0: 其他
            int serialEpub = -1;
            View v;
            ChapterListAdapter.ChapterHolder holder;
            for (int i = 0; i < count; i++) {
                v = lv.getChildAt(i);
                holder = (ChapterListAdapter.ChapterHolder) v.getTag();
                if (holder.chapter != null) {
                    if (serialEpub == -1) {
                        // The kind is decided once, from the first row that has a chapter. Later
                        // rows reuse that answer.
                        serialEpub = holder.chapter instanceof SerialEpubChapterItem ? 1 : 0;
                    }
                    if (serialEpub == 1) {
                        // For a serial epub, only the row whose id is chapIndex - 1 refreshes.
                        // Example: chapIndex 5 refreshes the row with id 4. Other books refresh
                        // every visible row.
                        if (!(holder.chapter.getId() + 1 == chapIndex)) {
                            continue;
                        }
                    }
                    holder.init();
                }
            }
        }
    };

    private BookChapNoteListener chapNoteListener = new BookChapNoteListener() {

        @Override
        public void onBookChapNote(int event) {
            // Event 1 starts the chapter download and event 2 the note export. Other values are
            // ignored.
            switch (event) {
                case 1:
                    downloadChapters();
                    break;
                case 2:
                    exportNotes();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Created by its getter on first use and reused for later chapter-pack downloads.
     */
    private task.TaskObserver chapPackDownloadObserver;

    private app.serialepub.task.ChapPackDownloadTask.ProgressListener chapPackDownloadListener;

    /**
     * A download already queued shows a toast instead of starting a new one. mType 24 checks both
     * pack task keys; other types are checked by file in the ebk3 manager. Books that are neither
     * Ebk3Book nor SerialEpubBook do nothing.
     */
    private void downloadChapters() {
        BookItem bookItem = book.getBookItem();
        int resId = bookItem.mBookID;
        // Reports the click with the book id before any duplicate check.
        app.color.NoteEventReporter.clickDownloadChap(String.valueOf(resId));
        boolean isRepeatTask = false;
        if (bookItem.mType == 24) {
            // 后手购章节包
            isRepeatTask = app.serialepub.task.TaskManager.getInstance().hasTask(
                    SerialEpubHelper.getPackDownloadPurchasedTaskKey("" + resId));
            if (!isRepeatTask) {
                // 先手购章节包
                isRepeatTask = app.serialepub.task.TaskManager.getInstance().hasTask(
                        SerialEpubHelper.getPackDownloadReaderTaskKey("" + resId));
            }
        } else {
            // ebk3
            isRepeatTask = Ebk3DownloadManager.getInstance().hasTask(bookItem.mFile);
        }
        if (isRepeatTask) {
            // 章节正在下载中
            APP.showToast(R.string.chap_download_ing);
        } else if (book instanceof Ebk3Book || book instanceof SerialEpubBook) {
            // 从当前章节往后寻找第一个未下载章节
            int firstUnDownChapId = book.getCurrChapIndex();
            // Scans forward from the current chapter to the first one that needs downloading. If
            // none does, the loop ends at the chapter count.
            for (; firstUnDownChapId < book.getChapterCount(); firstUnDownChapId++) {
                if (bookItem.mType == 24) {
                    if (((SerialEpubBook) book).needDownloadChap(firstUnDownChapId)) {
                        break;
                    }
                } else {
                    if (((Ebk3Book) book).needDownloadChap(firstUnDownChapId)) {
                        break;
                    }
                }
            }
            // Trace: with current index 3 and chapter 5 the first one needing download, 6 is
            // passed on. If nothing needs downloading, count + 1 is passed.
            firstUnDownChapId++;
            if (bookItem.mType == 24) {
                // The chapter list is refreshed before the pack download is dispatched, with the
                // start index and book data carried in the ChapPackFeeInfo.
                listAdapter.notifyDataSetChanged();
                ChapPackFeeInfo info = new ChapPackFeeInfo();
                info.bookId = resId;
                info.bookName = bookItem.mName;
                info.startIndex = firstUnDownChapId;
                String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + resId);
                app.serialepub.task.ReadOrderDispatcher.getInstance().dispatchChapPackDownload(1,
                        url, info, getChapPackDownloadObserver(), getChapPackDownloadListener());
            } else {
                // The ebk3 manager receives the book id, the start index from above, the book file
                // and the total chapter count.
                Ebk3DownloadManager.getInstance().start(resId, firstUnDownChapId, bookItem.mFile,
                        book.getChapterCount());
            }
        }
    }

    public task.TaskObserver getChapPackDownloadObserver() {
        // On failure, hides the progress dialog and shows a toast. Success is left to the progress
        // listener.
        if (chapPackDownloadObserver == null) {
            chapPackDownloadObserver = new task.TaskObserver() {
                @Override
                public void update(task.TaskObservable observable, boolean isSuccess, Object message) {
                    if (!isSuccess) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return chapPackDownloadObserver;
    }

    public app.serialepub.task.ChapPackDownloadTask.ProgressListener getChapPackDownloadListener() {
        if (chapPackDownloadListener == null) {
            chapPackDownloadListener = new app.serialepub.task.ChapPackDownloadTask.ProgressListener() {
                @Override
                public void onEventProgress(app.serialepub.task.ChapPackDownloadTask.DownloadProgress downloadProgress, boolean isEnd) {
                    if (chapListWindow != null) {
                        // The last chapter passed is one before the next start. Example: start 10
                        // and next start 20 report 10 through 19. Nothing happens if the window is
                        // gone.
                        chapListWindow.updateChapDownloadProgress(isEnd, downloadProgress.mMaxChapId,
                                downloadProgress.mStartChapId, downloadProgress.mNextStartChapId - 1);
                    }
                }
            };
        }
        return chapPackDownloadListener;
    }

    private void exportNotes() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        // Reports the export click with book id and name before checking whether there are notes.
        map.put("bid", String.valueOf(book.getBookItem().mBookID));
        map.put("name", book.getBookItem().mName);
        BEvent.event("bkmu090101", map);

        // The toast appears only when the note list exists and is empty. A null panel or a null
        // list still leads to the menu.
        if (noteWindow != null && noteWindow.getLocalNotes() != null && noteWindow.getLocalNotes().size() <= 0) {
            APP.showToast(R.string.export_note_null);
        } else {
            Map<Integer, String> params = new ArrayMap<>();
            // Keys 5 and 6 are the ids switched on below: 5 saves a local text file and 6 shares
            // the text.
            params.put(5, APP.getString(R.string.cloud_my_notebook_daochu_local));
            params.put(6, APP.getString(R.string.cloud_my_notebook_daochu_other));
            listDialogHelper = new ListDialogHelper(activity, params);
            OnZYItemClickListener listener = new OnZYItemClickListener() {
                @Override
                public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                    listDialogHelper.updateView(position);
                    switch ((int) id) {
                        case 5:
                            saveNotesToFile(buildNotesText());
                            break;
                        case 6:
                            shareText(book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), buildNotesText());
                            break;
                        case 7:
                            exportNoteToCloud(book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), buildNoteHtml());
                            break;
                        default:
                            break;
                    }
                }
            };
            listDialogHelper.buildDialogSys(APP.getCurrActivity(), listener).show();
        }
    }

    private String buildNotesText() {
        StringBuilder sb = new StringBuilder();
        try {
            // Walks the notes from last to first and keeps those with a start position or of
            // percent kind. Each entry is a yyyy-MM-dd date taken from node.style, the quoted
            // text, the remark with emoticon HTML handled, and a blank line, all joined by CRLF.
            // Any exception returns the text built so far.
            List<IdeaBean> localNotes = noteWindow.getLocalNotes();
            int count = noteWindow.getLocalNotes().size();
            LocalIdeaBean node;

            for (int i = count - 1; i >= 0; i--) {
                node = (LocalIdeaBean) localNotes.get(i);
                if (!StringChecks.isEmpty(node.positionS) || node.isPercent()) {
                    String noteTitle = (String) DateFormat.format("yyyy-MM-dd", node.style);
                    sb.append(noteTitle).append("\r\n");
                    sb.append("原文：").append(node.summary).append("\r\n");
                    sb.append("想法：").append(StringChecks.isEmpty(node.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(node.remark)).append("\r\n");
                    sb.append("\r\n");
                }
            }
        } catch (Exception e) {

        }
        return sb.toString();
    }

    private void saveNotesToFile(String result) {
        FileOutputStream fos = null;
        try {
            // Stops when there are no notes or the text is empty, so no empty file is written.
            if (noteWindow.getLocalNotes().size() == 0) {
                return;
            }
            if (StringChecks.isEmpty(result)) {
                return;
            }

            String filePathDir = PATH.getNoteBook();
            if (!FILE.isDirExist(filePathDir)) {
                FILE.createDir(filePathDir);
            }
            // Example: a book file named abc.txt produces abc-<notes label>.txt in the notebook
            // directory. FileOutputStream replaces an existing file of that name.
            String fileShortName = FILE.getNameNoPostfix(book.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
            String filePath = filePathDir + fileShortName + ".txt";
            File file = new File(filePath);
            file.createNewFile();
            fos = new FileOutputStream(file);
            // Written as UTF-8. The stream is handed to FILE.close in finally, whether writing
            // worked or not.
            fos.write(result.getBytes("UTF-8"));
            String fileStr = "midu/NoteBook/" + fileShortName;
            String string = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), fileStr);

            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), string, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FILE.close(fos);
        }
    }

    private void shareText(String title, String result) {
        // Returns without a chooser when there is no text. The subject is added only for a
        // non-null title.
        if (StringChecks.isEmpty(result)) {
            return;
        }
        // 创建Intent，准备发送
        Intent intent = new Intent(Intent.ACTION_SEND);
        // 设置数据类型
        intent.setType("text/plain");
        // 填充数据
        intent.putExtra(Intent.EXTRA_TEXT, result);
        if (title != null) {
            // 指定主题
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // 调用系统的发送窗口
        try {
            // A null current activity or a failed start throws and is caught here, so sharing then
            // does nothing.
            Activity cur = APP.getCurrActivity();
            cur.startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void exportNoteToCloud(String title, String result) {
        Activity curAct = APP.getCurrActivity();
        if (curAct != null) {
            // Needs a current activity and a network connection. A null html from buildNoteHtml
            // counts as empty and shows the failure toast.
            if (Device.getNetType(curAct) == HttpConstants.NET_TYPE_INVALID) {
                APP.showToast(R.string.tip_net_error);
            } else {
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(result)) {
                    APP.showToast(R.string.export_fail);
                } else {
                    app.youdao.YoudaoNoteExporter exporter = new app.youdao.YoudaoNoteExporter(curAct);
                    exporter.exportNote(title, result);
                }
            }
        }
    }

    private String buildNoteHtml() {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // 取出模版中的占位符
        Set<String> placeHolders = TemplateRenderer.getParamNames(noteTemplate, "$$");
        List<IdeaBean> localNotes = noteWindow.getLocalNotes();
        int count = noteWindow.getLocalNotes().size();
        // 用于替换模版中的标签
        HashMap<String, String> params = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        // From last note to first, each item is cast to BookHighLight. Notes without a start
        // position are skipped, so percent notes do not appear here.
        for (int i = count - 1; i >= 0; i--) {
            params.clear();
            BookHighLight hLight = (BookHighLight) localNotes.get(i);
            if (StringChecks.isEmpty(hLight.positionS)) {
                continue;
            }
            params.put("chaptername", book.getChapterNameByPosition(hLight.positionS));
            params.put("time", (String) DateFormat.format("yyyy-MM-dd", hLight.style));
            params.put("source", hLight.summary);
            params.put("note", hLight.remark);

            sb.append(TemplateRenderer.render(noteTemplate, params, placeHolders));
        }

        String content = sb.toString();

        // The outer raw template receives the cleaned book name, the author and the joined note
        // blocks. Any exception while reading or rendering returns null.
        InputStream inputStream = activity.getResources().openRawResource(R.raw.youdaonote_templete);
        if (inputStream != null) {
            try {
                String html = Util.readString(inputStream);
                if (!TextUtils.isEmpty(html)) {
                    // 将书籍信息塞入模版生成笔记html
                    params.clear();
                    params.put("bookname", Util.getClearBookName(book.getBookItem().mName));
                    params.put("author", book.getBookItem().mAuthor);
                    params.put("content", content);
                }
                return TemplateRenderer.render(html, params);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 有想法且列表未滑动时，刷新想法界面
     */
    public void onTimeChanged() {
        if (noteWindow != null && noteWindow.getLocalNotes() != null && noteWindow.getLocalNotes().size() > 0) {
            // 非滑动时才更新
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                noteWindow.update();
            }
        }
    }

    /**
     * 配置变化时关闭列表对话框
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // 关闭对话框
        if (listDialogHelper != null) {
            // Only the latest helper is kept, so this closes the most recently built list dialog.
            listDialogHelper.tryDimissAlertDialog();
        }
    }

    /**
     * 关闭想法窗口
     */
    public void closeWindow() {
        if (noteWindow != null) {
            noteWindow.closeWindow();
        }
    }

    public WindowUIChapList getUIChapListWindow() {
        return chapListWindow;
    }

    public ItemEventListener getListenerItemClick() {
        return itemClickListener;
    }

    public RenderConfig getRenderConfig() {
        // Null until tryLoad has run.
        return renderConfig;
    }
}
