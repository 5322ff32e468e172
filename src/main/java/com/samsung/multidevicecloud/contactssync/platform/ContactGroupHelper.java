/*
 * Caches contact groups from the ContactsContract Groups table as id-to-title and title-to-id
 * maps, and creates a group when a title is missing. loadContactGroup stores the Context and
 * refills both maps. insertContactGroup reloads through that stored Context, so loadContactGroup
 * must be called first. The single shared instance from getInstance holds the cache.
 */
package com.samsung.multidevicecloud.contactssync.platform;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ContactGroupHelper {
    public static final String TAG = "ContactGroupHelper";
    public static final String GROUP_VCARD_TAG = "X-GROUP";
    private static ContactGroupHelper sInstance;

    private Context mContext;

    private ContactGroupHelper() {
    }

    public static ContactGroupHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ContactGroupHelper();
        }
        return sInstance;
    }

    private Map<Long, String> mGroupIdsNames = new HashMap<>();
    private Map<String, Long> mGroupNamesIds = new HashMap<>();

    public void loadContactGroup(Context pContext) {
        mContext = pContext;
        mGroupIdsNames.clear();
        mGroupNamesIds.clear();

        Cursor groupCursor = pContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, null, null, null);
        if (groupCursor != null && groupCursor.moveToFirst()) {
            do {
                long id = groupCursor.getLong(0);
                String name = groupCursor.getString(1);
                mGroupIdsNames.put(id, name);
                // When two groups share a title, the later row overwrites the title entry, so
                // getGroupId returns the id read last.
                mGroupNamesIds.put(name, id);
                Log.d(TAG, "get:" + id + "/" + name);
            } while (groupCursor.moveToNext());
        }
        if (groupCursor != null) {
            groupCursor.close();
        }
    }

    public String getGroupName(long pId) {
        return mGroupIdsNames.get(pId);
    }

    public long getGroupId(String pName) {
        Long id = mGroupNamesIds.get(pName);
        // -1 marks an unknown title; insertContactGroup treats it as the signal to create the
        // group.
        return id != null ? id : -1;
    }

    public long insertContactGroup(String pName) {
        // Reloading first means a group added since the last load is found rather than inserted a
        // second time.
        loadContactGroup(mContext);
        long id = getGroupId(pName);
        Log.d(TAG, "put:" + id + "/" + pName);
        if (-1 == id) {
            ContentValues groupValues = new ContentValues();
            groupValues.put(ContactsContract.Groups.TITLE, pName);
            Uri uri = mContext.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, groupValues);
            // The new row's id is parsed from the URI returned by the insert. Both maps are
            // updated so lookups see the group without another reload.
            id = ContentUris.parseId(uri);
            mGroupIdsNames.put(id, pName);
            mGroupNamesIds.put(pName, id);
        }
        return id;
    }
}
