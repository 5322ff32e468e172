/*
 * Models the reply to an SMS backup: an array of per-item status codes and one errors flag for the
 * whole batch.
 */
package com.samsung.multidevicecloud.contactssync.http.module.resp;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;

public class SmsBackupResp extends BaseResp {
    private SmsBackupRespItems[] items;
    private boolean errors;

    public void setItems(SmsBackupRespItems[] items) {
        this.items = items;
    }

    public SmsBackupRespItems[] getItems() {
        return items;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }


    /**
     * Plain boolean getter; the field is false when it has never been set.
     */
    public boolean getErrors() {
        return errors;
    }

    public static class SmsBackupRespItems {
        private int status;

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
