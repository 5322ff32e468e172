/*
 * Declares contact sync, paging, count, photo upload and lookup-key requests, plus the server-time
 * request that drives request signing.
 */
package com.samsung.multidevicecloud.contactssync.http.api;

import com.samsung.multidevicecloud.contactssync.http.module.req.SyncContactReq;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SyncContactResp;
import com.samsung.multidevicecloud.contactssync.tasks.SyncContactsProcedure;
import com.taobao.django.client.io.TransferredListener;

import java.util.List;
import java.util.Map;

/**
 * SyncServiceClient.getSyncContactApi lazily builds SyncContactsApiImpl on the shared connection
 * manager.
 */
public interface SyncContactsApi {
    public SyncContactResp reqSyncContacts(SyncContactReq req);
    public SyncContactResp reqContacts(int from);
    public SyncContactResp reqContactsCount();
    public SyncContactResp reqNextContacts(String augment);
    /**
     * HttpConnectionManager stores this value as its signing time; only a positive result starts
     * the minute timer or replaces the time after code 4010.
     */
    public long reqServerTime();
    Map<Long, String> uploadRawContactPhotos(List<Long> rawContactsFailedList, SyncContactsProcedure syncTask);
    public Map<Long, String> uploadContactPhotos(List<Long> contactsFailedList, TransferredListener progressListener);
    public int updateLookupKey(Map<String, String> lookupKeyMap);

}
