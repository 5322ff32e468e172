// Stand-in for the phone's media store (android.provider.MediaStore, authority media), which
// Robolectric lacks: the images and other media files on the phone with the columns the app
// reads, in an in-memory SQLite table.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI: query (any selection over _id, _data,
 * _display_name, _size, date_added, datetaken, bucket_display_name) and insert, as the camera or
 * the media scanner adds a photo whose file it wrote; an insert notifies the photo's URI.
 * Videos, audio and other files alike (MediaStore.Video/Audio.Media, MediaStore.Files "external"):
 * one files table, of which images, video and audio are the views by media type, as on a phone;
 * a URI ending in an id asks for that row. Register it under the authority MediaStore.AUTHORITY.
 */
public class MediaProvider extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
				+ " bucket_display_name TEXT, media_type INTEGER)");
		for (String view : new String[] { "images", "audio", "video" }) {
			mDb.execSQL("CREATE VIEW " + view + " AS SELECT * FROM files WHERE media_type = " + mediaType(view));
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getLastPathSegment().matches("\\d+")) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment());
		}
		return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		values.put("media_type", mediaType(table(uri)));
		Uri row = ContentUris.withAppendedId(uri, mDb.insertOrThrow("files", null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not used by the app");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not used by the app");
	}

	/** The table or view of external/{images,video,audio}/media and external/file. */
	private static String table(Uri uri) {
		String kind = uri.getPathSegments().get(1);
		return kind.equals("file") ? "files" : kind;
	}

	/** MediaStore.Files.FileColumns.MEDIA_TYPE of a view's rows; 0 (none) for other files. */
	private static int mediaType(String table) {
		return table.equals("images") ? 1 : table.equals("audio") ? 2 : table.equals("video") ? 3 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
