package com.nornevik.wp.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's one bitmap cache (thumbnails, keyed by gcid and size, and the screens' large guide
 * images under fixed keys). It holds at most an eighth of the heap, counted in bitmap bytes; when
 * a put goes over, the least recently used bitmaps are dropped.
 */
public class LruBitmapCache {
	private static LruBitmapCache mInstance;

	private final LruCache<String, Bitmap> mCache;

	LruBitmapCache(int maxBytes) {
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized LruBitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new LruBitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return mInstance;
	}

	/**
	 * The bitmap kept under key, or null. A width or height above 0 asks for at least that size:
	 * a smaller cached bitmap counts as a miss. 0 takes any size.
	 */
	public Bitmap get(String key, int width, int height) {
		Bitmap sBitmap = mCache.get(key);
		if (sBitmap == null || sBitmap.getWidth() < width || sBitmap.getHeight() < height) {
			return null;
		}
		return sBitmap;
	}

	public void put(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	/**
	 * Drops every bitmap; the screens call it when a decode ran out of memory.
	 */
	public void clean() {
		mCache.evictAll();
	}
}
