/*
 * Sends one request to delete books from the cloud and reports the outcome through a callback. A
 * caller builds it with the ids and a position, calls tryDelete, and may call cancel to stop the
 * request. The listener is created on each call and forwards only error and string-finish events,
 * echoing the ids and position back.
 */
package app.cloud.sync;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

public class BookDeleter {

    /**
     * The event is 0 for an HTTP error or a skipped request and 5 for a finished string response.
     */
    public interface BookDeleteCallback {
        void onDeleteEvent(int event, String bookIds, String position);
    }

    private BookDeleteCallback callback;
    private String bookIds;
    /**
     * Never sent; it is only passed back to the callback.
     */
    private String position;
    private HttpChannel channel;

    public BookDeleter(String bookIds, String position) {
        this.bookIds = bookIds;
        this.position = position;
    }

    /**
     * With null or empty bookIds no request is sent, and EVENT_ON_ERROR is reported at once on
     * the caller's thread.
     */
    public void tryDelete(BookDeleteCallback callback) {
        this.callback = callback;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        if (bookIds == null || bookIds.length() == 0) {
            if (callback != null)
                callback.onDeleteEvent(0, bookIds, position);
            return;
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
                // Only EVENT_ON_ERROR and EVENT_ON_FINISH_STRING are forwarded, and all others
                // are ignored. The callback field is read when the event arrives, so a later
                // tryDelete replaces the receiver.
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        if (BookDeleter.this.callback != null)
                            BookDeleter.this.callback.onDeleteEvent(0, bookIds, position);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (BookDeleter.this.callback != null)
                            BookDeleter.this.callback.onDeleteEvent(5, bookIds, position);
                        break;
                }
            }

        });
        try {
            String url = URL.URL_CLOUD_DELBOOK;
            url = URL.appendURLParam(url);
            // The body is form-style text encoded as UTF-8; for the ids "12" it is bookIds=12.
            String param = "bookIds=" + bookIds;
            channel.getUrlString(url, param.getBytes("UTF-8"));
        } catch (Exception e) {
            // A failure while building or sending is only logged, and no callback is made for it.
            LOG.e(e);
        }
    }

    /**
     * The channel is cleared, so a later call only finds null.
     */
    public void cancel() {
        if (channel != null)
            channel.cancel();
        channel = null;
    }
}
