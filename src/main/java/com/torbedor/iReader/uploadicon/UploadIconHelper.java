/*
 * Static helpers for picking and uploading a user image: they build the camera intent, route a
 * photo-picker request to the right screen, read albums and photos from MediaStore, make
 * thumbnails, downscale a chosen picture and upload it. State is shared through static fields.
 * showDialog stores the upload URL (and, from a JSON request, the callback, slice and origin-path
 * flags), and uploadIcon later posts the file to mUploadUrl. isLegal filters MediaStore rows for
 * getAlbums and getPhotos. thumbnailCursorInit fills a map of system thumbnails, which
 * getThumbnail checks before it falls back to scaling the full image to the size chosen by
 * setScaleSize.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.FileUploader;
import com.torbedor.iReader.core.download.UploadEventListener;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.net.HttpConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadIconHelper {
    public static final int MSG_INTENT_RESULT_CARAME = 186;
    public static final int MSG_INTENT_RESULT_ABLUM = 187;
    public static final int MSG_INTENT_RESULT_PIC_EDIT = 188;
    public static final String PIC_ORIGIN_FILE_PATH = "filePath";

    public static boolean adapterIsBusy = false;
    public static int mSelectionPostion = 0;

    /**
     * Target thumbnail size used by getScalBitmap; it is 160x120 unless setScaleSize enlarges it.
     */
    private static int thumbWidth = 160;
    private static int thumbHeight = 120;
    /**
     * isLegal rejects rows smaller than 5 * 1024 = 5120 bytes, but lets a size of zero or below
     * through.
     */
    private static int minFileSize = 5 * 1024;
    private static String cacheDirName = "cache";

    //相册
    public static String mUploadUrl = "";
    public static String mUploadCallback = "";
    public static String mUploadCallbackParam = "";
    //是否切图
    public static boolean mIsSlice = true;
    //拍照
    public static String mCameraPhotoPath = PATH.getCacheDir() + "user_carame.jpg";

    public static boolean mGetPicOriginFilePath = false;

    /* thumbnail */
    private static HashMap<String, String> thumbnailPaths = new HashMap<String, String>();

    public static Uri getIconUri() {
        // The stored value is a bare file path, so the parsed Uri has no scheme and getPath
        // returns that path.
        return Uri.parse(mCameraPhotoPath);
    }

    /**
     * 获取系统相机的Intent
     */
    public static Intent getPhotoIntent() {
        File localFile = new File(mCameraPhotoPath);
        Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The "output" extra asks the camera app to save the full image at mCameraPhotoPath rather
        // than return only a small preview.
        localIntent.putExtra("output", Util.getFileUrl(APP.getAppContext(), localFile));
        return localIntent;
    }

    /**
     * 将新照的照片插入到相册库
     */
    public static void notifyPhoto(String imageurl) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(MediaStore.Images.Media.DATA, imageurl);
        localContentValues.put(MediaStore.Images.Media.DESCRIPTION, "save image ---");
        localContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Uses the current activity's resolver, so APP.getCurrActivity() must not be null here.
        ContentResolver localContentResolver = APP.getCurrActivity().getContentResolver();
        Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        localContentResolver.insert(localUri, localContentValues);
    }

    public static void showDialog(Activity mActivity, String uploadUrl) {
        // The URL is stored even when no dialog is shown, because uploadIcon later reads
        // mUploadUrl.
        UploadIconHelper.mUploadUrl = uploadUrl;
        if (!(mActivity instanceof ActivityUploadIcon)) {
            if (mActivity instanceof ActivityOnlineBase) {
                ((ActivityOnlineBase) mActivity).showDialog(uploadUrl);
            } else if (mActivity instanceof ActivityBookShelf) {
            }
        }
    }

    public static void showDialog(final Activity activity, AbsDownloadWebView absDownloadWebView,
                                  JSONObject message) {
        // optString gives "" for a missing key and optBoolean gives false for a missing
        // origin-path flag, while isSlice defaults to true and pos to 0.
        final String uploadUrl = message.optString("uploadUrl");
        final String uploadCallback = message.optString("uploadCallback");
        final boolean isSlice = message.optBoolean("isSlice", true);
        final int position = message.optInt("pos", 0);
        final boolean mGetOriginPath = message.optBoolean(UploadIconHelper.PIC_ORIGIN_FILE_PATH);

        UploadIconHelper.mUploadUrl = uploadUrl;
        UploadIconHelper.mUploadCallback = uploadCallback;
        UploadIconHelper.mIsSlice = isSlice;
        UploadIconHelper.mGetPicOriginFilePath = mGetOriginPath;

        // Dispatch order: ActivityUploadIcon does nothing more, ActivityOnlineBase shows its own
        // dialog, a CustomWebView asks its fragment, and anything else must be an ActivityBase for
        // the cast below and is reached through its cover fragments.
        if (!(activity instanceof ActivityUploadIcon)) {
            if (activity instanceof ActivityOnlineBase) {
                ((ActivityOnlineBase) activity).showDialog(uploadUrl, position);
            } else if (absDownloadWebView != null
                    && absDownloadWebView instanceof CustomWebView) {
                ((CustomWebView) absDownloadWebView).getFragment().showPhotoDialog(uploadUrl, position);
            } else {
                // The manager is captured now, but the fragment lookup runs later on the
                // application handler, so it sees the fragment stack as it stands when the
                // Runnable runs.
                final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity)
                        .getCoverFragmentManager();
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != coverFragmentManager) {
                            int currFragmentIndex = 0;
                            // When a LoginFragment is on top, the target is the fragment beneath
                            // it (last index 1) instead of the top one (last index 0).
                            if (coverFragmentManager.getFragmentByLastIndex(0) instanceof LoginFragment)
                                currFragmentIndex++;
                            if (null != coverFragmentManager.getFragmentByLastIndex(currFragmentIndex)
                                    && null != coverFragmentManager.getFragmentByLastIndex(currFragmentIndex).getHandler()) {
                                Message msg = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("uploadUrl", uploadUrl);
                                bundle.putInt("position", position);
                                // Message 910028 carries uploadUrl and position in its bundle to
                                // the chosen fragment's handler.
                                msg.what = 910028;
                                msg.setData(bundle);
                                coverFragmentManager.getFragmentByLastIndex(currFragmentIndex).getHandler()
                                        .sendMessage(msg);
                            }
                        }
                    }
                });
            }
        }
    }

    public static ArrayList<Album> getAlbums(Context mContext)// 获取相册集合
    {
        String[] PROJECTION_BUCKET = {MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA, "bucket_id",
                MediaStore.Images.ImageColumns.SIZE};

        // Newest pictures come first, so each album entry is built from the most recent legal
        // picture in that bucket.
        Cursor mCursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<Album> albums = new ArrayList<Album>();

        if (mCursor != null) {
            try {
                String workdir = PATH.getWorkDir();
                String mInnerStorage = StorageUtil.getStorageDir() + ".";

                while (mCursor.moveToNext()) {
                    // 如果不是正式相册，就跳过
                    if (!isLegal(mCursor, workdir, mInnerStorage)) {
                        continue;
                    }

                    String id = mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    int bucket_id = mCursor
                            .getInt(mCursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                    String bucket_name = mCursor
                            .getString(mCursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    String bucket_url = mCursor
                            .getString(mCursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    Album album = new Album(id, bucket_id, bucket_name,
                            bucket_url, 0);
                    // Album.equals decides whether two rows belong to the same album; a repeat
                    // only increments mNum on the entry already in the list.
                    if (!albums.contains(album)) {
                        albums.add(album);
                    } else {
                        albums.get(albums.indexOf(album)).mNum++;
                    }
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                Util.close(mCursor);
            }
        }
        return albums;
    }

    public static ArrayList<Album> getPhotos(int album_dir_id, Context mContext) {
        ArrayList<Album> albums = new ArrayList<Album>();

        ContentResolver contentResolver = mContext.getContentResolver();

        // Restricts the query to one bucket id, with the newest added first.
        String selection = MediaStore.Images.Media.BUCKET_ID + " = " + "\""
                + album_dir_id + "\"";

        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.MIME_TYPE}, selection, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (cursor != null) {
            String workdir = PATH.getWorkDir();
            String mInnerStorage = StorageUtil.getStorageDir() + ".";

            while (cursor.moveToNext()) {
                // 如果不是正式相册，就跳过
                if (!isLegal(cursor, workdir, mInnerStorage)) {
                    continue;
                }

                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                String title = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.TITLE));
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                String album_dir = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Dimensions are not read from the cursor here and are passed as 0.
                int width = 0;
                int height = 0;
                String mimeType = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                Album item = new Album("" + id, path, album_dir, title,
                        1, width, height, mimeType);
                albums.add(item);
            }
            cursor.close();
        }

        return albums;
    }

    /**
     * Fills the static thumbnailPaths map, from MediaStore image id to thumbnail file path, which
     * getThumbnail and getThumbnailUri read; entries are only added, never removed, so this must
     * run before those lookups can hit.
     */
    public static void thumbnailCursorInit(Context mContext) {
        Cursor c = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = {MediaStore.Images.Thumbnails._ID,
                    MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.DATA};
            c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);

            // When the system has no thumbnails nothing is added, and getThumbnail then scales
            // each original instead.
            if (c == null || c.getCount() <= 0) {
                return;
            }

            c.moveToFirst();

            int numThum = c.getCount();
            for (int i = 0; i < numThum; i++) {
                String image_id = c.getString(c
                        .getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                String image_uri = c.getString(c
                        .getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                // A later row with the same image id replaces the earlier path.
                thumbnailPaths.put(image_id, image_uri);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static Bitmap getThumbnail(Album album, Context mContext) {
        Bitmap bm = null;
        // hasThum records the source: true for a system thumbnail decoded at its own size, false
        // for one scaled from the original to thumbWidth x thumbHeight.
        if (thumbnailPaths != null && (thumbnailPaths.get(album.mId) != null)) {
            album.hasThum = true;
            bm = BitmapFactory.decodeFile(thumbnailPaths.get(album.mId));
        } else {
            album.hasThum = false;
            bm = getScalBitmap(album);
        }

        return bm;
    }

    public static String getThumbnailUri(Album album) {
        return thumbnailPaths.get(album.mId);
    }

    @SuppressLint("NewApi")
    public static Bitmap getScalBitmap(Uri bmUri) {
        // The whole original is decoded before cropping, so memory use grows with the size of the
        // source picture.
        Bitmap bmOrg = BitmapFactory.decodeFile(bmUri.getPath());
        // extractThumbnail centre-crops to the target size; OPTIONS_RECYCLE_INPUT lets it recycle
        // the source, and the check below recycles the source if it did not.
        Bitmap bt = ThumbnailUtils.extractThumbnail(bmOrg, thumbWidth,
                thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        if (bmOrg != null && !bmOrg.isRecycled()) {
            bmOrg.recycle();
        }
        return bt;
    }

    /**
     * 判断该文件是否是合法的文件
     */
    public static boolean isLegal(Cursor cursor, String workdir,
                                  String mInnerStorage) {
        boolean mIsLegal = true;
        int image_size = cursor.getInt(cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
        String bucket_name = cursor
                .getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        String bucket_url = cursor
                .getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        // 如果路径是空，跳过
        if (TextUtils.isEmpty(bucket_url)) {
            return false;
        }
        // A row passes only if its size is at least 5120 bytes or unknown (0 or below), its path
        // starts with neither the work dir nor the storage dir followed by a dot, and its bucket
        // is not named "cache"; for example, a 3000-byte file is dropped while a size of 0 passes.
        if ((image_size >= minFileSize || image_size <= 0)
                && !bucket_url.startsWith(workdir)
                && !bucket_url.startsWith(mInnerStorage)
                && !cacheDirName.equals(bucket_name)) {
            return mIsLegal;
        } else {
            mIsLegal = false;
            return mIsLegal;
        }
    }

    public static Bitmap getScalBitmap(Album item) {
        return getScalBitmap(item.getUri());
    }

    /**
     * 设置缩略图大小
     */
    public static void setScaleSize() {
        // Pads get 240x180, and phones with at least 1,024,000 pixels, such as 1280x800, get
        // 200x150; a 1280x720 phone (921,600 pixels) and other screen types keep the current size,
        // which is 160x120 unless set earlier.
        DeviceInfor.ScreenType screenType = DeviceInfor.mScreenType;
        int pixelCount = DeviceInfor.DisplayHeight() * DeviceInfor.DisplayWidth();
        if (screenType == DeviceInfor.ScreenType.PAD) {
            thumbWidth = 240;
            thumbHeight = 180;
        } else if (screenType == DeviceInfor.ScreenType.PHONE && pixelCount >= 1024000) {
            thumbWidth = 200;
            thumbHeight = 150;
        }
    }

    public static FileUploader uploadIcon(final ActivityBase activity,
                                          String filePath, boolean needDeletePathFile) {

        APP.showProgressDialog(APP
                .getString(R.string.upload_icon_msg_wait));

        FileUploader uploader = new FileUploader();
        uploader.setOnUploadEventListener(new UploadEventListener() {

            @Override
            public void onUploadEvent(int msg, Object obj) {
                // Only EVENT_ON_ERROR and EVENT_ON_FINISH_STRING hide the progress dialog. Any
                // other event leaves it showing.
                switch (msg) {
                    /*
                     * 上传失败
                     */
                    case HttpConstants.EVENT_ON_ERROR:
                        APP.hideProgressDialog();
                        // The activity's handler receives 8101 on failure, or 8100 with the
                        // server's response text on success.
                        activity.getHandler().sendEmptyMessage(8101);
                        break;
                    /*
                     * 上传成功
                     */
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        APP.hideProgressDialog();
                        Message message = new Message();
                        message.what = 8100;
                        message.obj = obj.toString();
                        activity.getHandler().sendMessage(message);
                        //上传成功后强制刷新
                        SlideManager.getInstance().setNeedForceRefresh(true);
                        break;
                }
            }
        });
        // The file goes to the URL last stored by showDialog, as form field "upfile";
        // needDeletePathFile is passed straight to FileUploader.
        uploader.init(filePath, mUploadUrl, "upfile", needDeletePathFile);
        uploader.start();

        // Returned so the caller keeps a handle on the running upload.
        return uploader;
    }

    public static String scaleOriginPic(String originPicPath) {
        return scaleOriginPic(originPicPath, "icon_photo_cache.jpg");
    }

    /**
     * 放大或缩小图片
     *
     * @param originPicPath 需要放缩的图片路径
     * @param fileName      图片名称
     * @return 放缩后的图片路径
     */
    public static String scaleOriginPic(String originPicPath, String fileName) {
        String scalePicPath = "";
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the dimensions, and the bitmap it returns is not used.
        opt.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(originPicPath, opt);
        long outWidth = opt.outWidth;
        long outHeight = opt.outHeight;
        long mem = outWidth * outHeight * 4;
        long targetMem = 1024 * 1024;// 1M
        // The rate is the square root of how many times the 4-bytes-per-pixel estimate exceeds 1
        // MiB, because subsampling by n divides the pixel count by n squared; e.g. 4000x3000 gives
        // 48,000,000 / 1,048,576 = 45 by integer division, whose root 6.7 truncates to 6. Pictures
        // under 1 MiB give 0, which BitmapFactory treats as no subsampling.
        int mRate = (int) (Math.sqrt(mem / targetMem));// 开根号
        opt.inSampleSize = mRate;
        opt.inJustDecodeBounds = false;
        Bitmap bitmap1 = BitmapFactory.decodeFile(originPicPath, opt);
        // The output always lands in the cache dir under fileName and replaces any earlier file of
        // that name; the one-argument overload uses icon_photo_cache.jpg.
        scalePicPath = PATH.getCacheDir() + fileName;
        saveBitmap(bitmap1, scalePicPath);

        return scalePicPath;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        File f = new File(path);
        try {
            // Any existing file is deleted and created again; I/O errors are printed and the
            // method returns without telling the caller.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            // Always writes JPEG at quality 100, whatever extension the path has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getCacheSize(Context mContext) {
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long availMem = mi.availMem;
        // Reports free device memory in whole MiB, e.g. 1,610,612,736 bytes gives 1536.
        int availMemM = (int) (availMem / 1024 / 1024);
        return availMemM;
    }

    public static int dipToPixel(int dips) {
        // Adds 1 before truncating to int, so 0 dip gives 1 pixel and 10 dip at density 1.5 gives
        // 15 + 1 = 16.
        int pixels = (int) (1 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                APP.getAppContext().getResources().getDisplayMetrics()));
        return pixels;
    }
}
