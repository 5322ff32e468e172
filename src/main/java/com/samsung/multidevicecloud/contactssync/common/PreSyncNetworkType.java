/*
 * Integer codes for the network type recorded for the previous sync.
 */
package com.samsung.multidevicecloud.contactssync.common;

public class PreSyncNetworkType {
    public static final int NO_PREV = 0;
    public static final int WIFI = 1;
    public static final int NOT_WIFI = 2;
}
