/*
 * Sends one local idea of a single book to the cloud backup endpoint, or asks the cloud to delete
 * it. upload and delete build the JSON request, and post gzips it and sends it through an
 * HttpChannel. The result reaches the UploadListener on the main thread through a Handler bound to
 * the main looper. Nothing is sent, and the listener is not called, when the remark is empty, the
 * book id is 0 or building the request throws.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.BookSyncRequest;
import com.torbedor.iReader.cloud3.vo.DeleteNotesRequest;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

/** @Description 本地想法上传 */
public class IdeaUploader {
    private BookItem book;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whatever thread the
     * HTTP events arrive on.
     */
    private Handler handler;
    private final String tag = "IdeaUploader";

    public IdeaUploader(BookItem book) {
        this.book = book;
        handler = new Handler(Looper.getMainLooper());
    }

    public void upload(LocalIdeaBean idea, final UploadListener listener) {
        // Ideas of type 1 and ideas without remark text are not uploaded. A percent idea is
        // attached as a scale note and any other idea as a highlight note, so the cast must match
        // isPercent.
        if (idea.getIdeaType() != 1 && !TextUtils.isEmpty(idea.remark)) {
            BookSyncRequest.BookSyncData bookData = new BookSyncRequest.BookSyncData(book);
            if (idea.isPercent()) {
                bookData.setScaleNote((PercentIdeaBean) idea);
            } else {
                bookData.setNote((BookHighLight) idea);
            }
            BookSyncRequest cloudBean = new BookSyncRequest();
            cloudBean.setBook(bookData);
            post(cloudBean.getJSONObject().toString(), URL.appendURLParam(URL.URL_BACKUP), listener);
        }
    }

    public void delete(LocalIdeaBean idea, final UploadListener listener) {
        // Only ideas with remark text are deleted remotely.
        if (!TextUtils.isEmpty(idea.getRemark())) {
            DeleteNotesRequest delNoteBean = new DeleteNotesRequest(idea, book);
            post(delNoteBean.getJSONObject().toString(), URL.appendURLParam(URL.URL_CLOUD_DEL), listener);
        }
    }

    private void post(String data, String url, final UploadListener listener) {
        // A missing url, an empty body or book id 0 returns before any request is made, so the
        // listener never hears back.
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(data) || book.mBookID == 0) {
            return;
        }
        LOG.I(tag, data);
        byte[] params;
        try {
            // The body is UTF-8 bytes compressed with gzip; any exception here is only printed.
            params = ZipUtil.gZip(data.getBytes("UTF-8"));
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
                    // EVENT_ON_ERROR is reported as failure and EVENT_ON_FINISH_BYTE_ARRAY as
                    // success; every other event type is ignored.
                    switch (eventType) {
                        case HttpConstants.EVENT_ON_ERROR:
                            notifyFailure(listener);
                            break;
                        case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                            notifySuccess(listener);
                            break;
                        default:
                            break;
                    }
                }
            });
            httpChannel.getUrlByteArray(url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifySuccess(final UploadListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    private void notifyFailure(final UploadListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFaile();
                }
            });
        }
    }

    /**
     * Both callbacks are posted through the main-looper handler.
     */
    public interface UploadListener {

        public void onSuccess();

        public void onFaile();
    }
}
