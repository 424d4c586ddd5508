/*
 * Asks the cloud to delete one notepad and reports the outcome through a callback. After
 * construction with the notepad id and a position, tryDelete sends the request on a new channel
 * whose listener forwards error and string-finish events, passing the id and position back. cancel
 * stops the request.
 */
package app.cloud.sync;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

public class NotepadDeleter {

    /**
     * Event 0 marks an HTTP error or an empty id, and event 5 a finished string response.
     */
    public interface NotepadDeleteCallback {
        void onDeleteEvent(int event, String notepadId, String position);
    }

    private NotepadDeleteCallback callback;
    private String notepadId;
    /**
     * Only echoed to the callback, never sent.
     */
    private String position;
    private HttpChannel channel;

    public NotepadDeleter(String notepadId, String position) {
        this.notepadId = notepadId;
        this.position = position;
    }

    public void tryDelete(NotepadDeleteCallback callback) {
        this.callback = callback;
        // TextUtils.isEmpty treats null and "" alike. Either one reports EVENT_ON_ERROR at once,
        // without a request.
        if (TextUtils.isEmpty(notepadId)) {
            if (this.callback != null)
                this.callback.onDeleteEvent(0, notepadId, position);
            return;
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
                // Only EVENT_ON_ERROR and EVENT_ON_FINISH_STRING are forwarded. The callback
                // field is read when the event arrives, so a later tryDelete replaces the
                // receiver.
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        if (NotepadDeleter.this.callback != null)
                            NotepadDeleter.this.callback.onDeleteEvent(0, notepadId, position);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (NotepadDeleter.this.callback != null)
                            NotepadDeleter.this.callback.onDeleteEvent(5, notepadId, position);
                        break;
                }
            }

        });
        try {
            StringBuilder sb = new StringBuilder();
            // For notepadId "7" the UTF-8 body is notepadId=7, posted to the notebook delete URL
            // after URL.appendURLParam has processed it.
            sb.append("notepadId=").append(notepadId);
            channel.getUrlString(URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK_DEL), sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Exceptions here are only logged, and the callback is not called.
            LOG.e(e);
        }
    }

    /**
     * The channel is set to null after cancelling, so repeated calls do nothing further.
     */
    public void cancel() {
        if (channel != null)
            channel.cancel();
        channel = null;
    }
}
