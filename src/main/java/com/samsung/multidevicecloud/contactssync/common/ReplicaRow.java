package com.samsung.multidevicecloud.contactssync.common;

import android.content.Context;

import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Replicas of contacts which on the server
 */
public class ReplicaRow {
    /**
     * Raw contact id
     */
    public int rawContactId;
    /**
     * Version of raw contact
     */
    public int version;
    /**
     * Cloud id of a column in the server
     */
    public String cid;
    /**
     * Contacts key
     */
    public String lookupKey;
    /**
     * Photo Url link to cloud
     */
    public String photoUrl;
    /**
     * Photo version
     */
    public int photoVersion;
    /**
     * The type of the account.
     */
    public String accountType;
    /**
     * The name of the account.
     */
    public String accountName;
    /**
     * Filled from RawContactRow.extra when a new replica is built from a device contact.
     */
    public String extra;

    /**
     * Creates an empty row under the default phone account.
     * @param pContext context
     */
    public ReplicaRow(Context pContext) {
        rawContactId = 0;
        version = 0;
        cid = null;
        lookupKey = null;
        photoUrl = null;
        photoVersion = 0;
        AccountPlus accountInfo = ContactsSyncUtils.getDefaultPhoneAccount(pContext);
        accountType = accountInfo.type;
        accountName = accountInfo.name;
        extra = null;
    }

    public ReplicaRow(int rawContactId, int version, String cid, String lookupKey,
            String photoUrl, int photoVersion, String accountType, String accountName, String extra) {
        this.rawContactId = rawContactId;
        this.version = version;
        this.cid = cid;
        this.lookupKey = lookupKey;
        this.photoUrl = photoUrl;
        this.photoVersion = photoVersion;
        this.accountType = accountType;
        this.accountName = accountName;
        this.extra = extra;
    }

    /**
     * Field-by-field copy. All fields are primitives or immutable Strings, so the copy can be
     * changed without affecting pRow.
     */
    public ReplicaRow(ReplicaRow pRow) {
        this.rawContactId = pRow.rawContactId;
        this.version = pRow.version;
        this.cid = pRow.cid;
        this.lookupKey = pRow.lookupKey;
        this.photoUrl = pRow.photoUrl;
        this.photoVersion = pRow.photoVersion;
        this.accountType = pRow.accountType;
        this.accountName = pRow.accountName;
        this.extra = pRow.extra;
    }

    /**
     * check if belongs to specific account

     * @param pContext  Android context
     * @param pAccount account to check
     * @return true if belongs to specific account
     */
    public boolean isUnderAccount(Context pContext, AccountPlus pAccount) {
        boolean flag = true;
        // check account
        if (pAccount == null) {
            AccountPlus defaultAccount = ContactsSyncUtils.getDefaultPhoneAccount(pContext);
            if (!StringUtils.equals(defaultAccount.type, accountType)
                    || !StringUtils.equals(defaultAccount.name, accountName)) {
                flag = false;
            }
        } else {
            if (!StringUtils.equals(pAccount.type, accountType)
                    || !StringUtils.equals(pAccount.name, accountName)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns a changed copy and leaves this row untouched. cid and lookupKey are cleared, the
     * account comes from pRow, and id, version, photo fields and extra carry over.
     */
    public ReplicaRow changeToOthers(RawContactRow pRow) {
        ReplicaRow returning = new ReplicaRow(this);
        returning.lookupKey = null;
        returning.cid = null;
        returning.accountName = pRow.accountName;
        returning.accountType = pRow.accountType;
        return returning;
    }

    @Override
    public String toString() {
        return "ReplicaRow{" +
                "rawContactId=" + rawContactId +
                ", version=" + version +
                ", cid='" + cid + '\'' +
                ", lookupKey='" + lookupKey + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", photoVersion=" + photoVersion +
                ", accountType='" + accountType + '\'' +
                ", accountName='" + accountName + '\'' +
                ", extra='" + extra + '\'' +
                '}';
    }
}
