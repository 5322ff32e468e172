/*
 * Exposes one SQLite database of file, task, task-chunk, message, auto-upload, favorites and
 * album-picture tables through content URIs, plus a read-only app-status row built from a
 * preference. Each matched URI yields a code whose high bits index TABLE_NAMES and whose low bit
 * marks a single-row URI, so query, update and delete share one routing scheme and add an _id
 * clause for row URIs. Every operation goes through one static connection opened lazily by
 * getDatabase, which creates the tables, indexes, chunk-deleting trigger and root folder row when
 * the file is first created. Static helpers outside the provider path empty the tables, or copy
 * the database file to and from a per-user backup, closing the shared connection before
 * overwriting it.
 */
package com.nornevik.lib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;
import java.util.ArrayList;

/**
 * Instances keep no state of their own; the connection lives in the static mDatabase, so every
 * provider instance and the static helpers below share it.
 */
public class NornevikProvider extends ContentProvider {

    private static final String DATABASE_NAME = "nornevik.db";

    /**
     * Passed to DatabaseHelper as the schema version; the schema is built in onCreate, which
     * SQLiteOpenHelper runs only for a newly created file.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Every URI registered in sURIMatcher uses this authority, so URIs with any other authority
     * fall to NO_MATCH.
     */
    public static final String NORNEVIK_AUTHORITY = "com.samsung.multidevicecloud.provider";

    // file table
    private static final String DATABASE_TABLE_FILE = "fl";

    // task table
    private static final String DATABASE_TABLE_TASK = "tl";

    // task chunk table
    private static final String DATABASE_TABLE_TASK_CHUNK = "tcl";

    // message table
    private static final String DATABASE_TABLE_MESSAGE = "message";

    // auto upload task
    private static final String DATABASE_TABLE_AUTOUPLOADTASK = "autouploadtask";

    // auto upload mapping
    private static final String DATABASE_TABLE_AUTOUPLOADMAPPING = "autouploadmapping";

    // favorites
    private static final String DATABASE_TABLE_FAVORITES = "favorites";

    // albumspic
    private static final String DATABASE_TABLE_ALBUMSPIC = "albumspic";

    // app status
    private static final String DATABASE_TABLE_APPSTATUS = "appstatus";

    /**
     * Each URI code is tableIndex << 12, with bit 0 set for a single-row URI; message is 2 << 12 =
     * 8192, message/# is 8193, and shifting either right by 12 gives 2.
     */
    private static final int BASE_SHIFT = 12;

    /**
     * The file index is 0, so the "file" code is 0 and "file/#" is 1, and both still shift down to
     * table index 0.
     */
    private static final int NORNEVIK_FILE_BASE = (0 << BASE_SHIFT);

    private static final int NORNEVIK_FILE = NORNEVIK_FILE_BASE;

    private static final int NORNEVIK_FILE_ID = (NORNEVIK_FILE | 1);

    private static final int NORNEVIK_TASK_BASE = (1 << BASE_SHIFT);

    private static final int NORNEVIK_TASK = NORNEVIK_TASK_BASE;

    private static final int NORNEVIK_TASK_ID = (NORNEVIK_TASK | 1);

    private static final int NORNEVIK_MESSAGE_BASE = (2 << BASE_SHIFT);

    private static final int NORNEVIK_MESSAGE = NORNEVIK_MESSAGE_BASE;

    private static final int NORNEVIK_MESSAGE_ID = (NORNEVIK_MESSAGE | 1);

    private static final int NORNEVIK_AUTOUPLOADTASK_BASE = (3 << BASE_SHIFT);

    private static final int NORNEVIK_AUTOUPLOADTASK = NORNEVIK_AUTOUPLOADTASK_BASE;

    private static final int NORNEVIK_AUTOUPLOADTASK_ID = (NORNEVIK_AUTOUPLOADTASK | 1);

    private static final int NORNEVIK_AUTOUPLOADMAPPING_BASE = (4 << BASE_SHIFT);

    private static final int NORNEVIK_AUTOUPLOADMAPPING = NORNEVIK_AUTOUPLOADMAPPING_BASE;

    private static final int NORNEVIK_AUTOUPLOADMAPPING_ID = (NORNEVIK_AUTOUPLOADMAPPING | 1);

    private static final int NORNEVIK_FAVORITES_BASE = (5 << BASE_SHIFT);

    private static final int NORNEVIK_FAVORITES = NORNEVIK_FAVORITES_BASE;

    private static final int NORNEVIK_FAVORITES_ID = (NORNEVIK_FAVORITES | 1);

    private static final int NORNEVIK_ALBUMSPIC_BASE = (6 << BASE_SHIFT);

    private static final int NORNEVIK_ALBUMSPIC = NORNEVIK_ALBUMSPIC_BASE;

    private static final int NORNEVIK_ALBUMSPIC_ID = (NORNEVIK_ALBUMSPIC | 1);

    private static final int NORNEVIK_TASKCHUNK_BASE = (7 << BASE_SHIFT);

    private static final int NORNEVIK_TASKCHUNK = NORNEVIK_TASKCHUNK_BASE;

    private static final int NORNEVIK_TASKCHUNK_ID = (NORNEVIK_TASKCHUNK | 1);

    private static final int NORNEVIK_APPSTATUS_BASE = (8 << BASE_SHIFT);

    private static final int NORNEVIK_APPSTATUS = NORNEVIK_APPSTATUS_BASE;

    private static final int NORNEVIK_APPSTATUS_ID = (NORNEVIK_APPSTATUS | 1);

    private static final String TAG = "NornevikProvider";

    /**
     * Indexed by the number shifted into each *_BASE constant, so the order must stay file, task,
     * message, autouploadtask, autouploadmapping, favorites, albumspic, task chunk, appstatus;
     * TASKCHUNK_BASE is 7 << 12 and TABLE_NAMES[7] is the chunk table.
     */
    private static final String[] TABLE_NAMES = {
            DATABASE_TABLE_FILE, DATABASE_TABLE_TASK, DATABASE_TABLE_MESSAGE, DATABASE_TABLE_AUTOUPLOADTASK, DATABASE_TABLE_AUTOUPLOADMAPPING, DATABASE_TABLE_FAVORITES, DATABASE_TABLE_ALBUMSPIC, DATABASE_TABLE_TASK_CHUNK, DATABASE_TABLE_APPSTATUS
    };

    /**
     * An unmatched URI gives NO_MATCH (-1), which getType, query, insert, update and delete each
     * send to a default branch that throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "file" is registered with NORNEVIK_FILE and the other paths with their *_BASE constant.
        // The two names have the same value, so either works in a switch.
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "file", NORNEVIK_FILE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "file/#", NORNEVIK_FILE_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "task", NORNEVIK_TASK_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "task/#", NORNEVIK_TASK_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "message", NORNEVIK_MESSAGE_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "message/#", NORNEVIK_MESSAGE_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadtask", NORNEVIK_AUTOUPLOADTASK_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadtask/#", NORNEVIK_AUTOUPLOADTASK_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadmapping", NORNEVIK_AUTOUPLOADMAPPING_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadmapping/#", NORNEVIK_AUTOUPLOADMAPPING_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "favorites", NORNEVIK_FAVORITES_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "favorites/#", NORNEVIK_FAVORITES_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "albumspic", NORNEVIK_ALBUMSPIC_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "albumspic/#", NORNEVIK_ALBUMSPIC_ID);
        // Task-chunk URIs use the path segment "tasktrunk", not the table name, so callers must
        // build them with this spelling.
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "tasktrunk", NORNEVIK_TASKCHUNK_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "tasktrunk/#", NORNEVIK_TASKCHUNK_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "appstatus", NORNEVIK_APPSTATUS_BASE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "appstatus/#", NORNEVIK_APPSTATUS_ID);
    }

    /**
     * The one connection shared by all instances and static helpers; it is null until first use or
     * after dispose, and is set and cleared only under the class lock.
     */
    private static SQLiteDatabase mDatabase;

    public NornevikProvider() {
    }

    @Override
    public boolean onCreate() {
        // The database is opened lazily in getDatabase
        return false;
    }

    /**
     * Sends a single notification on NornevikContent.CONTENT_URI, the same URI that query attaches
     * to every cursor it returns.
     */
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(
                NornevikContent.CONTENT_URI, null);
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // super.applyBatch runs each operation through this provider's insert, update and delete,
        // which fetch this same static connection and so join the transaction opened here.
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Marked successful only after every operation has returned; if one throws,
            // endTransaction in the finally block rolls all of them back and no notification is
            // sent.
            db.setTransactionSuccessful();
            // delete skips its own notifications while this transaction is open, so this one call
            // covers the deletes in the batch.
            notifyChange();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor sMatrixCursor = null;
        Uri notificationUri = NornevikContent.CONTENT_URI;
        int match = sURIMatcher.match(uri);
        // Table index from the match code: favorites/12 gives (5 << 12 | 1) >> 12 = 5. For
        // NO_MATCH it is -1, but the default branch throws before it is used.
        int tableid = (match >> BASE_SHIFT);
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_TASK_BASE:
            case NORNEVIK_MESSAGE_BASE:
            case NORNEVIK_AUTOUPLOADTASK_BASE:
            case NORNEVIK_AUTOUPLOADMAPPING_BASE:
            case NORNEVIK_FAVORITES_BASE:
            case NORNEVIK_ALBUMSPIC_BASE:
            case NORNEVIK_TASKCHUNK_BASE:
                // Collection URI: selection, arguments and sort order pass straight to SQLite,
                // with no grouping or having clause.
                cursor = db.query(TABLE_NAMES[tableid], projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
            case NORNEVIK_AUTOUPLOADTASK_ID:
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
            case NORNEVIK_FAVORITES_ID:
            case NORNEVIK_ALBUMSPIC_ID:
            case NORNEVIK_TASKCHUNK_ID:
                // The # pattern only matches digits, so parseId yields the row id; task/42 queries
                // tl with "_id=42 AND (selection)".
                String idString = String.valueOf(ContentUris.parseId(uri));
                cursor = db.query(TABLE_NAMES[tableid], projection, whereWithId(idString, selection),
                        selectionArgs, null, null, sortOrder);
                break;
            // App status has no table behind it: both URIs return one row built from the
            // preference, whatever projection, selection or sort order were passed.
            case NORNEVIK_APPSTATUS_BASE:
            case NORNEVIK_APPSTATUS_ID:
                sMatrixCursor = new MatrixCursor(new String[]{
                        "key", "status"
                });
                // Any exception while reading the preference leaves this default in place instead
                // of failing the query.
                String backup = "false";
                try {
                    NornevikConfiguration mNornevikConfiguration = NornevikConfiguration
                            .getInstance(getContext().getApplicationContext());
                    backup = mNornevikConfiguration.getNornevikPreference().getCameraBackup();
                } catch (Exception e) {
                }
                sMatrixCursor.addRow(new String[]{
                        "CameraBackup", backup
                });
                cursor = sMatrixCursor;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Every cursor, the app-status one included, is told to watch CONTENT_URI; registration is
        // skipped when isTemporary() reports true.
        if (cursor != null && !isTemporary()) {
            cursor.setNotificationUri(context.getContentResolver(), notificationUri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType;
        // Collection codes map to vnd.android.cursor.dir types and row codes to
        // vnd.android.cursor.item types; unknown URIs throw rather than returning null.
        switch (sURIMatcher.match(uri)) {
            case NORNEVIK_FILE:
                mimeType = "vnd.android.cursor.dir/file";
                break;
            case NORNEVIK_FILE_ID:
                mimeType = "vnd.android.cursor.item/file";
                break;
            case NORNEVIK_TASK_BASE:
                mimeType = "vnd.android.cursor.dir/task";
                break;
            case NORNEVIK_TASK_ID:
                mimeType = "vnd.android.cursor.item/task";
                break;
            case NORNEVIK_MESSAGE_BASE:
                mimeType = "vnd.android.cursor.dir/message";
                break;
            case NORNEVIK_MESSAGE_ID:
                mimeType = "vnd.android.cursor.item/message";
                break;
            case NORNEVIK_AUTOUPLOADTASK_BASE:
                mimeType = "vnd.android.cursor.dir/autouploadtask";
                break;
            case NORNEVIK_AUTOUPLOADTASK_ID:
                mimeType = "vnd.android.cursor.item/autouploadtask";
                break;
            case NORNEVIK_AUTOUPLOADMAPPING_BASE:
                mimeType = "vnd.android.cursor.dir/autouploadmapping";
                break;
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
                mimeType = "vnd.android.cursor.item/autouploadmapping";
                break;
            case NORNEVIK_FAVORITES_BASE:
                mimeType = "vnd.android.cursor.dir/favorites";
                break;
            case NORNEVIK_FAVORITES_ID:
                mimeType = "vnd.android.cursor.item/favorites";
                break;
            case NORNEVIK_ALBUMSPIC_BASE:
                mimeType = "vnd.android.cursor.dir/albumspic";
                break;
            case NORNEVIK_ALBUMSPIC_ID:
                mimeType = "vnd.android.cursor.item/albumspic";
                break;
            case NORNEVIK_TASKCHUNK_BASE:
                mimeType = "vnd.android.cursor.dir/taskchunk";
                break;
            case NORNEVIK_TASKCHUNK_ID:
                mimeType = "vnd.android.cursor.item/taskchunk";
                break;
            case NORNEVIK_APPSTATUS_BASE:
                mimeType = "vnd.android.cursor.dir/appstatus";
                break;
            case NORNEVIK_APPSTATUS_ID:
                mimeType = "vnd.android.cursor.item/appstatus";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sURIMatcher.match(uri);
        int tableid = (match >> BASE_SHIFT);
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        long id;

        // Only collection URIs accept inserts; row URIs and both app-status codes reach the
        // default branch and throw.
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_TASK_BASE:
            case NORNEVIK_MESSAGE_BASE:
            case NORNEVIK_AUTOUPLOADTASK_BASE:
            case NORNEVIK_AUTOUPLOADMAPPING_BASE:
            case NORNEVIK_FAVORITES_BASE:
            case NORNEVIK_ALBUMSPIC_BASE:
            case NORNEVIK_TASKCHUNK_BASE:
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and
                // that value is appended as it is, so "message" becomes "message/15" for row 15.
                id = db.insert(TABLE_NAMES[tableid], null, values);
                Uri u = ContentUris.withAppendedId(uri, id);
                // Notifies the collection URI that was passed in, not the new row's URI.
                context.getContentResolver().notifyChange(uri, null);
                return u;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int match = sURIMatcher.match(uri);
        int tableid = (match >> BASE_SHIFT);
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_TASK_BASE:
            case NORNEVIK_MESSAGE_BASE:
            case NORNEVIK_AUTOUPLOADTASK_BASE:
            case NORNEVIK_AUTOUPLOADMAPPING_BASE:
            case NORNEVIK_FAVORITES_BASE:
            case NORNEVIK_ALBUMSPIC_BASE:
            case NORNEVIK_TASKCHUNK_BASE:
                // A null selection deletes every row in the table; the returned count drives the
                // notification below.
                count = db.delete(TABLE_NAMES[tableid], selection, selectionArgs);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
            case NORNEVIK_AUTOUPLOADTASK_ID:
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
            case NORNEVIK_FAVORITES_ID:
            case NORNEVIK_ALBUMSPIC_ID:
            case NORNEVIK_TASKCHUNK_ID:
                String idString = String.valueOf(ContentUris.parseId(uri));
                // Only the row whose _id matches, further narrowed by any selection the caller
                // gave.
                count = db.delete(TABLE_NAMES[tableid], whereWithId(idString, selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No notification when nothing was deleted or a transaction is open, as inside applyBatch,
        // which notifies once at the end. The target is rebuilt from the first path segment, so
        // task/7 notifies CONTENT_URI + "/task".
        if (count > 0 && !db.inTransaction()) {
            String subname = uri.getPathSegments().get(0);
            Uri suri = Uri.parse(NornevikContent.CONTENT_URI + "/" + subname);
            context.getContentResolver().notifyChange(suri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        int match = sURIMatcher.match(uri);
        int tableid = (match >> BASE_SHIFT);
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_TASK_BASE:
            case NORNEVIK_MESSAGE_BASE:
            case NORNEVIK_AUTOUPLOADTASK_BASE:
            case NORNEVIK_AUTOUPLOADMAPPING_BASE:
            case NORNEVIK_FAVORITES_BASE:
            case NORNEVIK_ALBUMSPIC_BASE:
            case NORNEVIK_TASKCHUNK_BASE:
                // Returns the number of rows changed; a null selection updates every row of the
                // table.
                count = db.update(TABLE_NAMES[tableid], values, selection, selectionArgs);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
            case NORNEVIK_AUTOUPLOADTASK_ID:
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
            case NORNEVIK_FAVORITES_ID:
            case NORNEVIK_ALBUMSPIC_ID:
            case NORNEVIK_TASKCHUNK_ID:
                String idString = String.valueOf(ContentUris.parseId(uri));
                count = db.update(TABLE_NAMES[tableid], values, whereWithId(idString, selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the exact URI passed in, row or collection, and only when at least one row
        // changed; this also runs inside applyBatch's transaction.
        if (count > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Closes the shared connection and clears the field so the next getDatabase opens a fresh one;
     * static synchronized, so it takes the same class lock as getDatabase and the block in
     * coverDB.
     */
    private synchronized static void dispose() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    /**
     * Returns the cached connection or opens it; getWritableDatabase creates the file and runs
     * DatabaseHelper.onCreate when it does not yet exist. The class lock makes concurrent first
     * calls open only one connection.
     */
    private synchronized static SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        DatabaseHelper database = new DatabaseHelper(context, DATABASE_NAME);
        mDatabase = database.getWritableDatabase();
        return mDatabase;
    }

    /**
     * Opens the database if needed just to read its file path, so the file exists once this
     * returns.
     */
    private static String getDBPath(Context context) {
        SQLiteDatabase db = getDatabase(context);
        String DBPath = db.getPath();
        return DBPath;
    }

    /**
     * Empties the eight data tables, then restores the root folder row, leaving the file table in
     * the same state as a freshly created database.
     */
    public static void clearDBTable(Context context) {
        SQLiteDatabase db = getDatabase(context);
        Log.info(TAG, "clearDBTable");
        db.execSQL("delete from " + DATABASE_TABLE_FILE);
        db.execSQL("delete from " + DATABASE_TABLE_MESSAGE);
        db.execSQL("delete from " + DATABASE_TABLE_TASK);
        db.execSQL("delete from " + DATABASE_TABLE_AUTOUPLOADMAPPING);
        db.execSQL("delete from " + DATABASE_TABLE_AUTOUPLOADTASK);
        db.execSQL("delete from " + DATABASE_TABLE_FAVORITES);
        db.execSQL("delete from " + DATABASE_TABLE_ALBUMSPIC);
        db.execSQL("delete from " + DATABASE_TABLE_TASK_CHUNK);
        // Resets every AUTOINCREMENT counter to 0, so the next row inserted into each table gets
        // _id 1.
        db.execSQL("update sqlite_sequence set seq=0");

        // Runs after the counter reset, so the root row gets _id 1 again.
        installRootFile(db);
    }

    /**
     * Opens or creates the database file under the given name; the schema is built only in
     * onCreate, for a new file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        Context mContext;

        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabase(db);
            // The trigger comes after createDatabase because its body refers to both the task and
            // the task-chunk tables.
            createTrigger(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

    /**
     * Tables come before createVersion1Index, which indexes the file and task tables, and before
     * installRootFile, which inserts into the file table. No appstatus table is created; that URI
     * is answered from the preference in query.
     */
    private static void createDatabase(SQLiteDatabase db) {
        createFileTable(db);
        createTaskTable(db);
        createTaskChunkTable(db);
        createMessageTable(db);
        createFavoritesTable(db);
        createAutoUploadTask(db);
        createAutoUploadMapping(db);
        createAlbumsPic(db);
        createVersion1Index(db);
        installRootFile(db);
    }

    /**
     * Copies the database file to "<username>_nornevik" in the backup directory, the name coverDB
     * reads back. Does nothing if the SD card is unavailable. getDBPath opens or creates the
     * database first.
     */
    public static void saveDB(Context context, String username) {
        if (Common.isSDCardAvailable()) {
            File backdir = new File(Const.PATH_DIR_BACKUP);
            // The backup directory is created when missing so the copy has a destination.
            if (!backdir.exists()) {
                backdir.mkdirs();
            }
            File inFile = new File(getDBPath(context));
            File outFile = new File(Const.PATH_DIR_BACKUP, username + "_nornevik");

            Common.copy(inFile, outFile);
        }
    }

    /**
     * Drops the open connection, then overwrites the database file with this user's backup so
     * later access reads the copied contents. Does nothing if the SD card is unavailable or no
     * backup exists for the user.
     */
    public static void coverDB(Context context, String username) {
        if (Common.isSDCardAvailable()) {
            File inFile = new File(Const.PATH_DIR_BACKUP, username + "_nornevik");
            if (inFile.exists()) {
                // Holding the class lock, which getDatabase and dispose also take, stops other
                // threads reopening the database between the close and the end of the copy; the
                // lock is reentrant, so the calls inside can take it again.
                synchronized (NornevikProvider.class) {
                    // The path is read before dispose, because calling getDBPath afterwards would
                    // reopen the database it is about to overwrite.
                    File outFile = new File(getDBPath(context));
                    dispose();
                    Common.copy(inFile, outFile);
                }
            }
        }
    }

    /**
     * Inserts the root folder row: fnid is the fingerprint of Const.ROOT_DIR, fpid is "0", ftype 1
     * marks a folder, size and date are 0, and columns not listed stay NULL. Values are spliced
     * into the SQL as literals, so node must contain no single quote.
     */
    static void installRootFile(SQLiteDatabase db) {
        String node = Common.computeFingerprint(Const.ROOT_DIR);
        String pnode = "0";
        String name = "root";
        // folder type
        int type = 1;
        String gcid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        int size = 0;
        long date = 0;
        String COMMAND_INSERT_ROOT_NODE = "insert into " + DATABASE_TABLE_FILE
                + " (fnid, fpid, fname, ftype, fgcid, fsize, fdate)"
                + " values ('" + node + "', '" + pnode + "', '" + name
                + "', " + type + ", '" + gcid + "', " + size + ", " + date
                + ")";
        db.execSQL(COMMAND_INSERT_ROOT_NODE);
    }

    /**
     * _id is AUTOINCREMENT, so its counter lives in sqlite_sequence, which clearDBTable resets;
     * the indexes on fnid, fpid, ftype and fname are added later in createVersion1Index.
     */
    static void createFileTable(SQLiteDatabase db) {
        String COMMAND_CREATE_FILE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FILE + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "fnid TEXT, "
                + "fpid TEXT, "
                + "fname TEXT, "
                + "fpath TEXT, "
                + "fhost_id INTEGER, "
                + "ftype INT1, "
                + "fgcid TEXT, "
                + "fsize INTEGER, "
                + "fdate INTEGER, "
                + "filelastmodifydate INTEGER, "
                + "fshare_id TEXT, "
                + "flan_share_id INTEGER, "
                + "djangoId TEXT" + ")";
        db.execSQL(COMMAND_CREATE_FILE_LIST_TABLE);
    }

    /**
     * Unlike the file and task tables, this table's indexes on msgtype, level and key are created
     * right after it.
     */
    static void createMessageTable(SQLiteDatabase db) {
        String COMMAND_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_MESSAGE + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "title TEXT, "
                + "twotitle TEXT, "
                + "key TEXT, "
                + "datetime INTEGER, "
                + "msgtype INTEGER, "
                + "level INTEGER, "
                + "deleted INTEGER, "
                + "detail TEXT" + ")";
        db.execSQL(COMMAND_CREATE_MESSAGE_TABLE);

        db.execSQL(createIndex(DATABASE_TABLE_MESSAGE, "msgtype"));
        db.execSQL(createIndex(DATABASE_TABLE_MESSAGE, "level"));
        db.execSQL(createIndex(DATABASE_TABLE_MESSAGE, "key"));
    }

    /**
     * Its fileId column is what the task_delete trigger matches against the chunk table; its
     * indexes come later, from createVersion1Index.
     */
    static void createTaskTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TASK_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_TASK + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "ttype INTEGER, "
                + "tstate INTEGER, "
                + "tnid TEXT, "
                + "tpid TEXT, "
                + "tgcid CHAR(64), "
                + "tshare_id INTEGER, "
                + "tlan_share_id INTEGER, "
                + "thost_id INTEGER, "
                + "tsize INTEGER, "
                + "tname TEXT, "
                + "tpath TEXT, "
                + "server_path TEXT, "
                + "tlastmodifydate TEXT, "
                + "tdate TEXT, "
                + "modify_file INTEGER, "
                + "imageCompress INTEGER, "
                + "imageQuality INTEGER, "
                + "imageSize INTEGER, "
                + "display_name TEXT, "
                + "source INTEGER, "
                + "fileId TEXT, "
                + "create_time INTEGER" + ")";
        db.execSQL(COMMAND_CREATE_TASK_LIST_TABLE);
    }

    /**
     * Chunks are tied to tasks only through fileId; there is no foreign key, only the task_delete
     * trigger.
     */
    static void createTaskChunkTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TASK_CHUNK_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_TASK_CHUNK + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "fileId TEXT, "
                + "gcid TEXT, "
                + "md5 TEXT, "
                + "sequence INTEGER, "
                + "total_sequence INTEGER" + ")";
        db.execSQL(COMMAND_CREATE_TASK_CHUNK_LIST_TABLE);
    }

    static void createTrigger(SQLiteDatabase db) {
        createTaskTrigger(db);
    }

    // Deleting a task removes its chunks
    static void createTaskTrigger(SQLiteDatabase db) {
        // In the trigger body "old" is the deleted task row, so every chunk with the same fileId
        // is removed, even chunks that another task with that fileId still uses; a task whose
        // fileId is NULL removes nothing, since NULL never compares equal.
        String taskchunkTrigger = "CREATE TRIGGER task_delete DELETE ON " + DATABASE_TABLE_TASK
                + " BEGIN" + " DELETE FROM " + DATABASE_TABLE_TASK_CHUNK
                + " WHERE " + DATABASE_TABLE_TASK_CHUNK + "."
                + "fileId" + "=old."
                + "fileId" + ";" + " END";
        db.execSQL(taskchunkTrigger);
    }

    /**
     * Indexes the file and task tables once, from createDatabase; createIndex has no IF NOT
     * EXISTS, so running this again on an existing database would fail.
     */
    static void createVersion1Index(SQLiteDatabase db) {
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "fnid"));
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "fpid"));
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "ftype"));
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "fname"));

        db.execSQL(createIndex(DATABASE_TABLE_TASK, "ttype"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "tstate"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "tpath"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "modify_file"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "tnid"));
    }

    /**
     * Creates the auto-upload task table, then indexes it on mediaid, mimetype and importtime.
     */
    static void createAutoUploadTask(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_AUTOUPLOADTASK + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "mappingid INTEGER, "
                + "filename TEXT, "
                + "filepath TEXT, "
                + "mediaid INTEGER, "
                + "mimetype INTEGER, "
                + "importtime INTEGER, "
                + "filesize INTEGER, "
                + "serverid TEXT"
                + ") ";
        db.execSQL(COMMAND_CREATE_TABLE);

        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADTASK, "mediaid"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADTASK, "mimetype"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADTASK,
                "importtime"));
    }

    /**
     * Creates the auto-upload mapping table, then indexes it on localid, serverid and uploaded.
     */
    static void createAutoUploadMapping(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_AUTOUPLOADMAPPING + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "localid TEXT, "
                + "serverid TEXT, "
                + "mimetype INTEGER, "
                + "filesize INTEGER, "
                + "uploaded INTEGER"
                + ") ";
        db.execSQL(COMMAND_CREATE_TABLE);

        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADMAPPING,
                "localid"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADMAPPING,
                "serverid"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADMAPPING,
                "uploaded"));
    }

    /**
     * Creates the favorites table, then indexes it on status, nodeid and ppath.
     */
    static void createFavoritesTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FAVORITES + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "nodeid TEXT, "
                + "ppath TEXT, "
                + "filename TEXT, "
                + "status INTEGER, "
                + "filesize INTEGER, "
                + "hostid INTEGER, "
                + "datetime INTEGER, "
                + "gicd TEXT, "
                + "djangoId TEXT"
                + ")";
        db.execSQL(COMMAND_CREATE_TABLE);

        db.execSQL(createIndex(DATABASE_TABLE_FAVORITES, "status"));
        db.execSQL(createIndex(DATABASE_TABLE_FAVORITES, "nodeid"));
        db.execSQL(createIndex(DATABASE_TABLE_FAVORITES, "ppath"));
    }

    /**
     * Creates the album-picture table, then indexes it on pictype, albumsid and path.
     */
    static void createAlbumsPic(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_ALBUMSPIC + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "albumsid INTEGER, "
                + "albumsname TEXT, "
                + "albumspiccount INTEGER, "
                + "gcid TEXT, "
                + "hostid INTEGER, "
                + "lasttime INTEGER, "
                + "path TEXT, "
                + "displaytime TEXT, "
                + "size INTEGER, "
                + "pictype INTEGER, "
                + "isExifType INTEGER, "
                + "isShare INTEGER, "
                + "shareKey TEXT, "
                + "shareTime INTEGER, "
                + "djangoId TEXT"
                + ")";
        db.execSQL(COMMAND_CREATE_TABLE);

        db.execSQL(createIndex(DATABASE_TABLE_ALBUMSPIC, "pictype"));
        db.execSQL(createIndex(DATABASE_TABLE_ALBUMSPIC, "albumsid"));
        db.execSQL(createIndex(DATABASE_TABLE_ALBUMSPIC, "path"));
    }

    /**
     * Builds, for example, "create index favorites_status on favorites (status);". The name is the
     * lower-cased table plus "_" plus the column, and with no IF NOT EXISTS, executing it a second
     * time fails.
     */
    static String createIndex(final String table, final String column) {
        StringBuilder index = new StringBuilder();
        index.append("create index ");
        index.append(table.toLowerCase()).append("_").append(column);
        index.append(" on ").append(table);
        index.append(" (").append(column).append(");");
        return index.toString();
    }

    private String whereWith(String w, String selection) {
        if (selection != null) {
            StringBuilder sb = new StringBuilder(w);
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
            return sb.toString();
        } else {
            return w;
        }
    }

    /**
     * With id "42" and selection "tstate=1" this gives "_id=42 AND (tstate=1)", and with a null
     * selection just "_id=42". The parentheses keep an OR inside the selection from escaping the
     * id filter, and the caller's selectionArgs still bind only to placeholders in the selection
     * part.
     */
    private String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id");
        sb.append('=');
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }
}
