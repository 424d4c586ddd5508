/*
 * Base activity for book list pages: onCreate runs initLayout, initView, initListener and initData
 * in that order, and initData asks the subclass for the first page through requestDetail. mPage,
 * mLoadedCount, mTotalBookCount and mIsLoading are shared by the load-more listener,
 * updateBookCount and reload. Network callbacks parse on their own thread and touch views only
 * inside runOnUiThread. The save menu item sends mBeanDetail to the server and reloads on success.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书单页面的基类：依次 initLayout、initView、initListener、initData（请求详情），
 * 持有书单详情、书籍列表与头部视图，处理翻页、添加书籍和"保存"菜单（提交改过的推荐语）。
 */
public abstract class AbsActivityDetail extends ActivityBase {

    protected String mBookListId;
    protected BeanDetail mBeanDetail;
    /**
     * Upper bound for paging; while it is 0, load-more sends nothing and no end footer appears.
     */
    protected int mTotalBookCount;
    /** 下一次翻页请求的页码 */
    protected int mPage = 1;
    protected int mLoadedCount;
    /**
     * True from the moment a page request is sent until its result is applied on the UI thread; it
     * blocks overlapping page requests.
     */
    protected boolean mIsLoading;

    protected ViewLoadMore mListView;
    protected View mHeadView;
    protected View mErrorView;
    protected View mReplenishView;
    protected TextView mReplenishSwitchTv;
    protected TextView mNameTv;
    protected TextView mIntroduceTv;
    protected TextView mTagTv;
    protected TextView mUserNameTv;
    protected TextView mUserLevelTv;
    protected TextView mAskBookListTv;
    protected TextView mTimeTv;

    protected BookListDetailAdapter mBookAdapter;
    protected BookListDetailRequest mDetailRequest;

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    /** 书籍列表滚到底时取下一页 */
    protected ViewLoadMore.OnLoadMoreListener mLoadMoreListener = new ViewLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Skips the request while one is running or once everything is loaded, e.g. 20 of 20.
            if (mIsLoading || mLoadedCount >= mTotalBookCount) {
                return;
            }
            mIsLoading = true;
            if (mDetailRequest == null) {
                mDetailRequest = new BookListDetailRequest();
            }
            mDetailRequest.requestDetailBooksMore(mBookListId, mPage, getEditFlag(), new HttpChannelListener() {
                @Override
                public void onHttpEvent(int event, Object data) {
                    // Parsed on the callback thread; any event other than a finished string, or a
                    // body that does not parse, gives null and is treated as a network failure.
                    final ArrayList<AbsBeanDetail> books = event == HttpConstants.EVENT_ON_FINISH_STRING ? parseBooks(data) : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoading = false;
                            if (books == null) {
                                mListView.setNoNet();
                                return;
                            }
                            // The page number advances only on success, so a failed page is
                            // requested again on the next load-more.
                            mPage++;
                            if (mBookAdapter != null) {
                                mBookAdapter.addItems(books);
                                mBookAdapter.notifyDataSetChanged();
                            }
                            // Counts what was actually returned: with a total of 25 and 20 loaded,
                            // a page of 5 reaches 25 and shows the end footer.
                            updateBookCount(mLoadedCount + books.size());
                        }
                    });
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initView();
        initListener();
        initData();
    }

    /** setContentView */
    protected abstract void initLayout();

    /** 请求书单详情（第一页） */
    protected abstract void requestDetail();

    /** 请求时的 is_edit 参数 */
    protected abstract String getEditFlag();

    protected void initView() {
        mListView = (ViewLoadMore) findViewById(R.id.listView_lv);
        mErrorView = findViewById(R.id.booklist_channel_no_net);
        mReplenishView = findViewById(R.id.replenish_more_tv);
        mReplenishSwitchTv = (TextView) findViewById(R.id.replenish_switch_tv);
    }

    protected void initListener() {
        if (mErrorView != null) {
            mErrorView.setOnClickListener(mOnClickListener);
        }
        if (mReplenishView != null) {
            mReplenishView.setOnClickListener(mOnClickListener);
        }
    }

    protected void initData() {
        requestDetail();
    }

    protected void onViewClick(View v) {
    }

    /** 已载入 count 本；全部载入后列表底部显示没有更多 */
    protected void updateBookCount(int count) {
        mLoadedCount = count;
        // count > 0 keeps a zero-book list from showing the end footer.
        if (mListView != null && count >= mTotalBookCount && count > 0) {
            mListView.showNoMoreFooter();
        }
    }

    /** 从第一页重新载入 */
    protected void reload() {
        mPage = 1;
        mLoadedCount = 0;
        // Cleared so load-more can run again even if an earlier request never called back.
        mIsLoading = false;
        requestDetail();
    }

    /**
     * 打开添加书籍页
     *
     * @param fromSource  来源，添加页据此决定返回方式
     * @param requestCode onActivityResult 里的请求码
     */
    protected void startAddBook(int fromSource, int requestCode) {
        if (BookListHelper.checkNetWork()) {
            return;
        }
        Intent intent = new Intent(this, ActivityBookListAddBook.class);
        int bookListId = 0;
        // A null or non-numeric id is sent as 0 instead of failing, e.g. "abc" becomes 0.
        try {
            bookListId = Integer.parseInt(mBookListId);
        } catch (Exception e) {
        }
        intent.putExtra("BOOK_LIST_ID", bookListId);
        intent.putExtra("FROM_SOURCE", fromSource);
        // Name and book count are added only once details exist; before that the add page gets
        // only the id and the source.
        if (mBeanDetail != null) {
            intent.putExtra("BOOK_LIST_NAME", mBeanDetail.mBeanUpdate.mName);
            intent.putExtra("BOOK_LIST_BOOK_COUNT", mBeanDetail.mBeanUpdate.getTotalBookCount());
        }
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    /** 菜单响应前收起键盘，正在输入的推荐语随之写进书籍 */
    protected void beforeMenuItemClick() {
        View focus = getCurrentFocus();
        if (focus != null) {
            UiUtil.hideVirtualKeyboard(this, focus);
            focus.clearFocus();
        }
    }

    /** "保存"：把改过的书籍推荐语提交给服务器，成功后重新载入 */
    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Only the edit item with loaded details is handled here; every other item, and this one
        // before details arrive, goes to the base class.
        if (item.getItemId() != R.id.menu_booklistdetail_edit_id || mBeanDetail == null) {
            return super.onToolMenuItemClick(item);
        }
        if (BookListHelper.checkNetWork()) {
            return true;
        }
        new BookListDetailRequest().requestUpdateInfo(null, null, mBeanDetail, new HttpChannelListener() {
            @Override
            public void onHttpEvent(int event, Object data) {
                // Success needs a finished-string event whose JSON has code 0; any other event or
                // a body that does not parse counts as failure.
                final boolean ok = event == HttpConstants.EVENT_ON_FINISH_STRING && isCodeOk(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            APP.showToast(R.string.booklist_detail_update_sucess);
                            reload();
                        } else {
                            APP.showToast(R.string.booklist_detail_update_fail);
                        }
                    }
                });
            }
        });
        // Returns true before the reply arrives, so the item counts as handled.
        return true;
    }

    private static boolean isCodeOk(Object data) {
        try {
            return data != null && new JSONObject((String) data).getInt("code") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** 翻页返回的书籍；失败时 null */
    private static ArrayList<AbsBeanDetail> parseBooks(Object data) {
        try {
            JSONObject json = new JSONObject((String) data);
            // A msg other than OK (compared ignoring case), or a missing field, fails the page;
            // the books come from the body array.
            if (!"OK".equalsIgnoreCase(json.getString("msg"))) {
                return null;
            }
            JSONArray books = json.getJSONArray("body");
            return BookListDetailParser.parserBooks(books);
        } catch (Exception e) {
            return null;
        }
    }
}
