/*
 * Holds one call-log entry for backup: the call type, when the call happened, how long it lasted,
 * and the caller's number, display name and avatar. It is a plain mutable bean with one getter and
 * one setter per field. No setter checks its input, so every value is kept exactly as given.
 */
package com.samsung.multidevicecloud.contactssync.http.module.req;

public class BackupRecordsReq {
    private int call_type;
    private String caller_avatar;
    /**
     * Stored as a long, like RecordItem.call_time in ReqRecordsResp, while spend_time is only an
     * int.
     */
    private long call_time;
    private int spend_time;
    private String caller_number;
    private String caller_displayname;

    public int getCall_type() {
        return call_type;
    }

    public void setCall_type(int call_type) {
        this.call_type = call_type;
    }

    public String getCaller_avatar() {
        return caller_avatar;
    }

    public void setCaller_avatar(String call_avatar) {
        this.caller_avatar = call_avatar;
    }

    public long getCall_time() {
        return call_time;
    }

    public void setCall_time(long call_time) {
        this.call_time = call_time;
    }

    public int getSpend_time() {
        return spend_time;
    }

    public void setSpend_time(int spend_time) {
        this.spend_time = spend_time;
    }

    public String getCaller_number() {
        return caller_number;
    }

    public void setCaller_number(String caller_number) {
        this.caller_number = caller_number;
    }

    public String getCaller_displayname() {
        return caller_displayname;
    }

    public void setCaller_displayname(String caller_displayname) {
        this.caller_displayname = caller_displayname;
    }
}
