// Stand-in for the phone's call log (android.provider.CallLog, authority call_log), which
// Robolectric lacks: the calls with the columns the app reads, in an in-memory SQLite table.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * CallLog.Calls.CONTENT_URI: query (any selection over _id, number, name, type, date, duration)
 * and insert, as the phone app logs a call; an insert notifies the call's URI. Register it under
 * the authority CallLog.AUTHORITY.
 */
public class CallLogProvider extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
				+ " type INTEGER, date INTEGER, duration INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, mDb.insertOrThrow("calls", null, values));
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

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
