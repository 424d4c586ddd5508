/*
 * Feeds a grid of Album entries. Each cell is inflated once and keeps its views in a ViewHolder
 * through the view tag, then is rebound with name, count and cover. Each cell's root layout gets
 * its Album as a tag and a fresh DisplayState click handler, which acts on the selection. The
 * constructor resets DisplayState.DISPLAY_TYPE to 0, and the static size helpers read that value
 * to choose album or photo cell dimensions.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 相册界面GridView使用的adapter
 */
public class AlbumAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Bitmap mDefaultBitmap;
    /**
     * This is static, so every constructor overwrites it for all adapters. It holds only the last
     * path segment of external storage.
     */
    private static String sRootDirName;
    private ArrayList<Album> mPhotos;
    private Context mContext;

    public AlbumAdapter(Context context, ArrayList<Album> photos) {
        this.mContext = context;
        mPhotos = photos;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.upload_icon_default);
        DisplayState.DISPLAY_TYPE = 0;
        String cameraPath = Environment.getExternalStorageDirectory().toString();
        // The text after the last '/' is kept, e.g. "/storage/emulated/0" gives "0"; bindText
        // compares album names against it.
        sRootDirName = cameraPath.substring(cameraPath.lastIndexOf('/') + 1, cameraPath.length());
    }

    public int getCount() {
        int count = 0;
        // A null list counts as empty instead of throwing.
        if (mPhotos != null) {
            count = mPhotos.size();
        }
        return count;
    }

    public Object getItem(int position) {
        return mPhotos.get(position);
    }

    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.upload_icon_item_rl);
            holder.cover = (ImageView)convertView.findViewById(R.id.upload_icon_item_image);
            holder.nameText = (TextView)convertView.findViewById(R.id.upload_icon_item_text);
            holder.countText = (TextView)convertView.findViewById(R.id.upload_icon_item_text2);
            // Cells are square at getWidth(). Size is set only on inflation, so a recycled view
            // keeps the size it was inflated with.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getWidth(), getWidth()));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        bindItem(holder, mPhotos.get(position), position);
        return convertView;
    }

    private void bindItem(ViewHolder holder, Album photo, int position) {
        // Records the grid position on the Album so DisplayState can store it when the cell is
        // clicked.
        photo.mPosition = position;
        holder.rootLayout.setTag(photo);
        holder.rootLayout.setOnClickListener(new DisplayState());

        bindText(holder, photo);
        bindCover(holder, photo);
    }

    @SuppressLint("SetTextI18n")
    private void bindText(ViewHolder holder, Album photo) {
        // The root storage folder shows a localized label instead of its folder name. mAlbumName
        // must be non-null here.
        holder.nameText
                .setText(photo.mAlbumName.equals(sRootDirName) ? APP.getString(R.string.upload_icon_album_rootdirectory) : photo.mAlbumName);
        holder.countText.setText(photo.mNum + APP.getString(R.string.upload_icon_album_sheet));
    }

    private void bindCover(final ViewHolder holder, Album photo) {
        // Tags the image view with the requested URL under bitmap_str_key.
        holder.cover.setTag(R.id.bitmap_str_key, photo.mCoverUrl);
        // Fetched at 160x120. If the result is recycled or null, the image view shows the default
        // image instead.
        Bitmap bitmap = VolleyLoader.getInstance().get(photo.mCoverUrl, 160, 120);
        if (holder.cover != null && !BitmapUtil.isRecycle(bitmap)) {
            holder.cover.setImageBitmap(bitmap);
        } else if (holder.cover != null) {
            holder.cover.setImageBitmap(mDefaultBitmap);
        }
    }

    public static int getWidth() {
        // Type 0 gives two columns with a 20 dp margin: on 1080 px, if 20 dp is 60 px, each cell
        // is (1080-60)/2 = 510 px. Other types use 6/26 of the width, 249 px.
        return (DisplayState.DISPLAY_TYPE == 0 ? (DeviceInfor
                .DisplayWidth() - Util.dipToPixel(APP.getAppContext(), 20)) / 2 : (DeviceInfor.DisplayWidth() * 6 / 26));
    }

    public static int getHeigth() {
        // Type 0 on 1080 px gives 1080/4+5 = 275; other types give the square 249.
        int h = (DisplayState.DISPLAY_TYPE == 0 ? (DeviceInfor
                .DisplayWidth() / 4 + 5) : (DeviceInfor.DisplayWidth() * 6 / 26));
        return h;
    }

    public static RelativeLayout.LayoutParams getLayoutParams() {
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(getWidth(), getHeigth());
        // -1 is RelativeLayout.TRUE, so the rule turns horizontal centering on.
        l.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        return l;
    }

    /**
     * Caches the cell's four views so getView looks them up only once per inflated cell.
     */
    static class ViewHolder {
        RelativeLayout rootLayout;
        ImageView cover;
        TextView nameText;
        TextView countText;

        ViewHolder() {
        }
    }

}
