package app.messageholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgGroupView;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Group entry in the message list. It handles clicks only, with no long-click menu.
 */
public class GroupMsgHolder extends BaseHolder<MsgGroupView, MessageBasePresenter, MsgItemData> implements
        View.OnClickListener {
    private int position;

    public GroupMsgHolder(Context context, BasePresenter presenter) {
        super(new MsgGroupView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position = position;
        itemView.showAvatar(data.getIcon());
        itemView.mTvTitle.setText(data.getTitle());
        // The literal string "null" is treated the same as empty content.
        if (TextUtils.isEmpty(data.getContent()) || "null".equals(data.getContent())) {
            itemView.mTvMsgContent.setText("");
        } else {
            itemView.mTvMsgContent.setText(data.getContent());
        }
        // The read flag is worked out again from the publish time and written back into data,
        // replacing whatever it held before.
        if (isUnread(data)) {
            data.setIsRead(0);
            itemView.mAvatarView.showRedPoint(true);
        } else {
            data.setIsRead(1);
            itemView.mAvatarView.showRedPoint(false);
        }

        // Only the exact last group position hides the divider.
        if (presenter != null && (presenter).getLastGroupItemPosition() == position) {
            itemView.mLine.setVisibility(View.INVISIBLE);
        } else {
            itemView.mLine.setVisibility(View.VISIBLE);
        }

        itemView.setOnClickListener(this);
    }

    /**
     * getPublishTime() must hold a number, or parseLong throws NumberFormatException. The item is
     * unread when it is newer than the last new-message time for its type.
     */
    private boolean isUnread(MsgItemData data) {
        return Long.parseLong(data.getPublishTime()) > MsgCenterManager.getInstance()
                .getLastNewMsgTime(data.getType());
    }

    @Override
    public void onClick(View v) {
        if (presenter != null) {
            presenter.onListItemClick(v, position);
        }
    }
}
