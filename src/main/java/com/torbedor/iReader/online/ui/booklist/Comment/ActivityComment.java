/*
 * Shows and keeps in sync the comment list of one book list. requestPageData asks
 * BookListDetailRequest for a page, and handleCommentResponse parses the JSON reply, appends rows
 * and switches between the list and the empty view. mTotalCount is shared with the base class. A
 * newly submitted comment raises it, a deletion reported back from a comment detail screen lowers
 * it, and finish returns it to the caller as "commentCount". The reply container handles writing
 * new comments and also receives lifecycle, multi-window and login results from this activity.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BaseBookListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.torbedor.iReader.online.ui.booklist.detail.ViewCenterDrawableTV;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.HttpChannelListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import floatview.AudioPlayEntryUtils;

/**
 * 书单详情的评论列表。
 */
public class ActivityComment extends AbsActivityDetailLoadMore {

    // xml------------------
    private ViewReplenishContainer replenishContainer;
    /**
     * Shown in place of mListView whenever no comments are available.
     */
    private ViewCenterDrawableTV emptyView;
    // xml end-------------------

    private CommentListAdapter adapter;

    // data-------------
    private String bookListName;
    /**
     * Only the value "yes", in any letter case, shows the reply box in initLayout; null or any
     * other value hides it.
     */
    private String canAdd;

    public ActivityComment() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These extras are read before super.onCreate because initLayout reads canAdd and
        // createAdapter reads all three; an absent extra stays null.
        Intent intent = getIntent();
        mBookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");

        super.onCreate(savedInstanceState);
        // replenishContainer is assigned in initLayout, so this line relies on initLayout having
        // run inside super.onCreate.
        replenishContainer.setBookListIdAndName(mBookListId, bookListName);
    }

    @Override
    protected BaseBookListAdapter createAdapter() {
        // The adapter starts with no list, so getCommentList can return null and callers check for
        // that.
        adapter = new CommentListAdapter(this, null, mBookListId, bookListName, canAdd);
        return adapter;
    }

    // 返回列表json解析成总条数和数据
    @Override
    protected void handleCommentResponse(Object data) {
        if (data == null) {
            return;
        }
        int size = 0;
        String str = (String) data;
        JSONObject jsonObj = null;
        JSONArray jsonArray = null;
        try {
            // A reply without "msg", or with "OK" but no "body", throws inside the try and is
            // dropped silently, leaving the list and mTotalCount unchanged.
            jsonObj = new JSONObject(str);
            jsonArray = new JSONArray();
            String msg = jsonObj.getString("msg");
            // The check ignores case, so "ok" and "Ok" are accepted too; any other msg ignores the
            // page.
            if ("OK".equalsIgnoreCase(msg)) {
                jsonObj = jsonObj.optJSONObject("body");
                // The server's count replaces mTotalCount on every page; a missing count sets it
                // to 0.
                mTotalCount = jsonObj.optInt("count");
                jsonArray = jsonObj.optJSONArray("list");

                // 解析列表数据
                if (jsonArray != null) {
                    size = jsonArray.length();
                    // An empty page ends loading on the UI thread. The empty view is shown only
                    // when no comments have been loaded yet.
                    if (size == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<CommentProfile> loaded = adapter.getCommentList();
                                if (loaded == null || loaded.isEmpty()) {
                                    mListView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                onEmptyPage();
                            }
                        });
                    } else {
                        // Only the visibility switch is posted to the UI thread. Parsing, appendData
                        // and updateLoadedCount run on the calling thread. If the parser returns null,
                        // nothing is added and updateLoadedCount is not called.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        });
                        // Only the parsed list's size counts toward the loaded total, so rows the
                        // parser skips are not counted.
                        ArrayList<CommentProfile> data2 = BookListDetailParser.parserComments(jsonArray);
                        if (data2 != null) {
                            appendData(data2);
                            updateLoadedCount(data2.size());
                        }
                    }
                }
            }
        } catch (Exception e1) {
        }
    }

    @Override
    protected void requestPageData(int page, HttpChannelListener mHttpListener) {
        BookListDetailRequest request = new BookListDetailRequest();
        request.requestBookListComments(mBookListId, page, mHttpListener);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.booklist_comment);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        emptyView = (ViewCenterDrawableTV) findViewById(R.id.comment_default_tv);

        // 填写评论
        if ("yes".equalsIgnoreCase(canAdd)) {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        } else {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
        replenishContainer.setISumbitListener(new ViewReplenishContainer.SubmitListener() {
            @Override
            public void onSumbitFail() {
            }

            @Override
            public void onSumbitSucess(JSONObject json, int type, JSONArray data) {
                // The new comment shows at once, at the top of the list.
                CommentProfile comment = BookListDetailParser.parserComment(json.optJSONObject("body"));
                if (comment != null) {
                    ArrayList<CommentProfile> comments = new ArrayList<CommentProfile>();
                    comments.add(comment);
                    if (adapter.getCommentList() != null) {
                        comments.addAll(adapter.getCommentList());
                        adapter.getCommentList().clear();
                    }
                    adapter.addItems(comments);
                    adapter.notifyDataSetChanged();
                    // Raising the total keeps finish and updateEmptyView consistent with the extra
                    // row; a reply without a parsable body changes nothing.
                    mTotalCount++;
                    mListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }

    /**
     * 通知评论总数量少一个
     */
    public void minusCount() {
        // Public so other code can report a removed comment; when the total drops to zero, for
        // example from 1 to 0, updateEmptyView hides the list.
        mTotalCount--;
        updateEmptyView();
    }

    /**
     * This only switches to the empty view when mTotalCount is zero or less. It never switches back
     * to the list.
     */
    private void updateEmptyView() {
        if (mTotalCount <= 0) {
            mListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            onEmptyPage();
        }
    }

    /**
     * JSON key names used for comment fields. The class is an inner class that holds only
     * constants.
     */
    public class CommentKeys {
        public static final String USER_NAME = "user_name";
        public static final String USER_NICK = "user_nick";
        public static final String AVATAR = "avatar";
        public static final String AVATAR_FRAME_URL = "avatarFrame";
        public static final String TIME = "time";
        public static final String CONTENT = "content";
        public static final String AGREE = "agree";

        public static final String REPLY = "reply";
        public static final String REPLY_ALL = "reply_all";
        public static final String ADDITION_BOOKS = "addition_books";
        public static final String ID = "id";
        public static final String PARENT = "parent";

        public static final String TITLE = "title";

        public CommentKeys() {
        }
    }

    @Override
    public void finish() {
        // The caller always gets RESULT_OK with the current total, so it can refresh its own
        // comment count even if nothing changed.
        Intent itnt = new Intent();
        itnt.putExtra("commentCount", mTotalCount);
        setResult(Activity.RESULT_OK, itnt);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This switch looks only at resultCode, whatever the request was: a result code of 1 lets
        // the reply container refresh from the returned data.
        switch (resultCode) {
            case 1:
                replenishContainer.refreshView(data);
                break;
            default:
                break;
        }

        String commentId;
        String doDelete;
        switch (requestCode) {
            // Request code 4356 is the comment detail result, carrying commentId, isDelete,
            // commentCount and doLike extras.
            case 4356:
                if (data != null) {
                    // 评论详情返回的结果
                    if (data != null) {
                        commentId = data.getStringExtra("commentId");
                        doDelete = data.getStringExtra("isDelete");

                        ArrayList<CommentProfile> data2 = adapter.getCommentList();
                        int index = -1;
                        if (data2 != null) {
                            for (int i = 0; i < data2.size(); i++) {
                                // A linear search by mId; the first matching row wins, and nothing
                                // changes if no loaded row matches.
                                if (commentId.equals(data2.get(i).mId)) {
                                    index = i;
                                    break;
                                }
                            }

                            if (-1 != index) {
                                // 如果被删除
                                if ("true".equals(doDelete)) {
                                    // A deletion lowers mTotalCount and removes the row.
                                    // updateEmptyView then shows the empty view if this was the
                                    // last comment.
                                    mTotalCount--;
                                    data2.remove(index);
                                } else {
                                    CommentProfile comment = data2.get(index);
                                    // 评论的数量
                                    int commentCount = data.getIntExtra("commentCount", 0);
                                    // 赞的数量
                                    int doLike = data.getIntExtra("doLike", 0);
                                    comment.mLikeNum = doLike;
                                    comment.mReplyNum = commentCount;
                                }
                                if (adapter != null) adapter.notifyDataSetChanged();

                                // After an update that is not a deletion, this only shows the
                                // empty view if the total was already zero or less.
                                updateEmptyView();
                            }
                        }
                    }
                }
                break;
            case 28672:
                // Request code 28672 passes the login outcome to the reply container as a boolean:
                // true only when resultCode is RESULT_OK.
                replenishContainer.handleAccountAuthAfterLogin(resultCode == Activity.RESULT_OK);
                break;
            default:
                break;
        }
        // super runs last, after both switches, so the base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
        mToolbar.setImmersive(true);
        // The toolbar gets a PlayTrendsView indicator sized from three dimension resources. It
        // keeps its own tint via setApplyTheme(false) plus a theme color filter, and it is
        // registered with AudioPlayEntryUtils.
        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources()
                        .getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        // The same padding from a single dimension is applied on all four sides.
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(trendsView);
        AudioPlayEntryUtils.addView(trendsView);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);

        // Guarded because this callback and the lifecycle methods below may run while
        // replenishContainer has not yet been set by initLayout.
        if (replenishContainer != null) {
            replenishContainer.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
}
