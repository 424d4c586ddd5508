/*
 * Bitmap cache contract keyed by string, with memory-trim and clear hooks.
 */
package app.imagecache;

import android.graphics.Bitmap;

public interface BitmapCache {

	Bitmap get(String key);

	Bitmap put(String key, Bitmap bitmap);
	
	Bitmap remove(String key);
	
	void trimMemory(int level);
	
	void clearMemory();
	
}
