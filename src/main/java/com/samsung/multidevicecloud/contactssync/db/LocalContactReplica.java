/*
 * Keeps a local SQLite table, "replica" in my.db, with one record per raw contact id holding its
 * version, cid, lookup key, photo URL and version, account type and name, and an extra string.
 * Batch writes take ReplicaRow lists and run one compiled statement per row inside a single
 * transaction. Reads select by account, raw id, lookup key or cid. Most methods open the database
 * through the helper and close it before returning, so no handle is kept between calls. Blank
 * strings are stored as NULL, which is why the account and lookup-key filters test IS NULL.
 */
package com.samsung.multidevicecloud.contactssync.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;
import com.samsung.multidevicecloud.contactssync.constant.ReplicaSchema;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LocalContactReplica extends SQLiteOpenHelper {

    private static final String LOG_TAG = "LocalContactReplica";

    public static final String TABLE_REPLICA_NAME = "replica";

    public static final String DB_NAME = "my.db";

    /**
     * Raising this makes onUpgrade run on the next open, which drops the table and so discards
     * every stored row.
     */
    public static final int DB_VERSION = 2;

    /**
     * Only _ID is a key; raw_contact_id is not unique, so inserting the same raw id twice gives
     * two rows, and the update and delete statements, which match on raw_contact_id, then act on
     * both.
     */
    private static final String TABLE_REPLICA_CREATE = "CREATE TABLE " + TABLE_REPLICA_NAME
            + " (" + ReplicaSchema._ID + " integer PRIMARY KEY AUTOINCREMENT, "
            + ReplicaSchema.RAW_CONTACT_ID + " integer, " + ReplicaSchema.VERSION
            + " integer, " + ReplicaSchema.CID + " varchar, " + ReplicaSchema.LOOKUP_KEY
            + " varchar, " + ReplicaSchema.PHOTO_URL + " varchar, " + ReplicaSchema.PHOTO_VERSION
            + " integer, " + ReplicaSchema.ACCOUNT_TYPE + " varchar, " + ReplicaSchema.ACCOUNT_NAME
            + " varchar, " + ReplicaSchema.EXTRA + " varchar" + ")";

    private static final String TABLE_REPLICA_DROP = "DROP TABLE IF EXISTS " + TABLE_REPLICA_NAME;

    /**
     * Placeholders 1 to 9 take the same columns in the same order as the insert statement;
     * placeholder 10 is the raw id in the WHERE clause.
     */
    private static final String BATCH_UPDATE_REPLICA = "UPDATE "
            + TABLE_REPLICA_NAME
            + " SET "
            + ReplicaSchema.RAW_CONTACT_ID + " = ?, "
            + ReplicaSchema.VERSION + " = ?, "
            + ReplicaSchema.CID + " = ?, "
            + ReplicaSchema.LOOKUP_KEY + " = ?, "
            + ReplicaSchema.PHOTO_URL + " = ?, "
            + ReplicaSchema.PHOTO_VERSION + " = ?, "
            + ReplicaSchema.ACCOUNT_TYPE + " = ?, "
            + ReplicaSchema.ACCOUNT_NAME + " = ?, "
            + ReplicaSchema.EXTRA + " = ? "
            + " WHERE "
            + ReplicaSchema.RAW_CONTACT_ID + " = ? ";

    private static final String BATCH_INSERT_REPLICA = "INSERT INTO "
            + TABLE_REPLICA_NAME
            + "("
            + ReplicaSchema.RAW_CONTACT_ID + ", "
            + ReplicaSchema.VERSION + ", "
            + ReplicaSchema.CID + ", "
            + ReplicaSchema.LOOKUP_KEY + ", "
            + ReplicaSchema.PHOTO_URL + ", "
            + ReplicaSchema.PHOTO_VERSION + ", "
            + ReplicaSchema.ACCOUNT_TYPE + ", "
            + ReplicaSchema.ACCOUNT_NAME + ", "
            + ReplicaSchema.EXTRA + ") "
            + " VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ? )";

    private static final String BATCH_DELETE_REPLICA = "DELETE FROM "
            + TABLE_REPLICA_NAME + " WHERE " + ReplicaSchema.RAW_CONTACT_ID + " = ? ";

    /**
     * A WHERE clause of "1" is true for every row, so delete removes the whole table's contents.
     */
    private static final String DELETE_ALL_WHERE_CLAUSE = "1";

    /**
     * Used when the account type is not blank; both type and name must match exactly.
     */
    private static final String ACCOUNT_FILTER_NOT_NULL = ReplicaSchema.ACCOUNT_TYPE + " = ? AND "
            + ReplicaSchema.ACCOUNT_NAME + " = ? ";

    /**
     * Matches rows stored with no account; blank account strings were bound as NULL, so only IS
     * NULL finds them.
     */
    private static final String ACCOUNT_FILTER_NULL = ReplicaSchema.ACCOUNT_TYPE
            + " IS NULL AND " + ReplicaSchema.ACCOUNT_NAME + " IS NULL ";

    /**
     * Rows are matched by cid alone, with no account or null-key condition, so every row carrying
     * that cid gets the new key.
     */
    private static final String BATCH_UPDATE_KEY_REPLICA = "UPDATE " + TABLE_REPLICA_NAME + " SET "
            + ReplicaSchema.LOOKUP_KEY + " = ? " + " WHERE " + ReplicaSchema.CID + " = ? ";

    private static final String NULL_KEY_FILTER_NOT_NULL_ACC = ReplicaSchema.ACCOUNT_TYPE
            + " = ? AND " + ReplicaSchema.ACCOUNT_NAME + " = ? "
            + " AND " + ReplicaSchema.LOOKUP_KEY + " IS NULL ";

    private static final String NULL_KEY_FILTER_NULL_ACC = ReplicaSchema.ACCOUNT_TYPE
            + " IS NULL AND " + ReplicaSchema.ACCOUNT_NAME + " IS NULL " + " AND "
            + ReplicaSchema.LOOKUP_KEY + " IS NULL ";

    private static final String[] NULL_KEY_PROJECTION = {
            ReplicaSchema.CID
    };

    private static final String SELECTION_GET_RAW_ID_BY_CID = ReplicaSchema.CID + " = ? ";

    private static final String[] PROJECTION_GET_RAW_ID = {
            ReplicaSchema.RAW_CONTACT_ID
    };

    private static final String SELECTION_GET_RAW_ID_BY_LOOKUP =
            ReplicaSchema.LOOKUP_KEY + " = ? ";

    private static final String[] ID_KEY_PROJECTION = {
            ReplicaSchema.RAW_CONTACT_ID,
            ReplicaSchema.CID,
            ReplicaSchema.LOOKUP_KEY
    };

    /**
     * Selects rows that have at least one of cid or lookup key, the two values getKeyIdsMap can
     * match on.
     */
    private static final String HAS_KEY_OR_CID_SELECTION = ReplicaSchema.CID + " IS NOT NULL OR "
            + ReplicaSchema.LOOKUP_KEY + " IS NOT NULL ";

    private static final String GET_URL_SELECTION = ReplicaSchema.PHOTO_URL + " IS NOT NULL AND "
            + ReplicaSchema.RAW_CONTACT_ID + " = ? ";

    private static final String[] GET_URL_PROJECTION = {
            ReplicaSchema.PHOTO_URL
    };

    public LocalContactReplica(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_REPLICA_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data: the table is dropped and created empty.
        db.execSQL(TABLE_REPLICA_DROP);
        onCreate(db);
    }

    /**
     * 空白字符串绑定为NULL,否则绑定原值
     */
    protected static void bindString(SQLiteStatement pStatement, int pPos, String pValue) {

        // StringUtils.isBlank is true for null, "" and whitespace-only text, so "  " is stored as
        // NULL and reads back as null, never as an empty string.
        if (StringUtils.isBlank(pValue)) {
            pStatement.bindNull(pPos);
        } else {
            pStatement.bindString(pPos, pValue);
        }
    }

    public void insertReplicas(List<ReplicaRow> pReplicas) {
        // Null or empty input returns before the database is opened.
        if (pReplicas == null || pReplicas.size() == 0) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // Compiled once and reused for every row; clearBindings at the top of each pass removes
        // the previous row's values before the new ones are bound.
        SQLiteStatement stmt = db.compileStatement(BATCH_INSERT_REPLICA);

        // All rows are committed together by setTransactionSuccessful and endTransaction below.
        db.beginTransaction();
        for (ReplicaRow replica : pReplicas) {

            stmt.clearBindings();

            stmt.bindLong(1, replica.rawContactId);
            stmt.bindLong(2, replica.version);
            bindString(stmt, 3, replica.cid);
            bindString(stmt, 4, replica.lookupKey);
            bindString(stmt, 5, replica.photoUrl);
            stmt.bindLong(6, replica.photoVersion);
            bindString(stmt, 7, replica.accountType);
            bindString(stmt, 8, replica.accountName);
            bindString(stmt, 9, replica.extra);
            // The new row id returned by executeInsert is not used.
            stmt.executeInsert();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void updateReplicas(List<ReplicaRow> pReplicas) {
        if (pReplicas == null || pReplicas.size() == 0) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(BATCH_UPDATE_REPLICA);

        db.beginTransaction();
        for (ReplicaRow replica : pReplicas) {

            stmt.clearBindings();

            stmt.bindLong(1, replica.rawContactId);
            stmt.bindLong(2, replica.version);
            bindString(stmt, 3, replica.cid);
            bindString(stmt, 4, replica.lookupKey);
            bindString(stmt, 5, replica.photoUrl);
            stmt.bindLong(6, replica.photoVersion);
            bindString(stmt, 7, replica.accountType);
            bindString(stmt, 8, replica.accountName);
            bindString(stmt, 9, replica.extra);
            // Placeholder 10 repeats the raw id for the WHERE clause; a row whose raw id is not
            // already in the table is not updated and is not inserted either.
            stmt.bindLong(10, replica.rawContactId);

            stmt.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void clearReplicas() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_REPLICA_NAME, DELETE_ALL_WHERE_CLAUSE, null);
        db.close();
    }

    public List<ReplicaRow> getReplicas(AccountPlus pAccount) {
        SQLiteDatabase db = this.getReadableDatabase();

        List<ReplicaRow> replicas = new LinkedList<ReplicaRow>();
        String selection = null;
        String[] selectionArgs = null;
        // A null account applies no filter and returns every row. A blank type selects the rows
        // with no account, and any other type matches on both type and name.
        if (pAccount != null) {
            if (StringUtils.isNotBlank(pAccount.type)) {
                selection = ACCOUNT_FILTER_NOT_NULL;
                selectionArgs = new String[] {
                        pAccount.type, pAccount.name
                };
            } else {
                selection = ACCOUNT_FILTER_NULL;
            }
        }

        Cursor cursor = db.query(TABLE_REPLICA_NAME, null, selection, selectionArgs,
                null, null, ReplicaSchema.DEFAULT_SORT);
        // If there are no rows, the list comes back empty, not null.
        if (cursor != null && cursor.moveToFirst()) {
            int indexRawId = cursor.getColumnIndex(ReplicaSchema.RAW_CONTACT_ID);
            int indexVersion = cursor.getColumnIndex(ReplicaSchema.VERSION);
            int indexCid = cursor.getColumnIndex(ReplicaSchema.CID);
            int indexLookupKey = cursor.getColumnIndex(ReplicaSchema.LOOKUP_KEY);
            int indexPhtotoUrl = cursor.getColumnIndex(ReplicaSchema.PHOTO_URL);
            int indexPhotoVersion = cursor.getColumnIndex(ReplicaSchema.PHOTO_VERSION);
            int indexAccType = cursor.getColumnIndex(ReplicaSchema.ACCOUNT_TYPE);
            int indexAccName = cursor.getColumnIndex(ReplicaSchema.ACCOUNT_NAME);
            int indexExtra = cursor.getColumnIndex(ReplicaSchema.EXTRA);

            int rawId;
            int version;
            String cid;
            String lookupKey;
            String photoUrl;
            int photoVersion;
            String accType;
            String accName;
            String extra;

            do {
                rawId = cursor.getInt(indexRawId);
                version = cursor.getInt(indexVersion);
                cid = cursor.getString(indexCid);
                lookupKey = cursor.getString(indexLookupKey);
                photoUrl = cursor.getString(indexPhtotoUrl);
                photoVersion = cursor.getInt(indexPhotoVersion);
                accType = cursor.getString(indexAccType);
                accName = cursor.getString(indexAccName);
                extra = cursor.getString(indexExtra);
                replicas.add(new ReplicaRow(rawId, version,
                        cid, lookupKey, photoUrl, photoVersion, accType, accName, extra));
            } while (cursor.moveToNext());
        } else {
            Log.debug(LOG_TAG, "getReplicas() null or empty cursor.");
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return replicas;
    }

    /**
     * 根据主键raw contact id获取一个联系人
     * 
     * @param pRawId raw_contact_id主键
     * @return ReplicaRow对象
     */
    public ReplicaRow getReplica(long pRawId) {
        SQLiteDatabase db = this.getReadableDatabase();

        ReplicaRow replica = null;
        // The numeric id is written straight into the selection; for example, 42 gives
        // "raw_contact_id = 42".
        String selection = ReplicaSchema.RAW_CONTACT_ID + " = " + pRawId;

        Cursor cursor = db.query(TABLE_REPLICA_NAME, null, selection, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int indexRawId = cursor.getColumnIndex(ReplicaSchema.RAW_CONTACT_ID);
            int indexVersion = cursor.getColumnIndex(ReplicaSchema.VERSION);
            int indexCid = cursor.getColumnIndex(ReplicaSchema.CID);
            int indexLookupKey = cursor.getColumnIndex(ReplicaSchema.LOOKUP_KEY);
            int indexPhtotoUrl = cursor.getColumnIndex(ReplicaSchema.PHOTO_URL);
            int indexPhotoVersion = cursor.getColumnIndex(ReplicaSchema.PHOTO_VERSION);
            int indexAccType = cursor.getColumnIndex(ReplicaSchema.ACCOUNT_TYPE);
            int indexAccName = cursor.getColumnIndex(ReplicaSchema.ACCOUNT_NAME);
            int indexExtra = cursor.getColumnIndex(ReplicaSchema.EXTRA);

            int rawId;
            int version;
            String cid;
            String lookupKey;
            String photoUrl;
            int photoVersion;
            String accType;
            String accName;
            String extra;

            // The variable is overwritten on each pass, so if several rows share the raw id, the
            // last one the cursor yields is returned; there is no ORDER BY here.
            do {
                rawId = cursor.getInt(indexRawId);
                version = cursor.getInt(indexVersion);
                cid = cursor.getString(indexCid);
                lookupKey = cursor.getString(indexLookupKey);
                photoUrl = cursor.getString(indexPhtotoUrl);
                photoVersion = cursor.getInt(indexPhotoVersion);
                accType = cursor.getString(indexAccType);
                accName = cursor.getString(indexAccName);
                extra = cursor.getString(indexExtra);
                replica = new ReplicaRow(rawId, version, cid, lookupKey, photoUrl,
                        photoVersion, accType, accName, extra);
            } while (cursor.moveToNext());
        } else {
            // When no row matches, the method returns null.
            Log.error(LOG_TAG, "getReplicas() null or empty cursor.");
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return replica;
    }

    public int getRawContactIdByLookupKey(String pLookupKey) {

        // Returns 0 both for a blank key and when no row matches, so 0 means "not found".
        int rawContactId = 0;
        if (StringUtils.isBlank(pLookupKey)) {
            return rawContactId;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String selection = SELECTION_GET_RAW_ID_BY_LOOKUP;
        String[] selectionArgs = {
                pLookupKey
        };

        Cursor cursor = db.query(TABLE_REPLICA_NAME, PROJECTION_GET_RAW_ID, selection,
                selectionArgs, null, null, ReplicaSchema.DEFAULT_SORT);

        if (cursor != null && cursor.moveToFirst()) {
            // Rows are sorted by ascending raw id, so if several share the key, the smallest raw
            // id is returned and the extra rows are only logged.
            rawContactId = cursor.getInt(0);
            if (cursor.getCount() != 1) {
                Log.error(LOG_TAG, "getRawContactIdByLookupKey() not return 1 row.");
            }
        } else {
            Log.debug(LOG_TAG, "getRawContactIdByLookupKey() cursor null.");
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return rawContactId;
    }

    public int getRawContactIdByCid(String pCid) {

        int rawContactId = 0;
        // Blank cids return 0 without opening the database, which matches the 0 returned when
        // nothing is found.
        if (StringUtils.isBlank(pCid)) {
            return rawContactId;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String selection = SELECTION_GET_RAW_ID_BY_CID;
        String[] selectionArgs = {
                pCid
        };

        Cursor cursor = db.query(TABLE_REPLICA_NAME, PROJECTION_GET_RAW_ID, selection,
                selectionArgs, null, null, ReplicaSchema.DEFAULT_SORT);

        if (cursor != null && cursor.moveToFirst()) {
            // As with the lookup key, the smallest matching raw id wins when the cid appears in
            // more than one row.
            rawContactId = cursor.getInt(0);
            if (cursor.getCount() != 1) {
                Log.error(LOG_TAG, "getRawContactIdByCid() not return 1 row.");
            }
        } else {
            Log.debug(LOG_TAG, "getRawContactIdByCid() cursor null.");
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return rawContactId;
    }

    /**
     * Fills in values only for keys the caller already put in pMap, and never adds new keys. Cids
     * and lookup keys are looked up in the same map. For example, pMap {"a":0} and a row (7, cid
     * "a", key "b") give {"a":7}, and "b" is not added. Keys that match no row keep their old
     * values, and when several rows match one key, the row read last wins.
     */
    public void getKeyIdsMap(Map<String, Integer> pMap) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = HAS_KEY_OR_CID_SELECTION;

        Cursor cursor = db.query(TABLE_REPLICA_NAME, ID_KEY_PROJECTION, selection, null, null, null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            int rId;
            String cid;
            String lKey;
            do {
                // Column indexes 0, 1 and 2 follow the order of ID_KEY_PROJECTION.
                rId = cursor.getInt(0);
                cid = cursor.getString(1);
                lKey = cursor.getString(2);
                if (StringUtils.isNotBlank(cid)) {
                    if (pMap.containsKey(cid)) {
                        pMap.put(cid, rId);
                    }
                }
                if (StringUtils.isNotBlank(lKey)) {
                    if (pMap.containsKey(lKey)) {
                        pMap.put(lKey, rId);
                    }
                }
            } while (cursor.moveToNext());
        } else {
            Log.debug(LOG_TAG, "getKeyIdsMap() cursor null.");
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * Returns null when the raw id has no row or its photo_url is NULL; when several rows match,
     * the first one is used.
     */
    public String getPhotoUrlByRawId(int pRawId) {

        String photoUrl = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String selection = GET_URL_SELECTION;
        String[] selectionArgs = {
                String.valueOf(pRawId)
        };

        Cursor cursor = db.query(TABLE_REPLICA_NAME, GET_URL_PROJECTION, selection, selectionArgs,
                null, null, ReplicaSchema.DEFAULT_SORT);

        if (cursor != null && cursor.moveToFirst()) {
            photoUrl = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return photoUrl;
    }

    /**
     * Deletes every row carrying each given raw id; ids with no row are ignored, and only
     * rawContactId is read from each ReplicaRow.
     */
    public void deleteReplicas(List<ReplicaRow> pReplicas) {
        if (pReplicas == null || pReplicas.size() == 0) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(BATCH_DELETE_REPLICA);

        db.beginTransaction();
        for (ReplicaRow replica : pReplicas) {

            stmt.clearBindings();

            stmt.bindLong(1, replica.rawContactId);

            stmt.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * For rows of the given account whose lookup key is NULL, generates a fresh key per cid with
     * ContactsSyncUtils.caclSyncKey, writes it to every row with that cid, and returns the map
     * from cid to new key. Rows with a blank cid get no key. If a cid appears on several such
     * rows, the map keeps the last generated key, and that single key is written to all of them.
     */
    public Map<String, String> resetLookupKey(String pAccType, String pAccName) {
        SQLiteDatabase db = this.getWritableDatabase();
        Map<String, String> idKeyMap = new HashMap<String, String>();

        Cursor cursor = null;
        String selection;
        String[] selectionArgs = null;
        // With a blank type, pAccName is ignored and rows with no account are selected.
        if (StringUtils.isNotBlank(pAccType)) {
            selection = NULL_KEY_FILTER_NOT_NULL_ACC;
            selectionArgs = new String[] {
                    pAccType, pAccName
            };
        } else {
            selection = NULL_KEY_FILTER_NULL_ACC;
        }
        cursor = db.query(TABLE_REPLICA_NAME, NULL_KEY_PROJECTION,
                selection, selectionArgs, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            String cid;
            String key;
            do {
                cid = cursor.getString(0);
                key = ContactsSyncUtils.caclSyncKey();
                if (StringUtils.isNotBlank(cid)) {
                    idKeyMap.put(cid, key);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The update runs only when at least one cid needs a key; otherwise the returned map is
        // empty.
        if (!idKeyMap.isEmpty()) {
            SQLiteStatement stmt = db.compileStatement(BATCH_UPDATE_KEY_REPLICA);

            db.beginTransaction();
            for (Map.Entry<String, String> idKey : idKeyMap.entrySet()) {
                stmt.clearBindings();
                // Binds the new key to placeholder 1 and the cid to the WHERE placeholder 2.
                stmt.bindString(1, idKey.getValue());
                stmt.bindString(2, idKey.getKey());
                stmt.execute();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }

        return idKeyMap;
    }
}
