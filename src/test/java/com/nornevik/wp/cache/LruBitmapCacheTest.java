package com.nornevik.wp.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.nornevik.lib.NorneVikApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The cache keeps what fits its byte budget, dropping the least recently used first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class LruBitmapCacheTest {

	/** 10 x 10 ARGB_8888: 400 bytes. */
	private static Bitmap bitmap() {
		return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void dropsTheLeastRecentlyUsedWhenFull() {
		LruBitmapCache sCache = new LruBitmapCache(1000);
		Bitmap sA = bitmap();
		sCache.put("a", sA);
		sCache.put("b", bitmap());
		// "a" is used again, so "b" is now the oldest.
		assertSame(sA, sCache.get("a", 0, 0));

		sCache.put("c", bitmap());
		assertNull(sCache.get("b", 0, 0));
		assertNotNull(sCache.get("a", 0, 0));
		assertNotNull(sCache.get("c", 0, 0));

		sCache.clean();
		assertNull(sCache.get("a", 0, 0));
	}

	@Test
	public void aSmallerBitmapThanAskedForIsAMiss() {
		LruBitmapCache sCache = new LruBitmapCache(1000);
		sCache.put("a", bitmap());
		assertNotNull(sCache.get("a", 10, 10));
		assertNull(sCache.get("a", 11, 10));
		assertNull(sCache.get("a", 10, 11));
	}
}
