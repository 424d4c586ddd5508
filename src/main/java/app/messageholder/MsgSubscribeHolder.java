/*
 * Binds one subscription message to a MsgSubscribeView row: sender avatar, nick and source name,
 * an optional author tag, title, content, publish time, a divider and an unread marker. Taps and
 * long presses are forwarded to the message presenter together with the position from the latest
 * bind.
 */
package app.messageholder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgSubscribeView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class MsgSubscribeHolder extends BaseHolder<MsgSubscribeView, MessageBasePresenter, MsgItemData> implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Updated on every bind so click callbacks report the row this view currently shows.
     */
    private int currentPosition;

    public MsgSubscribeHolder(Context context, BasePresenter presenter) {
        // The presenter is cast to MessageBasePresenter, so passing any other BasePresenter throws
        // ClassCastException.
        super(new MsgSubscribeView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData bean, int position) {
        super.bindHolder(bean, position);
        currentPosition = position;

        // 赋值
        if (bean.getExt() != null) {
            itemView.showAvatar(bean.getExt().avatar);
            itemView.mTvNick.setText(bean.getExt().nick);
            itemView.mTvSubscribeName.setText(bean.getExt().source);
            // 作者
            if (bean.getExt().isAuthor) {
                // The tag is shown only when the extension marks the sender as author.
                itemView.mTvTag.setVisibility(View.VISIBLE);
                itemView.mTvTag.setText("作者推送");
            } else {
                itemView.mTvTag.setVisibility(View.GONE);
            }
        } else {
            itemView.mAvatar.setTag(null);
            itemView.mAvatar.setImageBitmap(null);
            itemView.mTvNick.setText("");
            itemView.mTvSubscribeName.setText("");
            itemView.mTvTag.setVisibility(View.GONE);
        }
        // When getExt() is null, the avatar, nick, source and tag are cleared so nothing from
        // an earlier bind stays on this view.
        itemView.mTvSubtitle.setText(bean.getTitle());
        itemView.mTvContent.setText(bean.getContent());
        itemView.mTvTime.setText(bean.getPublishTime());
        // 横线
        if (position >= (presenter.getLastItemPosition())) {
            // The divider is hidden from the presenter's last item position onward; if
            // getLastItemPosition() returns 9, rows 0 to 8 show it and row 9 does not.
            itemView.mLine.setVisibility(View.GONE);
        } else {
            itemView.mLine.setVisibility(View.VISIBLE);
        }
        // 是否显示红点
        if (bean.getIsRead() == 0) {
            // An isRead value of 0 shows the red point; any other value hides it.
            itemView.mAvatar.showRedPoint(true);
        } else {
            itemView.mAvatar.showRedPoint(false);
        }

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (presenter != null) {
            presenter.onListItemClick(v, currentPosition);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (presenter != null) {
            presenter.onListItemLongClick(v, currentPosition, itemView.getDownX(), itemView.getRawY());
            // Returning true only when a presenter handled the press consumes the long click, so
            // the framework does not also deliver a click for it.
            result = true;
        }
        return result;
    }
}
