package app.messageholder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgAuthorMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Author message item. The author name is shown inside a sentence built from prefix + name +
 * suffix.
 */
public class AuthorMsgHolder extends BaseHolder<MsgAuthorMsgView, MessageBasePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {

    private int position;

    public AuthorMsgHolder(Context context, BasePresenter presenter) {
        super(new MsgAuthorMsgView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position = position;

        if (data.getExt() != null) {
            itemView.showAvatar(data.getExt().avatar);

            String authorName = data.getExt().authorName;

            // prefix and authorName must not be null, because their lengths are read below.
            // Example: prefix "Hi " and name "Ann" give a span of 3..6.
            String content = data.getExt().prefix + data.getExt().authorName + data.getExt().suffix;

            int startIndex = data.getExt().prefix.length();
            int endIndex = startIndex + data.getExt().authorName.length();

            Spannable spannable = new SpannableString(content);

            // An empty name would make a zero-length span, so no colour is applied.
            if (!TextUtils.isEmpty(authorName)) {
                spannable.setSpan(new ForegroundColorSpan(0xFF222222), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            itemView.mTvContent.setText(spannable);
        } else {
            // Without ext the text is cleared, but the avatar from the earlier binding is kept.
            itemView.mTvContent.setText("");
        }
        itemView.showExtImage(data.getIcon());

        itemView.mTvTime.setText(data.getPublishTime());

        // isRead 0 means unread.
        itemView.mAvatar.showRedPoint(data.getIsRead() == 0);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (presenter != null) {
            presenter.onListItemClick(v, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (presenter != null) {
            presenter.onListItemLongClick(v, position, itemView.getDownX(), itemView.getRawY());
            return true;
        }
        return false;
    }
}
