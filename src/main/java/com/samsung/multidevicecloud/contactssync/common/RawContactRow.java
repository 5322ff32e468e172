/*
 * Holds one raw contact read from the device: its id, version, account type and name, deleted flag
 * and extra text. DifferFinder joins id and version into keys such as "12+3" to match rows against
 * server replicas. ContactDiffers copies id, version, account and extra into new ReplicaRow
 * entries.
 */
package com.samsung.multidevicecloud.contactssync.common;

public class RawContactRow {
    public int id;
    public int version;
    public String accountType;
    public String accountName;
    public int deleted;
    public String extra;

    public RawContactRow(int id, int version, String accountType, String accountName,
            int deleted, String extra) {
        this.id = id;
        this.version = version;
        this.accountType = accountType;
        this.accountName = accountName;
        this.deleted = deleted;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "RawContactRow{" +
                "id=" + id +
                ", version=" + version +
                ", accountType='" + accountType + '\'' +
                ", accountName='" + accountName + '\'' +
                ", deleted=" + deleted +
                ", extra='" + extra + '\'' +
                '}';
    }
}
