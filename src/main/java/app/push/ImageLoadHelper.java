/*
 * Shares one paused flag and one pending queue across all lists. The scroll listener pauses while
 * a list settles after a fling and resumes otherwise. showImage tags the view with its URL and
 * then either queues the request or loads it. resume empties the queue and loads each view whose
 * tag still matches its queued URL. The load callback checks the tag again before setting the
 * bitmap.
 */
package app.push;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the pictures of the message list into their views. While the list is flung, loads wait
 * and only the last request of each view is made once the list rests.
 */
public class ImageLoadHelper {

    private static boolean paused;
    /**
     * Keyed by view, so a later request for the same view replaces the earlier one; loads run in
     * the order the views were first queued.
     */
    private static final Map<ImageView, String[]> pending = new LinkedHashMap<ImageView, String[]>();

    /** Entering the message page: nothing is flinging there yet, so loads run at once. */
    public static void enterMessageFragment() {
        resume();
    }

    public static void setPauseOnScrollListener(RecyclerView recyclerView, final LoadMoreScrollListener loadMoreListener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Only settling pauses. Idle and finger dragging both resume, so loads run while
                // the user drags slowly.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    paused = true;
                } else {
                    resume();
                }
                // The events are forwarded because this listener is added in place of the
                // load-more listener, which still has to see them.
                if (loadMoreListener != null) {
                    loadMoreListener.onScrollStateChanged(rv, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (loadMoreListener != null) {
                    loadMoreListener.onScrolled(rv, dx, dy);
                }
            }
        });
    }

    public static void showImage(ImageView imageView, String url, int width, int height) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The tag tells a recycled view's late response from the one it now waits for.
        imageView.setTag(url);
        if (paused) {
            // Width and height are stored as strings and parsed back in resume.
            pending.put(imageView, new String[]{url, String.valueOf(width), String.valueOf(height)});
            return;
        }
        load(imageView, url, width, height);
    }

    private static void resume() {
        paused = false;
        // The copy lets pending be cleared before any load starts, so requests made after this
        // point queue afresh.
        Map<ImageView, String[]> requests = new LinkedHashMap<ImageView, String[]>(pending);
        pending.clear();
        for (Map.Entry<ImageView, String[]> e : requests.entrySet()) {
            String[] r = e.getValue();
            // A view rebound to another URL while queued is skipped; its newer request is in the
            // map or already loaded.
            if (r[0].equals(e.getKey().getTag())) {
                load(e.getKey(), r[0], Integer.parseInt(r[1]), Integer.parseInt(r[2]));
            }
        }
    }

    private static void load(final ImageView imageView, final String url, int width, int height) {
        String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(url);
        VolleyLoader.getInstance().get(url, filePath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                // A recycled bitmap, or a response for a URL the view no longer shows, is dropped;
                // an error leaves the view unchanged.
                if (container.mBitmap != null && !container.mBitmap.isRecycled() && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(container.mBitmap);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        }, width, height);
    }
}
