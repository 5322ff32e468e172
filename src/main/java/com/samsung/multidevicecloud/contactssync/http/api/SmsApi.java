/*
 * Declares SMS listing, per-thread listing, deletion, backup and search requests;
 * SyncServiceClient.getSmsApi lazily builds SmsApiImpl on the shared connection manager.
 */
package com.samsung.multidevicecloud.contactssync.http.api;

import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsBackupResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;

import java.util.ArrayList;
import java.util.List;

public interface SmsApi {
    /**
     * Takes page and count together with a time value, the same parameters reqRecords takes in a
     * different order.
     */
    public SmsListResp reqSmsList(int page, int count, long time);

    /**
     * Lists one thread's messages by threadId, the same key deleteSmsChatterList takes.
     */
    public SmsChatterListResp reqSmsChatterList(String augment, int count, long time, String threadId);
    /**
     * 彻底删除指定联系人的短信
     */
    public boolean deleteSmsChatterList(String threadId, ArrayList<String> ids);
    /**
     * 彻底删除列表短信
     */
    public boolean deleteSmsList(ArrayList<String> ids);
    /**
     * 上传短信
     */
    public SmsBackupResp reqBackupSms(List<SmsItem> list);

    /**
     * Returns the same response type as reqSmsList.
     */
    public SmsListResp searchSms(String key);
}
