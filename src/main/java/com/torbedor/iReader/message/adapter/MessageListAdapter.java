/*
 * Maps each entry of a caller's list to a view type and a holder. Entries that are not MsgItemData
 * become notifications. For MsgItemData, a style name of subscribe takes priority, then the style
 * string picks among the other types, and an unknown or null style falls back to notification.
 * Holders are built from the type alone with the context and presenter, bind the entry at their
 * position, and are unbound when recycled.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

import app.messageholder.AuthorMsgHolder;
import app.messageholder.BannerHolder;
import app.messageholder.BaseHolder;
import app.messageholder.CircleMsgHolder;
import app.messageholder.CommunityMsgHolder;
import app.messageholder.GroupMsgHolder;
import app.messageholder.MsgSubscribeHolder;
import app.messageholder.NotificationMsgHolder;
import app.messageholder.ReadMsgHolder;
import app.messageholder.SpacerHolder;

/**
 * The rows of a message list, each drawn by the holder of its style: a group, the division between
 * groups and single messages, or one message kind (banner, author, circle, community, reading,
 * subscription, or a plain notification).
 */
public class MessageListAdapter<T extends BaseHolderBean> extends RecyclerView.Adapter<BaseHolder> {

    private static final int TYPE_NOTIFICATION = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_DIVISION = 2;
    private static final int TYPE_BANNER = 3;
    private static final int TYPE_AUTHOR = 4;
    private static final int TYPE_CIRCLE = 5;
    private static final int TYPE_COMMUNITY = 6;
    private static final int TYPE_READ = 7;
    private static final int TYPE_SUBSCRIBE = 8;

    private final Context context;
    private final BasePresenter presenter;
    private final List<T> data;

    public MessageListAdapter(Context context, BasePresenter presenter, List<T> data) {
        this.context = context;
        this.presenter = presenter;
        // The list is kept as given, not copied, so the caller's later changes show after a notify
        // call.
        this.data = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so getItemViewType and the bind methods are not asked for
        // any position.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = data.get(position);
        if (!(item instanceof MsgItemData)) {
            return TYPE_NOTIFICATION;
        }
        MsgItemData msg = (MsgItemData) item;
        // Checked before the style, so a subscribe entry uses the subscribe holder whatever its
        // style says.
        if ("subscribe".equals(msg.getStyleName())) {
            return TYPE_SUBSCRIBE;
        }
        // A null style becomes empty text because a switch on a null String throws
        // NullPointerException; empty then takes the default branch.
        String style = msg.getStyle() == null ? "" : msg.getStyle();
        switch (style) {
            case "msg_group":
                return TYPE_GROUP;
            case "division":
                return TYPE_DIVISION;
            case "banner":
                return TYPE_BANNER;
            case "author":
                return TYPE_AUTHOR;
            case "circle":
                return TYPE_CIRCLE;
            case "community":
            // The community and general styles share the community holder.
            case "general":
                return TYPE_COMMUNITY;
            case "read":
                return TYPE_READ;
            default:
                return TYPE_NOTIFICATION;
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case must match a value that getItemViewType returns. Notification and any unknown
        // value share the default holder.
        switch (viewType) {
            case TYPE_GROUP:
                return new GroupMsgHolder(context, presenter);
            case TYPE_DIVISION:
                return new SpacerHolder(context, presenter);
            case TYPE_BANNER:
                return new BannerHolder(context, presenter);
            case TYPE_AUTHOR:
                return new AuthorMsgHolder(context, presenter);
            case TYPE_CIRCLE:
                return new CircleMsgHolder(context, presenter);
            case TYPE_COMMUNITY:
                return new CommunityMsgHolder(context, presenter);
            case TYPE_READ:
                return new ReadMsgHolder(context, presenter);
            case TYPE_SUBSCRIBE:
                return new MsgSubscribeHolder(context, presenter);
            default:
                return new NotificationMsgHolder(context, presenter);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseHolder holder, int position) {
        holder.bindHolder(data.get(position), position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseHolder holder, int position, List<Object> payloads) {
        // With no payloads this is a full bind. Otherwise the holder receives the payloads for a
        // partial update.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.bindHolder(data.get(position), position, payloads);
        }
    }

    @Override
    public void onViewRecycled(BaseHolder holder) {
        // Each holder is told through unBindHolder before its view is reused for another row.
        holder.unBindHolder();
    }
}
