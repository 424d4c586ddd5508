/*
 * Queues page bitmap requests and lets the engine extract one page at a time. load adds a page to
 * pendingLoads, and startNextLoad moves the newest queued page into loadingPages and calls
 * extractNotePageBitmapAsync. The engine callback turns success or failure into a message for a
 * main-looper handler, which removes the page from loadingPages, starts the next request and then
 * tells that page's listener.
 */
package handwrite.notebitmap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.EngineCallback;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NotePage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads note page bitmaps through the engine one page at a time.
 */
public class NotePageBitmapLoader {

    /**
     * Insertion-ordered so getLastPendingPage can find the newest request; putting a page that is
     * already queued replaces its listener but keeps its original position.
     */
    private Map<NotePage, BitmapLoadListener> pendingLoads = new LinkedHashMap<NotePage, BitmapLoadListener>();
    /**
     * Holds at most one entry, since startNextLoad adds only while it is empty.
     */
    private Map<NotePage, BitmapLoadListener> loadingPages = new HashMap<NotePage, BitmapLoadListener>();
    private NoteEngine engine;

    public NotePageBitmapLoader(NoteEngine engine) {
        this.engine = engine;
    }

    public void load(NotePage page, BitmapLoadListener l) {
        // Requesting the page that is already loading queues it again, so it is extracted a second
        // time after the current load ends.
        pendingLoads.put(page, l);
        startNextLoad();
    }

    public void cancelLoad(NotePage page) {
        // Cancelling the in-flight page empties loadingPages, so the next load can start another
        // extraction at once; when the cancelled one finishes, its message finds no listener and
        // only triggers startNextLoad.
        pendingLoads.remove(page);
        loadingPages.remove(page);
    }

    public void clear() {
        pendingLoads.clear();
        loadingPages.clear();
    }

    private void startNextLoad() {
        // Nothing starts while a page is in flight, which keeps engine requests to one at a time.
        if (pendingLoads.isEmpty() || !loadingPages.isEmpty()) {
            return;
        }
        // Newest first: with pages A, B and C queued in that order, C starts and A waits longest.
        NotePage page = getLastPendingPage();
        BitmapLoadListener l = pendingLoads.remove(page);
        if (page != null && l != null) {
            engine.extractNotePageBitmapAsync(page, 1, engineCallback);
            loadingPages.put(page, l);
        }
    }

    /**
     * Returns the most recently queued page.
     */
    private NotePage getLastPendingPage() {
        NotePage result = null;
        if (pendingLoads.isEmpty()) {
            return result;
        }
        // LinkedHashMap gives no direct access to its last entry, so the whole entry set is
        // walked, and the cost grows with the queue length.
        Iterator<Map.Entry<NotePage, BitmapLoadListener>> it = pendingLoads.entrySet().iterator();
        Map.Entry<NotePage, BitmapLoadListener> temp = null;
        while (it.hasNext()) {
            temp = it.next();
        }
        if (temp != null) {
            result = temp.getKey();
        }
        return result;
    }

    public interface BitmapLoadListener {
        public void onBitMapLoadComplete(int state, NotePage page);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 110202: // bitmap loaded
                NotePage page = msg.obj != null ? (NotePage) msg.obj : null;
                // The page leaves loadingPages before startNextLoad so the single slot is free;
                // the listener therefore runs after the next extraction has already been
                // requested.
                BitmapLoadListener l = loadingPages.remove(page);
                startNextLoad();
                if (l != null) {
                    l.onBitMapLoadComplete(110202, page);
                }
                break;
            case 110203: // bitmap load failed
                NotePage page2 = msg.obj != null ? (NotePage) msg.obj : null;
                BitmapLoadListener l2 = loadingPages.remove(page2);
                startNextLoad();
                if (l2 != null) {
                    l2.onBitMapLoadComplete(110203, page2);
                }
                break;
            }
        }
    };

    private EngineCallback engineCallback = new EngineCallback() {

        @Override
        public void onEvent(int eventType, Object... params) {
            // Whatever thread the engine calls from, this only posts messages and leaves every map
            // change to the main-looper handler.
            Message msg = null;
            switch (eventType) {
            case 1048833: // extraction succeeded
                if (params != null && params.length > 0) {
                    NotePage page = (NotePage) params[0];
                    msg = handler.obtainMessage(110202, page);
                    handler.sendMessage(msg);
                } else {
                    msg = APP.getCurrHandler().obtainMessage(110203, null);
                    APP.sendMessage(msg);
                }
                break;
            case 1048834: // extraction failed
                // A failure without params sends a null page, which matches no loading entry, so
                // no listener is told.
                NotePage page2 = null;
                if (params != null && params.length > 0) {
                    page2 = (NotePage) params[0];
                }
                msg = handler.obtainMessage(110203, page2);
                handler.sendMessage(msg);
                break;
            }
        }
    };
}
