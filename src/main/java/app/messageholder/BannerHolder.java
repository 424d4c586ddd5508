package app.messageholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.push.ImageLoadHelper;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotDisplayUtil;

/**
 * Full-width banner item with an image, title and time. It records touch coordinates itself
 * instead of reading them from the item view.
 */
public class BannerHolder extends BaseHolder<View, MessageBasePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {

    private int position;
    private int downX;
    private int downRawY;

    public BannerHolder(Context context, BasePresenter presenter) {
        super(createItemView(context), (MessageBasePresenter) presenter);
    }

    private static View createItemView(Context context) {
        // Inflating with a null root drops the root layout params from the XML, so they are set
        // again on the next line.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_activity, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return itemView;
    }

    @Override
    public void bindHolder(MsgItemData data, int position) {
        super.bindHolder(data, position);
        this.position=position;
        AnimImageView imageView = (AnimImageView) itemView.findViewById(R.id.message_banner);

        // Banner height follows the width. For example, a 1000 px image width gives (int)(1000 *
        // 0.41665542) = 416 px.
        float hwRatio = 0.41665542F;
        int imageWidth = EmotDisplayUtil.getDisplayWidth() - Util.dipToPixel2(44);
        int imageHeight = (int) (imageWidth * hwRatio);
        imageView.setHWRatio(hwRatio);
        // Clears the bitmap left over from the previous binding. When getExt() is null, the image
        // stays empty.
        imageView.setImageBitmap(null, false);

        if (data.getExt() != null) {
            ImageLoadHelper.showImage(imageView, data.getExt().bannerUrl, imageWidth, imageHeight);

        }

        View view = itemView.findViewById(R.id.view_layer);
        // Uses the height from the last layout pass minus padding. On a view that has not been
        // laid out yet, getHeight() is 0.
        view.getLayoutParams().height = itemView.getHeight() - itemView.getPaddingTop() - itemView.getPaddingBottom();

        TextView title = (TextView) itemView.findViewById(R.id.common_title);
        title.setText(data.getTitle());

        TextView subTitle = (TextView) itemView.findViewById(R.id.common_time);
        subTitle.setText(data.getPublishTime());

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // Saves the latest touch position for the long-click menu. Returning false lets click and
        // long-click handling go on as usual.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                downX = (int) event.getX();
                downRawY = (int) event.getRawY();
                return false;
            }
        });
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
            presenter.onListItemLongClick(v, position, downX, downRawY);
            return true;
        }
        return false;
    }
}
