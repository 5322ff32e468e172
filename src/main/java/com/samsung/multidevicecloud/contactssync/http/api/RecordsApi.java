/*
 * Declares the record list, delete and backup requests; SyncServiceClient.getRecordsApi lazily
 * builds RecordsApiImpl with the shared connection manager.
 */
package com.samsung.multidevicecloud.contactssync.http.api;

import com.samsung.multidevicecloud.contactssync.http.module.req.BackupRecordsReq;
import com.samsung.multidevicecloud.contactssync.http.module.resp.BackupRecordsResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;

import java.util.ArrayList;

/**
 * Every implementation built by SyncServiceClient sends requests through the shared signed-header
 * path.
 */
public interface RecordsApi {
    /**
     * 请求记录列表
     */
    public ReqRecordsResp reqRecords(String recordType, int page, long time, int count);

    /**
     * 删除记录
     */
    public int reqDelRecords(ArrayList<String> list);

    /**
     * 备份记录
     */
    public BackupRecordsResp reqBackupRecords(ArrayList<BackupRecordsReq> list);

}
