package app.messageholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgReadMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Reading message item with an optional book cover and book name in a bottom row.
 */
public class ReadMsgHolder extends BaseHolder<MsgReadMsgView, MessageBasePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {

    private int position;

    public ReadMsgHolder(Context context, BasePresenter presenter) {
        super(new MsgReadMsgView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position = position;
        // The bottom row stays hidden unless a cover or a book name is shown. When getExt() is
        // null, it is hidden too.
        boolean hideBottom = true;
        if (data.getExt() != null) {
            if (!TextUtils.isEmpty(data.getExt().picUrl)) {
                itemView.mFlBookCover.setVisibility(View.VISIBLE);
                itemView.showBookImage(data.getExt().picUrl);
                hideBottom = false;

            } else {
                itemView.mFlBookCover.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(data.getExt().bookName)) {
                itemView.mTvContent.setVisibility(View.VISIBLE);
                itemView.mTvContent.setText(data.getExt().bookName);
                hideBottom = false;
            } else {
                itemView.mTvContent.setVisibility(View.GONE);
            }

        }
        if (hideBottom) {
            itemView.mLlBottom.setVisibility(View.GONE);
            itemView.setContainerPadding(false);
        } else {
            itemView.mLlBottom.setVisibility(View.VISIBLE);
            // Container padding is turned on only when the cover is visible. Rows with just a book
            // name get none.
            if (itemView.mFlBookCover.getVisibility() == View.VISIBLE) {
                itemView.setContainerPadding(true);
            } else {
                itemView.setContainerPadding(false);
            }
        }
        itemView.mTvTitle.setText(data.getTitle());

        itemView.mTvTime.setText(data.getPublishTime());
        // INVISIBLE keeps the dot's space, so the layout stays the same whether the item is read
        // or unread.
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
        presenter.onListItemClick(v, position);
    }

    @Override
    public boolean onLongClick(View v) {
        if (presenter != null) {
            // Touch coordinates come from the item view, so the menu can be placed where the press
            // happened.
            presenter.onListItemLongClick(v, position, itemView.getDownX(), itemView.getRawY());

            return true;
        }

        return false;
    }
}
