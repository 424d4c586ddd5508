/*
 * Shows one comment with its replies and lets the user reply to the comment or to a reply, like
 * the comment, or delete its attached book. The intent extras are stored before super.onCreate
 * because initViews reads canAdd, mBookListId and bookListName. Each page fetched by
 * requestPageData reaches handleCommentResponse, which sets commentHead and fills the adapter.
 * commentHead holds the reply and like counts that the submit, like and minusComment paths change
 * and that finish returns to the caller. replyTarget decides where the next submitted text goes,
 * and is set by prepareComment, resetReplyTarget and resetInput.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BaseBookListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.torbedor.iReader.online.ui.booklist.detail.BookListHelper;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类的功能单纯为展示评论详情。
 */
public class ActivityCommentDetail extends com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore
{
    /**
     * Written into mBookListId when the comment turns out to be missing or its book has been
     * deleted, and then passed on to replenishContainer in place of a real booklist id.
     */
    public static final String INVALIDATE_COMMENT = "invalidate";

    private String bookListName;

    private String commentId;
    private TextView fromBookListNameView;
    /**
     * Replaced in onCreate by the "isShowTitle" extra. A missing extra leaves it null, and a null
     * value fails the "true" check in showCommentHead, so the source line stays hidden.
     */
    private String showTitle = "false";
    /**
     * Set to "true" only after a successful delete. finish returns it as the "isDelete" extra.
     */
    private String deleted = "false";
    private TextView emptyTextView;
    private AvatartFrameView avatarView;
    private TextView nameView;
    private TextView timeView;
    private TextView contentView;
    private TextView replyNumView;
    private TextView likeNumView;
    private LinearLayout itemLayout;
    /**
     * Only "yes" (in any letter case) makes the input area visible. null or any other value hides
     * it.
     */
    private String canAdd;
    /**
     * Stays null until a response parses a comment head. Every path that reads or changes counts
     * checks it first, and finish returns a result only when it is set.
     */
    private CommentProfile commentHead;
    private ViewReplenishContainer replenishContainer;
    private ReplyTarget replyTarget;
    private LinearLayout headLayout;

    public class CommentKeys
    {
        public static final String AUTHOR = "author";
        public static final String BOOK_NAME = "book_name";
        public static final String NICK_NAME = "nick_name";
        public static final String COMMENT_ID = "cmnt_id";
        public static final String BOOK_ID = "book_id";
    }

    /**
     * Target of the next submitted text. TYPE_COMMENT posts under the whole comment, with parentId
     * equal to commentId. TYPE_REPLY posts under the reply at adapter index position, with
     * parentId equal to that reply's id.
     */
    class ReplyTarget {
        static final int TYPE_COMMENT = 1;
        static final int TYPE_REPLY = 2;
        String parentId;
        int type = TYPE_COMMENT;
        int position;

        /**
         * Returns to a top-level reply on the current comment. It is called after every submit
         * through resetInput.
         */
        void reset() {
            position = 0;
            parentId = commentId;
            type = TYPE_COMMENT;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        commentId = intent.getStringExtra("commentId");
        bookListName = intent.getStringExtra("bookListName");
        mBookListId = intent.getStringExtra("bookListId");

        canAdd = intent.getStringExtra("canAdd");
        showTitle = intent.getStringExtra("isShowTitle");
        super.onCreate(savedInstanceState);
        replyTarget = new ReplyTarget();
        // The type starts as TYPE_COMMENT, so input goes under the whole comment until
        // prepareComment switches it.
        replyTarget.parentId = commentId;
        replenishContainer.setParentId(replyTarget.parentId);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.booklist_comment_detail);
        initViews();
    }

    @Override
    protected BaseBookListAdapter createAdapter() {
        // Kept in mAdapter so that later code can cast it back to CommentDetailAdapter to add
        // child replies and set the detail.
        mAdapter = new CommentDetailAdapter(this, null, "", mBookListId);
        return mAdapter;
    }

    private void initViews()
    {
        avatarView = ((AvatartFrameView)findViewById(R.id.comment_avatar_iv));
        avatarView.setImageResource(R.drawable.profile_default_avatar);
        nameView = ((TextView)findViewById(R.id.comment_name_tv));
        timeView = ((TextView)findViewById(R.id.comment_time_tv));
        contentView = ((TextView)findViewById(R.id.comment_content_tv));
        replyNumView = ((TextView)findViewById(R.id.comment_num_tv));
        likeNumView = ((TextView)findViewById(R.id.comment_like_num_tv));
        fromBookListNameView = ((TextView)findViewById(R.id.from_booklist_name_tv));
        mDefaultView = findViewById(R.id.booklist_channel_no_net);

        emptyTextView = (TextView)findViewById(R.id.default_tv);
        itemLayout = (LinearLayout)findViewById(R.id.booklist_comment_detail_item);

        headLayout = (LinearLayout)findViewById(R.id.comment_detail_head_top_ll);

        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        replenishContainer.setBookListIdAndName(mBookListId, bookListName);
        // equalsIgnoreCase is called on the literal, so a null canAdd does not throw and simply
        // hides the container.
        if ("yes".equalsIgnoreCase(canAdd)) {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        } else {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
        itemLayout.setBackgroundColor(APP.getResources().getColor(R.color.color_common_window_background));
        replenishContainer.setISumbitListener(new ViewReplenishContainer.SubmitListener() {
            @Override
            public void onSumbitFail() {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onSumbitSucess(JSONObject json, int type, JSONArray data) {
                // The reply shows at once, under the reply that it answers or among this comment's replies.
                ArrayList<BookComment> posted = BookListDetailParser.parserCommentReply(new JSONArray().put(json.optJSONObject("body")));
                // posted is null when parsing fails, and commentHead is null before the first page
                // loads. In either case nothing is shown and the count is left unchanged.
                if (posted != null && commentHead != null) {
                    // A TYPE_REPLY target inserts the new item as a child of the reply at
                    // replyTarget.position. A TYPE_COMMENT target appends it to the reply list.
                    if (replyTarget.type == ReplyTarget.TYPE_REPLY) {
                        ((CommentDetailAdapter) mAdapter).addChildCommentData(replyTarget.position, posted.get(0));
                    } else {
                        mAdapter.addItems(posted);
                    }
                    mAdapter.notifyDataSetChanged();
                    // The count rises by one for either target, so it counts nested replies as
                    // well. For example, a count of 4 shows as 5.
                    commentHead.mReplyNum++;
                    replyNumView.setText("" + commentHead.mReplyNum);
                }
                // Runs even when parsing fails, so the next input always targets the whole comment
                // again with an empty field and the default hint.
                resetInput();
            }
        });
    }

    /**
     * Directs the next submit at the reply detail at adapter index position. It sets the hint to
     * the reply label plus that user's nickname, then calls checkAccountAuth(true, true) on the
     * container.
     */
    public void prepareComment(BookComment detail,int position) {

        replyTarget.parentId = detail.mId;
        replyTarget.type = ReplyTarget.TYPE_REPLY;
        replyTarget.position = position;
        replenishContainer.setParentId(replyTarget.parentId);
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_comment_reply) + " " + detail.mNickName);
        replenishContainer.checkAccountAuth(true,true);

    }

    /**
     * Switches back to a top-level reply but keeps the current text, hint and position. position
     * is not read while the type is TYPE_COMMENT.
     */
    private void resetReplyTarget() {

        replenishContainer.checkAccountAuth(true,true);
        replyTarget.parentId = commentId;
        replenishContainer.setParentId(replyTarget.parentId);
        replyTarget.type = ReplyTarget.TYPE_COMMENT;

    }
    @Override
    protected void bindListeners() {
        super.bindListeners();
        ///点击评论，输入在此作为一级评论
        replyNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetReplyTarget();
            }
        });
        // A click on the comment head also targets the whole comment, the same as a click on the
        // reply count.
        headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetReplyTarget();
            }
        });
        // Sends a like for this comment. The shown count rises only when the server answers "OK".
        likeNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookListDetailRequest request = new BookListDetailRequest();
                request.requestBookCommentDoLike(mBookListId, commentId,
                        new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(int type, Object resource) {
                        switch (type) {
                            // Only EVENT_ON_FINISH_STRING is handled; every other event type is
                            // ignored without feedback.
                            case HttpConstants.EVENT_ON_FINISH_STRING:
                                if (resource != null) {
                                    String strData = (String) resource;
                                    try {
                                        JSONObject jsonObject = new JSONObject(strData);

                                        String msg = jsonObject.getString("msg");
                                        // Only the "msg" field decides success, compared in any
                                        // letter case.
                                        if ("OK".equalsIgnoreCase(msg)) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                            // Posted to likeNumView so that the count and the view
                                            // change on the UI thread.
                                            likeNumView.post(new Runnable() {
                                                @SuppressLint("SetTextI18n")
                                                @Override
                                                public void run() {
                                                    if (commentHead != null) {

                                                        // The pre-increment already adds one, and the
                                                        // assignment stores that same value, so the net
                                                        // change is +1. For example, 7 becomes 8.
                                                        commentHead.mLikeNum = ++commentHead.mLikeNum;
                                                        likeNumView.setText("" + commentHead.mLikeNum);
                                                    }

                                                }
                                            });

                                        } else {
                                            // Only code "31201" shows the already-liked toast. Any
                                            // other failure code shows nothing.
                                            if (jsonObject.getString("code")
                                                    .equalsIgnoreCase("31201")) {
                                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A missing "msg" or "code" field, or a body that is not
                                        // JSON, also ends in the already-liked toast.
                                        APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                    }
                                }
                        }
                    }
                });

            }
        });
            // The delete menu opens only for the comment's author, as checked by
            // BookListHelper.isAccountEqual. Returning true consumes every long press, even when
            // the menu is not shown, so no click follows a long press on the head.
            headLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (commentHead != null && BookListHelper.isAccountEqual(commentHead.mUserName,Account.getInstance().getUserName())) {
                        showLongPressMenu(commentHead);
                    }
                    return true;
                }
            });

    }

    /**
     * Lowers the reply count by one without going below zero, on the UI thread. For example, 3
     * becomes 2 and 0 stays 0.
     */
    public void minusComment() {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (commentHead != null) {
                    commentHead.mReplyNum = commentHead.mReplyNum - 1 < 0 ? 0 : commentHead.mReplyNum - 1;
                    replyNumView.setText("" + commentHead.mReplyNum);
                }
            }
        });

    }


    /**
     * Builds a menu with a single delete entry keyed 1.
     */
    protected void showLongPressMenu(final CommentProfile book) {
        Map<Integer, String> data = new ArrayMap<>();
        data.put(1,
                APP.getString(R.string.local_item_delete));
        mListDialogHelper = new ListDialogHelper(this, data);

        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog,
                                    AdapterView<?> adapterView, View view, int position,
                                    long id) {
                mListDialogHelper.updateView(position);
                // Branches on id rather than position. Deletion runs only when id equals the map
                // key 1.
                switch ((int) id) {
                    case 1:
                        deleteReplenishBook(book);
                        break;
                }

            }
        };
        mListDialogHelper.buildDialogSys(this, listener).show();
    }

    /**
     * Acts only when the comment carries at least one book, and then deletes only the first one by
     * its mBookId. With no books it does nothing and shows no toast.
     */
    protected void deleteReplenishBook(CommentProfile book) {
        if (book != null && book.mReplenishBooks != null &&
                book.mReplenishBooks.size() > 0) {
            String bookId = book.mReplenishBooks.get(0).mBookId;
            BookListDetailRequest request = new BookListDetailRequest();
            request.requestReplenishBooksDoDelete(mBookListId, bookId, new HttpChannelListener() {
                @Override
                public void onHttpEvent(int type, Object resource) {
                    switch (type) {
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (resource != null) {
                                try {
                                    JSONObject json = new JSONObject((String) resource);
                                    // Only a "code" of 0 counts as success.
                                    int CODE_OK = 0;
                                    if (json.getInt("code") == CODE_OK) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                        deleted = "true";
                                        // The view teardown is posted to the current handler so
                                        // that it runs there rather than in the network callback.
                                        // It shows the same empty state as a comment that no
                                        // longer exists.
                                        APP.getCurrHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBookListId = INVALIDATE_COMMENT;
                                                bookListName = "";

                                                itemLayout.removeAllViews();
                                                mListView.setAdapter(null);
                                                mListView.setVisibility(View.GONE);
                                                emptyTextView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                                mDefaultView.setVisibility(View.VISIBLE);
                                                replenishContainer.setBookListIdAndName(mBookListId, bookListName);
                                            }
                                        });
                                    } else {
                                        // A non-zero code shows the server's own "msg" text.
                                        String msg = json.getString("msg");
                                        APP.showToast(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                }

                            } else {
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            }
                            break;
                        // EVENT_ON_ERROR gets the failure toast; other types are ignored.
                        case HttpConstants.EVENT_ON_ERROR:
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            break;
                    }

                }
            });


        }
    }

    /**
     * 评论头数据、回复列表数据均在此处更新
     * @param data
     */
    @Override
    protected void handleCommentResponse(Object data) {
        // Every page response parses the comment head again, so the head view and mTotalCount
        // follow the latest data. A "msg" other than "OK" is ignored with no feedback.
        if (data != null) {
            String strData = (String) data;
            try {
                JSONObject jsonObject = new JSONObject(strData);

                String msg = jsonObject.getString("msg");
                if ("OK".equalsIgnoreCase(msg)) {
                    jsonObject = jsonObject.optJSONObject("body");

                    JSONObject jsonHead = jsonObject.optJSONObject("cmnt");
                    // A null result is treated as a comment that no longer exists. The list is
                    // cleared, the empty text is shown, and mBookListId becomes
                    // INVALIDATE_COMMENT.
                    commentHead = BookListDetailParser.parserComment( jsonHead);
                    if (commentHead == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBookListId = INVALIDATE_COMMENT;
                                bookListName = "";

                                itemLayout.removeAllViews();
                                mListView.setAdapter(null);
                                mListView.setVisibility(View.GONE);
                                emptyTextView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                mDefaultView.setVisibility(View.VISIBLE);
                                replenishContainer.setBookListIdAndName(mBookListId, bookListName);
                            }
                        });
                        return;
                    }
                    // mTotalCount takes the head's reply count. For example, a head with 25
                    // replies sets mTotalCount to 25.
                    mTotalCount = commentHead.mReplyNum;
                    showCommentHead(commentHead);
                    JSONArray jsonArray = jsonObject.optJSONArray("reply_list");
                    // A missing "reply_list" changes nothing in the list, while an empty one calls
                    // onEmptyPage on the UI thread.
                    if (jsonArray != null) {
                        int size = jsonArray.length();

                        if (size == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onEmptyPage();
                                }
                            });
                        } else {
                            // The whole body is parsed again as a detail, and its child list
                            // becomes this page's replies. The loaded count grows by that list's
                            // size, so a page of 10 replies adds 10.
                            BookComment bean = BookListDetailParser.parserCommentDetail( jsonObject);
                            ArrayList<BookComment> list = bean.mChildCommentList;
                            ((CommentDetailAdapter) mAdapter).setDetail(bean);
                            if (list != null) {
                                appendData(list);
                                updateLoadedCount(list.size());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //数据解析失败时忽略。
            }
        }

    }

    /**
     *  此评论可能已经被删除。
     * @param commentHead
     */
    private void showCommentHead(final CommentProfile commentHead) {

        // Fills the head views on the UI thread, because the caller may run on another thread.
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (commentHead != null) {
                    // The "from booklist" line appears only when showTitle is "true". Tapping it
                    // opens the booklist detail for mBookListId.
                    if ("true".equalsIgnoreCase(showTitle)) {
                        //是否可以进入详情页由来源处判断。
                        fromBookListNameView.setVisibility(View.VISIBLE);
                        fromBookListNameView.setText(APP.getString(R.string.booklist_detail_from) + ":" + bookListName);
                        fromBookListNameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                BookListActivityLauncher.startActivityBookListDetail(ActivityCommentDetail.this, mBookListId);
                            }
                        });
                    }

                    nameView.setText(commentHead.mNickName);
                    timeView.setText(BookListHelper.getYearMonthDay(commentHead.mTime));
                    contentView.setText(commentHead.getContentWithReplenishBooks());
                    replyNumView.setText("" + commentHead.mReplyNum);
                    likeNumView.setText("" + commentHead.mLikeNum);

                    // The local file path is the image directory followed by the avatar URL, and
                    // it is also stored as the view's tag.
                    String filePath = PATH.getImageSaveDir() + commentHead.mAvatarUrl;
                    avatarView.setTag(R.id.bitmap_str_key,filePath);

                    VolleyLoader.getInstance().get(commentHead.mAvatarUrl, filePath,
                            new ImageListener() {
                                @Override
                                public void onErrorResponse(ErrorVolley error) {

                                }

                                @Override
                                public void onResponse(ImageContainer response, boolean isImmediate) {
                                    // A bitmap is applied only if it is not recycled and its cache
                                    // key still matches the view's tag, so a stale load cannot
                                    // overwrite the current avatar.
                                    if (!BitmapUtil.isRecycle(response.mBitmap)
                                            && response.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                                        avatarView.setImageBitmap(response.mBitmap);
                                    }
                                }
                            });
                    avatarView.setFrame(commentHead.mAvatarFrameUrl);
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request with result code 1 refreshes the container from the returned intent,
        // whatever the request code.
        switch (resultCode) {
            case 1:
                replenishContainer.refreshView(data);
                break;
        }

        switch (requestCode) {
            // Request code 28672 passes whether the login result was RESULT_OK to the container.
            case 28672:
                replenishContainer.handleAccountAuthAfterLogin(resultCode == Activity.RESULT_OK);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void requestPageData(int index, HttpChannelListener listener) {
        BookListDetailRequest requester = new BookListDetailRequest();
        requester.requestBookCommentDetail(commentId, index, listener);

    }


    @Override
    public void finish() {
        // The caller gets the reply count, the like count, the id and the deleted flag only if a
        // head has loaded. Otherwise no result is set.
        if (commentHead != null) {

            Intent intent = new Intent();
            intent.putExtra("commentCount", commentHead.mReplyNum);
            intent.putExtra("doLike", commentHead.mLikeNum);
            intent.putExtra("commentId", commentHead.mId);
            intent.putExtra("isDelete", deleted);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }


    /**
     * Clears the input, restores the default hint and points the next submit back at the whole
     * comment.
     */
    private void resetInput() {
        replyTarget.reset();
        replenishContainer.setParentId(replyTarget.parentId);
        replenishContainer.setEtvText("");
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_input_comment));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // The null checks here and in onResume and onPause cover calls made before initViews has
        // set the container.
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
