/*
 * Bitmap loader that registers as a system memory callback, passing each trim level to its cache
 * and clearing the cache entirely on low memory.
 */
package app.imagecache;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.torbedor.iReader.cache.BitmapLoader;

@TargetApi(14)
public class LowMemoryImageCache extends BitmapLoader implements
		ComponentCallbacks2 {

	public LowMemoryImageCache(BitmapCache cache) {
		super(cache);
	}

	@Override
	public void onTrimMemory(int level) {  
		// memoryCache is inherited from BitmapLoader and may be null, so each callback checks it
		// before use.
		if (memoryCache != null) {
			memoryCache.trimMemory(level);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}

	@Override
	public void onLowMemory() {
		if (memoryCache != null) {
			memoryCache.clearMemory();
		}
	}
	

}
