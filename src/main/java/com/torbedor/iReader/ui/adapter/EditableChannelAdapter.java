/*
 * Drives the channel editing grid. The selected channel is drawn in the accent color, and in
 * delete mode editable channels show an edit icon while the others are disabled. addItem,
 * removeItem and exchange change the caller's list and set listChanged, which stays set until
 * setListChanged clears it. selectedPosition is kept in step on removal but not on exchange.
 */
package com.torbedor.iReader.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class EditableChannelAdapter extends BaseAdapter {
    private List<Channel> channels;
    private int selectedPosition = 0;
    private boolean listChanged = false; // 标识频道列表是否改变
    private boolean deleteMode = false;

    public EditableChannelAdapter(List<Channel> channelItemList) {
        super();
        channels = channelItemList;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public Channel getItem(int position) {
        return channels != null && position < channels.size() ? channels
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(APP.getAppContext()).inflate(
                R.layout.booklibrary_item_grid_channel, null);
        TextView tvChannel = (TextView) view.findViewById(R.id.tv_channel);
        ImageView ivEditing = (ImageView) view.findViewById(R.id.iv_editing);

        Channel channel = getItem(position);
        tvChannel.setText(channel.name);
        // The edit icon shows only for editable channels in delete mode.
        ivEditing.setVisibility(deleteMode && channel.isEditable ? View.VISIBLE : View.INVISIBLE);

        if (!channel.isEditable && deleteMode) {
            // The ternary always yields 0 here because deleteMode is true. mutate keeps the alpha
            // change off other cells that share the drawable's state.
            tvChannel.getBackground().mutate().setAlpha(deleteMode ? 0 : 255);
            tvChannel.setEnabled(false);
        } else {
            tvChannel.setEnabled(true);
        }
        if (position == selectedPosition) {
            tvChannel.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_accent));
        } else {
            tvChannel.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_primary));
        }
        return view;
    }

    public void addItem(Channel channelItem) {
        if(channels == null){
            channels = new ArrayList<Channel>();
        }
        listChanged = true;
        channels.add(channelItem);
    }

    public void removeItem(int position) {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        if (position >= 0 && position < getCount()) {
            // Removing the selected item falls back to 0; removing one before it shifts it down,
            // so with selected 3, removing 1 makes it 2.
            if (position == selectedPosition) {
                selectedPosition = 0;
            } else if (position < selectedPosition) {
                selectedPosition--;
            }
            listChanged = true;
            channels.remove(position);
        }
    }

    /**
     * 拖动交换位置
     *
     * @param startPosition 拖动前位置
     * @param overPosition 拖动后的位置
     */
    public void exchange(int startPosition, int overPosition) {
        Channel startItem = getItem(startPosition);
        // A list copy is inserted first and then the original is removed. With [A,B,C,D,E],
        // exchange(1,3) adds B at 4 and removes index 1, giving [A,C,D,B,E]. exchange(3,1) adds D
        // at 1 and removes index 4, giving [A,D,B,C,E].
        if (startPosition < overPosition) {
            channels.add(overPosition + 1, startItem);
            channels.remove(startPosition);
        } else {
            channels.add(overPosition, startItem);
            channels.remove(startPosition + 1);
        }
        listChanged = true;
    }

    public boolean isListChanged() {
        return listChanged;
    }

    public void setListChanged(boolean listChanged) {
        this.listChanged = listChanged;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setInDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }
}
