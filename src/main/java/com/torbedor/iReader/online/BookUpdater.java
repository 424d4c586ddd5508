package com.torbedor.iReader.online;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;

/**
 * Fetches the recommendation package of a book (a zip the reader inserts into the book's pages)
 * from the server into a file: the book, the package version it has, and for a book the number
 * of chapters and the features of the reader go with the request.
 */
public class BookUpdater {

    private final String mUrl;
    private UpdateCallbacks.TaskListener mListener;
    private int mChapCount;
    private ArrayList<String> mFeatures;

    public BookUpdater(String url) {
        mUrl = url;
    }

    public void setListener(UpdateCallbacks.TaskListener listener) {
        mListener = listener;
    }

    public void setChapCount(int chapCount) {
        mChapCount = chapCount;
    }

    public void setFeatures(ArrayList<String> features) {
        mFeatures = features;
    }

    protected String buildUrl(BookItem book, int version) {
        StringBuilder url = new StringBuilder(mUrl)
                .append("&bookId=").append(book.mBookID)
                .append("&version=").append(version);
        if (mChapCount > 0) {
            url.append("&chapCount=").append(mChapCount);
        }
        if (mFeatures != null && !mFeatures.isEmpty()) {
            url.append("&features=").append(TextUtils.join(",", mFeatures));
        }
        return URL.appendURLParam(url.toString());
    }

    /** Downloads the package to saveFile; the listener hears of it with the book's file. */
    public void update(final BookItem book, String saveFile, int version) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int eventType, Object data) {
                if (mListener == null) {
                    return;
                }
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        mListener.onError(book.mFile);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_FILE:
                        mListener.onSuccess(book.mFile);
                        break;
                    default:
                        break;
                }
            }
        });
        channel.getUrlFile(buildUrl(book, version), saveFile);
    }
}
