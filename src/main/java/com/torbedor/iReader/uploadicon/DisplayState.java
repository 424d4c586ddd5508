/*
 * A click handler that AlbumAdapter attaches to each grid cell, acting on the Album stored in the
 * cell's tag. An album click posts a task to the current handler that loads that album's photos
 * and sends them with MSG_LOADING_PHOTO_DATA. A photo click sends message 8102 carrying the Album
 * through APP.sendMessage. The static DISPLAY_TYPE is shared with AlbumAdapter's size helpers.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import java.util.ArrayList;

public class DisplayState implements View.OnClickListener {

    /**
     * 0 selects album cell sizes in AlbumAdapter; any other value selects photo sizes.
     */
    public static int DISPLAY_TYPE = 0;
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper mDialogProgress;
    private OnItemClickListener mItemClickListener;

    public DisplayState() {
    }

    public void setDisplayType(int type) {
        DISPLAY_TYPE = type;
    }

    @Override
    public void onClick(View v) {
        // Views that are not a RelativeLayout, or lack an Album tag, are ignored.
        if (v instanceof RelativeLayout) {
            RelativeLayout view = (RelativeLayout) v;
            if (view.getTag() instanceof Album) {
                mDialogProgress = new ProgressDialogHelper(APP.getCurrActivity());
                mDialogProgress.buildDialog("",false,null);
                // The dialog is always built but shown only when slicing is on.
                if (UploadIconHelper.mIsSlice) {
                    mDialogProgress.show(APP.getString(R.string.dealing_tip));
                }
                final Album album = (Album) view.getTag();
                // Stores the position that AlbumAdapter recorded when binding this cell.
                UploadIconHelper.mSelectionPostion = album.mPosition;
                switch (album.mImageType) {
                    case Album.SHOW_ALUME_STYLE:
                        // Posted, so photo loading runs later on the handler's thread rather than
                        // inside the click.
                        APP.getCurrHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<Album> photos = UploadIconHelper.getPhotos(album.mAlbumId, APP.getCurrActivity());
                                Message message = APP.getCurrHandler().obtainMessage();
                                // 显示相册内的照片
                                message.what = ActivityUploadIcon.MSG_LOADING_PHOTO_DATA;
                                message.obj = photos;
                                APP.getCurrHandler().sendMessage(message);
                            }
                        });
                        break;
                    case Album.SHOW_PHOTO_STYLE:
                        Message message = new Message();
                        // 点击了单张照片
                        message.what = 8102;
                        message.obj = album;
                        APP.sendMessage(message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ImageView view, int position, Album photo);
    }


}
