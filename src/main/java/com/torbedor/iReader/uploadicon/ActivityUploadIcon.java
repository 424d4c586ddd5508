/*
 * Lets the user pick a picture for an avatar icon: an album grid comes first, a photo grid follows
 * once an album's photos arrive, and the chosen picture goes on to cropping, upload or a plain
 * file-path result. Every view switch and outcome runs through handleMessage on the activity's
 * handler. loadAlbums posts the album query and then MSG_LOADING_ALBUM_DATA, photo lists arrive as
 * MSG_LOADING_PHOTO_DATA, and codes 8100, 8101 and 8102 carry an upload result, an upload error
 * and a chosen picture. DisplayState.DISPLAY_TYPE and the static fields of UploadIconHelper are
 * shared state: the album view sets DISPLAY_TYPE to 0, and back navigation finishes only at 0,
 * otherwise returning to the album grid. Camera captures (request 186) and the crop screen's
 * result (request 188) come back through onActivityResult.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import app.permission.PermissionUtils;

import java.util.ArrayList;

public class ActivityUploadIcon extends ActivityBase {
    /**
     * Public and static, so it outlives this activity instance and other classes can reach it; it
     * is replaced on every MSG_LOADING_PHOTO_DATA, even when the message carries null.
     */
    public static ArrayList<Album> mPhotos;

    /**
     * Photos show four across with 6dp row spacing and albums two across with none; each view
     * switch sets both values again because one GridView serves both lists.
     */
    private static final int PHOTO_COLUMNS = 4;
    private static final int ALBUM_COLUMNS = 2;

    private GridView mGridView;
    private RelativeLayout mNoPhotoLayout;
    private TextView mNoPhotoClick;

    /**
     * Filled by loadAlbums and cleared in onDestroy; a null or empty list makes the album view
     * show the no-photo layout instead of the grid.
     */
    private ArrayList<Album> mAlbums;
    private PhotoAdapter mPhotoAdapter;
    private AlbumAdapter mAlbumAdapter;

    public static final int MSG_LOADING_ALBUM_DATA = 10086;
    public static final int MSG_LOADING_PHOTO_DATA = 10010;

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = true;
        switch (msg.what) {
            case MSG_LOADING_PHOTO_DATA:
                // A null or empty list leaves the grid and title unchanged and the progress dialog
                // showing; only a non-empty list switches to the photo grid, titled with the first
                // entry's album name.
                mPhotos = (ArrayList<Album>) msg.obj;
                if (mPhotos != null && mPhotos.size() > 0) {
                    mToolbar.setTitle(mPhotos.get(0).mAlbumName);

                    mGridView.setNumColumns(PHOTO_COLUMNS);
                    mGridView.setVerticalSpacing(UploadIconHelper.dipToPixel(6));

                    // A new adapter is built for each photo list because the grid may still hold
                    // the album adapter.
                    mPhotoAdapter = new PhotoAdapter(APP.getCurrActivity(), mPhotos, mGridView);
                    mGridView.setAdapter(mPhotoAdapter);
                    mGridView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 16), 0, mGridView.getPaddingBottom());
                    mPhotoAdapter.notifyDataSetChanged();

                    if (DisplayState.mDialogProgress != null)
                        DisplayState.mDialogProgress.hide();
                }
                break;
            // Upload finished: a non-empty string in msg.obj is returned under "upload_state"; an
            // empty one still returns RESULT_OK, just without the extra.
            case 8100:
                String filePath = (String) msg.obj;
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(filePath)) {
                    intent.putExtra("upload_state", filePath);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Upload failed: the activity stays open so another picture can be picked.
            case 8101:
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                break;
            case MSG_LOADING_ALBUM_DATA:
                // Back to album view; setting DISPLAY_TYPE to 0 is what lets the next back press
                // finish instead of reloading this view.
                DisplayState.DISPLAY_TYPE = 0;
                mGridView.setVisibility(View.VISIBLE);
                mNoPhotoLayout.setVisibility(View.GONE);
                mToolbar.setTitle(APP.getString(R.string.upload_icon_album_title));

                mGridView.setVerticalSpacing(0);
                mGridView.setNumColumns(ALBUM_COLUMNS);

                if (mAlbums != null && mAlbums.size() > 0) {
                    // The album adapter is created once and reused, and the grid scrolls back to
                    // UploadIconHelper.mSelectionPostion.
                    if (mAlbumAdapter == null)
                        mAlbumAdapter = new AlbumAdapter(APP.getCurrActivity(), mAlbums);

                    mGridView.setAdapter(mAlbumAdapter);
                    mAlbumAdapter.notifyDataSetChanged();
                    mGridView.setSelection(UploadIconHelper.mSelectionPostion);
                } else {
                    // No albums: the placeholder offers the camera instead, asking for camera
                    // permission first, and the capture returns through onActivityResult with
                    // request 186.
                    mGridView.setVisibility(View.GONE);
                    mNoPhotoLayout.setVisibility(View.VISIBLE);
                    mNoPhotoClick.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PermissionUtils.checkCameraPermissionIfNotRequest(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(UploadIconHelper.getPhotoIntent(), 186);
                                }
                            });
                        }
                    });
                }
                break;
            case 8102:
                // A picture was chosen. With slicing on it goes to the crop screen, whose result
                // comes back under 188. Otherwise it is scaled and uploaded here when an upload
                // URL is set, or returned as "filePath" when the original path was asked for. If
                // neither applies, nothing happens.
                Album album = (Album) msg.obj;
                if (UploadIconHelper.mIsSlice) {
                    Intent edit_intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    edit_intent.putExtra("Album", album);
                    APP.getCurrActivity().startActivityForResult(edit_intent, 188);
                } else {
                    String filePath2 = album.mCoverUrl;
                    if (!TextUtils.isEmpty(UploadIconHelper.mUploadUrl)) {
                        String p = UploadIconHelper.scaleOriginPic(filePath2);
                        UploadIconHelper.uploadIcon(this, p, false);
                    } else if (UploadIconHelper.mGetPicOriginFilePath) {
                        Intent intent2s = new Intent();
                        intent2s.putExtra("filePath", filePath2);
                        setResult(RESULT_OK, intent2s);
                        finish();
                    }
                }
                break;
            default:
                isHandled = false;
                break;

        }
        return isHandled ? true : super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_album);

        // Views must be bound before loadAlbums, whose later message uses mGridView, and before
        // the scroll listener is attached to that grid.
        hideSoftInput(this);
        // 初始化
        initViews();
        loadAlbums();
        setupScrollListener();
    }

    @Override
    public void onNavigationClick(View v) {
        // DISPLAY_TYPE 0 means the album grid is showing, so the activity closes; any other value
        // goes back to the albums first.
        if (DisplayState.DISPLAY_TYPE == 0)
            finish();
        else
            getHandler().sendEmptyMessage(MSG_LOADING_ALBUM_DATA);
    }
    
    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_uploadicon_cancle);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Any toolbar menu item, the cancel item included, closes the activity before the base
        // class handles the click.
        finish();
        return super.onToolMenuItemClick(item);
    }
    
    private void initViews() {
        mGridView = (GridView) this.findViewById(R.id.upload_icon_gridview);
        mNoPhotoLayout = (RelativeLayout) this.findViewById(R.id.upload_icon_no_photo_ll);
        mNoPhotoClick = (TextView) this.findViewById(R.id.upload_icon_no_photo_click);
        mGridView.setVerticalFadingEdgeEnabled(false);
        // A fully transparent selector, so pressed cells draw no highlight.
        mGridView.setSelector(new ColorDrawable(0x00000000));
    }

    private void loadAlbums() {
        // Posted rather than run inline, so the album query runs after onCreate returns, on the
        // handler's looper; the result is shown through MSG_LOADING_ALBUM_DATA.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = MSG_LOADING_ALBUM_DATA;
                if (mAlbums != null) {
                    // The old list is emptied before the new one replaces it.
                    mAlbums.clear();
                }
                mAlbums = UploadIconHelper.getAlbums(APP.getCurrActivity());
                getHandler().sendMessage(msg);
            }
        });
    }

    private void setupScrollListener() {
        // Sets UploadIconHelper.adapterIsBusy while the grid is dragged or flung and clears it
        // once scrolling stops; other scroll states leave it unchanged.
        APP.setPauseOnScrollListener(mGridView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 闲暇时
                        UploadIconHelper.adapterIsBusy = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        UploadIconHelper.adapterIsBusy = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back behaves like the toolbar navigation: it finishes from the album grid and returns to
        // the albums from a photo grid.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (DisplayState.DISPLAY_TYPE == 0) {
                finish();
            } else {
                getHandler().sendEmptyMessage(MSG_LOADING_ALBUM_DATA);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Camera capture: the Uri from UploadIconHelper.getIconUri goes under "Album" to
                // the edit screen, which accepts either a Uri or an Album in that extra. It is
                // started without a request code, so its outcome does not return here.
                case 186:
                    Intent intent;
                    intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    Uri uri = UploadIconHelper.getIconUri();
                    intent.putExtra("Album", uri);
                    startActivity(intent);
                    break;
                case 188:
                    // The crop screen's result data is passed straight on to this activity's
                    // caller; results other than RESULT_OK are ignored.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mAlbums != null) {
            mAlbums.clear();
            mAlbums = null;
        }
        // DISPLAY_TYPE is static, so it is reset here so that the next opening starts in album
        // mode.
        DisplayState.DISPLAY_TYPE = 0;
        super.onDestroy();
    }
}
