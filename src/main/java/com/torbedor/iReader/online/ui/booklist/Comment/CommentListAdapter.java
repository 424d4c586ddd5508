/*
 * Turns the CommentProfile entries of one book list into list rows, reusing inflated rows through
 * a ViewHolder kept in each view's tag. getView fills a row, starts an avatar load and binds the
 * row's click handlers, which open the comment detail screen, send a like request, or, on long
 * press by the comment's own author, show a one-item menu that sends a delete request. The network
 * callbacks parse a JSON string reply and post their UI changes through a view or the app handler.
 * A successful delete also calls the hosting activity's minusCount and removes the entry from the
 * inherited mBookList, which every method here reads or changes.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.CommentActivityLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.BaseBookListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.torbedor.iReader.online.ui.booklist.detail.BookListHelper;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书单评论列表数据Adapter逻辑
 */
public class CommentListAdapter extends BaseBookListAdapter<CommentProfile> {
    /**
     * 17 dp converted to pixels through Util.dipToPixel2 with the application context, once for
     * each adapter instance.
     */
    private int itemPaddingPx = Util.dipToPixel2(APP.getAppContext(), 17);
    private String  bookListName;
    /**
     * Not read here except to be handed on unchanged to the comment detail launcher.
     */
    private String canAdd;
    /**
     * Kept with its concrete type so that a successful delete can call minusCount on it and the
     * item menu can be built on it.
     */
    private ActivityComment activity;

    /**
     * The raw list and the book list id go to BaseBookListAdapter; the name and canAdd are kept
     * only to pass on when opening a comment's detail screen.
     */
    public CommentListAdapter(ActivityComment activity, ArrayList detailBookBeanList, String bookListId, String bookListName, String canAdd) {
        super(activity, detailBookBeanList, bookListId);
        this.bookListName = bookListName;
        this.canAdd = canAdd;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * 获取comment数据
     * 注意类型转换
     */
    public ArrayList<CommentProfile> getCommentList() {
        // Returns the adapter's own list reference rather than a copy, so changes made through it
        // show in the rows after the next notifyDataSetChanged.
        return mBookList;
    }

    @Override
    public void addItems(ArrayList detailBookList) {
        // A null or empty argument leaves the list as it was. This method does not call
        // notifyDataSetChanged itself.
        if (detailBookList != null && !detailBookList.isEmpty()) {
            if (mBookList == null) {
                mBookList = new ArrayList<CommentProfile>();
            }
            for (int i = 0; i < detailBookList.size(); i++) {
                // Each element must be a CommentProfile, or the cast throws ClassCastException
                // partway through and leaves the earlier elements already added.
                CommentProfile comment = (CommentProfile) detailBookList.get(i);
                // Nulls and entries already present by equals are skipped, so for input [a, null,
                // a] on an empty list only one a is added. Each contains call scans the whole
                // list.
                if (comment != null && !mBookList.contains(comment)) {
                    mBookList.add(comment);
                }
            }
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The inflated row gets no parent, and its holder is stored as the tag so that later
            // calls can skip the findViewById lookups.
            convertView = layoutInflater.inflate(R.layout.booklist_comment_item, null);
            holder.avatarView = (AvatartFrameView) convertView.findViewById(R.id.comment_avatar_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.comment_name_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.comment_time_tv);
            holder.contentView = (TextView) convertView.findViewById(R.id.comment_content_tv);
            holder.replyNumView = (TextView) convertView.findViewById(R.id.comment_num_tv);
            holder.likeNumView = (TextView) convertView.findViewById(R.id.comment_like_num_tv);
            holder.headLayout = (LinearLayout) convertView.findViewById(R.id.comment_detail_head_ll);
            holder.headTopLayout = (LinearLayout) convertView.findViewById(R.id.comment_detail_head_top_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position indexes mBookList directly; a null entry skips all binding for that row.
        final CommentProfile book = mBookList.get(position);
        if (book != null) {
            holder.nameView.setText(book.mNickName);
            holder.timeView.setText(BookListHelper.getYearMonthDay(book.mTime));
            holder.contentView.setText(book.getContentWithReplenishBooks());
            holder.replyNumView.setText("" + book.mReplyNum);
            holder.likeNumView.setText("" + book.mLikeNum);
            // Resetting to the default avatar first keeps a recycled row from showing the previous
            // comment's picture while the new one loads.
            holder.avatarView.setImageResource(R.drawable.profile_default_avatar);
            final String filePath = PATH.getUsrHeadPicPath(book.mAvatarUrl);
            // The tag records which file this row now expects, so a late response for an older
            // binding can be told apart.
            holder.avatarView.setTag(R.id.bitmap_str_key, filePath);
            VolleyLoader.getInstance().get(book.mAvatarUrl, filePath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {}

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The bitmap is applied only if it is not recycled and its cache key still
                    // equals the path in the tag; if the row was rebound to another comment before
                    // the load finished, the tag has changed and the result is dropped.
                    if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(holder.avatarView.getTag(R.id.bitmap_str_key))) {
                        holder.avatarView.setImageBitmap(response.mBitmap);
                    }
                }
            });
            holder.avatarView.setFrame(book.mAvatarFrameUrl);
            // Listeners are bound again on every getView, because a recycled row must act on its
            // current comment and position.
            bindItemListeners(holder, book, position);
        }

        return convertView;
    }

    private void openCommentDetail(CommentProfile book) {
        // Launches from the activity returned by APP.getCurrActivity, not the stored activity
        // field, and passes 4356 as given.
        CommentActivityLauncher.startActivityCommentDetail(APP.getCurrActivity(), mBookListId, book.mId, bookListName, canAdd, 4356);
    }

    /**
     * 绑定Listener
     *
     * @param holder
     * @param book
     * @param position
     */
    private void bindItemListeners(final ViewHolder holder, final CommentProfile book, final int position) {

        /**
         * 打开评论详情页
         */
        holder.headTopLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The header area and the reply count both open the same detail screen.
                openCommentDetail(book);
            }
        });
        holder.replyNumView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCommentDetail(book);
            }
        });

        /**
         * 点赞请求
         */
        holder.likeNumView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                likeComment(holder, book);
            }
        });

        /**
         * 长按调用删除对话框
         */
        holder.headTopLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The menu appears only when the comment's user name matches the signed-in
                // account's. Returning true in every case consumes the long press, so no click
                // follows it.
                if (BookListHelper.isAccountEqual(book.mUserName, Account.getInstance().getUserName())) {
                    showItemMenu(book, position);
                }
                return true;
            }
        });
    }

    /**
     * 评论点赞请求
     */
    private void likeComment(final ViewHolder holder, final CommentProfile book) {
        // Only EVENT_ON_FINISH_STRING with a non-null result is handled; other events, including
        // errors, show nothing.
        BookListDetailRequest request = new BookListDetailRequest();
        request.requestBookCommentDoLike(mBookListId, book.mId, new HttpChannelListener() {

            @Override
            public void onHttpEvent(int msgType, Object rstObj) {
                switch (msgType) {
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if (rstObj != null) {
                        String data = (String) rstObj;
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // A reply without "msg", or one that is not OK and lacks "code",
                            // throws inside the try and ends in the failure toast.
                            String msg = jsonObject.getString("msg");
                            // Success is a msg of "OK" in any letter case; a code of 31201 shows a
                            // different toast, and any other reply is silent.
                            if ("OK".equalsIgnoreCase(msg)) {
                                // 成功
                                APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                holder.likeNumView.post(new Runnable() {

                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void run() {
                                        // Adds one to the local count only, e.g. 5 becomes 6; the
                                        // server's count is not read back, and the update runs
                                        // through the view's post.
                                        book.mLikeNum = ++ book.mLikeNum;
                                        holder.likeNumView.setText("" + book.mLikeNum);
                                    }
                                });
                            } else if (jsonObject.getString("code").equalsIgnoreCase("31201")) {
                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                            }
                        } catch (Exception e) {
                            APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * 弹出对话框
     *
     * @param position
     */
    protected void showItemMenu(final CommentProfile book, final int position) {
        // The menu holds a single entry, keyed 1.
        Map<Integer, String> data = new ArrayMap<Integer, String>();
        data.put(1, APP.getString(R.string.local_item_delete));
        dialogHelper = new ListDialogHelper(context, data);
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int which, long id) {
                dialogHelper.updateView(which);
                // The switch tests id; deleteComment runs only when it is 1, the one key placed in
                // the menu map.
                switch ((int) id) {
                case 1: {
                    deleteComment(book, position);
                }
                    break;

                default:
                    break;
                }

            }
        };
        // The dialog is built on the stored activity and shown at once; the helper is kept in the
        // inherited dialogHelper field so the listener can update its view.
        dialogHelper.buildDialogSys(activity, listener).show();
    }

    /**
     * 删除评论请求
     */
    protected void deleteComment(final CommentProfile book, final int position) {
        BookListDetailRequest request = new BookListDetailRequest();
        request.requestBookCommentDoDelete(mBookListId, book.mId, new HttpChannelListener() {

            @Override
            public void onHttpEvent(int msgType, Object rstObj) {
                switch (msgType) {
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if (rstObj != null) {
                        try {
                            JSONObject json = new JSONObject((String) rstObj);
                            // A missing or non-integer "code" throws JSONException and ends in the
                            // failure toast.
                            int code = json.getInt("code");
                            // Code 0 counts as success; any other code shows the server's msg text
                            // as the toast.
                            if (code == 0 /*CODE_OK*/) {
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                APP.getCurrHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The counter is decremented before the row is removed.
                                        // The removal matches the comment itself, not the position
                                        // captured when the menu was opened.
                                        activity.minusCount();
                                        mBookList.remove(book);
                                        notifyDataSetChanged();
                                    }
                                });
                            } else {
                                String msg = json.getString("msg");
                                APP.showToast(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                    } else {
                        // A finished event with a null result is reported as a failed delete.
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                    }
                    break;
                // EVENT_ON_ERROR is reported as a failed delete. Other types are ignored.
                case HttpConstants.EVENT_ON_ERROR:
                    APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Holds the views looked up once when a row is inflated; a recycled row reads it back from its
     * tag.
     */
    static class ViewHolder {
        private AvatartFrameView avatarView;
        private TextView nameView;
        private TextView timeView;
        private TextView contentView;
        private TextView replyNumView;
        private TextView likeNumView;
        private LinearLayout headLayout;
        private LinearLayout headTopLayout;
    }
}
