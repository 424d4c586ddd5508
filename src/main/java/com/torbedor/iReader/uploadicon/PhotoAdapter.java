/*
 * Grid adapter that shows one cover image per Album in the list it is given. getView reuses rows
 * through ViewHolder. bindItem then tags the row layout with its Album and gives it a DisplayState
 * click handler, and loadCover fills the image from VolleyLoader's cache.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;

import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<Album> albums;
    private LayoutInflater inflater;
    private GridView gridView;
    private Bitmap defaultBitmap;

    public PhotoAdapter(Context context, ArrayList<Album> photos, GridView mGridView) {
        this.context = context;
        this.albums = photos;
        this.gridView = mGridView;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creating the adapter writes 1 into the static DisplayState.DISPLAY_TYPE, which is state
        // shared outside this instance.
        DisplayState.DISPLAY_TYPE = 1;
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView do no check and need a position below
        // this count.
        return albums != null ? albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.image = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            // Size and crop are set only when a row is first inflated, and recycled rows keep
            // them.
            holder.image.setLayoutParams(AlbumAdapter.getLayoutParams());
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindItem(holder, albums.get(position));
        return convertView;
    }

    private void bindItem(ViewHolder holder, Album album) {
        // Each bind replaces the tag and the listener, so a recycled row always carries its
        // current Album.
        holder.layout.setTag(album);
        holder.layout.setOnClickListener(new DisplayState());
        loadCover(holder, album);
    }

    private void loadCover(ViewHolder holder, Album album) {
        String mCoverUrl = album.mCoverUrl;

        holder.image.setTag(mCoverUrl);

        // Clearing first stops a recycled row from showing the previous item's cover when no
        // cached bitmap is set below.
        holder.image.setImageBitmap(null);

        holder.image.setTag(R.id.bitmap_str_key, mCoverUrl);
        // Only the loader's bitmap for this URL is used, requested at 160x120; when
        // BitmapUtil.isRecycle reports true for it, the image stays cleared.
        Bitmap cache = VolleyLoader.getInstance().get(mCoverUrl, 160, 120);

        if (holder.image != null && !BitmapUtil.isRecycle(cache))
            holder.image.setImageBitmap(cache);
    }

    static class ViewHolder {
        RelativeLayout layout;
        ImageView image;
        TextView titleView;
        TextView countView;
    }
}
