/*
 * Static helpers for contact sync. The phone's default contacts account is found by inserting a
 * probe raw contact, reading the account it was given and deleting it, then cached in a static
 * field and in the "contacts_sync_global" preferences. Other helpers build ContactsContract URIs
 * carrying caller_is_syncadapter and account filters, reset sync state and tokens through
 * Preferences and ReplicaAgent, and make sync keys, divide and read the network type.
 * initContactSync relies on setFirstContactsSync(true), which clears the request time and all
 * replicas before storing the flag.
 */
package com.samsung.multidevicecloud.contactssync.utils;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nornevik.lib.AppInitializer;
import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.Preferences;
import com.samsung.multidevicecloud.contactssync.manager.ReplicaAgent;
import com.taobao.django.client.util.MD5Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

public class ContactsSyncUtils {
    /**
     * 缓存手机默认账号
     */
    private static AccountPlus sPhoneAccount = null;

    /**
     * 获取本地手机默认账号：设备本地联系人随意插入或更新一个联系人，确定所插入的联系人的账号，即手机的默认账号，缓存到sharedPreferences中
     *
     * @param context
     * @return AccountPlus 本地手机默认账号
     */
    public static synchronized AccountPlus getDefaultPhoneAccount(Context context)
    {
        // After the first call the account comes from this in-memory cache; the method is
        // synchronized, so concurrent first callers cannot both run the probe below.
        if (sPhoneAccount ==null)
        {
            SharedPreferences sp = context.getSharedPreferences("contacts_sync_global", Context.MODE_PRIVATE);
            String type = sp.getString("phone_acc_type", null);
            String account = sp.getString("phone_acc_name", null);
            // The probe runs only when either stored key is missing; with both present, the stored
            // pair builds the cached account directly.
            if ((type == null) || (account == null)) {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();

                // Empty values set no account columns, so the account recorded for the new raw
                // contact is the provider's own choice; parseId takes the trailing numeric id from
                // the returned URI.
                Uri uri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                long id = ContentUris.parseId(uri);

                values.clear();
                values.put("mimetype", "vnd.android.cursor.item/name");
                values.put("raw_contact_id", Long.valueOf(id));
                values.put("data2", "TestGiven");
                values.put("data3", "TestFamily");
                cr.insert(ContactsContract.Data.CONTENT_URI, values);

                values.clear();
                values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                values.put("raw_contact_id", Long.valueOf(id));
                values.put("data1", "0571-88888888");
                cr.insert(ContactsContract.Data.CONTENT_URI, values);

                // This URI is used both to read the probe's account columns and then to delete the
                // probe.
                Uri.Builder builder = ContentUris.appendId(
                        ContactsContract.RawContacts.CONTENT_URI.buildUpon(), id);
                Uri newContactUri = builder.build();
                Cursor cursor = null;
                try {
                    cursor = cr.query(newContactUri, new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME }, null, null, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        // Indexes follow the projection order: 0 is ACCOUNT_TYPE, 1 is
                        // ACCOUNT_NAME.
                        type = cursor.getString(0);
                        account = cursor.getString(1);
                    }
                    // This runs even when the cursor is null or empty, in which case the values
                    // left from the preference read are stored.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("phone_acc_type", type);
                    editor.putString("phone_acc_name", account);
                    editor.apply();
                } catch (Exception e) {}finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Removes the probe raw contact once its account has been read; it sits outside
                // the try, so an exception here reaches the caller.
                cr.delete(newContactUri, null, null);
            }
            // Cached for the process lifetime; if the probe found no row the fields may be null,
            // and later calls return this same object without probing again.
            sPhoneAccount = new AccountPlus(type, account);

        }
        return sPhoneAccount;
    }

    /**
     * Inserts a Settings row for the account with UNGROUPED_VISIBLE true, through a URI marked as
     * coming from a sync adapter.
     */
    public static void setUngroupedVisible(Account account, ContentResolver cr) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        cv.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
        cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, Boolean.valueOf(true));
        Uri settingsUri = addCallerIsSyncAdapterParameter(ContactsContract.Settings.CONTENT_URI);
        cr.insert(settingsUri, cv);
    }

    public static String caclSyncKey(){
        // Each call hashes a fresh random UUID, so the key is not derived from any sync state.
        String uuid = UUID.randomUUID().toString();
        String synckey = MD5Utils.getMD5String(uuid);
        return synckey;
    }

    /**
     * 添加SYNC操作标志
     * @param uri
     * @return 属性添加后的Uri
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * 根据账户信息和uri参数, 添加过滤参数
     * @param uri
     * @param account
     * @return 添加过滤条件后的uri
     */
    public static Uri addQueryParameters(Uri uri, Account account) {
        // A null account returns the URI untouched, without the caller_is_syncadapter flag as
        // well; otherwise name, type and the flag are appended.
        return (account != null) ? (uri.buildUpon()
                .appendQueryParameter("account_name", account.name)
                .appendQueryParameter("account_type", account.type).appendQueryParameter("caller_is_syncadapter", "true").build()) : uri;
    }
    /**
     * Returns sync to its first-run state and blanks both tokens, with the overdue time reset to
     * 0.
     */
    public static void initContactSync(Context context){
        setFirstContactsSync(context,true);
        Preferences.getPreferences(context).setAccessToken("");
        Preferences.getPreferences(context).setRefreshToken("");
        Preferences.getPreferences(context).setAccessTokenOverdueTime(0L);
    }
    public static void setFirstContactsSync(Context context, boolean bFirstSync) {
        // Only true clears the request time and every replica; false just stores the flag.
        if (bFirstSync)
        {
            Preferences.getPreferences(context).setRequestAt("");
            ReplicaAgent.clearAllReplica(context);
        }
        Preferences.getPreferences(context).setFirstContactsSync(bFirstSync);
    }
    public static boolean isFirstContactsSync(Context context) {
        return Preferences.getPreferences(context).isFirstContactsSync();
    }
    public static void setSid(Context context,String sid) {
        Preferences.getPreferences(context).setSid(sid);
    }
    public static String getSid(Context context){
        return AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getSid();
    }
    public static void setUid(Context context,String uid) {
        Preferences.getPreferences(context).setUid(uid);
    }
    public static String getUid(Context context){
        return AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUid();
    }

    public static void setAutoSyncContacts(Context context, boolean bAutoSyncContacts,String accountType) {
        Preferences.getPreferences(context).setAutoSyncContacts(bAutoSyncContacts);
    }
    public static boolean isAutoSyncContacts(Context context) {
        return Preferences.getPreferences(context).isAutoSyncContacts();
    }

    /**
     * 设置上次联系人的同步类型
     * @param pContext
     * @param pType
     */
    public static int setPrevSyncType(final Context pContext,final int pType){

        return Preferences.getPreferences(pContext).setPrevSyncType(pType);
    }

    /**
     * 获取上次联系人的同步类型
     * @param pContext
     */
    public static int getPrevSyncType(final Context pContext){
        return Preferences.getPreferences(pContext).getPrevSyncType();
    }

    /**
     *
     * @param dividend 被除数
     * @param divisor 除数
     * @return 除法运算 的结果,(divisor!= 0)&&(dividend != 0) 否则结果为0
     */
    public static BigDecimal divide(int dividend, int divisor){
        // If either operand is zero the result is BigDecimal.ZERO with scale 0, so divide never
        // runs with a zero divisor.
        BigDecimal result = BigDecimal.ZERO;
        if(divisor != 0 && dividend != 0){
            BigDecimal b1 = new BigDecimal(divisor);

            BigDecimal b2 = new BigDecimal(dividend);

            // Five decimal places, rounded half up: 1/3 gives 0.33333 and 2/3 gives 0.66667.
            result = b2.divide(b1, 5, RoundingMode.HALF_UP);
        }
        return result;
    }
    /**
     * wifi是否已连接
     * @param pContext
     * @return
     */
    public static boolean isWifiConnected(final Context pContext){
        ConnectivityManager connManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks up the Wi-Fi network only; isConnected is true when it can carry data, not merely
        // when it is available.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    /**
     *
     * @param pContext
     * @return 联系人的同步网络类型: 1 为wifi, 2 为移动网络(默认)
     */
    public static int getCurrentSyncType(final Context pContext){
        // 2 stays whenever Wi-Fi is not connected, including when no network is up at all.
        int type = 2;
        if(isWifiConnected(pContext)){

            type  = 1;
        }
        return type;
    }
}
