package app.messageholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgNotificationView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Notification item whose avatar loads asynchronously and may finish after the holder has been
 * bound to another item.
 */
public class NotificationMsgHolder extends BaseHolder<MsgNotificationView, MessageBasePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {

    private int position;

    public NotificationMsgHolder(Context context, BasePresenter presenter) {
        super(new MsgNotificationView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position = position;

        // Tags the view with the requested url first, so a late callback for an earlier url can be
        // recognised and ignored.
        itemView.mAvatar.setTag(data.getIcon());
        // Clears the previous item's avatar while the new one loads.
        itemView.mAvatar.setImageBitmap(null, false);
        ZyImageLoader.getInstance().get(data.getIcon(), new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String s, boolean fromCache) {
                // only apply the bitmap if the view still shows the requested url
                Object tagImg = itemView.mAvatar.getTag();
                if (tagImg != null && tagImg instanceof String && tagImg.equals(s)) {
                    // A recycled bitmap cannot be drawn, so it is skipped.
                    if (!BitmapUtils.isRecycled(bitmap)) {
                        // The second argument is true only for bitmaps that did not come from
                        // cache.
                        itemView.mAvatar.setImageBitmap(bitmap, !fromCache);
                    }
                }
            }

            @Override
            public void onError(Exception e, String s, Drawable drawable) {

            }
        }, itemView.getAvatarSize(), itemView.getAvatarSize());

        itemView.mTvContent.setText(data.getTitle());
        itemView.mTvTime.setText(data.getPublishTime());

        // presenter must be non-null here. The divider is hidden from the last item position
        // onward.
        if (position >= (presenter).getLastItemPosition()) {
            itemView.mLine.setVisibility(View.GONE);
        } else {
            itemView.mLine.setVisibility(View.VISIBLE);
        }

        if (data.getIsRead() == 0) {
            itemView.mPoint.setVisibility(View.VISIBLE);
        } else {
            itemView.mPoint.setVisibility(View.INVISIBLE);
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
