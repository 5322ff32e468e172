/*
 * Reads and writes the tokens, session and user ids, first-sync and auto-sync flags, last sync
 * time and previous-sync network type in the app's default SharedPreferences. Each value has a
 * getter and a setter that share one editor. Most setters commit synchronously, while
 * setPrevSyncType applies asynchronously and returns the value it replaces. Getters fall back to
 * fixed defaults when a key is absent.
 */
package com.samsung.multidevicecloud.contactssync.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
    private final String PREFERENCE_ACCESS_TOKEN = "access_token";

    private final String PREFERENCE_REFRESH_TOKEN = "refresh_token";

    private final String PREFERENCE_REQUEST_AT = "request_at";

    private final String PREFERENCE_ACCESS_TOKEN_OVERDUE_TIME = "access_token_overdue_time";

    private final String PREFERENCE_FIRST_SYNC = "first_sync";

    private final String PREFERENCE_SESSION_ID = "session_id";

    private final String PREFERENCE_UID = "uid";

    private final String PREFERENCE_AUTO_SYNC_CONTACTS = "auto_sync_contacts";

    private final String PREFERENCE_CONTACTS_SYNC_LAST_TIME = "contacts_sync_last_time";

    /**
     * Cached instance made by the first getPreferences call; contexts passed in later calls are
     * ignored.
     */
    private static Preferences mPreferences = null;
    private SharedPreferences mPref;
    /**
     * Created once in the constructor and reused by every setter, so each put is written by that
     * setter's own commit or apply.
     */
    private SharedPreferences.Editor mEditor;
    private static final String WIFI_PRESYNC = "previous_sync_wifi";

    public Preferences(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPref.edit();
    }

    /**
     * The public constructor also allows separate instances, and these read and write the same
     * default preferences file.
     */
    public static Preferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = new Preferences(context);
        }
        return mPreferences;
    }

    public void setAccessToken(String accessToken) {
        mEditor.putString(PREFERENCE_ACCESS_TOKEN, accessToken);
        // commit writes to disk before returning, so a getter called afterwards on any instance
        // sees the new token.
        mEditor.commit();
    }

    public String getAccessToken() {
        return mPref.getString(PREFERENCE_ACCESS_TOKEN, "");
    }

    public void setRefreshToken(String refreshToken) {
        mEditor.putString(PREFERENCE_REFRESH_TOKEN, refreshToken);
        mEditor.commit();
    }

    public String getRefreshToken() {
        return mPref.getString(PREFERENCE_REFRESH_TOKEN, "");
    }

    public void setRequestAt(String requestAt) {
        mEditor.putString(PREFERENCE_REQUEST_AT, requestAt);
        mEditor.commit();
    }

    public String getRequestAt() {
        return mPref.getString(PREFERENCE_REQUEST_AT, "");
    }

    public void setAccessTokenOverdueTime(long overdueTime) {
        mEditor.putLong(PREFERENCE_ACCESS_TOKEN_OVERDUE_TIME, overdueTime);
        mEditor.commit();
    }

    public long getAccessTokenOverdueTime() {
        // 0 means no overdue time has been stored.
        return mPref.getLong(PREFERENCE_ACCESS_TOKEN_OVERDUE_TIME, 0);
    }

    public void setFirstContactsSync(boolean isFirstSync) {
        mEditor.putBoolean(PREFERENCE_FIRST_SYNC, isFirstSync);
        mEditor.commit();
    }

    public boolean isFirstContactsSync() {
        // Defaults to true, so a device with no stored flag is treated as needing its first sync
        // until the flag is set to false.
        return mPref.getBoolean(PREFERENCE_FIRST_SYNC, true);
    }

    public String getSid() {
        return mPref.getString(PREFERENCE_SESSION_ID, "");
    }

    public void setSid(String sid) {
        mEditor.putString(PREFERENCE_SESSION_ID, sid);
        mEditor.commit();
    }

    public String getUid() {
        return mPref.getString(PREFERENCE_UID, "");
    }

    public void setUid(String uid) {
        mEditor.putString(PREFERENCE_UID, uid);
        mEditor.commit();
    }

    public void setAutoSyncContacts(boolean isSyncContacts) {
        mEditor.putBoolean(PREFERENCE_AUTO_SYNC_CONTACTS, isSyncContacts);
        mEditor.commit();
    }

    public boolean isAutoSyncContacts() {
        // Auto sync stays off until it is turned on.
        return mPref.getBoolean(PREFERENCE_AUTO_SYNC_CONTACTS, false);
    }

    public long getContactsSyncLastTime() {
        return mPref.getLong(PREFERENCE_CONTACTS_SYNC_LAST_TIME, 0);
    }

    public void setContactsSyncLastTime(long time) {
        mEditor.putLong(PREFERENCE_CONTACTS_SYNC_LAST_TIME, time);
        mEditor.commit();
    }

    /**
     * Reads the old value before writing so the caller can compare networks. Example: with WIFI
     * (1) stored, a call with NOT_WIFI (2) stores 2 and returns 1. With nothing stored it returns
     * NO_PREV (0).
     */
    public int setPrevSyncType(int pType) {
        int ret = mPref.getInt(WIFI_PRESYNC, PreSyncNetworkType.NO_PREV);
        mEditor.putInt(WIFI_PRESYNC, pType);
        // apply writes to disk in the background but updates the in-memory value at once, so
        // getPrevSyncType called right after sees pType.
        mEditor.apply();
        return ret;
    }

    public int getPrevSyncType() {
        return mPref.getInt(WIFI_PRESYNC, PreSyncNetworkType.NO_PREV);
    }

}
