/*
 * Asks the cloud service to delete the given books and reports the outcome to a DeleteListener as
 * an integer handle type. tryDelete either reports at once for empty input or sends a bookId/isbn
 * request on a fresh HttpChannel, and the channel's events are mapped to listener calls. cancel()
 * stops the most recent request.
 */
package app.cloud.sync;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

/**
 * The three constructor strings are fixed for the instance: bookIds and isbns form the request
 * body, and bookIds and position are handed back with every listener event.
 */
public class CloudBookDeleter {
    private String bookIds;
    private String isbns;
    private String position;

    private DeleteListener listener;

    private HttpChannel channel;

    public CloudBookDeleter(String bookIds, String isbns, String position) {
        this.bookIds = bookIds;
        this.isbns = isbns;
        this.position = position;
    }

    /**
     * Each call replaces the stored listener, so an earlier request still in flight reports to the
     * newest listener.
     */
    public void tryDelete(DeleteListener deleteListener) {
        listener = deleteListener;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        // A null or empty bookIds is reported as handleType 0 straight away and creates no
        // channel, so cancel() has nothing to stop.
        if (bookIds == null || bookIds.length() == 0) {
            if (listener != null) {
                listener.onDeleteEvent(0, bookIds, position);
            }
            return;
        }

        // A new channel is made per call and overwrites the field, so cancel() reaches only the
        // latest request.
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                // Only EVENT_ON_ERROR and EVENT_ON_FINISH_STRING reach the listener, and they are
                // passed through unchanged. All other events are ignored.
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        if (listener != null) {
                            listener.onDeleteEvent(0, bookIds, position);
                        }
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (listener != null) {
                            listener.onDeleteEvent(5, bookIds, position);
                        }
                        break;

                }
            }
        });

        // The values are concatenated without URL encoding. For example, bookIds "12,34" and isbns
        // "a,b" give "bookId=12,34&isbn=a,b".
        StringBuffer sb = new StringBuffer();
        sb.append("bookId=" + bookIds);
        sb.append("&isbn=" + isbns);
        // If encoding or sending throws, the error is only logged and the listener receives no
        // event.
        try {
            channel.getUrlString(URL.appendURLParam(URL.URL_CLOUD_DELRESERVE), sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }

        // Clearing the field makes a second cancel() call do nothing.
        channel = null;
    }


    /**
     * The handle types used here are 0 for empty input or a request error, and 5 when the string
     * response finishes.
     */
    public interface DeleteListener {
        public void onDeleteEvent(int handleType, String bookids, String position);
    }


}
