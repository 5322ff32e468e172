package com.nornevik.lib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.multidevicecloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider as the manifest registers it, through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class NornevikProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void rowsWrittenThroughTheResolverAreReadBackUpdatedAndDeleted() {
		NornevikContent.Task task = new NornevikContent.Task();
		task.taskType = 1;
		task.state = 1;
		task.nodeID = "node-1";
		task.fileName = "a.txt";
		task.serverPath = "/docs/a.txt";
		task.fileLength = 5000000000L;
		task.modifyFile = true;
		Uri uri = resolver.insert(NornevikContent.Task.CONTENT_URI, task.toContentValues());

		NornevikContent.Task read = NornevikContent.Task.restoreTaskWithId(context, ContentUris.parseId(uri));
		assertEquals("/docs/a.txt", read.serverPath);
		assertEquals(5000000000L, read.fileLength);
		assertTrue(read.modifyFile);
		assertTrue(NornevikContent.Task.taskExist(context, "node-1", true));
		assertFalse(NornevikContent.Task.taskExist(context, "node-1", false));

		read.state = 5;
		assertEquals(1, resolver.update(uri, read.toContentValues(), null, null));
		assertEquals(5, NornevikContent.Task.restoreTaskWithId(context, read.mId).state);
		assertFalse("a done task no longer counts", NornevikContent.Task.taskExist(context, "node-1", true));

		assertEquals(1, resolver.delete(uri, null, null));
		assertNull(NornevikContent.Task.restoreTaskWithId(context, read.mId));
	}

	@Test
	public void theFileTableStartsWithTheRootFolderAndFavoritesKeepTheirColumnOrder() {
		assertEquals(1, NornevikContent.count(context, NornevikContent.File.CONTENT_URI, "fpid=? and ftype=1",
				new String[] { "0" }));

		NornevikContent.Favorites favorite = new NornevikContent.Favorites();
		favorite.nodeId = "node-2";
		favorite.status = 2;
		favorite.djangoid = "dj-2";
		resolver.insert(NornevikContent.Favorites.CONTENT_URI, favorite.toContentValues());
		Cursor c = resolver.query(NornevikContent.Favorites.CONTENT_URI, NornevikContent.Favorites.CONTENT_PROJECTION,
				null, null, null);
		assertTrue(c.moveToFirst());
		// the files list reads the status at index 6 and the node id at index 7
		assertEquals(2, c.getInt(6));
		assertEquals("node-2", c.getString(7));
		assertEquals("dj-2", NornevikContent.getContent(c, NornevikContent.Favorites.class).djangoid);
		c.close();
	}

	@Test
	public void resourcesComeFromTheAaptPackage() {
		assertEquals("Multi-device Cloud", context.getString(R.string.app_name));
	}
}
