/*
 * Represents an image inserted in the editor as a span that either uploads a local picture or
 * downloads an already uploaded one, and draws it according to an integer state. Local images go
 * through prepareLocalFile, ensureScaledImage and startUpload. The upload's JSON reply fills
 * showImgurl and saveImgurl and moves the scaled file to the download cache path. Remote images go
 * through startDownload. Each outcome ends in onImageReady, onUploadFailed or onDownloadFailed,
 * which stop the progress spinner, set state and invalidate the span. drawInner reads state to
 * draw the picture, a progress row, a reload row or a path error. In a failed state, drawing
 * records reloadRect, and touch handling uses it to retry.
 */
package app.editor.span;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.UploadEventListener;
import com.torbedor.iReader.core.download.FileUploader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.extension.view.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.net.HttpConstants;

import org.json.JSONObject;

public class ImgInsertSpan extends CloseableSpan {
    /**
     * The state values are compared only by equality. Before any transfer starts, state is 0,
     * which matches none of them.
     */
    private static final int STATE_UPLOADING = 1;
    private static final int STATE_UPLOAD_FAILED = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_DOWNLOADING = 4;
    private static final int STATE_DOWNLOAD_FAILED = 5;
    private static final int STATE_PATH_ERROR = 6;

    private ImgInsertInfo imgInfo;

    private int imageWidth;
    private int imageHeight;
    private int boxWidth;
    private int boxHeight;

    private int state;
    private Bitmap imageBitmap;

    private Paint imagePaint;

    private Rect imageSrcRect;

    private Paint bgPaint;
    private Paint textPaint;
    private String uploadingText;
    private String uploadFailText;
    private String downloadingText;
    private String downloadFailText;
    private String loadFailText;
    private String pathErrorText;
    /**
     * The failure text actually shown. It is the long upload or download message, or the shorter
     * loadFailText when the long one would be wider than the box.
     */
    private String statusText;
    private int textHeight;
    private int uploadingWidth;
    private int downloadingWidth;
    private int uploadFailWidth;
    private int downloadFailWidth;
    private int pathErrorWidth;

    private Rect reloadRect;

    /**
     * Forwards the spinner's invalidations to the span callback so that each animation frame
     * redraws this span. Scheduling requests are ignored.
     */
    private Drawable.Callback progressCallback;

    private Drawable reloadIcon;
    private MaterialProgressDrawable progressDrawable;

    private FileUploader uploader;

    private static final int gapSmall = Util.dipToPixel2(8);
    private static final int iconSize = Util.dipToPixel2(16);
    private static final int hitPadding = Util.dipToPixel2(5);

    /**
     * The compressed copy that is uploaded. After a successful prepareLocalFile it equals
     * mLocalPath, so ensureScaledImage does not scale again.
     */
    private String scaledLocalPath;

    /**
     * 本地图片
     */
    public ImgInsertSpan(String localPath, String circleId) {
        // A new ImgInsertInfo holds the path and circle id. The upload later adds the URLs to it.
        imgInfo = new ImgInsertInfo();

        imgInfo.mLocalPath = localPath;
        imgInfo.mCircleId = circleId;

        init(true);
    }

    /**
     * 由已有的图片信息创建
     */
    public ImgInsertSpan(ImgInsertInfo info) {
        imgInfo = info;

        // An info that is not valid yet (no usable URLs) is treated as local and uploaded from its
        // mLocalPath. A valid one is downloaded.
        init(!imgInfo.isValid());
    }

    private void init(boolean isLocal) {
        //将相机拍摄的本地照片换成压缩图，后面会上传这个压缩图
        prepareLocalFile(isLocal);

        bgPaint = new Paint();
        bgPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        imagePaint = new Paint();

        textPaint = new Paint();
        textPaint.setTextSize(Util.dipToPixel2(13));
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = (int)(fontMetrics.bottom - fontMetrics.top);

        // Only the strings of the chosen branch are loaded. The other branch's texts and widths
        // stay null or 0 and are never read, because state never leaves that branch.
        if (isLocal) {
            uploadingText = APP.getString(R.string.editor_zyimgspan_uploading);
            uploadFailText = APP.getString(R.string.editor_zyimgspan_uploadfail);
            pathErrorText = APP.getString((R.string.editor_zyimgspan_path_error));
        } else {
            downloadingText = APP.getString(R.string.editor_zyimgspan_downloading);
            downloadFailText = APP.getString(R.string.editor_zyimgspan_downloadfail);
        }
        loadFailText = APP.getString(R.string.editor_zyimgspan_loadfailsimple);

        initProgressDrawable();

        reloadIcon = APP.getResources().getDrawable(com.vellelor.xincao.midu.R.drawable.zyeditor_span_reload);
        int reloadSize = Util.dipToPixel2(20);
        reloadIcon.setBounds(0, 0, reloadSize, reloadSize);

        // computeSize must run before the widths below are measured, because getWidth returns
        // boxWidth, which it sets.
        computeSize(isLocal);

        if (isLocal) {
            uploadingWidth = iconSize + gapSmall + (int)textPaint.measureText(uploadingText);

            statusText = uploadFailText;
            // Row width is the reload icon, a gap and the text. If it is wider than the box, the
            // shorter text replaces it.
            uploadFailWidth = reloadIcon.getIntrinsicWidth() + gapSmall + (int)textPaint.measureText(statusText);
            if (uploadFailWidth > getWidth()) {
                statusText = loadFailText;
                uploadFailWidth = reloadIcon.getIntrinsicWidth() + gapSmall + (int)textPaint.measureText(statusText);
            }

            pathErrorWidth = (int)textPaint.measureText(pathErrorText);
        } else {
            downloadingWidth = iconSize + gapSmall + (int)textPaint.measureText(downloadingText);

            statusText = downloadFailText;
            downloadFailWidth = reloadIcon.getIntrinsicWidth() + gapSmall + (int)textPaint.measureText(statusText);
            if (downloadFailWidth > getWidth()) {
                statusText = loadFailText;
                downloadFailWidth = reloadIcon.getIntrinsicWidth() + gapSmall + (int)textPaint.measureText(statusText);
            }
        }

        initMarginHor();

        // Created before the transfer starts, because startDownload can set a failed state
        // immediately and isInCloseArea reads this rectangle.
        reloadRect = new Rect();

        if (isLocal) {
            startUpload();
        } else {
            startDownload();
        }
    }

    //相机拍摄的照片先压缩，再用压缩图替换本地路径
    private void prepareLocalFile(boolean isLocal) {
        // Only the camera's photo file is replaced here. Other local files are scaled later by
        // ensureScaledImage and are not deleted.
        if (!isLocal || StringChecks.isEmptyNull(imgInfo.mLocalPath)) return;

        if (UploadIconHelper.mCameraPhotoPath.equals(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
            // Appending the current time makes the hashed name differ between calls for the same
            // camera path.
            String tmpLocalPath = imgInfo.mLocalPath + System.currentTimeMillis();
            scaledLocalPath = UploadIconHelper.scaleOriginPic(
                    imgInfo.mLocalPath, String.valueOf(tmpLocalPath.hashCode()));
            // The original is deleted only when the scaled file exists. Otherwise scaledLocalPath
            // is cleared so that ensureScaledImage scales again before uploading.
            if (FILE.isExist(scaledLocalPath)) {
                FILE.deleteFileSafe(imgInfo.mLocalPath);
                imgInfo.mLocalPath = scaledLocalPath;
            } else {
                scaledLocalPath = "";
            }
        }
    }

    private void initProgressDrawable() {
        progressDrawable = new MaterialProgressDrawable(APP.getAppContext());
        progressDrawable.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        progressDrawable.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));

        int mProgressStokeWidth = Util.dipToPixel2(2);
        // A square iconSize ring whose radius leaves room for a stroke on both sides.
        progressDrawable.setSizeParameters(
                iconSize, iconSize,
                (iconSize - 2* mProgressStokeWidth) / 2,
                mProgressStokeWidth,
                0, 0);
        progressDrawable.setAlpha(255);
        progressDrawable.setBounds(0, 0, iconSize, iconSize);

        progressCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(@NonNull Drawable who) {
                if (callback != null) {
                    callback.invalidate(ImgInsertSpan.this);
                }
            }

            @Override
            public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
            }
        };

        progressDrawable.setCallback(progressCallback);
    }

    private void computeSize(boolean isLocal) {

        // The box is at least 100 dp square. Images wider than 134 dp but narrower than the
        // available width are widened to fill it.
        int widthThresholdFullScreen = Util.dipToPixel2(134);

        int smallSize = Util.dipToPixel2(100);

        boxWidth = smallSize;
        boxHeight = smallSize;

        // If mTotalWidth is not positive, the image size stays 0 and imageSrcRect is not created,
        // so only the 100 dp box is used.
        if (mTotalWidth > 0) {
            if (isLocal && !StringChecks.isEmptyNull(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only outWidth and outHeight are read here. The size is also written back into
                // imgInfo so that the info carries it after upload.
                BitmapFactory.decodeFile(imgInfo.mLocalPath, options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;

                imgInfo.width = imageWidth;
                imgInfo.height = imageHeight;
            } else if (!isLocal && imgInfo != null) {
                imageWidth = imgInfo.width;
                imageHeight = imgInfo.height;
            }

            int maxWidth = mTotalWidth - spacing * 2;
            int maxHeight = maxWidth * 16 / 9;
            // Example with maxWidth 1000 px and a 402 px threshold: a 600x800 image gives a ratio
            // of 0.6 and becomes 1000x1333. Since maxHeight is 1777, no further change is made.
            if (imageWidth > widthThresholdFullScreen && imageWidth < maxWidth) {
                float imageRatio = (imageWidth + 0.0f) / maxWidth;
                imageWidth = maxWidth;
                imageHeight = (int) (imageHeight / imageRatio);
            }

            // Height is capped at 16:9 of maxWidth. A 300x2000 image with maxHeight 1777 gives a
            // ratio of about 1.126 and becomes 266x1777.
            if (imageHeight > maxHeight){
                float imageRatio = (imageHeight + 0.0f) / maxHeight;
                imageHeight = maxHeight;
                imageWidth = (int)(imageWidth / imageRatio);
            }
            if (imageWidth > maxWidth){
                float imageRatio = (imageWidth + 0.0f) / maxWidth;
                imageWidth = maxWidth;
                imageHeight = (int)(imageHeight / imageRatio);
            }

            // The box grows to the scaled image but never below 100 dp. A smaller image is
            // centered on the grey background in drawImage.
            if (boxWidth < imageWidth) {
                boxWidth = imageWidth;
            }
            if (boxHeight < imageHeight) {
                boxHeight = imageHeight;
            }

            // The same rectangle is used as both source and destination when drawing, because the
            // bitmap is requested at exactly imageWidth x imageHeight.
            imageSrcRect = new Rect(0, 0, imageWidth, imageHeight);
        }
    }

    private boolean ensureScaledImage() {
        // A missing file sets STATE_PATH_ERROR and stops startUpload. drawInner then shows
        // pathErrorText, and no retry area is offered.
        if (StringChecks.isEmptyNull(imgInfo.mLocalPath) || !FILE.isExist(imgInfo.mLocalPath)) {
            state = STATE_PATH_ERROR;
            return false;
        }

        // This scales again whenever the scaled copy is absent or belongs to a different path. The
        // file name is the hash of the path.
        if (StringChecks.isEmptyNull(scaledLocalPath) || !scaledLocalPath.equals(imgInfo.mLocalPath)) {
            scaledLocalPath = UploadIconHelper.scaleOriginPic(
                    imgInfo.mLocalPath, String.valueOf(imgInfo.mLocalPath.hashCode()));
        }

        return true;
    }

    private void startUpload() {
        if (!ensureScaledImage()) return;

        String url = URL.URL_EDITOR_IMG_UPLOAD + imgInfo.mCircleId;

        // Cancelling the previous uploader makes a retry through handleTouchEvent replace the old
        // transfer instead of running two at once.
        if (uploader != null) {
            uploader.cancel();
        }

        uploader = new FileUploader();
        uploader.setOnUploadEventListener(new UploadEventListener() {
            @Override
            public void onUploadEvent(int msgId, Object arg1) {
                switch (msgId) {
                    // EVENT_ON_ERROR is handled as failure and EVENT_ON_FINISH_STRING as a
                    // finished upload carrying a JSON reply; all other events are ignored. Both
                    // handled cases run on the UI thread, where state and drawing are used.
                    case HttpConstants.EVENT_ON_ERROR:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onUploadFailed();
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = false;
                                try {
                                    JSONObject obj = new JSONObject(String.valueOf(arg1));
                                    int code = obj.optInt("code");
                                    // Only code 0 counts. A missing body makes data null, and the
                                    // resulting exception is caught, which leads to
                                    // onUploadFailed.
                                    if (code == 0) {
                                        if (imgInfo == null) {
                                            imgInfo = new ImgInsertInfo();
                                        }
                                        JSONObject data = obj.optJSONObject("body");
                                        imgInfo.showImgurl = data.optString("showImgurl");
                                        imgInfo.saveImgurl = data.optString("saveImgurl");
                                        if (imgInfo.isValid()) {
                                            success = true;
                                            String tmpPath = PluginRely.getDownloadFullIconPathHashCode(
                                                    imgInfo.showImgurl);
                                            // The scaled file is moved to the cache path that
                                            // startDownload derives from showImgurl, so the same
                                            // image can later be loaded from there without a
                                            // network fetch.
                                            FILE.rename(scaledLocalPath, tmpPath);

                                            imageBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), tmpPath,
                                                    imageWidth, imageHeight);
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                if (success) {
                                    onImageReady();
                                } else {
                                    onUploadFailed();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });

        // A preview from the scaled file is loaded before uploading, and drawImage shows it faded
        // while uploading or after a failure.
        imageBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), scaledLocalPath,
                imageWidth, imageHeight);

        // The file is sent as form field "upfile" to the upload URL followed by the circle id.
        uploader.init(scaledLocalPath, url, "upfile", false);
        progressDrawable.start();
        // state is set before start(), so any event handled afterwards finds UPLOADING and can
        // replace it.
        state = STATE_UPLOADING;
        uploader.start();
    }

    private void startDownload() {
        // Without a showImgurl there is nothing to fetch, so the failed state is set immediately
        // and shows the reload row.
        if (imgInfo == null || StringChecks.isEmptyNull(imgInfo.showImgurl)) {
            onDownloadFailed();
            return;
        }

        progressDrawable.start();
        state = STATE_DOWNLOADING;
        // The same cache path is used in the upload success branch, so a just uploaded image is
        // found locally.
        final String filePath = PluginRely.getDownloadFullIconPathHashCode(imgInfo.showImgurl);
        VolleyLoader.getInstance().get(imgInfo.showImgurl, filePath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer imageContainer, boolean isFromCache) {
                // A reply for a different cache key, or a missing or recycled bitmap, counts as a
                // failed download.
                if (imageContainer.mBitmap != null
                        && !imageContainer.mBitmap.isRecycled()
                        && imageContainer.mCacheKey.equalsIgnoreCase(filePath)) {
                    imageBitmap = imageContainer.mBitmap;
                    onImageReady();
                } else {
                    onDownloadFailed();
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley volley) {
                onDownloadFailed();
            }
        });
    }

    private void onUploadFailed() {
        progressDrawable.stop();
        state = STATE_UPLOAD_FAILED;
        if (StringChecks.isEmptyNull(scaledLocalPath) || !scaledLocalPath.equals(imgInfo.mLocalPath)) {
            FILE.delete(scaledLocalPath);
        }
        if (callback != null) {
            callback.invalidate(this);
        }
    }

    private void onImageReady() {
        progressDrawable.stop();
        state = STATE_READY;
        if (callback != null) {
            callback.invalidate(this);
        }
    }

    private void onDownloadFailed() {
        progressDrawable.stop();
        state = STATE_DOWNLOAD_FAILED;
        if (callback != null) {
            callback.invalidate(this);
        }
    }

    public ImgInsertInfo getSource() {
        return imgInfo;
    }

    public void delete() {
        // Only a running upload is cancelled. In any other state this does nothing.
        if (STATE_UPLOADING == state) {
            if (uploader != null) {
                uploader.cancel();
            }
            if (progressDrawable != null) {
                progressDrawable.stop();
            }
        }
    }

    private boolean isInCloseArea(int x, int y){
        // Hits count only in a failed state, and only strictly inside the rectangle last written
        // by drawInner. Before the first such draw it is empty, so nothing matches.
        return (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state)
                && x > reloadRect.left && x < reloadRect.right && y > reloadRect.top && y < reloadRect.bottom;
    }

    @Override
    public boolean interceptTouchEvent(int x, int y) {
        // The superclass gets the touch first. Only if it declines does the reload area claim it.
        boolean ret = super.interceptTouchEvent(x, y);
        if (!ret) {
            ret = isInCloseArea(x, y);
        }
        return ret;
    }

    @Override
    public boolean handleTouchEvent(int x, int y) {
        boolean ret = super.handleTouchEvent(x, y);
        // A tap on the reload row consumes the touch and restarts whichever transfer failed.
        if (!ret && isInCloseArea(x, y)) {
            ret = true;
            if (STATE_UPLOAD_FAILED == state) {
                startUpload();
            } else if (STATE_DOWNLOAD_FAILED == state) {
                startDownload();
            }
        }

        return ret;
    }

    @Override
    public int getHeight() {
        return boxHeight;
    }

    @Override
    public int getWidth() {
        return boxWidth;
    }

    @Override
    public int getCloseMarginTop() {
        return verticalMargin;
    }

    @Override
    public int getCloseMarginRight() {
        return verticalMargin;
    }

    private void drawImage(Canvas canvas) {
        if (STATE_UPLOADING == state || STATE_UPLOAD_FAILED == state || (STATE_READY == state)) {
            if (imageBitmap != null && !imageBitmap.isRecycled()) {
                // The picture is drawn fully opaque only when ready. While uploading or after an
                // upload failure it is drawn at 255*15/100 = 38 alpha, under the status row.
                imagePaint.setAlpha(STATE_READY == state ? 255 : 255 * 15 / 100);

                int diffX = boxWidth - imageWidth;
                int diffY = boxHeight - imageHeight;

                // When the box is larger than the image, the grey background is drawn first. The
                // image is then drawn shifted by half the difference on each axis, which centers
                // it.
                if (0 == diffX && 0 == diffY) {
                    canvas.drawBitmap(imageBitmap, imageSrcRect, imageSrcRect, imagePaint);
                } else {
                    canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);

                    canvas.save();
                    canvas.translate(diffX / 2, diffY / 2);
                    canvas.drawBitmap(imageBitmap, imageSrcRect, imageSrcRect, imagePaint);
                    canvas.restore();
                }
            } else {
                canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
            }
        } else {
            // While downloading, after a download failure and on a path error, only the grey box
            // is drawn, because no bitmap is ready yet.
            canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        }
    }

    @Override
    public void drawInner(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (STATE_READY == state) {
            drawImage(canvas);
        } else if (STATE_UPLOADING == state || STATE_DOWNLOADING == state) {
            drawImage(canvas);

            int tranX = 0;
            // The spinner-and-text row is centered horizontally only when it fits. Otherwise it
            // starts at the left edge.
            int contentWidth = STATE_UPLOADING == state ? uploadingWidth : downloadingWidth;
            if (getWidth() > contentWidth) {
                tranX = (getWidth() - contentWidth) / 2;
            }
            int tranY = (getHeight() - iconSize) / 2;
            canvas.save();
            canvas.translate(tranX, tranY);
            progressDrawable.draw(canvas);
            // This moves past the icon and to the text baseline. Since ascent is negative,
            // subtracting it lowers the origin. For example, a 48 px icon, 52 px text and an
            // ascent of -37 give (48-52)/2 + 37 = 35.
            canvas.translate(
                    iconSize + gapSmall,
                    (iconSize - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(STATE_UPLOADING == state ? uploadingText : downloadingText, 0, 0, textPaint);
            canvas.restore();
        } else if (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) {
            drawImage(canvas);

            int tranX = 0;
            int statusWidth = STATE_UPLOAD_FAILED == state ? uploadFailWidth : downloadFailWidth;
            if (getWidth() > statusWidth) {
                tranX = (getWidth() - statusWidth) / 2;
            }
            int tranY = (getHeight() - reloadIcon.getIntrinsicHeight()) / 2;
            canvas.save();
            canvas.translate(tranX, tranY);
            // The hit area is stored in the coordinates used by touch events, offset by bounds. It
            // is as wide as the whole icon-and-text row and extends hitPadding above and below the
            // icon.
            reloadRect.left = bounds.left + tranX;
            reloadRect.top = bounds.top + tranY - hitPadding;
            reloadRect.right = reloadRect.left + statusWidth;
            reloadRect.bottom = reloadRect.top + reloadIcon.getIntrinsicHeight() + hitPadding * 2;
            reloadIcon.draw(canvas);

            canvas.translate(
                    reloadIcon.getIntrinsicWidth() + gapSmall,
                    (reloadIcon.getIntrinsicHeight() - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(statusText, 0, 0, textPaint);
            canvas.restore();
        } else if (STATE_PATH_ERROR == state) {
            drawImage(canvas);

            int tranX = 0;
            if (getWidth() > pathErrorWidth) {
                tranX = (getWidth() - pathErrorWidth) / 2;
            }

            // Only the path error text is drawn, centered in both directions, with no icon and no
            // retry.
            float tranY = (getHeight() - textHeight) / 2 - textPaint.ascent();
            canvas.save();
            canvas.translate(tranX, tranY);
            canvas.drawText(pathErrorText, 0, 0, textPaint);
            canvas.restore();
        }
    }
}
