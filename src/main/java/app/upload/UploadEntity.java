/*
 * Abstract upload item holding a file path, name, progress, request params, headers, file id and a
 * status that starts as "WAIT". Subclasses supply init, prepare, the upload URL and send, and
 * finish() passes the entity to the listener when one was given.
 */
package app.upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UploadEntity {

    private UploadListener listener;
    public String filePath;
    public String fileName;
    public int progress;
    public Map<String, String> params;
    public Map<String, List<String>> headers;
    public String fileId;
    public String status = "WAIT";

    public UploadEntity(UploadListener listener) {
        this.listener = listener;

        System.out.println("alex startUPload File Aentity construtor");
        // params and headers are still null while init runs, and both are replaced right after it
        // returns.
        init();
        params = new HashMap<>();
        headers = new HashMap<>();
    }


    protected abstract void init();
    public abstract void setProgress(int progress);



    public final void finish() {
        if (listener != null) {
            listener.onUploadFinish(this);
        }
    }

    /**
     * Called before the upload starts.
     */
    protected abstract void prepare();

    /**
     * Request path which Upload to.
     *
     * @return The request path.
     */
    public abstract String getUploadUrl();


    public abstract void send();
}
