/*
 * Sets a replica row's lookup key to null when the row is not under the given account or on a
 * first sync without an account, and otherwise to a newly computed sync key.
 */
package com.samsung.multidevicecloud.contactssync.platform;

import android.content.Context;

import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

public class LookupKeyHelper {

    public static void setLookupKey(ReplicaRow pRow, boolean pFirstSync, AccountPlus pAccount, Context pContext) {
        if (!pRow.isUnderAccount(pContext, pAccount)) {
            //不在该账户下时，lookupkey 应该为null
            pRow.lookupKey = null;
        } else if (pFirstSync && pAccount == null) {
            pRow.lookupKey = null;
        } else {
            pRow.lookupKey = ContactsSyncUtils.caclSyncKey();
        }
    }
}
