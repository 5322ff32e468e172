// Stand-in for the phone's contacts provider (android.provider.ContactsContract, authority
// com.android.contacts), which Robolectric lacks: raw contacts, their data rows and groups in an
// in-memory SQLite database, with the columns and operations the app uses.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * raw_contacts (and raw_contacts/#): query (projection "_count" counts), insert, delete with the
 * raw contact's data; data: query, insert, delete; groups: query, insert; phone_lookup/&lt;number&gt;:
 * the display_name of the contacts with that number (digits compared). applyBatch runs in one
 * transaction. As on a phone, a raw contact inserted without an account goes to the phone's
 * local account (type vnd.phone.local, name Phone); its version goes up with every change of its
 * data; a name row without display name (data1) gets one made of its parts; a raw contact's
 * display_name is that of its name row. Every change notifies ContactsContract.Contacts.CONTENT_URI.
 * Register it under ContactsContract.AUTHORITY.
 */
public class ContactsProvider extends ContentProvider {

	private static final String LOCAL_ACCOUNT_TYPE = "vnd.phone.local";
	private static final String LOCAL_ACCOUNT_NAME = "Phone";

	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACT = 2;
	private static final int DATA = 3;
	private static final int GROUPS = 4;
	private static final int PHONE_LOOKUP = 5;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
				+ " account_name TEXT, version INTEGER, deleted INTEGER, display_name TEXT, aggregation_mode INTEGER)");
		// no declared types on the data columns: values keep the type they were put with
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
				+ " data_version INTEGER DEFAULT 0, data1, data2, data3, data4, data5, data6, data7, data8, data9,"
				+ " data10, data11, data12, data13, data14, data15)");
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACT:
				selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
				// fall through
			case RAW_CONTACTS:
				if (projection != null && projection.length == 1 && "_count".equals(projection[0])) {
					projection = new String[] { "COUNT(*) AS _count" };
				}
				return mDb.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA:
				return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
			case GROUPS:
				return mDb.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
			case PHONE_LOOKUP:
				return lookup(uri.getLastPathSegment());
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	/** The names of the live contacts that have a phone number with the same digits. */
	private Cursor lookup(String number) {
		MatrixCursor names = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
		Set<String> found = new LinkedHashSet<String>();
		Cursor phones = mDb.rawQuery("SELECT data1, display_name FROM data JOIN raw_contacts"
				+ " ON raw_contacts._id = raw_contact_id WHERE mimetype = ? AND deleted = 0",
				new String[] { Phone.CONTENT_ITEM_TYPE });
		while (phones.moveToNext()) {
			if (digits(phones.getString(0)).equals(digits(number)) && found.add(String.valueOf(phones.getString(1)))) {
				names.addRow(new Object[] { phones.getString(1) });
			}
		}
		phones.close();
		return names;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		Uri row;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				if (values.getAsString(RawContacts.ACCOUNT_TYPE) == null) {
					values.put(RawContacts.ACCOUNT_TYPE, LOCAL_ACCOUNT_TYPE);
					values.put(RawContacts.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME);
				}
				values.put(RawContacts.VERSION, 1);
				values.put(RawContacts.DELETED, 0);
				row = ContentUris.withAppendedId(RawContacts.CONTENT_URI, mDb.insertOrThrow("raw_contacts", null, values));
				break;
			case DATA:
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))
						&& values.getAsString(StructuredName.DISPLAY_NAME) == null) {
					values.put(StructuredName.DISPLAY_NAME, join(values, StructuredName.PREFIX, StructuredName.GIVEN_NAME,
							StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX));
				}
				row = ContentUris.withAppendedId(Data.CONTENT_URI, mDb.insertOrThrow("data", null, values));
				changed(values.getAsLong(Data.RAW_CONTACT_ID));
				break;
			case GROUPS:
				row = ContentUris.withAppendedId(Groups.CONTENT_URI, mDb.insertOrThrow("groups", null, values));
				break;
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
		notifyContacts();
		return row;
	}

	/** The non-empty parts, space-separated; null when there are none. */
	private static String join(ContentValues values, String... keys) {
		StringBuilder name = new StringBuilder();
		for (String key : keys) {
			String part = values.getAsString(key);
			if (part != null && part.trim().length() > 0) {
				name.append(name.length() > 0 ? " " : "").append(part.trim());
			}
		}
		return name.length() > 0 ? name.toString() : null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACT:
				selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
				// fall through
			case RAW_CONTACTS:
				List<Long> ids = ids("raw_contacts", "_id", selection, selectionArgs);
				for (Long id : ids) {
					mDb.delete("data", "raw_contact_id=?", new String[] { String.valueOf(id) });
				}
				count = mDb.delete("raw_contacts", selection, selectionArgs);
				break;
			case DATA:
				List<Long> owners = ids("data", "raw_contact_id", selection, selectionArgs);
				count = mDb.delete("data", selection, selectionArgs);
				for (Long owner : owners) {
					changed(owner);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
		notifyContacts();
		return count;
	}

	private List<Long> ids(String table, String column, String selection, String[] selectionArgs) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = mDb.query(true, table, new String[] { column }, selection, selectionArgs, null, null, null, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** A raw contact's data changed: its version goes up and its display name follows its name row. */
	private void changed(Long rawContactId) {
		mDb.execSQL("UPDATE raw_contacts SET version = version + 1, display_name = (SELECT data1 FROM data"
				+ " WHERE raw_contact_id = raw_contacts._id AND mimetype = ? ORDER BY _id LIMIT 1) WHERE _id = ?",
				new Object[] { StructuredName.CONTENT_ITEM_TYPE, rawContactId });
	}

	private void notifyContacts() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		mDb.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			mDb.setTransactionSuccessful();
			return results;
		} finally {
			mDb.endTransaction();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not used by the app");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
