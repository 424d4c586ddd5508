/*
 * Shows a comic's table of contents as a two-page pager: a chapter list and a bookmark list.
 * onCreate reads the intent extras, builds both pages, wires the tab strip, shows a loading view
 * and starts a CartoonPaintListThread. That thread's listener posts each result as a message, and
 * handleMessage sends the chapter results to showPaints, which fills the chapter adapter and
 * scrolls to the reading chapter. The chapter order is a per-comic flag held by CartoonHelper; it
 * is applied both when the list arrives and when the toolbar sort item is clicked. Download
 * results refresh the matching visible row and the unfinished-task badge. Bookmark deletes go to
 * both cloud sync and the local database, and the list is then reloaded.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.PaintListListener;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import app.cloud.sync.CloudHelper;
import app.cloud.sync.CloudSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclass of CartoonDownloadActivity that receives download progress through handleDownloadResult
 * and messages through handleMessage.
 */
public class ActivityCartoonChapters extends CartoonDownloadActivity {
    /**
     * Chapter id taken from the intent. showPaints matches it against each CartoonPaint.mPaintId
     * to pick the row to scroll to.
     */
    private int readingChapterId;
    private String cartoonId;
    private String bookName;
    private int pageCount;

    private View headerView;
    private View loadingView;

    private ListView chapterList;
    private FrameLayout chapterContainer;
    private ListView markList;
    private FrameLayout markContainer;

    private FrameLayout downloadIcon;
    private UIPointFrameLayout downloadPoint;

    /**
     * Bookmarks read from DBAdapter in initViews and read again after a delete. This is null when
     * the comic has no BookItem in the database.
     */
    private List<BookMark> bookMarks;
    private ChapterPagerAdapter pagerAdapter;
    /**
     * Index of the selected pager page (0 = chapters, 1 = bookmarks), set in onPageSelected.
     * handleDownloadResult refreshes rows only while it is 0.
     */
    private int currentTab;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    /**
     * Pager pages in the order that getPageTitle assumes: index 0 is chapterContainer and index 1
     * is markContainer.
     */
    private ArrayList<View> pageViews;
    
    private CartoonBookMarkAdapter markAdapter;
    private CartoonChapterAdapter chapterAdapter;
    private int margin;

    public ActivityCartoonChapters() {
        super();
    }

    @Override
    public boolean handleMessage(Message msg) {
    	boolean ret = true;
    	switch (msg.what) {
		case 910008:
		case 910009:
			ParserPaints prop = (ParserPaints) msg.obj;
			showPaints(prop);
			break;
		case 910010:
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

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.cartoon_chapter_layout);

        headerView = findViewById(R.id.ll_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_cartoon_chapter_tab);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);
        margin = Util.dipToPixel2(getApplicationContext(), 15);

        // parseIntent must run before initViews, because initViews parses cartoonId with
        // Integer.parseInt and hands readingChapterId to the chapter adapter. A missing cartoonId
        // extra makes parseInt throw NumberFormatException.
        parseIntent(getIntent());
        initViews();
        // initTabs needs the pagerAdapter that initViews creates, so this order cannot be swapped.
        initTabs();
        // The loading view stays on top of the chapter list until showPaints hides it or replaces
        // it with the error prompt.
        showLoading();
        // 发送查询章节信息的请求
        CartoonPaintListThread mCartoonPaintList = new CartoonPaintListThread(new CartoonPaintListThread.PaintListRequest(true, false, cartoonId));
        mCartoonPaintList.setCaroontPaintListListener(paintListListener);
        mCartoonPaintList.start();
    }
    
    @Override
	public void onThemeChanged(boolean isNight) {
		super.onThemeChanged(isNight);
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
	}
    
    private void initTabs() {
        // The tab strip reads its tabs from the pager, so the adapter must be set before
        // setViewPager.
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int pos) {
                // 设置右上角菜单状态
                currentTab = pos;
                // Leaving tab 0 hides the chapter sort item, and coming back shows it again.
                refreshRightMenu(currentTab);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
        // A reused activity gets the new reading chapter. Unlike showPaints, this passes
        // readingChapterId directly as the list position and places that row one third of the list
        // height from the top.
        chapterAdapter.setReadingChapterId(readingChapterId);
        chapterAdapter.notifyDataSetChanged();
        chapterList.setSelectionFromTop(readingChapterId,
                chapterList.getMeasuredHeight() / 3);
    }

    private void parseIntent(Intent intent) {
        // When there are no extras, the previous values of cartoonId, bookName and
        // readingChapterId are kept.
        Bundle bundle = (intent == null ? null : intent.getExtras());
        if (bundle != null) {
            cartoonId = bundle.getString("cartoonId");
            bookName = bundle.getString("bookName");
            readingChapterId = bundle.getInt("readingChapterId");
        }
    }

	@Override
	protected void handleDownloadResult(CartoonDownloadResult downloadResult) {
		// Only rows currently attached to the ListView are scanned. Off-screen rows show their new
		// state when the adapter binds them again. The loop stops at the first row whose paint id
		// and cartoon id both match.
		if (downloadResult != null && currentTab == 0) {
			int j = chapterList.getChildCount();
			for (int i = 0; i < j; i++) {
				View child = chapterList.getChildAt(i);
				CartoonPaint paint = (CartoonPaint) child.getTag(R.id.tag_key);
				if (downloadResult.mPaintId == paint.mPaintId && paint.mCartoonId.equals(downloadResult.mCartoonId)) {
					chapterAdapter.onRefresh(child, paint, downloadResult.mDOWNLOAD_INFO);
					break;
				}
			}
		}

		// The badge count is refreshed on every result, whichever tab is showing.
		if (downloadPoint != null) {
			downloadPoint.setPoint(CartoonDownloadManager.getInstance().getNoneFinishTasks(cartoonId));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the rows so download states that changed while the activity was paused become
		// visible.
		chapterAdapter.notifyDataSetChanged();
		if (downloadPoint != null) {
			downloadPoint.setPoint(CartoonDownloadManager.getInstance().getNoneFinishTasks(cartoonId));
		}
	}
	
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(StringUtil.getBookNameNoQuotation(bookName));
        // The label depends on the stored flag: true shows cartoon_chapter_sort and false shows
        // cartoon_chapter_sort_r, matching what the click handler sets after a toggle.
        boolean sort = CartoonHelper.getChaptersSort(cartoonId);
        String sortStr;
        if (sort) {
            sortStr = APP.getString(R.string.cartoon_chapter_sort);
        } else {
            sortStr = APP.getString(R.string.cartoon_chapter_sort_r);
        }

        mToolbar.inflateMenu(R.menu.menu_cartoon_chap);
        mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id)
                .setTitle(sortStr);
    }
    
	@Override
	public boolean onToolMenuItemClick(MenuItem item) {
        List<CartoonPaint> paints = chapterAdapter == null ? null : chapterAdapter.getPaints();
        // The toggle works only once chapters are loaded. Before that, the click is consumed and
        // neither the flag nor the title changes.
        if (paints != null && paints.size() > 0) {
            boolean sort = CartoonHelper.getChaptersSort(cartoonId);
            // Flips the stored flag and then shows the label for the new value. For example, an
            // old value of false is saved as true and the title becomes cartoon_chapter_sort, the
            // same label assembleToolbar picks for true.
            CartoonHelper.saveChaptersSort(cartoonId, !sort);

            if (sort) {
                item.setTitle(R.string.cartoon_chapter_sort_r);
            } else {
                item.setTitle(R.string.cartoon_chapter_sort);
            }
            BehaviorLogger.readPageClickEvent("read_note", "阅读页目录想法", cartoonId, "order", "正倒序", "catalog", "目录", null);
            if (paints != null && paints.size() > 0) {
                // Reverses the adapter's list in place instead of fetching again. The displayed
                // order stays consistent with the flag because showPaints reverses freshly fetched
                // lists whenever the flag is true.
                Collections.reverse(chapterAdapter.getPaints());
                chapterAdapter.notifyDataSetChanged(chapterAdapter.getPaints());
            }
        }
        // The click is always reported as handled, whether or not anything was toggled.
        return true;
	}

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void initViews() {
        pagerAdapter = new ChapterPagerAdapter();
        pageViews = new ArrayList<View>();
        // The FrameLayout stacks the list, the download icon and the loading view in that order.
        // Later children draw on top, so the loading view covers both until it is hidden.
        chapterContainer = new FrameLayout(getApplicationContext());
        chapterList = new ListView(getApplicationContext());
        loadingView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.loading_anim_layout, null);

        chapterList.setCacheColorHint(0);
        chapterList.setSelector(new ColorDrawable(0));
        chapterList.setCacheColorHint(0);
        chapterList.setSelector(new ColorDrawable(0));
        chapterList.setVerticalScrollBarEnabled(false);
    	chapterList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
    	chapterList.setDividerHeight(1);
        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setHorizontalScrollBarEnabled(false);
        chapterList.setScrollingCacheEnabled(false);
        chapterList.setFadingEdgeLength(0);
        chapterList.setScrollbarFadingEnabled(false);
		chapterList.setOverScrollMode( View.OVER_SCROLL_NEVER );//去掉阴影
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               CartoonPaint paint = chapterAdapter.getItem(position);
                // Opens the chosen chapter, passing 1 as the third argument, and closes the
                // contents screen.
                CartoonUtil.openCartoon(Integer.parseInt(paint.mCartoonId), paint.mPaintId, 1);
                FeeManager.getInstance().setPk("CLI_chapter_click", "chapList");
                finish();
            }
        });
        chapterAdapter = new CartoonChapterAdapter(getApplicationContext(), readingChapterId);
        chapterList.setAdapter(chapterAdapter);
        
        downloadIcon = (FrameLayout) View.inflate(getApplicationContext(),
                R.layout.cartoon_chapter_download_icon, null);
        downloadPoint = (UIPointFrameLayout) downloadIcon.findViewById(R.id.point_down_num);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The download shortcut floats at the bottom right over the list. It stays GONE until
        // showPaints has a non-empty chapter list.
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        downloadIcon.setLayoutParams(params);
        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CartoonUtil.openCartoonChapterDownload(cartoonId, "", 0);
				BEvent.event("dwnMenu_click");
            }
        });
        downloadIcon.setVisibility(View.GONE);

        chapterContainer.addView(chapterList);
        chapterContainer.addView(downloadIcon);
        chapterContainer.addView(loadingView);
        pageViews.add(chapterContainer);

        BookItem item = DBAdapter.getInstance().queryBookID(
                Integer.parseInt(cartoonId));
        // Bookmarks are stored under the local BookItem id, not the comic id, so the book row is
        // looked up first.
        bookMarks = (item == null ? null : DBAdapter.getInstance()
                .queryBookMarksA(item.mID));

        markContainer = new FrameLayout(getApplicationContext());
        // The list and markAdapter are created only when bookmarks exist. Otherwise markContainer
        // holds the empty placeholder and markAdapter stays null.
        if (bookMarks != null && bookMarks.size() > 0) {
            markList = new ListView(getApplicationContext());
            markList.setCacheColorHint(0);
            markList.setSelector(new ColorDrawable(0));
            markList.setVerticalScrollBarEnabled(false);
        	markList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
        	markList.setDividerHeight(1);
            markList.setVerticalScrollBarEnabled(false);
            markList.setHorizontalScrollBarEnabled(false);
            markList.setScrollingCacheEnabled(false);
            markList.setFadingEdgeLength(0);
            markList.setScrollbarFadingEnabled(false);
            markList.setOverScrollMode( View.OVER_SCROLL_NEVER );//去掉阴影
            markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bookmark comes from the row view's tag under R.id.tag_key, not from the
                    // adapter position.
                    BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);
                        if (bookMark != null) {
                            // The bookmark position is split into two ints, which fill the same
                            // openCartoon slots that the chapter list fills with mPaintId and 1.
                            int[] key = CartoonUtil.getReadPaint(bookMark.mPositon);
                            CartoonUtil.openCartoon(Integer.parseInt(cartoonId), key[0], key[1]);
                            finish();
                        } 
                }
            });
            markList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookMark != null) {
                        // A long press opens the delete/clear menu and returns true, so the normal
                        // click does not also fire.
                        openListMarkContextMenu(bookMark);
                    }
                    return true;
                }
            });

            markAdapter = new CartoonBookMarkAdapter(getApplicationContext(), cartoonId);
            markList.setAdapter(markAdapter);
            markAdapter.changeDateAndNotifChange(bookMarks);
            markContainer.addView(markList);
        } else {
            showEmptyMarks();
        }
        pageViews.add(markContainer);
        // Both pages are handed over together, so the pager always has exactly two pages.
        pagerAdapter.changeDataAndNotifyChanged(pageViews);
    }

    private void showPaints(ParserPaints prop) {
        // The loading view is hidden first. The failure branch then shows it again in its error
        // state through showLoadError.
        hideLoading();
        if (prop != null && prop.mCartoonName != null) {
            // The name from the server, when present, replaces the title taken from the intent.
            mToolbar.setTitle(StringUtil.getBookNameNoQuotation(prop.mCartoonName));
        }
        List<CartoonPaint> paints = prop == null ? null : prop.getPaints();
        if (paints != null && paints.size() > 0) {
            boolean sort = CartoonHelper.getChaptersSort(cartoonId);
            // Fetched lists arrive in one order and are reversed when the stored flag is true, so
            // the toggle in onToolMenuItemClick and a fresh load agree.
            if (sort) {
                Collections.reverse(paints);
            }
            chapterAdapter.notifyDataSetChanged(paints);
            // Finds the index of the reading chapter, defaulting to the top row when there is no
            // match. For example, with ids 1..10 and readingChapterId 7, the index is 6 in
            // ascending order or 3 after reversal (10,9,8,7).
            int pos = 0;
            int count = paints.size();
            for (int i = 0; i < count; i++) {
                CartoonPaint item = paints.get(i);
                if (readingChapterId == item.mPaintId) {
                    pos = i;
                    break;
                }
            }
            if (pos < 0) pos = 0;

            // Uses the measured height, so the target row lands about one third of the way down
            // the list.
            chapterList.setSelectionFromTop(pos, chapterList.getMeasuredHeight() / 3);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadPoint.setPoint(CartoonDownloadManager.getInstance().getNoneFinishTasks(cartoonId));
        } else {
            showLoadError();
        }

    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        // Loading state: the error block is hidden and only the progress bar shows.
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void showLoadError() {
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_anim_image);
        TextView textView = (TextView) loadingView.findViewById(R.id.loading_anim_txt);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.cartoon_chapter_error_prompt);

        String prompt = getResources().getString(R.string.cartoon_chapter_load_error);
        SpannableStringBuilder ssb = new SpannableStringBuilder(prompt);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#e8554d"));
        // Colors the text from just after the first comma to the end. If there is no comma,
        // indexOf returns -1, start becomes 0 and the whole prompt is colored.
        int start = prompt.indexOf(',') + 1;
        int end = prompt.length();
        ssb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb);
        textView.setVisibility(View.VISIBLE);
        // Tapping the prompt retries with the same request and listener that onCreate uses.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // 发送查询章节信息的请求
                CartoonPaintListThread mCartoonPaintList = new CartoonPaintListThread(new CartoonPaintListThread.PaintListRequest(true, false, cartoonId));
                mCartoonPaintList.setCaroontPaintListListener(paintListListener);
                mCartoonPaintList.start();
            }
        });
        // Makes the error state visible again after showPaints has hidden the loading view.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showEmptyMarks() {
        // Inflates a fresh placeholder on each call. removeAllViews below drops the list or any
        // earlier placeholder, so repeated calls never stack views.
        ViewGroup container = (ViewGroup) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.loading_anim_layout, null);
        container.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        container.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        ImageView ivEmpty = (ImageView) container.findViewById(R.id.loading_anim_image);
        TextView tv = (TextView) container.findViewById(R.id.loading_anim_txt);

        ivEmpty.setImageResource(R.drawable.bookmarks_empty_icon);
        tv.setText(R.string.tip_book_no_mark);

        markContainer.removeAllViews();
        markContainer.addView(container);
    }

    /**
     * Turns fetch results into messages instead of touching views. Type 1 posts 910010, which
     * handleMessage ignores. Types 2 and 4 first initialise CartoonHeadCache for this comic and
     * then post codes that both reach showPaints. Other types are dropped.
     */
    private PaintListListener paintListListener = new PaintListListener() {

        @Override
        public void onEventCartoonPaintList(int type, ParserPaints prop, String msg) {
            switch (type) {
                case 1:
                    APP.sendMessage(910010, prop);
                    break;
                case 2:
                	CartoonHeadCache.getInstance().init(cartoonId);
                    APP.sendMessage(910009, prop);
                    break;
                case 4:
                	CartoonHeadCache.getInstance().init(cartoonId);
                    APP.sendMessage(910008, prop);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The pages are prebuilt views kept in a list, so each page's key object is the view itself.
     */
    class ChapterPagerAdapter extends PagerAdapter {
        private List<View> views;

        public void changeDataAndNotifyChanged(List<View> views) {
            this.views = views;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // An identity comparison is enough because instantiateItem returns the page view
            // itself.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The guard skips positions past the current list, so a shorter list never indexes out
            // of range.
            if (position < views.size()) {
                View v = views.get(position);
                container.removeView(v);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 and 1 have titles; any other position gets an empty string.
            String title = "";

            switch (position) {
                case 0:
                    title = getResources().getString(R.string.read_chap);
                    break;
                case 1:
                    title = getResources().getString(R.string.read_mark);
                    break;
            }

            return title;
        }
    }

    public void openListMarkContextMenu(final BookMark bookMark) {
        if (bookMark == null) {
            return;
        }
        
        // LinkedHashMap keeps the menu in insertion order, delete before clear. The switch below
        // matches the clicked id against these keys.
        Map<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(1, APP.getResources().getString(R.string.mark_delete));
        items.put(2, APP.getResources().getString(R.string.mark_clear));
        
        mListDialogHelper = new ListDialogHelper(this, items);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view,
                    int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1: // 删除
                        boolean result = false;
                        
                        // The cloud removal is requested before the local row is deleted. The list
                        // is then reloaded from the database rather than edited in memory.
                        deleteCloudMark(cartoonId, bookMark);
                        result = DBAdapter.getInstance().deleteBookMark(bookMark.mID);
                        // 更新本地数据库
                        BookItem item = DBAdapter.getInstance().queryBookID(
                                Integer.parseInt(cartoonId));
                        bookMarks = DBAdapter.getInstance().queryBookMarksA(item.mID);

                        // When no bookmarks remain, the placeholder replaces the list in
                        // markContainer. The adapter still receives the empty or null result.
                        if (bookMarks == null || bookMarks.size() < 1) {
                            showEmptyMarks();
                        }
                        markAdapter.changeDateAndNotifChange(bookMarks);
                        break;
                    case 2: // 清空
                        // Clearing asks for confirmation first; nothing is deleted here.
                        showClearMarksDialog(APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                }
            }
        };
        ZYDialog zyDialog = mListDialogHelper.buildDialogSys(this, listener);
        zyDialog.show();
    }
    
    private void showClearMarksDialog(String content) {
        IDefaultFooterListener listener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object object) {
                // Only footer event 11 acts; every other event leaves the bookmarks as they are.
                switch (which) {
                    case 11:
                        boolean result = false; 
                       // deleteAllCloudMarks returns the local book id, or 0 if the comic is not
                       // found, and that id selects the local rows to delete.
                       long bookId = deleteAllCloudMarks(cartoonId);
                       result = DBAdapter.getInstance().deleteBookMarkByBookId(bookId);
                       // The in-memory list is emptied and the placeholder shown only when the
                       // database delete reports success. The adapter is refreshed in both cases.
                       if (result) {
                           bookMarks.clear();
                           showEmptyMarks();
                       }
			           markAdapter.changeDateAndNotifChange(bookMarks);
                        
                        break;
                }
            }

        };
        APP.showDialog_custom(APP.getString(R.string.mark_clear),
                content,
                R.array.alert_btn_d, listener, true, null);

    }
    
    public void refreshRightMenu(int pos) {

        // The sort item belongs to the chapter page, so it is shown and enabled on tab 0 and
        // disabled and hidden on any other tab.
        final MenuItem item = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
        TranslateAnimation fromRightAni;

        // Tab 0 builds a slide-in from the right (from a full width offset to 0 over 300 ms) and
        // logs a catalog view event.
        if (pos == 0) {
            item.setVisible(true);
            item.setEnabled(true);
            fromRightAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            fromRightAni.setDuration(300);
            fromRightAni.setFillAfter(true);
            BehaviorLogger.readPageClickEvent("read_note", "阅读页目录想法", cartoonId, "catalog", "目录", "catalog", "目录", null);
        } else {
            fromRightAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            fromRightAni.setDuration(300);
            fromRightAni.setFillAfter(true);

            fromRightAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    item.setVisible(false);
                }
            });
            // The item is disabled and hidden right away, so it cannot be tapped on the bookmark
            // tab. The listener would hide it again when an animation ends.
            item.setEnabled(false);
            item.setVisible(false);
            BEvent.event("bookmark_view");
        }

    }

    @SuppressWarnings("unchecked")
    private void deleteCloudMark(String bookId, BookMark mark) {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        // The cloud key for a bookmark comes from the book id and the mark position. An empty book
        // id skips the cloud request.
        String uni = CloudHelper.getMark_Uni(bookId, mark.mPositon);
        ArrayList<String> uniques = new ArrayList<String>();
        uniques.add(uni);
        CloudSyncManager.getInstance().tryDeleteCloud(1, bookId, uniques);
    }
    
    @SuppressWarnings("unchecked")
    private long deleteAllCloudMarks(String bookId) {
        if (StringUtil.isEmpty(bookId)) {
            return 0;
        }
        BookItem item = DBAdapter.getInstance().queryBookID(
                Integer.parseInt(bookId));
        if (item != null) {
            ArrayList<String> bookUniques = new ArrayList<String>();
            ArrayList<BookMark> items = DBAdapter.getInstance().queryBookMarksA(item.mID);
            int size = items == null ? 0: items.size();
            for (int i = 0; i < size; i++) {
                BookMark mark = items.get(i);
                String uni = CloudHelper.getMark_Uni(bookId, mark.mPositon);
                bookUniques.add(uni);
            }
            
            CloudSyncManager.getInstance().tryDeleteCloudClearALL(bookId, 1, bookUniques);
            return item.mID;
        }
        return 0;
    }
}
