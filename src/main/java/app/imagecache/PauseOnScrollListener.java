/*
 * Scroll listener for list views that reports every scroll-state change to PluginRely and then
 * forwards both state changes and scroll positions to an optional custom listener. The loader and
 * the two pause flags are fixed at construction.
 */
package app.imagecache;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.torbedor.iReader.cache.BitmapLoader;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 列表滑动监听：通知 PluginRely 并转发给自定义监听
 */
public class PauseOnScrollListener implements OnScrollListener {

	private BitmapLoader cache;
	private boolean pauseOnScroll;
	private boolean pauseOnFling;
	private OnScrollListener customListener;

	public PauseOnScrollListener(BitmapLoader imageLoader, boolean pauseOnScroll,
			boolean pauseOnFling) {
		// Convenience form with no custom listener; the null is checked before every forwarded
		// call.
		this(imageLoader, pauseOnScroll, pauseOnFling, null);
	}

	public PauseOnScrollListener(BitmapLoader imageLoader, boolean pauseOnScroll,
			boolean pauseOnFling, OnScrollListener customListener) {
		this.cache = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		this.customListener = customListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// PluginRely is notified before the custom listener, so it sees each new state first,
		// whatever its value.
		PluginRely.onScrollStateChanged(view, scrollState);

		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			if (pauseOnFling) {
			}
			break;
		}
		if (customListener != null) {
			customListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Scroll positions bypass PluginRely and go only to the custom listener, when one is set.
		if (customListener != null) {
			customListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

}
