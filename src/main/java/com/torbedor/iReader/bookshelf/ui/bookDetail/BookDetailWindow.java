/*
 * Shows a pager of detail cards for the books currently picked on the shelf, with a page tag and
 * two actions: change the cover, or open the folder that holds the book. Setup copies the
 * selection, fills in default shelf orders from the database, sorts the books and opens the pager
 * on the last selected book. Each page change reloads `currentBook` and `currentPath` from the
 * database, and the click listener reads those two fields. Every click that gets past the guards
 * ends by calling the dismiss listener.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ActivityUpdateCover;
import com.torbedor.iReader.bookshelf.ui.BookShelfSelection;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * 书籍详情弹窗
 */

public class BookDetailWindow {
    private Context context;
    private ArrayList<BookHolder> bookList;

    private ZYViewPager viewPager;
    private ViewGroup contentView;
    private View changeCoverView;
    private View locationView;
    private ImageView locationIcon;
    private TextView locationText;

    /**
     * Supplied by the host through `setDissmissListener`; the adapter's dismiss is forwarded to it
     * by `dismissForwarder`.
     */
    private BookDetailPagerAdapter.DismissListener dismissListener;/*dismiss监听*/
    /**
     * Makes the "check_more_detail" event fire at most once for each window instance.
     */
    private boolean moreDetailReported;/*"查看更多"事件是否已上报*/
    private BookItem currentBook;
    /**
     * Set by `loadBookAt` and cleared after the location action, so a second location click does
     * nothing until another page load sets it again.
     */
    private String currentPath;//当前书籍所在目录
    private static final String TAG_DEFAULT = "1";

    public BookDetailWindow(Context context) {
        this.context = context;
        setupView(context);
    }

    public void setDissmissListener(BookDetailPagerAdapter.DismissListener dialogDismiss) {
        this.dismissListener = dialogDismiss;
    }

    private void setupView(Context context) {
        // The array is final so the page listener can rewrite it: slot 0 is the 1-based page tag
        // and slot 1 is the total book count.
        final String[] text = new String[2];
        text[0] = TAG_DEFAULT;
        LinkedList<BookHolder> linkList = BookShelfSelection.getInstance().getLinkList();
        bookList = new ArrayList<>();
        bookList.addAll(linkList);

        // Caches the shelf order queried for each book class, so the database is asked once per
        // class however many books share it.
        ArrayMap<String, Long> temp = new ArrayMap<>();
        for (BookHolder shelf : bookList) {
            if (shelf == null) continue;
            // Only the two default values are replaced, with the order stored for the book's
            // class, so the sort compares real positions.
            if (shelf.mShelfOrder == -1 || shelf.mShelfOrder == 100000000) {//默认值
                if (!temp.containsKey(shelf.mBookClass)) {
                    shelf.mShelfOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                            shelf.mBookClass);
                    temp.put(shelf.mBookClass, shelf.mShelfOrder);
                } else shelf.mShelfOrder = temp.get(shelf.mBookClass);
            }
        }
        Collections.sort(bookList, new ShelfOrderComparator());//排序

        LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.book_detail_gallary_view,
                null);
        viewPager = content.findViewById(R.id.book_detail_view_pager);
        PagerTextView pagerTextView = content.findViewById(R.id.pagerTextView);
        changeCoverView = content.findViewById(R.id.change_cover);
        locationView = content.findViewById(R.id.location_sdcard);
        locationIcon = content.findViewById(R.id.location_sdcard_icon);
        locationText = content.findViewById(R.id.location_sdcard_text);
        viewPager.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        pagerTextView.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        contentView = content;

        /*自动找到（上次）选中的position*/
        final int currentPosition = findLastSelectedPosition(bookList);

        /*ViewPager监听*/
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                //更新页面TAG
                int realPosition = position % bookList.size();
                text[0] = (realPosition + 1) + "";
                pagerTextView.setPagerText(text);
                pagerTextView.postInvalidate();/*异步更新TAG*/

                /*上报查看更多书籍詳情事件*/
                if (position != currentPosition && !moreDetailReported) {
                    BEvent.event("check_more_detail");
                    moreDetailReported = true;
                }
                loadBookAt(realPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        BookDetailPagerAdapter adapter = new BookDetailPagerAdapter(context, bookList);
        adapter.setIDismissListener(dismissForwarder);
        viewPager.setAdapter(adapter);

        changeCoverView.setOnClickListener(clickListener);
        locationView.setOnClickListener(clickListener);

        text[0] = (currentPosition + 1) + "";
        text[1] = bookList.size() + "";
        pagerTextView.setPagerText(text);

        //初始选择的书籍显示在中间位置
        if (bookList.size() > 0) {//保证中间页为初始选中位置
            // Picks a large start index that maps back to the chosen book. With 5 books and
            // currentPosition 2: (1073741823 - 2) / 5 = 214748364, times 5 gives 1073741820, plus
            // 2 gives 1073741822. Then 1073741822 % 5 = 2, so the page listener resolves it to the
            // same book.
            viewPager.setCurrentItem((1073741823 - currentPosition) / bookList.size() * bookList.size() + currentPosition);
        }
        else viewPager.setCurrentItem(currentPosition);
        //初始化选中书籍信息（封面、位置）
        loadBookAt(currentPosition);
    }

    /**
     * Loads the full book record for a list index and enables the location action only when the
     * file has a parent folder and the book is neither a cartoon nor type 26 or 27. When disabled,
     * icon and text are dimmed to 0.35 alpha. An index past the end, a null holder or a missing
     * record returns early and leaves the earlier fields in place.
     */
    private void loadBookAt(int currentPosition) {
        if (bookList == null || bookList.size() <= currentPosition) return;
        BookHolder holder = bookList.get(currentPosition);
        if (holder == null) return;
        currentBook = DBAdapter.getInstance().queryBook(holder.mID);
        if (currentBook == null) return;
        if (currentBook == null) return;
        File file = new File(currentBook.mFile);
        currentPath = file.getParent();
        if (TextUtils.isEmpty(currentPath) || CartoonUtil.isDBCartoon(currentBook)
                || currentBook != null && currentBook.mType == 26
                || currentBook.mType == 27) {
            locationView.setEnabled(false);
            locationIcon.setAlpha(0.35f);
            locationText.setAlpha(0.35f);
        } else {
            locationView.setEnabled(true);
            locationIcon.setAlpha(1f);
            locationText.setAlpha(1f);
        }
    }

    public ViewGroup getContentView() {
        ViewGroup view = null;
        if (contentView != null) view = contentView;
        return view;
    }

    private BookDetailPagerAdapter.DismissListener dismissForwarder = new BookDetailPagerAdapter.DismissListener() {
        @Override
        public void onDismiss() {
            dismissListener.onDismiss();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores repeated quick taps, and does nothing when there is no context to start
            // from.
            if (PluginRely.inQuickClick() || context == null) return;
            // If no book is loaded yet, it makes one more attempt using the pager's current item
            // reduced modulo the list size.
            if (currentBook == null) loadBookAt(viewPager.getCurrentItem() % bookList.size());//辅助定位一次
            if (currentBook == null) return;
            if (v == changeCoverView) {
                //上报更换封面
                BehaviorLogger.clickBookshelfEvent("change_cover", currentBook.mBookID + "",
                        currentBook.mName, "window", "详情弹窗", "edit");
                Intent intent = new Intent(context, ActivityUpdateCover.class);
                intent.putExtra("BookPath", currentBook.mFile);
                context.startActivity(intent);
                // Applies the bottom slide-in transition to the current activity, not to
                // `context`.
                Util.overridePendingTransition(APP.getCurrActivity(),
                        R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            } else if (v == locationView && !TextUtils.isEmpty(currentPath)) {
                //上报查看位置
                BehaviorLogger.clickBookshelfEvent("check_place", currentBook.mBookID + "",
                        currentBook.mName, "window", "详情弹窗", "edit");
                Bundle b = new Bundle();
                // Opens tab 1 with the folder path and the book's file name, so the local-file
                // page can show that folder.
                b.putInt("tab", 1);
                b.putString("Path", currentPath);
                b.putString("BookName", FILE.getName(currentBook.mFile));
                // The context must be an `ActivityBookShelf` for the location action, because the
                // local-book fragment is started through its fragment manager.
                ActivityBookShelf activityBookShelf = (ActivityBookShelf) context;
                //进入本地书籍页面
                activityBookShelf.getCoverFragmentManager().startFragment(new LocalBookFragment(), b);
                currentPath = null;
            }

            /*自动dismiss*/
            if (dismissListener != null) dismissListener.onDismiss();
        }
    };

    /**
     * 获取上次选择书籍位置
     */
    private int findLastSelectedPosition(ArrayList<BookHolder> bookList) {
        // Returns the index of the book whose ID matches the last selected ID. When that ID is -1
        // or no book matches, it falls back to the last index.
        long lastSelectId = BookShelfSelection.getInstance().getLastSelectId();
        if (bookList == null) return 0;
        if (lastSelectId == -1) return bookList.size() - 1;
        for (int i = 0; i < bookList.size(); i++) {
            BookHolder bookHolder = bookList.get(i);
            if (bookHolder.mID == lastSelectId) {
                return i;
            }
        }
        return bookList.size() - 1;
    }
}
