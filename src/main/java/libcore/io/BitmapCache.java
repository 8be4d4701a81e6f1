/*
 * Keeps recently used bitmaps by URL in one shared LRU cache that Volley's ImageLoader reads and
 * fills.
 */
package libcore.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * The app's in-memory image cache for Volley's ImageLoader: one LRU cache holding bitmaps up to
 * an eighth of the heap.
 */
public class BitmapCache implements ImageCache {

	private static BitmapCache sInstance;
	private final LruCache<String, Bitmap> cache;

	private BitmapCache() {
		// The limit is in bytes because sizeOf counts each bitmap's bytes: a 64 MB heap limit
		// gives 8 MB, and the least recently used bitmaps are dropped once the total goes over it.
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Every caller shares one cache; a memory cache needs neither the context nor the name.
	 */
	public static synchronized BitmapCache getInstance(Context context, String uniqueName) {
		if (sInstance == null) {
			sInstance = new BitmapCache();
		}
		return sInstance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
