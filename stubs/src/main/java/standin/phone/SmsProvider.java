// Stand-in for the phone's own SMS store (the telephony provider behind content://sms), which
// Robolectric lacks: the messages with the columns the app reads, in an in-memory SQLite table.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * content://sms: query (any selection over _id, address, body, date, type) and insert, as the
 * phone's messaging app adds a received or sent message; an insert notifies content://sms/&lt;id&gt;.
 * Register it under the authority {@link #AUTHORITY}.
 */
public class SmsProvider extends ContentProvider {

	public static final String AUTHORITY = "sms";
	private static final Uri SMS = Uri.parse("content://sms/");

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
				+ " date INTEGER, type INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(SMS, mDb.insertOrThrow("sms", null, values));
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
