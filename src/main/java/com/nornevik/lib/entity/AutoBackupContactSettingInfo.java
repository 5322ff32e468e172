package com.nornevik.lib.entity;

/**
 * The backup switches for SMS, call records and contacts, and how far the SMS and call-record
 * backups have got (the last local row id sent).
 */
public class AutoBackupContactSettingInfo {

    private boolean mOpenAutoBackupSms;
    private boolean mOpenAutoBackupCallRecord;
    private boolean mOpenAutoBackupContact;
    private long mLastBackupSmsId;
    private long mLastBackupCallRecordId;

    /**
     * Back to the defaults: every backup off, nothing sent yet.
     */
    public void logout() {
        mOpenAutoBackupSms = false;
        mOpenAutoBackupCallRecord = false;
        mOpenAutoBackupContact = false;
        mLastBackupSmsId = 0;
        mLastBackupCallRecordId = 0;
    }

    public boolean isOpenAutoBackupSms() {
        return mOpenAutoBackupSms;
    }

    public void setOpenAutoBackupSms(boolean open) {
        mOpenAutoBackupSms = open;
    }

    public boolean isOpenAutoBackupCallRecord() {
        return mOpenAutoBackupCallRecord;
    }

    public void setOpenAutoBackupCallRecord(boolean open) {
        mOpenAutoBackupCallRecord = open;
    }

    public boolean isOpenAutoBackupContact() {
        return mOpenAutoBackupContact;
    }

    public void setOpenAutoBackupContact(boolean open) {
        mOpenAutoBackupContact = open;
    }

    /**
     * The _id of the last SMS sent to the server.
     */
    public long getLastBackupSmsId() {
        return mLastBackupSmsId;
    }

    public void setLastBackupSmsId(long smsId) {
        mLastBackupSmsId = smsId;
    }

    /**
     * The _id of the last call-log row sent to the server.
     */
    public long getLastBackupCallRecordId() {
        return mLastBackupCallRecordId;
    }

    public void setLastBackupCallRecordId(long recordId) {
        mLastBackupCallRecordId = recordId;
    }

}
