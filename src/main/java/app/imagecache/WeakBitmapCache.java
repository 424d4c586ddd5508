/*
 * Size-bounded bitmap cache, measured in bytes via getByteCount, that keeps a weak reference to
 * each evicted bitmap so a later get can recover it if the garbage collector has not yet reclaimed
 * it. A recovered bitmap is put back into the strong cache.
 */
package app.imagecache;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;


import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WeakBitmapCache extends PluginUrlParser<String, Bitmap> implements
		BitmapCache {

	private HashMap<String, WeakReference<Bitmap>> bitmapRefs = new HashMap<String, WeakReference<Bitmap>>();
	
	public WeakBitmapCache(int size) {
		super(size);
	}

	@Override
	protected int sizeOf(Bitmap item) {
		return item.getByteCount();
	}

	@Override
	public void trimMemory(int level) {
		// Moderate or higher trim levels empty the cache; background-level trims halve it, so 8 MB
		// of bitmaps is trimmed down to 4 MB.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			clearMemory();
		} else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			trimToSize(getCurrentSize() / 2);
		}
	}

	@Override
	protected void entryEvicted(String key, Bitmap item) {
		super.entryEvicted(key, item);		
		bitmapRefs.put(key, new WeakReference<Bitmap>(item));
	}

	@Override
	public synchronized Bitmap get(String key) {
		Bitmap b = super.get(key);
		if (b == null) {
			// 强引用中已被移除时，尝试从弱引用中找回
			WeakReference<Bitmap> bitmapWeakReference = bitmapRefs.get(key);
			if (bitmapWeakReference != null) {
				b = bitmapWeakReference.get();
				// The weak entry is dropped whether or not the bitmap survived, so each eviction
				// allows at most one recovery.
				bitmapRefs.remove(key);
				if (b != null) {
					// A recycled bitmap can no longer be drawn, so it is reported as a miss
					// instead of being re-cached.
					if (b.isRecycled()) {
						b = null;
					} else {
						this.put(key, b);
					}
				}
			}
		}
		return b;
	}

}
