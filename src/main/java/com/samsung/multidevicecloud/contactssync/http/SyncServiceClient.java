/*
 * Provides one shared client for the sync service, handing out lazily built API objects that all
 * use the same HttpConnectionManager. Creating the client creates that manager, whose background
 * thread calls back through getInstance for the contacts API to fetch the server time.
 */
package com.samsung.multidevicecloud.contactssync.http;

import android.content.Context;

import com.nornevik.lib.NorneVikApp;
import com.samsung.multidevicecloud.contactssync.http.api.AccountTokenApi;
import com.samsung.multidevicecloud.contactssync.http.api.RecordsApi;
import com.samsung.multidevicecloud.contactssync.http.api.SmsApi;
import com.samsung.multidevicecloud.contactssync.http.api.SyncContactsApi;
import com.samsung.multidevicecloud.contactssync.http.impl.AccountTokenApiImpl;
import com.samsung.multidevicecloud.contactssync.http.impl.RecordsApiImpl;
import com.samsung.multidevicecloud.contactssync.http.impl.SmsApiImpl;
import com.samsung.multidevicecloud.contactssync.http.impl.SyncContactsApiImpl;

public class SyncServiceClient {
    private static SyncServiceClient mHttpClient = null;
    private HttpConnectionManager connectionManager;
    protected Context mContext;
    // api
    private static SyncContactsApi syncContactApi;
    private static AccountTokenApi accountApi;
    private static SmsApi sSmsApi;
    private static RecordsApi recordsApi;

    /**
     * Creating the connection manager here also starts its server-time thread.
     */
    public SyncServiceClient(Context context) {
        mContext = context;
        connectionManager = new HttpConnectionManager(context);
    }

    /**
     * The context argument is ignored; the application context from NorneVikApp is used instead.
     * Because this method is static and synchronized, the manager's background thread waits here
     * until construction finishes.
     */
    public static synchronized SyncServiceClient getInstance(Context context) {
        if (mHttpClient == null) {
            mHttpClient = new SyncServiceClient(NorneVikApp.getInstance().getApplicationContext());
        }
        return mHttpClient;
    }

    /**
     * The API fields are static, so the first instance to create each one decides which connection
     * manager it uses.
     */
    public synchronized AccountTokenApi getAccountApi() {
        if (accountApi == null) {
            accountApi = new AccountTokenApiImpl(mContext, connectionManager);
        }
        return accountApi;
    }

    public synchronized SyncContactsApi getSyncContactApi() {
        if (syncContactApi == null) {
            syncContactApi = new SyncContactsApiImpl(mContext, connectionManager);
        }
        return syncContactApi;
    }
    public synchronized SmsApi getSmsApi(){
        if (sSmsApi == null){
            sSmsApi = new SmsApiImpl(mContext,connectionManager);
        }
        return sSmsApi;
    }
    public synchronized RecordsApi getRecordsApi(){
        if (recordsApi == null){
            recordsApi = new RecordsApiImpl(mContext,connectionManager);
        }
        return recordsApi;
    }
}
