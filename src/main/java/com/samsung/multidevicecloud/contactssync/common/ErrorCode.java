package com.samsung.multidevicecloud.contactssync.common;

/**
 * Negative sync codes; NO_SAMSUNG_ACCOUNT and UNKNOW must stay distinct.
 */
public class ErrorCode {

    /**
     * No Samsung account exists in system
     */
    public static final int NO_SAMSUNG_ACCOUNT = -1000;
    public static final int UNKNOW = -999;
}
