/*
 * Shows every book that readers added to one book list, page by page. The intent extras give the
 * list id, the list name, whether adding is allowed and a starting total. requestPageData fetches
 * a page through BookListDetailRequest. handleCommentResponse parses the JSON body into a
 * BeanReplenishBookList and hands its items to appendData and updateLoadedCount. ReplenishAdapter
 * draws each row and sends a like request when the count is tapped. ViewReplenishContainer gets
 * the lifecycle calls and activity results that concern adding more books.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 书单的全部增补书目：热门在前、最新在后，分页载入；可以给补书点赞，书单允许时可以继续补书。
 */
public class ActivityDetailReplenishMore extends AbsActivityDetailLoadMore {

    private String bookListName;
    private String canAdd;
    private ViewReplenishContainer replenishContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate. Both initLayout and createAdapter read these
        // fields, so the fields are already set if the base class calls those methods from its own
        // onCreate.
        Intent intent = getIntent();
        mBookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");
        // Defaults to 0 when the extra is absent; each parsed page later replaces it with the hot
        // plus new total.
        mTotalCount = intent.getIntExtra("totalCount", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.booklist_replenish_more);
        mDefaultView = findViewById(R.id.booklist_channel_no_net);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        replenishContainer.setBookListIdAndName(mBookListId, bookListName);
        // The value is compared case-insensitively with "yes"; null or any other value hides the
        // add section.
        replenishContainer.setReplenishVisibility("yes".equalsIgnoreCase(canAdd) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected BaseBookListAdapter createAdapter() {
        // The adapter starts with an empty list; pages are appended as they arrive.
        mAdapter = new ReplenishAdapter(this, mBookListId);
        return mAdapter;
    }

    @Override
    protected void requestPageData(int page, HttpChannelListener listener) {
        new BookListDetailRequest().requestReplenishBooksMore2(mBookListId, page, listener);
    }

    @Override
    protected void handleCommentResponse(Object data) {
        try {
            // A non-String result or malformed JSON throws into the catch below, and the page is
            // dropped.
            JSONObject json = new JSONObject((String) data);
            // When msg is not "OK" the response is ignored without showing the empty view or
            // calling onEmptyPage.
            if (!"OK".equalsIgnoreCase(json.getString("msg"))) {
                return;
            }
            BeanReplenishBookList bean = BookListDetailParser.parserReplenishBooks2(json.getJSONObject("body"));
            // Each page resets the total to both groups combined; for example, 5 hot and 12 new
            // give 17.
            mTotalCount = bean.mHotCount + bean.mNewCount;
            if (bean.mList.isEmpty()) {
                // This is posted to the UI thread because it changes view visibility.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The no-data view appears only when the very first page is empty; an
                        // empty later page just ends paging through onEmptyPage.
                        if (mLoadedCount == 0) {
                            mDefaultView.setVisibility(View.VISIBLE);
                        }
                        onEmptyPage();
                    }
                });
                return;
            }
            // The items are appended first, then the loaded count grows by this page's size.
            appendData(bean.mList);
            updateLoadedCount(bean.mList.size());
        } catch (Exception e) {
            // 数据不完整时本页不显示
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_detail_repenish);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 refreshes the container with the returned intent, whatever the
        // request code was.
        if (resultCode == 1) {
            replenishContainer.refreshView(data);
        }
        // For request code 28672 the container is told whether the result was RESULT_OK.
        if (requestCode == 28672) {
            replenishContainer.handleAccountAuthAfterLogin(resultCode == Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // replenishContainer is set only in initLayout, so it can still be null here.
        if (replenishContainer != null) {
            replenishContainer.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            replenishContainer.onPause();
        }
    }

    /** 补书一行：书名、作者、补书人、赞数；点赞数给这本补书点赞 */
    private class ReplenishAdapter extends BaseBookListAdapter<BeanReplenishListItem> {

        ReplenishAdapter(Activity activity, String bookListId) {
            super(activity, new ArrayList<BeanReplenishListItem>(), bookListId);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.booklist_replenish_item, null);
            }
            // The item is final so the click listeners below can capture it.
            final BeanReplenishListItem book = mBookList.get(position);
            ((TextView) convertView.findViewById(R.id.book_name_tv)).setText(book.mBookName);
            ((TextView) convertView.findViewById(R.id.book_author_tv)).setText(book.mAuthor);
            ((TextView) convertView.findViewById(R.id.replenish_nick_tv)).setText(book.mNickName);
            final TextView likeView = (TextView) convertView.findViewById(R.id.book_like_number);
            likeView.setText(String.valueOf(book.mLikeNumber));
            // The listeners are set again on every bind, so a recycled row always acts on its
            // current item.
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLike(book, likeView);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookListHelper.goToBookDetailWeb1(book.mBookId);
                }
            });
            return convertView;
        }

        private void doLike(final BeanReplenishListItem book, final TextView likeView) {
            // When BookListHelper.checkNetWork returns true, no request is sent.
            if (BookListHelper.checkNetWork()) {
                return;
            }
            new BookListDetailRequest().requestReplenishDoLike(mBookListId, book.mId, new HttpChannelListener() {
                @Override
                public void onHttpEvent(int event, Object data) {
                    // Only a finished string response carrying data is handled; every other event
                    // is ignored.
                    if (event != HttpConstants.EVENT_ON_FINISH_STRING || data == null) {
                        return;
                    }
                    try {
                        // A non-zero code or an unparsable body leaves the shown count unchanged.
                        if (new JSONObject((String) data).getInt("code") != 0) {
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is bumped locally rather than reloaded; for example, 7
                            // becomes 8.
                            book.mLikeNumber++;
                            likeView.setText(String.valueOf(book.mLikeNumber));
                            APP.showToast(R.string.booklist_detail_do_like_sucess);
                        }
                    });
                }
            });
        }
    }
}
