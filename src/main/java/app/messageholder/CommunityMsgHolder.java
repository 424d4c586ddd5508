package app.messageholder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCommunityView;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Community message item with up to two avatars, optional title lines, content and a divider.
 */
public class CommunityMsgHolder extends BaseHolder<MsgCommunityView, MessageBasePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {

    private int position;

    public CommunityMsgHolder(Context context, BasePresenter presenter) {
        super(new MsgCommunityView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position = position;

        String avatar1 = null;
        String avatar2 = null;
        if (data.getExt() != null) {
            // A non-null avatarList wins over the single avatar, even when the list is empty. In
            // that case both avatars stay null.
            if (data.getExt().avatarList != null) {
                if (data.getExt().avatarList.size() > 0) {
                    avatar1 = data.getExt().avatarList.get(0);
                }
                if (data.getExt().avatarList.size() > 1) {
                    avatar2 = data.getExt().avatarList.get(1);
                }
            } else {
                avatar1 = data.getExt().avatar;
            }
        }
        itemView.showImage(avatar1, avatar2);

        // Records whether either title line is shown. If neither is, the whole title row is
        // hidden.
        boolean visiable = false;
        if (data.getExt() != null && !StringChecks.isEmpty(data.getExt().prefix)) {
            itemView.mTvTitle.setVisibility(View.VISIBLE);
            itemView.mTvTitle.setText(data.getExt().prefix);
            visiable = true;
        } else {
            itemView.mTvTitle.setVisibility(View.GONE);
        }

        if (data.getExt() != null && !StringChecks.isEmpty(data.getExt().suffix)) {
            itemView.mTvSubTitle.setVisibility(View.VISIBLE);
            itemView.mTvSubTitle.setText(data.getExt().suffix);
            visiable = true;
        } else {
            itemView.mTvSubTitle.setVisibility(View.GONE);
        }

        if (!visiable) {
            itemView.mLlTitle.setVisibility(View.GONE);
        } else {
            itemView.mLlTitle.setVisibility(View.VISIBLE);
        }

        if (!StringChecks.isEmpty(data.getTitleFormat())) {
            itemView.mTvContent.setVisibility(View.VISIBLE);
            itemView.mTvContent.setText(data.getTitleFormat());
        } else {
            itemView.mTvContent.setVisibility(View.GONE);
        }

        // Style "general" never shows sub content. Otherwise content format comes first and
        // ext.source is the fallback.
        if ("general".equals(data.getStyle())) {
            itemView.mTvSubContent.setVisibility(View.GONE);
        } else {
            if (!StringChecks.isEmpty(data.getContentFormat())) {
                itemView.mTvSubContent.setVisibility(View.VISIBLE);
                itemView.mTvSubContent.setText(data.getContentFormat());
            } else {
                if (data.getExt() != null && !StringChecks.isEmpty(data.getExt().source)) {
                    itemView.mTvSubContent.setVisibility(View.VISIBLE);
                    itemView.mTvSubContent.setText(data.getExt().source);
                } else {
                    itemView.mTvSubContent.setVisibility(View.GONE);
                }
            }
        }

        if (!StringChecks.isEmpty(data.getPublishTime())) {
            itemView.mTvTime.setText(data.getPublishTime());
        } else {
            itemView.mTvTime.setText("");
        }

        // presenter must be non-null here. The divider is hidden on the last item and on any
        // position beyond it.
        if (position >= (presenter).getLastItemPosition()) {
            itemView.mLine.setVisibility(View.GONE);
        } else {
            itemView.mLine.setVisibility(View.VISIBLE);
        }

        itemView.showRedPoint(data.getIsRead() == 0);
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
