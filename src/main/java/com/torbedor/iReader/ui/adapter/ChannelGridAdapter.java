/*
 * Backs a grid of channels in which each cell shows the channel name on a fixed background, plus a
 * tag image only when the channel's showNewIcon flag is set. The list given to the constructor is
 * held by reference, so addItem and removeItem change the caller's list too. A null list reads as
 * empty and is replaced by a new list on the first add or remove. Neither mutator calls
 * notifyDataSetChanged.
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

public class ChannelGridAdapter extends BaseAdapter {
	private List<Channel> channels;

	public ChannelGridAdapter(List<Channel> channelItemList) {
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
		// The id is just the position, so it shifts when items before it are added or removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call and convertView is not reused.
		View view = LayoutInflater.from(APP.getAppContext()).inflate(
				R.layout.booklibrary_item_grid_channel, null);
		TextView tvChannel = (TextView) view.findViewById(R.id.tv_channel);
		ImageView ivTag = (ImageView) view.findViewById(R.id.iv_tag);

		Channel channel = getItem(position);
		tvChannel.setText(channel.name);
		tvChannel
				.setBackgroundResource(R.drawable.booklibrary_channel_manager_grid_item_background);
		// INVISIBLE rather than GONE keeps the tag's space in the layout.
		if (channel.showNewIcon) {
			ivTag.setVisibility(View.VISIBLE);
		} else {
			ivTag.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	public void addItem(Channel channelItem) {
		if (channels == null) {
			channels = new ArrayList<>();
		}
		channels.add(channelItem);
	}

	public void removeItem(int position) {
		if (channels == null) {
			channels = new ArrayList<>();
		}
		// Out-of-range positions are ignored without error.
		if (position >= 0 && position < getCount())
			channels.remove(position);

    }
}
