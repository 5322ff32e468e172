/*
 * Static entry points over LocalContactReplica for reading and writing contact replica rows. Each
 * method opens its own LocalContactReplica on the given Context, makes one call on it and closes
 * it before returning, so no helper instance is shared between calls and callers never hold one.
 * Results are passed back as the helper returns them. setNullLookupKeyMap first resolves which
 * account to act on and falls back to the default phone account.
 */
package com.samsung.multidevicecloud.contactssync.manager;

import android.content.Context;

import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;
import com.samsung.multidevicecloud.contactssync.db.LocalContactReplica;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import java.util.List;
import java.util.Map;

public class ReplicaAgent {

    /**
     * Reads the replica rows for one account. getReplica below reads a single row by raw contact
     * id instead.
     */
    public static List<ReplicaRow> getReplicas(Context pContext, AccountPlus pAccount) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        List<ReplicaRow> mReplicas = mHelper.getReplicas(pAccount);
        mHelper.close();
        return mReplicas;
    }

    public static ReplicaRow getReplica(Context pContext, long pRawId) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        ReplicaRow row = mHelper.getReplica(pRawId);
        mHelper.close();
        return row;
    }

    public static void insertReplicas(Context pContext, List<ReplicaRow> replicas) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        mHelper.insertReplicas(replicas);
        mHelper.close();
    }

    public static void updateReplicas(Context pContext, List<ReplicaRow> replicas) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        mHelper.updateReplicas(replicas);
        mHelper.close();
    }

    public static void deleteReplicas(Context pContext, List<ReplicaRow> pReplicas) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        mHelper.deleteReplicas(pReplicas);
        mHelper.close();
    }

    /**
     * Calls clearReplicas with no account argument, unlike getReplicas, which is scoped to an
     * account.
     */
    public static void clearAllReplica(Context pContext) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        mHelper.clearReplicas();
        mHelper.close();
    }

    public static int getRawContactIdByLooKey(Context pContext, String lkey) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        int rawId = mHelper.getRawContactIdByLookupKey(lkey);
        mHelper.close();
        return rawId;
    }

    /**
     * Has no return value: any results reach the caller only through pMap, which is passed to
     * getKeyIdsMap as given, so the caller supplies the map and reads it afterwards.
     */
    public static void getRawContactIdsMap(Context pContext, Map<String, Integer> pMap) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        mHelper.getKeyIdsMap(pMap);
        mHelper.close();
    }

    public static int getRawContactIdByCid(Context pContext, String pCid) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        int rawId = mHelper.getRawContactIdByCid(pCid);
        mHelper.close();
        return rawId;
    }

    public static String getPhotoUrlByRawId(Context pContext, int pRawId) {
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        String url = mHelper.getPhotoUrlByRawId(pRawId);
        mHelper.close();
        return url;
    }

    /**
     * When pAccount is null, the type and name come from ContactsSyncUtils.getDefaultPhoneAccount,
     * so a null account stands for the default phone account. Only the type and name reach
     * resetLookupKey, and its map is returned as is.
     */
    public static Map<String, String> setNullLookupKeyMap(Context pContext, AccountPlus pAccount) {
        String type, name;
        if (pAccount == null) {
            AccountPlus account = ContactsSyncUtils.getDefaultPhoneAccount(pContext);
            type = account.type;
            name = account.name;
        } else {
            type = pAccount.type;
            name = pAccount.name;
        }
        LocalContactReplica mHelper = new LocalContactReplica(pContext);
        Map<String, String> map = mHelper.resetLookupKey(type, name);
        mHelper.close();
        return map;
    }

}
