/*
 * Shows top-level book-list comments, each with its loaded replies listed beneath it and a
 * load-more footer while the reply total exceeds what is loaded. getView binds each row,
 * addChildViews builds the reply views and footer, and bindCommentListeners sends taps to the
 * activity's reply flow and long presses to a delete menu for the user's own comments.
 * pageByPosition records, per row position, the last reply page fetched. Footer taps request the
 * next page and merge the results on the application handler. Successful deletions update the
 * list, the reply counts and the page map, which is re-keyed when a row is removed.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.booklist.detail.BaseBookListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.torbedor.iReader.online.ui.booklist.detail.BookListHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailAdapter extends BaseBookListAdapter<BookComment> {

    /**
     * Row position to the last reply page loaded for that row's comment. It is seeded to 1 when
     * the footer is first built, so the first footer tap asks for page 2. It is re-keyed on
     * top-level deletion so entries follow their rows.
     */
    private ArrayMap<Integer, Integer> pageByPosition = new ArrayMap<Integer, Integer>();
    private ActivityCommentDetail activity;
    /**
     * Detail comment whose mParentCommentList supplies nicknames for replies aimed at another
     * reply; null until setDetail is called, in which case those nicknames render empty.
     */
    private BookComment detailBean;
    private static final int itemPadding = Util.dipToPixel2(APP.getAppContext(), 8);
    /**
     * Four item paddings, so the footer is 32dp tall before pixel conversion.
     */
    private static final int footHeight = itemPadding * 4;
    private static final int textPadding = Util.dipToPixel2(APP.getAppContext(), 6);

    /**
     * Passes the list and book list id to the base adapter and keeps the activity for reply
     * preparation, comment-count updates and the menu dialog.
     */
    public CommentDetailAdapter(ActivityCommentDetail context, ArrayList detailBookBeanList, String commentId, String bookListId) {
        super(context, detailBookBeanList, bookListId);
        activity = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    public void setDetail(BookComment detailBean) {
        this.detailBean = detailBean;
    }

    /**
     * Appends without replacing, skipping null entries and entries the list already contains by
     * equals, so reloading a page adds no duplicate rows; no refresh is triggered here.
     */
    @Override
    public void addItems(ArrayList detailBookBeanList) {
        if (detailBookBeanList != null && !detailBookBeanList.isEmpty()) {
            if (mBookList == null) {
                mBookList = new ArrayList<>();
            }
            for (int i = 0; i < detailBookBeanList.size(); i++) {
                BookComment commentBean = (BookComment) detailBookBeanList.get(i);
                if (commentBean != null && !mBookList.contains(commentBean)) {
                    mBookList.add(commentBean);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CommentViewHolder viewHolder;
        // Views are inflated and looked up only for a new row; recycled rows get their cached
        // holder back from the tag.
        if (view == null) {
            viewHolder = new CommentViewHolder();
            view = layoutInflater.inflate(R.layout.booklist_comment_detail_item, null);
            viewHolder.timeView = (TextView) view.findViewById(R.id.comment_time_tv);
            viewHolder.avatarView = (ImageView) view.findViewById(R.id.comment_iv);
            viewHolder.contentView = (TextView) view.findViewById(R.id.comment_content_tv);
            viewHolder.childContainer = (LinearLayout) view.findViewById(R.id.child_coment_container_ll);
            view.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) view.getTag();
        }
        BookComment comment = mBookList.get(i);
        // For a null entry nothing is bound, so a recycled view keeps its earlier content and
        // listeners.
        if (comment != null) {
            viewHolder.timeView.setText(BookListHelper.getYearMonthDay(comment.mTime));
            viewHolder.contentView.setText(comment.mNickName + " : " + comment.getContentWithReplenishBooks());
            addChildViews(viewHolder, comment, i);
            bindCommentListeners(viewHolder, comment, i);
        }
        return view;
    }

    private void addChildViews(CommentViewHolder viewHolder, BookComment comment, int i) {
        // Clearing first is required because a recycled row still holds the previous comment's
        // reply views and footer.
        viewHolder.childContainer.removeAllViews();
        int childSize = comment.mChildCommentList.size();
        if (childSize > 0) {
            for (BookComment childComment : comment.mChildCommentList) {
                LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childLp.topMargin = itemPadding;
                viewHolder.childContainer.addView(createChildCommentView(comment, childComment, i), childLp);
            }
        }
        // The footer appears only while the server total exceeds the loaded replies, e.g.
        // mReplyAll 5 with 3 children shows it, 3 with 3 hides it.
        if (comment.mReplyAll > childSize) {

            LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            footLp.topMargin = itemPadding;
            footLp.height = footHeight;
            viewHolder.childContainer.addView(createLoadMoreFooter(comment, i, viewHolder), footLp);

            // Seeds page 1 only once, so a later redraw does not reset a page already advanced by
            // earlier taps.
            if (pageByPosition.get(i) == null) {
                pageByPosition.put(i, 1);
            }
        }
    }

    /**
     * Used for a new reply to row index. It raises the total together with the list so the footer
     * condition is unchanged, and inserts at the front so the newest reply shows first. The caller
     * must refresh the view.
     */
    public void addChildCommentData(int index, BookComment childComment) {
        BookComment commentBean = mBookList.get(index);
        commentBean.mReplyAll++;
        commentBean.mChildCommentList.add(0, childComment);
    }

    private LinearLayout createLoadMoreFooter(final BookComment comment, final int i, CommentViewHolder viewHolder) {
        LinearLayout footerLayout = (LinearLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.booklist_channel_footerview, null);
        ImageView ivProgress = (ImageView) footerLayout.findViewById(R.id.load_more_progress);
        ivProgress.setVisibility(View.GONE);
        footerLayout.setTag(i);
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry exists because addChildViews seeded it when it built this footer; the
                // request asks for one page past it, e.g. 1 becomes 2.
                int page = pageByPosition.get(i);
                page++;
                // Kept in a final local for the callbacks; the map itself is not advanced until
                // replies actually arrive.
                final int newPage = page;
                BookListDetailRequest request = new BookListDetailRequest();
                request.requestBookCommentDetailReply(comment.mId, page, new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(int what, Object obj) {
                        switch (what) {
                            case HttpConstants.EVENT_ON_FINISH_STRING:
                                if (obj != null) {
                                    String rsp = (String) obj;
                                    try {
                                        JSONObject json = new JSONObject(rsp);
                                        JSONArray arr = new JSONArray();
                                        String msg = json.getString("msg");
                                        // Any msg other than OK, in any letter case, is ignored
                                        // and leaves the page and list unchanged.
                                        if ("OK".equalsIgnoreCase(msg)) {
                                            JSONObject body = json.optJSONObject("body");
                                            JSONArray replyJArr = body.optJSONArray("reply_list");
                                            if (replyJArr != null) {
                                                int size = replyJArr.length();
                                                if (size == 0) {
                                                    // An empty page means no more replies, so the total
                                                    // is set to the loaded count; the footer condition
                                                    // turns false and the footer vanishes on refresh.
                                                    comment.mReplyAll = comment.mChildCommentList.size() > 0 ? comment.mChildCommentList.size() : 0;
                                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            notifyDataSetChanged();
                                                        }
                                                    });
                                                    // Leaves the switch, skipping the parse of an empty
                                                    // array.
                                                    break;
                                                }
                                                final ArrayList<BookComment> comments = BookListDetailParser.parserCommentReply(replyJArr);
                                                // Merging and the page update run on the application
                                                // handler, so list changes and notifyDataSetChanged
                                                // happen there rather than in the network callback.
                                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (comments != null) {
                                                            // The page advances only when parsing produced a
                                                            // list, so after a failed parse the next tap asks
                                                            // for the same page again.
                                                            pageByPosition.put(i, newPage);
                                                            for (int i1 = 0; i1 < comments.size(); i1++) {
                                                                BookComment commentBean = comments.get(i1);
                                                                // Replies already present are skipped, e.g. when a
                                                                // page repeats a reply that is already shown.
                                                                if (commentBean != null && !comment.mChildCommentList.contains(commentBean)) {
                                                                    comment.mChildCommentList.add(commentBean);
                                                                }
                                                            }
                                                            notifyDataSetChanged();
                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        });
        footerLayout.setBackgroundResource(R.drawable.booklist_comment_more_selector);
        TextView tv = (TextView) footerLayout.findViewById(R.id.load_more_text);
        tv.setText(APP.getString(R.string.booklist_detail_load_more));
        tv.setTextSize(13);
        tv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        tv.setGravity(Gravity.CENTER);
        return footerLayout;
    }

    /**
     * Renders one reply as a text view that can be tapped to answer it and long-pressed to delete
     * it.
     */
    private TextView createChildCommentView(final BookComment parentComment, final BookComment childComment, final int index) {
        TextView childTextView = new TextView(APP.getAppContext());
        // A reply whose parent is the top-level comment shows only its author; otherwise it
        // answers another reply and that reply's author nickname is looked up.
        if (parentComment.mId.equals(childComment.mParentId)) {
            childTextView.setText(childComment.mNickName + " : " + childComment.getContentWithReplenishBooks());
        } else {
            String parentNickName = "";
            // Linear search of the detail comment's parent list by id; with no match or no detail
            // set, the nickname stays empty in the shown text.
            if (detailBean != null && detailBean.mParentCommentList != null) {
                for (BookComment bean : detailBean.mParentCommentList) {
                    if (childComment.mParentId.equals(bean.mId)) {
                        parentNickName = bean.mNickName;
                        break;
                    }
                }
            }
            childTextView.setText(
                childComment.mNickName + " " + APP.getString(R.string.booklist_detail_comment_reply) + " " + parentNickName + " : " + childComment
                    .getContentWithReplenishBooks());
        }
        childTextView.setTextSize(13);
        childTextView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        childTextView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        childTextView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        childTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the activity this reply together with the top-level row index it sits
                // under.
                activity.prepareComment(childComment, index);
            }
        });
        childTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the reply's author gets the menu; returning true consumes the press either
                // way, so no click follows the long press.
                if (BookListHelper.isAccountEqual(childComment.mUserName, Account.getInstance().getUserName())) {
                    showCommentMenu(childComment, index, true, parentComment);
                }
                return true;
            }
        });
        return childTextView;
    }

    /**
     * An avatar tap starts a reply to the top-level comment. A long press on the text opens the
     * delete menu only for the author's own comment.
     */
    private void bindCommentListeners(CommentViewHolder viewHolder, final BookComment comment, final int i) {
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.prepareComment(comment, i);
            }
        });
        viewHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (BookListHelper.isAccountEqual(comment.mUserName, Account.getInstance().getUserName())) {
                    showCommentMenu(comment, i, false, null);
                }
                return true;
            }
        });
    }

    /**
     * Sends the delete request; the list is changed only after the server answers with code 0.
     */
    protected void deleteComment(final BookComment comment, final int position, final boolean isChild, final BookComment parent) {
        //发送删除评论的接口请求
        BookListDetailRequest request = new BookListDetailRequest();
        request.requestBookCommentDoDelete(mBookListId, comment.mId, new HttpChannelListener() {
            @Override
            public void onHttpEvent(int what, Object obj) {
                switch (what) {
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (obj != null) {
                            try {
                                JSONObject json = new JSONObject((String) obj);
                                int code = json.getInt("code");
                                if (code == 0) {
                                    //删除成功
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                    // List and map edits are posted to the current handler instead
                                    // of being done in the network callback.
                                    APP.getCurrHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A top-level deletion removes a row, so the page
                                            // entry of every later row must move down one
                                            // position.
                                            if (!isChild) {
                                                pageByPosition.remove(position);
                                                ArrayMap<Integer, Integer> shifted = new ArrayMap<Integer, Integer>();
                                                // Example: entries {1:2, 4:3} with position 2
                                                // deleted become {1:2, 3:3}; keys below the removed
                                                // row keep their place.
                                                for (Map.Entry<Integer, Integer> entry : pageByPosition.entrySet()) {
                                                    int index = entry.getKey();
                                                    int page = entry.getValue();
                                                    if (index > position && index > 0) {
                                                        shifted.put(index - 1, page);
                                                    } else {
                                                        shifted.put(index, page);
                                                    }
                                                }
                                                pageByPosition = shifted;
                                                // The position must still match the row that was
                                                // long-pressed, since it is captured when the menu
                                                // is built.
                                                activity.minusComment();
                                                mBookList.remove(position);
                                                notifyDataSetChanged();
                                            } else {
                                                // A child deletion keeps the row. The parent's total
                                                // and its loaded list both shrink by one, so the
                                                // footer state is unchanged.
                                                parent.mReplyAll -= 1;
                                                parent.mChildCommentList.remove(comment);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                } else {
                                    //删除失败
                                    String msg = json.getString("msg");
                                    // A server rejection shows the server's own msg text.
                                    APP.showToast(msg);
                                }
                            } catch (JSONException e) {
                                // An unparseable response ends in the generic failure toast, as do
                                // a null response and a transport error.
                                e.printStackTrace();
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            }
                        } else {
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        break;
                }
            }
        });
    }

    /**
     * Builds a one-entry menu keyed 1 for delete; the click handler matches the item id against
     * that key.
     */
    protected void showCommentMenu(final BookComment comment, final int position, final boolean isChild, final BookComment parent) {
        Map<Integer, String> data = new ArrayMap<Integer, String>();
        data.put(1, APP.getString(R.string.local_item_delete));
        dialogHelper = new ListDialogHelper(context, data);
        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int position1, long id) {
                dialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        // Passes the row position, child flag and parent captured when the menu
                        // opened, not the menu's position1.
                        deleteComment(comment, position, isChild, parent);
                        break;
                    default:
                        break;
                }
            }
        };
        dialogHelper.buildDialogSys(activity, itemClickListener).show();
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    static class CommentViewHolder {
        private TextView timeView;
        private ImageView avatarView;
        private TextView contentView;
        private LinearLayout childContainer;
    }
}
