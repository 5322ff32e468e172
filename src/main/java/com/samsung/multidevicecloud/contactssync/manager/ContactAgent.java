/*
 * Reads and changes the Android contacts provider for contact sync. It lists raw contacts,
 * filtered by the deleted flag, by excluded account-type prefixes and by an optional account, and
 * it counts them. It refreshes stored raw and photo version numbers in ReplicaRow lists, picks the
 * raw contacts whose photo must be read, deletes raw contacts in batches, and loads one contact as
 * a VCard or as photo bytes. A second path saves photos from raw contacts that are about to be
 * deleted. computeMigrateMap hashes each account contact's name, phones and emails into an MD5
 * signature. It then pairs each source with a same-signature contact that is not being deleted and
 * has no photo row, and migratePhoto copies the photo rows across. All members are static and
 * share only constant projections and selection strings. Each method closes the cursors it opens,
 * except queryRawContactPhoto, which hands its cursor to the caller.
 */
package com.samsung.multidevicecloud.contactssync.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.RawContactRow;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;
import com.samsung.multidevicecloud.contactssync.common.VCardFactory;
import com.samsung.multidevicecloud.contactssync.platform.ContactOperationHelper;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import ezvcard.VCard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ContactAgent {

    /**
     * Columns are looked up by name in readRowContactPartially, so their order here does not
     * matter; display_name is given as a literal column name.
     */
    private static final String[] RAW_CONTACT_PROJECTION = new String[] {
            RawContacts._ID, RawContacts.VERSION, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME,
            RawContacts.DELETED, "display_name"
    };

    /**
     * Asks the provider for the row count as a single column, which countSpecificAccContacts reads
     * from column 0 of the first row.
     */
    public static final String[] PROJECTION_COUNT = new String[] {
        "_count",
    };

    /**
     * Order matters: readRawVersions reads the id from column 0 and the version from column 1.
     */
    private static final String[] VERSIONS_PROJECTION = new String[] {
            RawContacts._ID, RawContacts.VERSION,
    };

    /**
     * Order matters: the photo version readers take the data version from column 0 and the raw
     * contact id from column 1, the reverse of VERSIONS_PROJECTION.
     */
    private static final String[] PHOTO_VERSIONS_PROJECTION = new String[] {
            Data.DATA_VERSION, Data.RAW_CONTACT_ID,
    };

    private static final String[] PHOTO_BYTE_PROJECTION = new String[] {
            Photo.PHOTO,
    };

    /**
     * Index into PHOTO_BYTE_PROJECTION, whose only column is the photo blob.
     */
    private static final int COL_IDX_PHOTO_DATA = 0;

    /** Permanently delete the contact from local DB or not. */
    private static final boolean doSoftDelelte = false;

    // Whether contacts of these account types are left out of queries.
    private static final boolean EXCLUDE_SIM = false;
    /**
     * Each true flag adds its clause, joined with AND after the deleted filter, in
     * readRowContactPartially and countSpecificAccContacts.
     */
    private static final boolean EXCLUDE_TENCENT = true;
    private static final boolean EXCLUDE_CHATON = true;
    private static final boolean EXCLUDE_FACEBOOK = true;
    private static final boolean EXCLUDE_TWITTER = true;

    private static final String TENCENT_PREFIX = "com.tencent.";
    private static final String CHATON_ACCOUNT_TYPE = "com.sec.chaton";
    private static final String SIM_LIKE = "sim";
    private static final String FACEBOOK_PREFIX = "com.facebook.";
    private static final String TWITTER_PREFIX = "com.twitter.";

    /**
     * Selects photo data rows whose raw contact id lies in an inclusive range; the two arguments
     * are the lowest and highest id, in that order.
     */
    private static final String PHOTO_VERSION_SELECTION =
            Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "' AND " + Data.RAW_CONTACT_ID
                    + " >= ? AND " + Data.RAW_CONTACT_ID + " <= ? ";

    /**
     * Inclusive id range on the raw contacts table, bound with min and max as in
     * PHOTO_VERSION_SELECTION.
     */
    private static final String ID_RANGE_SELECTION = RawContacts._ID + " >= ? AND "
            + RawContacts._ID + " <= ? ";

    private static final String DATA_ID_RANGE_SELECTION = Data.RAW_CONTACT_ID + " >= ? AND "
            + Data.RAW_CONTACT_ID + " <= ? ";

    /**
     * Substring match, so any account type containing the word anywhere is dropped, not only a
     * prefix.
     */
    private static final String EXCLUDE_SIM_SELECTION =
            RawContacts.ACCOUNT_TYPE + " NOT LIKE '%" + SIM_LIKE + "%' ";

    /**
     * The IS NULL branch is needed because in SQL NOT LIKE on a NULL account type yields NULL
     * rather than true, which would silently drop contacts that have no account.
     */
    private static final String EXCLUDE_TENCENT_SELECTION = "(" + RawContacts.ACCOUNT_TYPE
            + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + " NOT LIKE '" + TENCENT_PREFIX + "%') ";

    /**
     * Exact inequality on one account type, again with IS NULL kept so unaccounted contacts pass.
     */
    private static final String EXCLUDE_CHATON_SELECTION = "(" + RawContacts.ACCOUNT_TYPE
            + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + " <> '" + CHATON_ACCOUNT_TYPE + "') ";

    private static final String EXCLUDE_FACEBOOK_SELECTION = "(" + RawContacts.ACCOUNT_TYPE
            + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + " NOT LIKE '" + FACEBOOK_PREFIX + "%') ";

    private static final String EXCLUDE_TWITTER_SELECTION = "(" + RawContacts.ACCOUNT_TYPE
            + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + " NOT LIKE '" + TWITTER_PREFIX + "%') ";

    private static final String EXCLUDE_DELETED_SELECTION =
            RawContacts.DELETED + " = 0 ";

    /**
     * Takes two arguments, type then name; callers build the matching array in that order.
     */
    private static final String READ_UNDER_ACCOUNT_SELECTION_NOT_NULL =
            RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? ";

    /**
     * Uses no placeholders, so callers leave their argument array null when they choose this
     * clause.
     */
    private static final String READ_UNDER_ACCOUNT_SELECTION_NULL =
            RawContacts.ACCOUNT_TYPE + " IS NULL AND "
                    + RawContacts.ACCOUNT_NAME + " IS NULL ";

    /**
     * Sorting by mime type groups rows of the same kind together when querySingleContactData hands
     * its cursor to the VCard parser.
     */
    public static final String DEFAULT_DATA_SORT = Data.MIMETYPE + " ASC";

    public static final String SELECTION_WITH_RAW_CT_ID =
            Data.RAW_CONTACT_ID + " = ? ";

    public static final String PHOTO_DATA_NOT_NULL =
            Photo.PHOTO + " IS NOT NULL ";

    public static final String SELECTION_PHOTO_TYPE =
            Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "' ";

    /**
     * One placeholder, bound to the raw contact id by queryRawContactPhoto.
     */
    public static final String SELECTION_PHOTO =
            Data.RAW_CONTACT_ID + " = ?  AND " + SELECTION_PHOTO_TYPE;

    private static final String LOG_TAG = "ContactAgent";

    /**
     * Returns one RawContactRow per matching raw contact, or an empty list when nothing matches or
     * the query fails. A null account reads every account; an account with a blank type reads only
     * contacts whose type and name are both null.
     */
    public static List<RawContactRow> readRowContactPartially(ContentResolver pResolver,
            AccountPlus pAccount) {
        StringBuilder buffer = new StringBuilder();
        String[] readArgs = null;
        // The deleted filter comes first so that every later clause can start with " AND ".
        buffer.append(EXCLUDE_DELETED_SELECTION);
        if (EXCLUDE_TENCENT) {
            buffer.append(" AND ").append(EXCLUDE_TENCENT_SELECTION);
        }
        if (EXCLUDE_CHATON) {
            buffer.append(" AND ").append(EXCLUDE_CHATON_SELECTION);
        }
        if (EXCLUDE_FACEBOOK) {
            buffer.append(" AND ").append(EXCLUDE_FACEBOOK_SELECTION);
        }
        if (EXCLUDE_TWITTER) {
            buffer.append(" AND ").append(EXCLUDE_TWITTER_SELECTION);
        }
        // Example: type "com.example" and name "a@b" yield "... AND account_type = ? AND
        // account_name = ?" with arguments {"com.example", "a@b"}.
        if (pAccount != null) {
            if (StringUtils.isNotBlank(pAccount.type)) {
                buffer.append(" AND ").append(READ_UNDER_ACCOUNT_SELECTION_NOT_NULL);
                readArgs = new String[] {
                        pAccount.type, pAccount.name
                };
            } else {
                buffer.append(" AND ").append(READ_UNDER_ACCOUNT_SELECTION_NULL);
            }
        }
        Cursor cursor = null;
        try {
            /*
             * When excluding, a contact whose account_type is empty is still
             * queried.
             */
            cursor = pResolver.query(
                    RawContacts.CONTENT_URI,
                    RAW_CONTACT_PROJECTION,
                    buffer.toString(),
                    readArgs, null);
        } catch (Exception e) {
        }

        List<RawContactRow> list = new LinkedList<RawContactRow>();
        if (cursor != null && cursor.moveToFirst()) {
            final int idIndex = cursor.getColumnIndex(RawContacts._ID);
            final int versionIndex = cursor.getColumnIndex(RawContacts.VERSION);
            final int accTypeIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
            final int accNameIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
            final int deletedIndex = cursor.getColumnIndex(RawContacts.DELETED);
            final int extraIndex = cursor.getColumnIndex("display_name");
            do {
                int id = cursor.getInt(idIndex);
                int version = cursor.getInt(versionIndex);
                String accType = cursor.getString(accTypeIndex);
                String accName = cursor.getString(accNameIndex);
                int deleted = cursor.getInt(deletedIndex);
                String extra = cursor.getString(extraIndex);

                RawContactRow row = new RawContactRow(
                        id, version, accType, accName, deleted, extra);
                list.add(row);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns raw contact ids whose photo must be read. An id from pToAdd is included when it has
     * a non-null photo row. An id from pToModify is included when its stored photoVersion differs
     * from the current data version. The id is added once per matching photo row, so a contact
     * with several photo rows can appear more than once.
     */
    public static List<Long> findPhotoNeededRawIds(ContentResolver pResolver,
            List<ReplicaRow> pToAdd, List<ReplicaRow> pToModify) {
        List<Long> results = new LinkedList<Long>();
        if ((pToAdd == null || pToAdd.isEmpty())
                && (pToModify == null || pToModify.isEmpty())) {
            // Empty data, ignore directly.
            return results;
        }

        // These two contains all photo that needed to be read.
        Set<Integer> setToAdd = new HashSet<Integer>();
        if (pToAdd != null && !pToAdd.isEmpty()) {
            for (ReplicaRow row : pToAdd) {
                // Only ids are kept for additions, since any existing photo for a new contact is
                // needed regardless of version.
                setToAdd.add(row.rawContactId);
            }
        }
        SparseIntArray mapToModify = new SparseIntArray();
        if (pToModify != null && !pToModify.isEmpty()) {
            for (ReplicaRow row : pToModify) {
                // Maps raw id to the photo version last recorded; a later row with the same id
                // overwrites an earlier one.
                mapToModify.put(row.rawContactId, row.photoVersion);
            }
        }

        // Reads photo rows of every account with no id range, and filters against the two
        // collections in memory.
        Cursor cursor = pResolver.query(Data.CONTENT_URI,
                PHOTO_VERSIONS_PROJECTION,
                SELECTION_PHOTO_TYPE + " AND " + PHOTO_DATA_NOT_NULL, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int mRawId = cursor.getInt(1);
                int mPhotoVer = cursor.getInt(0);
                // Additions are checked first, so an id present in both lists is reported as an
                // addition without a version comparison.
                if (setToAdd.size() > 0 && setToAdd.contains(mRawId)) {
                    results.add(Long.valueOf(mRawId));
                } else if (mapToModify.size() > 0
                        && mapToModify.get(mRawId, -1) != -1
                        && mapToModify.get(mRawId) != mPhotoVer) {
                    results.add(Long.valueOf(mRawId));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        setToAdd.clear();
        mapToModify.clear();
        return results;
    }

    /**
     * Returns silently on a null or empty list. Provider and batch failures are logged, not
     * rethrown, so callers cannot tell whether the rows were removed.
     */
    public static void deleteContactsByRawIds(Context pContext, List<Integer> pRawIds) {
        if (pRawIds == null || pRawIds.isEmpty()) {
            return;
        }
        try {
            if (doSoftDelelte) {
                softDeleted(pContext, pRawIds);
            } else {
                hardDeleted(pContext, pRawIds);
            }
        } catch (RemoteException e) {
            Log.error(LOG_TAG, e.toString());
        } catch (OperationApplicationException e) {
            Log.error(LOG_TAG, e.toString());
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        }
    }

    /**
     * Adds one update per id to a single batch and applies it in one applyBatch call.
     */
    protected static void softDeleted(Context pContext, List<Integer> pRawIds)
            throws RemoteException, OperationApplicationException {
        // Build a batch operations.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Integer mInt : pRawIds) {
            ContactOperationHelper.updateDeletedToBatch(operations, mInt);
        }
        pContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * Builds one delete operation per id through ContactOperationHelper and applies them together
     * in one applyBatch call.
     */
    protected static void hardDeleted(Context pContext, List<Integer> pRawIds)
            throws RemoteException, OperationApplicationException {
        // Build a batch operations.
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        for (Integer mInt : pRawIds) {
            ContactOperationHelper.deleteContactToBatch(null, operations, mInt, pContext);
        }
        pContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * Batches one operation per id from ContactOperationHelper.deleteImportPplDataToBatch. Only
     * RemoteException and OperationApplicationException are caught and logged; other runtime
     * exceptions reach the caller.
     */
    public static void hardDeleteImportPplData(Context pContext, List<Integer> pRawIds) {
        // Build a batch operations.
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        for (Integer mInt : pRawIds) {
            ContactOperationHelper.deleteImportPplDataToBatch(operations, mInt);
        }
        try {
            pContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.error(LOG_TAG, e.toString());
        } catch (OperationApplicationException e) {
            Log.error(LOG_TAG, e.toString());
        }
    }

    /**
     * Refreshes photoVersion of each row from the data table. Rows in pIgnore
     * end up with version 0.
     */
    public static void readPhotoVersions(
            ContentResolver pResolver, List<ReplicaRow> pList, Set<Integer> pIgnore) {
        if (pList == null || pList.isEmpty()) {
            return;
        }

        // Holds the photo version for every row that is not ignored; ignored ids are never put in,
        // so the final lookup returns the SparseIntArray default of 0 for them.
        SparseIntArray mapPhotoVer = new SparseIntArray();
        int maxRawId = 0;
        int minRawId = Integer.MAX_VALUE;
        // The id range covers ignored rows too, so a single range query spans the whole list.
        for (ReplicaRow row : pList) {
            if (row.rawContactId > maxRawId) {
                maxRawId = row.rawContactId;
            }
            if (row.rawContactId < minRawId) {
                minRawId = row.rawContactId;
            }
            if (pIgnore != null && !pIgnore.isEmpty()
                    && pIgnore.contains(row.rawContactId)) {
                continue;
            }
            mapPhotoVer.put(row.rawContactId, row.photoVersion);
        }

        // One range query covers all rows. Ids inside the range that are not in the list are
        // dropped by the map check below.
        Cursor cursor = pResolver.query(Data.CONTENT_URI,
                PHOTO_VERSIONS_PROJECTION,
                PHOTO_VERSION_SELECTION,
                new String[] {
                        String.valueOf(minRawId), String.valueOf(maxRawId)
                },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int mRawId = cursor.getInt(1);
                int mPhotoVer = cursor.getInt(0);
                // Only ids already present with a non-negative value are overwritten. Example:
                // list ids 5 and 9, with 9 ignored, query range 5..9; a photo row for 5 with
                // version 4 sets 5 to 4, while rows for 7 and 9 are skipped. If a raw contact has
                // several photo rows, the last one read wins.
                if (mapPhotoVer.get(mRawId, -1) >= 0) {
                    mapPhotoVer.put(mRawId, mPhotoVer);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Rows without a photo row in the provider keep the version they came in with, because the
        // map still holds that value.
        for (ReplicaRow row : pList) {
            row.photoVersion = mapPhotoVer.get(row.rawContactId);
        }
        mapPhotoVer.clear();
    }

    /**
     * Refreshes version of each row from the raw contacts table. Rows in
     * pIgnore end up with version 0.
     */
    public static void readRawVersions(ContentResolver pResolver, List<ReplicaRow> pList,
            Set<Integer> pIgnore) {
        if (pList == null || pList.isEmpty()) {
            return;
        }

        // Same scheme as readPhotoVersions, applied to the raw contact version: ignored ids are
        // never put in the map, so they read back as 0.
        SparseIntArray mapVersion = new SparseIntArray();
        int maxRawId = 0;
        int minRawId = Integer.MAX_VALUE;
        for (ReplicaRow row : pList) {
            if (row.rawContactId > maxRawId) {
                maxRawId = row.rawContactId;
            }
            if (row.rawContactId < minRawId) {
                minRawId = row.rawContactId;
            }
            if (pIgnore != null && !pIgnore.isEmpty()
                    && pIgnore.contains(row.rawContactId)) {
                continue;
            }
            mapVersion.put(row.rawContactId, row.version);
        }

        // Queries raw contacts in the inclusive id range with the columns id, then version;
        // deleted rows are not filtered out here.
        Cursor cursor = pResolver.query(RawContacts.CONTENT_URI,
                VERSIONS_PROJECTION,
                ID_RANGE_SELECTION,
                new String[] {
                        String.valueOf(minRawId), String.valueOf(maxRawId)
                },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int mRawId = cursor.getInt(0);
                int mVer = cursor.getInt(1);
                // Refreshes only ids that are already in the map with a non-negative value; ids
                // from the range that are not in the list are ignored.
                if (mapVersion.get(mRawId, -1) >= 0) {
                    mapVersion.put(mRawId, mVer);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        for (ReplicaRow row : pList) {
            row.version = mapVersion.get(row.rawContactId);
        }
        mapVersion.clear();
    }

    /**
     * Builds the same account and exclusion filter as readRowContactPartially. The only difference
     * is that needIncludeDeleted can drop the deleted condition. The count is read from the first
     * row of the _count column, and the result is 0 when there is no row.
     */
    public static int countSpecificAccContacts(Context context, AccountPlus pAccount,
            boolean needIncludeDeleted) {
        ContentResolver resolver = context.getContentResolver();
        StringBuilder condition = new StringBuilder();
        String[] selectionArgs = null;
        // A true term keeps the following " AND " clauses valid.
        condition.append(needIncludeDeleted ? "1 = 1 " : EXCLUDE_DELETED_SELECTION);
        if (EXCLUDE_TENCENT) {
            condition.append(" AND ").append(EXCLUDE_TENCENT_SELECTION);
        }
        if (EXCLUDE_CHATON) {
            condition.append(" AND ").append(EXCLUDE_CHATON_SELECTION);
        }
        if (EXCLUDE_FACEBOOK) {
            condition.append(" AND ").append(EXCLUDE_FACEBOOK_SELECTION);
        }
        if (EXCLUDE_TWITTER) {
            condition.append(" AND ").append(EXCLUDE_TWITTER_SELECTION);
        }
        if (pAccount != null) {
            if (StringUtils.isNotBlank(pAccount.type)) {
                condition.append(" AND ").append(READ_UNDER_ACCOUNT_SELECTION_NOT_NULL);
                selectionArgs = new String[] {
                        pAccount.type, pAccount.name
                };
            } else {
                condition.append(" AND ").append(READ_UNDER_ACCOUNT_SELECTION_NULL);
            }
        }
        Cursor contactsWithOneCloud = null;
        int count = 0;
        // Query exceptions propagate to the caller here, unlike in readRowContactPartially; the
        // finally block still closes the cursor.
        try {
            contactsWithOneCloud = resolver.query(RawContacts.CONTENT_URI,
                    PROJECTION_COUNT,
                    condition.toString(),
                    selectionArgs,
                    null);
            if (contactsWithOneCloud != null && contactsWithOneCloud.moveToFirst()) {
                count = contactsWithOneCloud.getInt(0);
            }
        } finally {
            if (contactsWithOneCloud != null) {
                contactsWithOneCloud.close();
            }
        }
        return count;
    }

    /**
     * Loads every data row of one raw contact and parses it into a VCard. The result is null when
     * the parser yields a null or empty map, or when the map has no entry for this id.
     */
    public static VCard querySingleContactData(Context context, long rawContcatId) {
        StringBuilder condition = new StringBuilder();
        condition.append(Data.RAW_CONTACT_ID);
        // The id is a long and is concatenated straight into the selection instead of being bound
        // as an argument.
        condition.append(" = ").append(rawContcatId);
        ContentResolver resolver = context.getContentResolver();
        Cursor rawCursor = null;
        Map<Long, VCard> vcardMap = null;
        try {
            rawCursor = resolver.query(Data.CONTENT_URI,
                    null,
                    condition.toString(),
                    null,
                    DEFAULT_DATA_SORT);
            vcardMap = VCardFactory.getsInstance().parseCursor2VCard(rawCursor);
        } finally {
            if (rawCursor != null) {
                rawCursor.close();
            }
        }
        // The long argument is boxed to Long for the lookup, so it matches keys the parser stores
        // as Long.
        return vcardMap != null && !vcardMap.isEmpty() ? vcardMap.get(rawContcatId) : null;
    }

    /**
     * Returns the photo blob of the first photo row as an in-memory stream, or null when there is
     * no row or the blob is null. The bytes are held in memory, so closing the cursor before
     * returning does not affect the stream.
     */
    public static InputStream queryRawContactPhotoStream(Context context, long rawContactId) {
        final Cursor cursor = queryRawContactPhoto(context, rawContactId);
        try {
            // moveToNext from the initial position lands on the first row, so only that row is
            // read.
            if (cursor != null && cursor.moveToNext()) {
                final byte[] data = cursor.getBlob(COL_IDX_PHOTO_DATA);
                if (data == null) {
                    return null;
                }
                return new ByteArrayInputStream(data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The caller owns the returned cursor and must close it; queryRawContactPhotoStream does this
     * in its finally block.
     */
    public static Cursor queryRawContactPhoto(Context context, long rawContactId) {
        ContentResolver resolver = context.getContentResolver();
        final Uri uri = Data.CONTENT_URI;
        return resolver.query(uri, PHOTO_BYTE_PROJECTION,
                SELECTION_PHOTO, new String[] {
                    String.valueOf(rawContactId)
                }, null);
    }

    /**
     * For each raw id in deleteHasPhotoRawIdSet, looks for another raw contact in the account with
     * the same content signature. The target must not be in deleteRawIdSet and must have no photo
     * row. Sources with no match are left out of the result, and two sources may map to the same
     * target.
     */
    public static Map<Integer, Integer> computeMigrateMap(Context context,
            AccountPlus pAccount,
            HashSet<Integer> deleteHasPhotoRawIdSet, HashSet<Integer> deleteRawIdSet) {

        Map<Integer, Integer> migrateMap = new HashMap<Integer, Integer>();
        // Both lookups are computed once and reused for every source id, so the cost is two
        // provider scans plus one pass over the signatures per source.
        Map<Integer, String> rawId2Sign = computeContactsSignature(context, pAccount);
        Set<Integer> noPhotoRawIds = collectNoPhotoRawIDs(context);
        for (Integer fromRowId : deleteHasPhotoRawIdSet) {
            int toRawID = computeMigrateMap(
                    fromRowId, deleteRawIdSet, rawId2Sign, noPhotoRawIds);
            if (toRawID > 0) {
                migrateMap.put(fromRowId, toRawID);
            }
        }
        return migrateMap;
    }

    /**
     * Returns the first qualifying raw id, or 0 when none qualifies. The iteration order of the
     * HashMap decides which match wins when several exist. A source with no signature, an empty or
     * missing entry, never migrates. The source cannot match itself if it has a photo row, because
     * noPhotoRawIds holds only ids without one.
     */
    private static int computeMigrateMap(int fromRawId,
            Set<Integer> deleteRawIdSet,
            Map<Integer, String> rawId2Sign, Set<Integer> noPhotoRawIds) {
        String sign = rawId2Sign.get(fromRawId);
        if (!TextUtils.isEmpty(sign)) {
            for (Map.Entry<Integer, String> entry : rawId2Sign.entrySet()) {
                int toRawID = entry.getKey();
                String toSign = entry.getValue();
                if (sign.equals(toSign) && !deleteRawIdSet.contains(toRawID)
                        && noPhotoRawIds.contains(toRawID)) {
                    return toRawID;
                }
            }
        }
        return 0;
    }

    // raw contact ids
    private static final String[] PROJECTION_RAW_ID = new String[] {
        RawContacts._ID // 0
    };

    // raw contact ids of data rows
    private static final String[] PROJECTION_RAW_CONTACT_ID = new String[] {
        Data.RAW_CONTACT_ID // 0
    };

    /**
     * Returns the ids of non-deleted raw contacts from every account that have no photo data row
     * at all. A photo row with a null blob still counts as having a photo here, unlike in
     * findPhotoNeededRawIds.
     */
    private static Set<Integer> collectNoPhotoRawIDs(Context context) {
        ContentResolver cr = context.getContentResolver();

        Set<Integer> rawIDs = new HashSet<Integer>();

        // move all raw contact's ids to rawIDs
        Cursor cursor = cr.query(RawContacts.CONTENT_URI,
            PROJECTION_RAW_ID,
            "deleted=0", null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    rawIDs.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // remove all raw contact's ids which has photo from rawIDs
        cursor = cr.query(Data.CONTENT_URI,
            PROJECTION_RAW_CONTACT_ID, Data.MIMETYPE + "=? ",
            new String[] {
                    Photo.CONTENT_ITEM_TYPE
            }, Data.RAW_CONTACT_ID);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Ids of deleted raw contacts or unknown ids may also come back from this
                    // query; removing an id that is not in the set has no effect.
                    rawIDs.remove(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rawIDs;
    }

    /**
     * Maps each non-deleted raw id of the account to an MD5 signature of its name, phones and
     * emails. Contacts with none of these rows keep the empty string, which computeMigrateMap
     * treats as no signature. A null account falls back to the default phone account.
     */
    private static Map<Integer, String> computeContactsSignature(Context context,
            AccountPlus pAccount) {
        Map<Integer, String> rawId2Sign = new HashMap<Integer, String>();
        ContentResolver cr = context.getContentResolver();

        if (pAccount == null) {
            pAccount = ContactsSyncUtils.getDefaultPhoneAccount(context);
        }

        // trim rawId2Sign to include only no deleted records of current account
        Cursor cursor = cr.query(RawContacts.CONTENT_URI,
                PROJECTION_RAW_ID,
                "deleted=0 AND account_type=?  AND account_name=?",
                new String[] {
                        pAccount.type, pAccount.name
                },
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The empty string marks an id as wanted; it is replaced once a signature is
                    // computed for that id.
                    rawId2Sign.put(cursor.getInt(0), "");
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final String SELECTION_SIGNATURE_DATA = Data.MIMETYPE + "=? "
                + " OR " + Data.MIMETYPE + "=? "
                + " OR " + Data.MIMETYPE + "=? ";

        final String[] SELECTION_ARGS_SIGNATURE_DATA = {
                StructuredName.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE
        };

        // sign data
        int raw_id = 0;
        String displayName = "", firstName = "", lastName = "";
        TreeSet<String> phoneList = new TreeSet<String>();
        TreeSet<String> emailList = new TreeSet<String>();

        // Rows of one raw contact must be adjacent for the grouping below.
        final String SIGNATURE_SORT = Data.RAW_CONTACT_ID;

        // Reads name, phone and email rows of every account; rows of unwanted raw contacts are
        // skipped inside the loop.
        cursor = cr.query(
                Data.CONTENT_URI,
                null,
                SELECTION_SIGNATURE_DATA,
                SELECTION_ARGS_SIGNATURE_DATA,
                SIGNATURE_SORT);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int idxRawId = cursor
                        .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                final int idxMimeType = cursor
                        .getColumnIndex(ContactsContract.Data.MIMETYPE);
                final int idxDisplayName = cursor
                        .getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME);
                final int idxFirstName = cursor
                        .getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME);
                final int idxLastName = cursor
                        .getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME);
                final int idxPhone = cursor
                        .getColumnIndex(CommonDataKinds.Phone.NUMBER);
                final int idxEmail = cursor
                        .getColumnIndex(CommonDataKinds.Email.DATA);

                do {
                    int nRawId = cursor.getInt(idxRawId);
                    // In a do-while, continue still goes through the moveToNext condition, so
                    // skipping a row does not stall the loop.
                    if (!rawId2Sign.containsKey(nRawId)) {
                        continue; // NOT contain in interesting list
                    }

                    // A new raw id closes the previous group: its signature is stored, then the
                    // accumulators are reset. Example: rows 4,4,7 store the sign for 4 when the
                    // first 7 row arrives, and the sign for 7 is stored after the loop.
                    if (nRawId != raw_id) {
                        if (raw_id > 0) {
                            String sign = computeSign(
                                    displayName, firstName, lastName, phoneList, emailList);
                            if (sign != null) {
                                rawId2Sign.put(raw_id, sign);
                            }
                        }

                        raw_id = nRawId; // reset to compute
                        displayName = firstName = lastName = "";
                        phoneList.clear();
                        emailList.clear();
                    }

                    String mimeType = cursor.getString(idxMimeType);
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // If a contact has several name rows, the last one read replaces the
                        // earlier values.
                        displayName = cursor.getString(idxDisplayName);
                        firstName = cursor.getString(idxFirstName);
                        lastName = cursor.getString(idxLastName);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String phone = cursor.getString(idxPhone);
                        if (phone != null) {
                            phoneList.add(phone);
                        }
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String email = cursor.getString(idxEmail);
                        if (email != null) {
                            emailList.add(email);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The last group has no following id to trigger the flush, so its signature is stored
        // here.
        if (raw_id > 0) {
            String sign = computeSign(displayName, firstName, lastName, phoneList, emailList);
            if (sign != null) {
                rawId2Sign.put(raw_id, sign);
            }
        }

        phoneList.clear();
        emailList.clear();
        return rawId2Sign;
    }

    /**
     * Computes MD5 digests as lowercase hexadecimal strings; used only to turn the signature text
     * into a fixed-length key.
     */
    public static class MD5 {
        /**
         * Used building output as Hex.
         */
        private static final char[] DIGITS = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        /**
         * Returns an MD5 MessageDigest.
         */
        private static MessageDigest getMd5Digest() {
            // getInstance returns a new digest object on each call, so calls from different
            // threads share no digest state.
            try {
                return MessageDigest.getInstance("MD5");
            } catch (final NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Converts an array of bytes into an array of characters representing the
         * hexadecimal values of each byte in order. The returned array will be double
         * the length of the passed array, as it takes two characters to represent any
         * given byte.
         * 
         * @param data a byte[] to convert to Hex characters
         * @return A char[] containing hexadecimal characters
         */
        private static char[] encodeHex(byte[] data) {
            // Example: byte 0xAB gives 'a' from the high nibble and 'b' from the low nibble.
            // Masking with 0xF0 before the unsigned shift discards the sign extension of a
            // negative byte.
            final int l = data.length;
            final char[] out = new char[l << 1];
            // two characters form the hex value.
            for (int i = 0, j = 0; i < l; i++) {
                out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
                out[j++] = DIGITS[0x0F & data[i]];
            }
            return out;
        }

        /**
         * Calculates the MD5 digest and returns it as a lower-case hex string.
         * 
         * @param data Data to digest
         * @return MD5 digest in hex
         */
        public static String encode(byte[] data) {
            // A 16-byte MD5 digest becomes a 32-character string.
            return new String(encodeHex(getMd5Digest().digest(data)));
        }
    }

    /**
     * Builds text from a name followed by the phones and then the emails, each on its own line,
     * and hashes it. Sorted sets make the order of data rows irrelevant and collapse duplicates.
     * The result is null only if encoding fails.
     */
    private static String computeSign(String displayName, String firstName, String lastName,
            TreeSet<String> phones, TreeSet<String> emails) {
        // Falls back to the family name followed by the given name with no separator, so family
        // "B" and given "A" give "BA".
        if (displayName == null || displayName.length() == 0) {
            displayName = (lastName == null ? "" : lastName)
                    + (firstName == null ? "" : firstName);
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(displayName);
        if (phones != null) {
            // Example: phones {"111", "222"} with name "N" give "N\n222\n111", because the
            // iteration runs in descending order.
            for (Iterator<String> iter = phones.descendingIterator(); iter.hasNext();) {
                buffer.append("\n");
                buffer.append(iter.next());
            }
        }
        if (emails != null) {
            for (Iterator<String> iter = emails.descendingIterator(); iter.hasNext();) {
                buffer.append("\n");
                buffer.append(iter.next());
            }
        }

        String sign = null;
        try {
            // getBytes with a charset name declares a checked encoding exception, which is why
            // this call is wrapped. A name row whose fields are all empty and that has no phones
            // or emails still produces a signature, shared by every such contact.
            sign = MD5.encode(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        }
        return sign;
    }

    /**
     * Copies each photo row of fromRawId into a new data row under toRawId, taking the photo file
     * id and the blob. Rows are inserted one at a time, and a failure is logged, so rows already
     * inserted stay in place. The source rows are not removed.
     */
    public static void migratePhoto(Context context, int fromRawId, int toRawId) {
        ContentResolver cr = context.getContentResolver();
        final String selection = Data.RAW_CONTACT_ID + " = ?  AND " + Data.MIMETYPE + "=?";
        final String[] selectArgs = new String[] {
                String.valueOf(fromRawId), Photo.CONTENT_ITEM_TYPE
        };

        final String[] projection = new String[] {
                Photo.PHOTO_FILE_ID, Photo.PHOTO
        };
        final int photoFileIDIndex = 0;
        final int photoIndex = 1;
        Cursor cursor = null;
        try {
            cursor = cr.query(Data.CONTENT_URI, projection, selection, selectArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    // The file id is copied as a string; a null value is stored as null in the new
                    // row.
                    values.put(Photo.PHOTO_FILE_ID, cursor.getString(photoFileIDIndex));
                    values.put(Photo.PHOTO, cursor.getBlob(photoIndex));
                    values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                    // The mime type and raw contact id must be set for the provider to attach the
                    // new row to the target as a photo.
                    values.put(Data.RAW_CONTACT_ID, toRawId);
                    cr.insert(Data.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
