/*
 * Lists the three kinds of contact change: add, modify and delete.
 */
package com.samsung.multidevicecloud.contactssync.constant;

public enum SyncContactType {

    TO_ADD,

    TO_MODIFY,

    TO_DELETE;
    
}
