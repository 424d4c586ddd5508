package app.messageholder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCircleView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Circle message item with title, time, content and an unread dot.
 */
public class CircleMsgHolder extends BaseHolder<MsgCircleView, MessageBasePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {

    private int position;

    public CircleMsgHolder(Context context, BasePresenter presenter) {
        super(new MsgCircleView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position = position;

        itemView.mTvTitle.setText(data.getTitle());

        itemView.mTvTime.setText(data.getPublishTime());

        itemView.mTvContent.setText(data.getContentFormat());

        // INVISIBLE rather than GONE, so the dot keeps its space and the row does not shift when
        // the read state changes.
        if (data.getIsRead() == 0) {
            itemView.mPointView.setVisibility(View.VISIBLE);
        } else {
            itemView.mPointView.setVisibility(View.INVISIBLE);
        }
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
