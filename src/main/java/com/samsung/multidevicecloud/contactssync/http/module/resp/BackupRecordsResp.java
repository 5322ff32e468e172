package com.samsung.multidevicecloud.contactssync.http.module.resp;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;

/**
 * Reply to a call-record upload: one item per uploaded record, in request order, and a single
 * errors flag for the whole batch (same shape as SmsBackupResp).
 */
public class BackupRecordsResp extends BaseResp {
    private BackupRecordRespItems[] items;
    private boolean errors;

    public BackupRecordRespItems[] getItems() {
        return items;
    }

    public boolean isErrors() {
        return errors;
    }

    /**
     * status is 200 for a stored record.
     */
    public static class BackupRecordRespItems {
        private int status;

        public int getStatus() {
            return status;
        }
    }
}
