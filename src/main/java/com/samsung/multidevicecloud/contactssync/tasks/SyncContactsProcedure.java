/*
 * Runs one two-way contacts sync between the device contacts provider and a remote sync service,
 * and reports progress, errors and completion to a listener. doSync drives a fixed order of
 * phases. startUp resets per-run state. The download pages are applied locally by
 * processLocalities through batched provider operations and replica-table writes, and endUp then
 * pushes lookup keys back. Only if the download succeeded does it diff contacts against replicas,
 * upload photos, send deletes, then adds, then modifies, and call endUp again. The sync type
 * fields set in startUp decide photo handling in every later phase, mFailPhotoRawId carries failed
 * photo uploads into later write-backs, and isError silences progress and the finish callback once
 * any phase reports an error.
 */
package com.samsung.multidevicecloud.contactssync.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.alibaba.commons.utils.ErrorInfo;
import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.algorithm.DifferFinder;
import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.ContactDiffers;
import com.samsung.multidevicecloud.contactssync.common.Preferences;
import com.samsung.multidevicecloud.contactssync.common.RawContactRow;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;
import com.samsung.multidevicecloud.contactssync.common.SyncResults;
import com.samsung.multidevicecloud.contactssync.common.VCardFactory;
import com.samsung.multidevicecloud.contactssync.constant.SyncContactType;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.api.SyncContactsApi;
import com.samsung.multidevicecloud.contactssync.http.impl.SyncContactsApiImpl;
import com.samsung.multidevicecloud.contactssync.http.module.req.SyncContactReq;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SyncContactResp;
import com.samsung.multidevicecloud.contactssync.manager.ContactAgent;
import com.samsung.multidevicecloud.contactssync.manager.ReplicaAgent;
import com.samsung.multidevicecloud.contactssync.platform.Calculagraph;
import com.samsung.multidevicecloud.contactssync.platform.ContactGroupHelper;
import com.samsung.multidevicecloud.contactssync.platform.ContactOperationHelper;
import com.samsung.multidevicecloud.contactssync.platform.LookupKeyHelper;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * One instance holds per-run state in its fields, so a sync pass must go through doSync, which
 * resets that state in startUp before any other phase reads it.
 */
public class SyncContactsProcedure {

    private static final String LOG_TAG = "SyncContactsProcedure";

    /**
     * Context given at construction, used only by the no-argument doSync.
     */
    private Context mContext;

    // 最大请求数
    private static final int MAXIMUM_REQ_AMOUNT_EACH = 100;

    // 最大批处理数
    private static final int MAXIMUM_WRITEBACK_AMOUNT_EACH = 250;

    // 更新lookupKey最大数
    private static final int MAXIMUM_UPDATE_LOOKUPKEY = 500;

    // 上次及本次同步类型
    private int mPrevSyncType;
    /**
     * Set in startUp. A value of 1 turns on photo upload in processPhoto and photo write-back in
     * processLocalities. When the previous type is 0 it is forced to 1. getDiffers checks previous
     * 2 with current 1.
     */
    private int mCurtSyncType;

    // 照片处理失败的联系人ID
    private Set<Integer> mFailPhotoRawId;

    // 计时器
    private Calculagraph mCalculagraph;

    // 回调通知
    private SyncContactsListener mListener;
    /**
     * Combines per-phase progress values into the single whole-run percentage sent to the
     * listener.
     */
    private SyncProgressCalculator mSyncProgressCalc;

    // 当前同步进度
    private int mLastProgress = 0;
    /**
     * Set by onError and cleared at the start of each doSync. While true, updateProgress sends
     * nothing and onFinish skips the finish callback.
     */
    private boolean isError = false;

    /**
     * Creates the progress calculator, the timer and the failed-photo set once. They are reused
     * across runs and cleared in startUp.
     */
    public SyncContactsProcedure(Context pContext, SyncContactsListener pListener) {
        mContext = pContext;
        mListener = pListener;
        mSyncProgressCalc = new SyncProgressCalculator();

        mCalculagraph = new Calculagraph();
        mFailPhotoRawId = new HashSet<Integer>();
    }

    /**
     * Runs with a null account. With a null account, endUp's replica patching step is allowed to
     * run.
     */
    public void doSync() {
        doSync(mContext, null);
    }

    /**
     * Phase order matters: the download must finish before the diff is taken, and the diff before
     * the upload. Later phases run only when results.downloadSuccess is true.
     */
    protected void doSync(Context pContext, AccountPlus pAccount) {

        // 更新Group Map
        ContactGroupHelper.getInstance().loadContactGroup(pContext);

        // Cleared before any phase so that an error from an earlier run does not block progress or
        // the finish callback of this run.
        isError = false;
        mCalculagraph.start("初始化工作");

        SyncResults results = new SyncResults();

        // 开始前工作
        startUp(pContext, pAccount);
        updateProgress(5, SyncProgressCalculator.PhasePercent.SYNC_INIT);
        mCalculagraph.end();

        // 首次同步
        boolean isFirstSync = ContactsSyncUtils.isFirstContactsSync(pContext);

        // 同步下行
        mCalculagraph.start("下行");
        // The download result decides whether any upload work happens in this run.
        results.downloadSuccess = doSyncDownload(pContext, pAccount, isFirstSync);
        updateProgress(30, SyncProgressCalculator.PhasePercent.SYNC_DOWNLOAD);
        mCalculagraph.end();

        // 同步快照
        mCalculagraph.start("下行收尾");
        // First endUp call: diffs are null and pFromLast is false. It only sends lookup keys that
        // are still missing and never records the sync type.
        endUp(pContext, null, pAccount, results, false);
        updateProgress(5, SyncProgressCalculator.PhasePercent.SYNC_DOWNLOAD_LOOKUPKEY);
        mCalculagraph.end();

        // 同步上行
        if (results.downloadSuccess) {
            // 查找差异
            mCalculagraph.start("找出差异");
            // The diff is taken after the download write-back. Contacts written from server items
            // already have replica rows at this point.
            ContactDiffers differs = getDiffers(pContext, isFirstSync, pAccount);
            updateProgress(5, SyncProgressCalculator.PhasePercent.SYNC_DIFFERS);
            mCalculagraph.end();

            // 上行操作
            mCalculagraph.start("上行");
            // The add, modify and delete flags in results are filled here and read by the
            // following endUp.
            doSyncUpload(pContext, differs, isFirstSync, pAccount, results);
            updateProgress(50, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD);
            mCalculagraph.end();

            // 同步快照
            mCalculagraph.start("上行收尾");
            // Second endUp call. It may patch replica rows and record the current sync type as the
            // previous one.
            endUp(pContext, differs, pAccount, results, true);
            updateProgress(5, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD_LOOKUPKEY);
            mCalculagraph.end();

            // 同步完成
            onFinish();

            // 检查首次同步
            if (isFirstSync) {
                // The first-sync flag is only cleared on the path where the download succeeded. A
                // failed download leaves the next run treated as a first sync again.
                ContactsSyncUtils.setFirstContactsSync(pContext, false);
            }

            Log.debug(LOG_TAG, mCalculagraph.toString());
        }

    }

    /**
     * Requests the first page with a page size of MAXIMUM_REQ_AMOUNT_EACH and writes it back. It
     * then follows next-page URLs while the server reports more pages. Any non-zero response code
     * stops paging, raises onError with that code and returns false.
     */
    protected boolean doSyncDownload(Context pContext, AccountPlus pAccount, boolean pFirstSync) {
        Calculagraph.TimeStructure timer = new Calculagraph.TimeStructure("download req");
        timer.start();
        SyncContactsApi syncContactsApi = SyncServiceClient.getInstance(pContext).getSyncContactApi();
        SyncContactResp syncResp = syncContactsApi.reqContacts(MAXIMUM_REQ_AMOUNT_EACH);
        timer.end();
        mCalculagraph.appendTimer(timer);

        // A response code of 0 is the only value treated as success, here and in the paging loop.
        boolean success = syncResp.getCode() == 0;

        if (success) {
            Calculagraph.TimeStructure timer2 = new Calculagraph.TimeStructure("download write back");
            timer2.start();
            // A null type marks this as download write-back, which lets processLocalities skip
            // deleted items on a first sync.
            processLocalities(pContext, pAccount, syncResp, pFirstSync, null);
            timer2.end();
            mCalculagraph.appendTimer(timer2);

            int maxRequestCount = (int) Math.ceil(syncResp.getMeta().getTotal() / MAXIMUM_REQ_AMOUNT_EACH);
            int nextRequestCount = 0;
            while (syncResp.hasNextPage()) {
                if (nextRequestCount < maxRequestCount) {
                    nextRequestCount++;
                }

                Calculagraph.TimeStructure timer3 = new Calculagraph.TimeStructure("download req");
                timer3.start();
                syncResp = syncContactsApi.reqNextContacts(syncResp.getNexPageUrl());
                timer3.end();
                mCalculagraph.appendTimer(timer3);

                success = syncResp.getCode() == 0;

                if (success) {
                    Calculagraph.TimeStructure timer4 = new Calculagraph.TimeStructure("download write back");
                    timer4.start();
                    processLocalities(pContext, pAccount, syncResp, pFirstSync, null);
                    timer4.end();
                    mCalculagraph.appendTimer(timer4);

                    updateProgress(
                            (int) Math.ceil(((30.0 / maxRequestCount) * nextRequestCount)),
                            SyncProgressCalculator.PhasePercent.SYNC_DOWNLOAD);
                } else {
                    // Stops paging at the first failed page. Pages already written back stay
                    // applied.
                    break;
                }
            }
        }

        if (!success) {
            Log.error(LOG_TAG, "response not return code 0.");
            onError(new ErrorInfo(syncResp.getCode(), "SyncContactResp not return code 0."));
        }

        return success;
    }

    /**
     * Applies server items to the local contacts and the replica table in two passes. The first
     * pass collects lookup keys and cids. After one mapping query, the second pass turns each item
     * into delete, update or insert operations, flushed in batches. Both download and upload
     * responses use it, with pType null for download.
     */
    protected void processLocalities(Context pContext, AccountPlus pAccount, SyncContactResp pSyncResp,
            boolean pFirstSync, SyncContactType pType) {
        SyncContactResp.SyncContactRespItems[] items = pSyncResp.getItems();
        if (items != null && items.length != 0) {
            // 内容提供解析器
            ContentResolver resolver = pContext.getContentResolver();
            // 待插入列表
            List<ReplicaRow> insertContacts = new LinkedList<ReplicaRow>();
            // 待插入位置记录
            List<Integer> insertPoss = new LinkedList<Integer>();
            // 待修改列表
            List<ReplicaRow> modifyContacts = new LinkedList<ReplicaRow>();
            // 待删除列表
            List<ReplicaRow> deleteContacts = new LinkedList<ReplicaRow>();
            // 批处理命令
            ArrayList<ContentProviderOperation> commands = new ArrayList<ContentProviderOperation>();
            // 处理头像标记
            boolean ignorePhoto = mCurtSyncType != 1;

            // 映射表
            Map<String, Integer> keyIdMap = new HashMap<String, Integer>();
            // First pass: gather every key that needs a raw contact id, so the mapping is read in
            // one call instead of one query per item.
            for (SyncContactResp.SyncContactRespItems item : items) {
                if (item == null) {
                    continue;
                }
                // An item is skipped only when all three hold: download write-back (pType null),
                // first sync, and the item is marked deleted. The same test is repeated in the
                // second pass so both passes see the same items.
                if (pType != null || !pFirstSync || !item.isDeleted()) {
                    if (StringUtils.isNotBlank(item.getLookupKey())) {
                        // 0 is a placeholder. getRawContactIdsMap fills in the matching local raw
                        // contact id, and a key left at 0 means no local contact matched.
                        keyIdMap.put(item.getLookupKey(), 0);
                    }
                    if (StringUtils.isNotBlank(item.getCid())) {
                        keyIdMap.put(item.getCid(), 0);
                    }
                }
            }

            // 不能通过lookupKey读联系人，调用此函数批量查找映射关系
            ReplicaAgent.getRawContactIdsMap(pContext, keyIdMap);

            // 批量更新联系人，并将信息记录到副本表
            for (SyncContactResp.SyncContactRespItems item : items) {
                if (item == null) {
                    continue;
                }
                // 此时Lookupkey为null为正常情况
                if (pType != null || !pFirstSync || !item.isDeleted()) {
                    // The lookup key is preferred. The cid is used only when the item's lookup key
                    // is blank.
                    int rawContactId = StringUtils.isNotBlank(item.getLookupKey()) ? keyIdMap.get(item.getLookupKey())
                            : keyIdMap.get(item.getCid());

                    ReplicaRow row = null;
                    // Branch choice: a deleted flag always means delete. Otherwise a positive
                    // mapped id means update, and anything else means insert.
                    if (item.isDeleted()) {
                        // 删除联系人
                        row = ContactOperationHelper.deleteContactToBatch(item, commands, rawContactId, pContext);
                        deleteContacts.add(row);
                    } else if (rawContactId > 0) {
                        // 修改联系人
                        row = ContactOperationHelper.updateContactToBatch(pContext, item, commands, rawContactId,
                                pAccount, ignorePhoto || mFailPhotoRawId.contains(rawContactId));
                        // Photos are left alone for an update when photo handling is off for this
                        // run or when this contact's photo upload failed earlier in the run.
                        modifyContacts.add(row);
                    } else {
                        // 插入联系人
                        insertPoss.add(commands.size());
                        // The position recorded just before is the index of this insert's first
                        // operation. executeBatch reads the new raw contact id from the batch
                        // result at that index.
                        row = ContactOperationHelper.insertContactToBatch(item, commands, pAccount, pContext,
                                ignorePhoto);
                        insertContacts.add(row);
                    }

                    // Amount Controller
                    if (commands.size() >= MAXIMUM_WRITEBACK_AMOUNT_EACH) {
                        // Flush once the batch reaches MAXIMUM_WRITEBACK_AMOUNT_EACH operations.
                        // One item can add several operations, so a batch can go a little past
                        // 250. For example, at 248 operations an item adding 5 gives 253 before
                        // the flush.
                        HashSet<Integer> deleteRawIdSet = new HashSet<Integer>();
                        for (ReplicaRow r : deleteContacts) {
                            deleteRawIdSet.add(r.rawContactId);
                        }
                        // Photos of contacts about to be deleted are migrated before the batch
                        // runs, while those raw contacts still exist.
                        migratePhoto(pContext, pAccount, deleteRawIdSet);

                        // executeBatch clears commands and writes new raw contact ids into
                        // insertContacts. The replica insert below then reads versions for those
                        // new ids.
                        executeBatch(resolver, commands, insertContacts, insertPoss);
                        // Positions are indexes into the batch just run, so they must be reset
                        // along with it.
                        insertPoss.clear();

                        dealWithReplicas(pContext, insertContacts, SyncContactType.TO_ADD);
                        insertContacts.clear();

                        dealWithReplicas(pContext, modifyContacts, SyncContactType.TO_MODIFY);
                        modifyContacts.clear();

                        dealWithReplicas(pContext, deleteContacts, SyncContactType.TO_DELETE);
                        deleteContacts.clear();
                    }
                }
            }

            // Final flush for the operations left over after the last full batch. Same steps in
            // the same order as inside the loop.
            if (!commands.isEmpty()) {
                HashSet<Integer> deleteRawIdSet = new HashSet<Integer>();
                for (ReplicaRow r : deleteContacts) {
                    deleteRawIdSet.add(r.rawContactId);
                }
                migratePhoto(pContext, pAccount, deleteRawIdSet);

                executeBatch(resolver, commands, insertContacts, insertPoss);
                insertPoss.clear();

                dealWithReplicas(pContext, insertContacts, SyncContactType.TO_ADD);
                insertContacts.clear();

                dealWithReplicas(pContext, modifyContacts, SyncContactType.TO_MODIFY);
                modifyContacts.clear();

                dealWithReplicas(pContext, deleteContacts, SyncContactType.TO_DELETE);
                deleteContacts.clear();
            }

            keyIdMap.clear();

            // The last-sync time is only updated when the response carried at least one item.
            Preferences.getPreferences(pContext).setContactsSyncLastTime(System.currentTimeMillis());
        }
    }

    /**
     * For each raw id about to be deleted, checks whether a photo row exists.
     * ContactAgent.computeMigrateMap builds a key-to-value map of raw ids from the photo-bearing
     * set and the full delete set. ContactAgent.migratePhoto is then called once per map entry.
     */
    private void migratePhoto(Context context, AccountPlus pAccount, HashSet<Integer> deleteRawIdSet) {
        // 找出待删除联系人中带有头像的，并迁移其头像
        HashSet<Integer> deleteHasPhotoRawIdSet = new HashSet<Integer>();
        Iterator<Integer> iterator = deleteRawIdSet.iterator();
        while (iterator.hasNext()) {
            Integer rawId = iterator.next();
            Cursor cursor = ContactAgent.queryRawContactPhoto(context, rawId);
            try {
                if (cursor != null) {
                    // A non-empty photo cursor is what counts as the contact having a photo.
                    if (cursor.getCount() > 0) {
                        deleteHasPhotoRawIdSet.add(rawId);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Map<Integer, Integer> migrateMap = ContactAgent.computeMigrateMap(context, pAccount, deleteHasPhotoRawIdSet,
                deleteRawIdSet);
        Iterator<Map.Entry<Integer, Integer>> entryIterator = migrateMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = entryIterator.next();
            ContactAgent.migratePhoto(context, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs the whole batch in one applyBatch call against the contacts authority. It then maps
     * result URIs back to the inserted replica rows using the recorded positions. A remote or
     * operation failure raises error code -100. Missing results or a count mismatch raise -101.
     */
    protected void executeBatch(ContentResolver pResolver, ArrayList<ContentProviderOperation> pCommands,
            List<ReplicaRow> pInsertContacts, List<Integer> pPoss) {
        if (pCommands != null && !pCommands.isEmpty()) {
            // 执行批处理
            ContentProviderResult[] results = null;
            try {
                results = pResolver.applyBatch(ContactsContract.AUTHORITY, pCommands);
            } catch (RemoteException e) {
                Log.error(LOG_TAG, e.toString());
                onError(new ErrorInfo(-100, e.toString()));
            } catch (OperationApplicationException e) {
                Log.error(LOG_TAG, e.toString());
                onError(new ErrorInfo(-100, e.toString()));
            } finally {
                // Commands are cleared even when the batch throws, so the caller's next batch
                // never replays old operations.
                pCommands.clear();
            }
            // 记录返回结果
            if (results != null && results.length != 0) {
                if (pInsertContacts != null && !pInsertContacts.isEmpty()) {
                    if (pPoss.size() != pInsertContacts.size()) {
                        Log.error(LOG_TAG, "RawContact插入量和RawContact位置记录长度不一致");
                        onError(new ErrorInfo(-101, "RawContact插入量和RawContact位置记录长度不一致"));
                    } else {
                        // Positions and rows are walked in step. For example, positions [0, 7]
                        // read results[0] and results[7]. ContentUris.parseId takes the numeric
                        // last path segment of each URI as the new raw contact id.
                        Iterator<ReplicaRow> repIt = pInsertContacts.iterator();
                        for (Integer index : pPoss) {
                            ReplicaRow row = repIt.next();
                            long _id = ContentUris.parseId(results[index].uri);
                            row.rawContactId = (int) _id;
                        }
                    }
                }
            } else {
                if (pInsertContacts != null) {
                    // With no results, the insert rows are dropped so the following replica insert
                    // writes nothing for this batch.
                    pInsertContacts.clear();
                }
                Log.error(LOG_TAG, "batch ops no return!!!");
                onError(new ErrorInfo(-101, "batch ops no return!!!"));
            }
        }
    }

    /**
     * For add and modify, it first reads raw contact and photo versions into the rows, passing the
     * failed-photo set. It then inserts, updates or deletes the matching replica rows. Delete
     * skips the version reads because those contacts are gone.
     */
    protected void dealWithReplicas(Context pContext, List<ReplicaRow> pList, SyncContactType pType) {
        if (pType != SyncContactType.TO_DELETE) {
            ContentResolver resolver = pContext.getContentResolver();
            ContactAgent.readRawVersions(resolver, pList, mFailPhotoRawId);
            ContactAgent.readPhotoVersions(resolver, pList, mFailPhotoRawId);
        }

        if (null != pList && !pList.isEmpty()) {
            switch (pType) {
            case TO_ADD:
                ReplicaAgent.insertReplicas(pContext, pList);
                break;
            case TO_MODIFY:
                ReplicaAgent.updateReplicas(pContext, pList);
                break;
            case TO_DELETE:
                ReplicaAgent.deleteReplicas(pContext, pList);
                break;
            default:
                break;
            }
        }
    }

    /**
     * On a first sync the account filter is null, so contacts and replicas are read without
     * restricting them to pAccount. DifferFinder.findDiffs then sorts them into add, modify and
     * delete lists.
     */
    protected ContactDiffers getDiffers(Context pContext, boolean pFirstSync, AccountPlus pAccount) {
        ContentResolver resolver = pContext.getContentResolver();

        AccountPlus account = null;
        if (!pFirstSync) {
            account = pAccount;
        }

        List<RawContactRow> contacts = ContactAgent.readRowContactPartially(resolver, account);
        List<ReplicaRow> replicas = ReplicaAgent.getReplicas(pContext, account);

        ContactDiffers differs = DifferFinder.findDiffs(contacts, replicas);

        // When photo handling turns on after a run without it (previous type 2, current type 1),
        // every replica becomes a modify candidate so its photo gets uploaded.
        if (mPrevSyncType == 2 && mCurtSyncType == 1) {
            setReplicasToUploadList(replicas, differs);
        }

        contacts.clear();
        replicas.clear();

        return differs;
    }

    /**
     * Reads the same contacts and replicas as getDiffers, with the same first-sync account rule,
     * but only asks DifferFinder whether the account has changed.
     */
    protected boolean hasAccountChanged(Context pContext, boolean pFirstSync, AccountPlus pAccount) {
        ContentResolver resolver = pContext.getContentResolver();

        AccountPlus account = null;
        if (!pFirstSync) {
            account = pAccount;
        }

        List<RawContactRow> contacts = ContactAgent.readRowContactPartially(resolver, account);
        List<ReplicaRow> replicas = ReplicaAgent.getReplicas(pContext, account);
        boolean hasChanged = DifferFinder.hasAccountChanged(contacts, replicas);

        contacts.clear();
        replicas.clear();

        return hasChanged;
    }

    /**
     * Photos go first, so their URLs are on the rows before the vCards are built. Then deletes,
     * then adds only if deletes succeeded, then modifies only if adds succeeded. A skipped step
     * leaves its result flag unset for endUp.
     */
    protected void doSyncUpload(Context pContext, ContactDiffers pDiffs, boolean pFirstSync, AccountPlus pAccount,
            SyncResults pResult) {
        Calculagraph.TimeStructure timer = new Calculagraph.TimeStructure("sync Photo");
        timer.start();
        mFailPhotoRawId.addAll(processPhoto(pContext, pDiffs));
        updateProgress(20, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD);
        timer.end();
        mCalculagraph.appendTimer(timer);

        // 同步删除
        pResult.deleteSuccess = syncContacts(pContext, pDiffs.toDelete, pFirstSync, SyncContactType.TO_DELETE, pAccount);
        updateProgress(30, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD);

        // 同步新增，成功后同步修改
        if (pResult.deleteSuccess) {
            pResult.addSuccess = syncContacts(pContext, pDiffs.toNewAdd, pFirstSync, SyncContactType.TO_ADD, pAccount);
            updateProgress(40, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD);

            if (pResult.addSuccess) {
                pResult.modifySuccess = syncContacts(pContext, pDiffs.toModify, pFirstSync, SyncContactType.TO_MODIFY,
                        pAccount);
            }
        }
    }

    /**
     * Collects the raw ids of rows for which isUnderAccount with a null account returns true, and
     * deletes those contacts in one call.
     */
    protected void deleteContactsUdrDefAcct(Context pContext, List<ReplicaRow> pToAdd) {
        if (pToAdd != null && !pToAdd.isEmpty()) {
            List<Integer> rawIds = new LinkedList<Integer>();
            for (ReplicaRow row : pToAdd) {
                if (row.isUnderAccount(pContext, null)) {
                    rawIds.add(row.rawContactId);
                }
            }

            ContactAgent.deleteContactsByRawIds(pContext, rawIds);
            rawIds.clear();
        }
    }

    /**
     * Same row selection as deleteContactsUdrDefAcct, but passes the ids to
     * ContactAgent.hardDeleteImportPplData.
     */
    protected void deleteImportPplDataUdrDefAcct(Context pContext, List<ReplicaRow> pToAdd) {
        if (pToAdd != null && !pToAdd.isEmpty()) {
            List<Integer> rawIds = new LinkedList<Integer>();
            for (ReplicaRow row : pToAdd) {
                if (row.isUnderAccount(pContext, null)) {
                    rawIds.add(row.rawContactId);
                }
            }

            ContactAgent.hardDeleteImportPplData(pContext, rawIds);
            rawIds.clear();
        }
    }

    /**
     * 先上传图片，上传完毕后会给出相应的图片URL地址
     * 
     * @return 上传失败的联系人ID Set
     */
    protected Set<Integer> processPhoto(Context pContext, ContactDiffers pDiffers) {
        Set<Integer> failed = new HashSet<Integer>();
        // Photo upload only runs when photo handling is on for this run. Otherwise the returned
        // set stays empty.
        if (mCurtSyncType == 1) {
            // 内容提供解析器
            ContentResolver resolver = pContext.getContentResolver();
            // 上传图片
            List<Long> uploadPhotoIds = ContactAgent.findPhotoNeededRawIds(resolver, pDiffers.toNewAdd,
                    pDiffers.toModify);
            Map<Long, String> mIdPhotoMap = null;
            if (!uploadPhotoIds.isEmpty()) {
                SyncContactsApi syncContactsApi = SyncServiceClient.getInstance(pContext).getSyncContactApi();
                mIdPhotoMap = syncContactsApi.uploadRawContactPhotos(uploadPhotoIds, this);
                for (Long id : uploadPhotoIds) {
                    // A raw id counts as failed when it is missing from the upload result or maps
                    // to a blank URL.
                    if (!mIdPhotoMap.containsKey(id) || StringUtils.isBlank(mIdPhotoMap.get(id))) {
                        failed.add(id.intValue());
                    }
                }
                uploadPhotoIds.clear();
            }

            // A null map means nothing was uploaded, and photoUrl keeps whatever value the row
            // already had.
            if (mIdPhotoMap != null) {
                if (null != pDiffers.toNewAdd) {
                    for (ReplicaRow row : pDiffers.toNewAdd) {
                        // Rows without an entry in the upload result get a null photoUrl, so
                        // getSyncReqItem sets no photo URL for them.
                        row.photoUrl = mIdPhotoMap.get(Long.valueOf(row.rawContactId));
                    }
                }
                if (null != pDiffers.toModify) {
                    for (ReplicaRow row : pDiffers.toModify) {
                        row.photoUrl = mIdPhotoMap.get(Long.valueOf(row.rawContactId));
                    }
                }
                mIdPhotoMap.clear();
            }
        }
        return failed;
    }

    /**
     * Builds request items row by row and sends them in chunks of MAXIMUM_REQ_AMOUNT_EACH. Each
     * chunk goes with the sublist of rows it covers, from start to i inclusive. The first failed
     * chunk stops the loop. An empty or null list returns true.
     */
    protected boolean syncContacts(Context pContext, List<ReplicaRow> pList, boolean pFirstSync, SyncContactType pType,
            AccountPlus pAccount) {
        boolean success = true;
        if (null != pList && !pList.isEmpty()) {
            // 请求列表
            List<SyncContactReq.SyncContactReqItems> reqItems = new LinkedList<SyncContactReq.SyncContactReqItems>();
            // 删除标志
            boolean isDeleted = pType == SyncContactType.TO_DELETE;
            // 进度百分比
            double maxRequestCount = Math.ceil(pList.size() / MAXIMUM_REQ_AMOUNT_EACH);
            int nextRequestCount = 0;
            // 当前分批的起始位置
            int start = 0;
            for (int i = 0; i < pList.size(); i++) {
                // 获取头像URL
                ReplicaRow row = pList.get(i);
                String url = row.photoUrl;
                // 设置lookupKey
                if (pType == SyncContactType.TO_ADD) {
                    LookupKeyHelper.setLookupKey(row, pFirstSync, pAccount, pContext);
                } else if (pType == SyncContactType.TO_DELETE && !pFirstSync && !row.isUnderAccount(pContext, pAccount)) {
                    continue;
                }
                // 构造请求列表
                Calculagraph.TimeStructure timer = new Calculagraph.TimeStructure("getVcard");
                timer.start();
                SyncContactReq.SyncContactReqItems reqItem = getSyncReqItem(pContext, row, isDeleted, url);
                timer.end();
                mCalculagraph.appendTimer(timer);

                // A null item, meaning no vCard could be read, is left out of the request. Its row
                // still stays inside the chunk's row range.
                if (reqItem != null) {
                    reqItems.add(reqItem);
                }
                // Chunk size is counted in request items, not rows. A chunk's row sublist can
                // therefore be longer than 100 when rows were skipped.
                if (MAXIMUM_REQ_AMOUNT_EACH == reqItems.size()) {
                    // 上传通信录
                    success = syncContacts(pContext, pAccount, pList.subList(start, i + 1), reqItems, pFirstSync,
                            pType);
                    // 处理当前进度
                    if (nextRequestCount < maxRequestCount) {
                        nextRequestCount++;
                    }
                    // Progress bases match the upload order: delete starts at 20, add at 30,
                    // modify at 40, each spanning 10 points.
                    int progress = 0;
                    switch (pType) {
                    case TO_ADD:
                        progress = (int) Math.ceil(30 + ((10.0 / maxRequestCount) * nextRequestCount));
                        break;
                    case TO_MODIFY:
                        progress = (int) Math.ceil(40 + ((10.0 / maxRequestCount) * nextRequestCount));
                        break;
                    case TO_DELETE:
                        progress = (int) Math.ceil(20 + ((10.0 / maxRequestCount) * nextRequestCount));
                        break;
                    default:
                        break;
                    }
                    updateProgress(progress, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD);
                    reqItems.clear();
                    // The next chunk's rows start right after the last row already sent.
                    start = i + 1;
                }
                // 上传失败
                if (!success) {
                    break;
                }
            }
            // Leftover items are sent only if every earlier chunk succeeded.
            if (!reqItems.isEmpty()) {
                if (success) {
                    success = syncContacts(pContext, pAccount, pList.subList(start, pList.size()), reqItems, pFirstSync,
                            pType);
                    reqItems.clear();
                }
            }
        }

        return success;
    }

    /**
     * Only add responses return lookup keys. For any other type the set is empty. Blank keys and
     * null items are ignored.
     */
    protected Set<String> getReturnedLookupKey(SyncContactResp pSyncResp, SyncContactType pType) {
        Set<String> returned = new HashSet<String>();
        if (SyncContactType.TO_ADD == pType) {
            if (pSyncResp != null && pSyncResp.getItems() != null && pSyncResp.getItems().length != 0) {
                for (SyncContactResp.SyncContactRespItems item : pSyncResp.getItems()) {
                    if (item == null) {
                        continue;
                    }
                    if (StringUtils.isNotBlank(item.getLookupKey())) {
                        returned.add(item.getLookupKey());
                    }
                }
            }
        }

        return returned;
    }

    /**
     * Sends one chunk and writes back every response page. Each page's returned lookup keys are
     * gathered, and the duplicate check runs once at the end over all pages. A non-zero code on
     * any page raises onError and returns false.
     */
    protected boolean syncContacts(Context pContext, AccountPlus pAccount, List<ReplicaRow> pList,
            List<SyncContactReq.SyncContactReqItems> pReqItems, boolean pFirstSync, SyncContactType pType) {
        Calculagraph.TimeStructure timer = new Calculagraph.TimeStructure("upload req");
        timer.start();
        SyncContactsApi syncContactsApi = SyncServiceClient.getInstance(pContext).getSyncContactApi();
        SyncContactReq req = new SyncContactReq();
        req.setItems(pReqItems);

        // Runs before the request, so daily-add replica rows are already inserted even if the
        // request then fails.
        processDailyAdded(pContext, pList, pFirstSync, pType);
        SyncContactResp syncResp = syncContactsApi.reqSyncContacts(req);
        timer.end();
        mCalculagraph.appendTimer(timer);

        Set<String> returnedKey = new HashSet<String>();
        boolean success = syncResp.getCode() == 0;
        if (success) {
            Calculagraph.TimeStructure timer2 = new Calculagraph.TimeStructure("upload writeback");
            timer2.start();

            // Each page is written back in a fixed order. Imported data under the default account
            // is removed first. The server items are then applied locally. Only after that are the
            // original first-sync rows given up: their photos are migrated and the contacts
            // deleted. This runs for the whole pList once, on the last page.
            returnedKey.addAll(getReturnedLookupKey(syncResp, pType));
            deleteImportantPeopleData(pContext, pList, pFirstSync, pType);
            processLocalities(pContext, pAccount, syncResp, pFirstSync, pType);
            if (!syncResp.hasNextPage()) {
                processFirstlyAdded(pContext, pAccount, pList, pFirstSync, pType);
            }

            timer2.end();
            mCalculagraph.appendTimer(timer2);

            // Later pages of the same upload response go through the same write-back steps as the
            // first page.
            while (syncResp.hasNextPage()) {
                Calculagraph.TimeStructure timer3 = new Calculagraph.TimeStructure("upload req");
                timer3.start();
                syncResp = syncContactsApi.reqNextContacts(syncResp.getNexPageUrl());
                timer3.end();
                mCalculagraph.appendTimer(timer3);

                success = syncResp.getCode() == 0;

                if (success) {
                    Calculagraph.TimeStructure timer4 = new Calculagraph.TimeStructure("upload writeback");
                    timer4.start();

                    returnedKey.addAll(getReturnedLookupKey(syncResp, pType));
                    deleteImportantPeopleData(pContext, pList, pFirstSync, pType);
                    processLocalities(pContext, pAccount, syncResp, pFirstSync, pType);
                    if (!syncResp.hasNextPage()) {
                        processFirstlyAdded(pContext, pAccount, pList, pFirstSync, pType);
                    }

                    timer4.end();
                    mCalculagraph.appendTimer(timer4);
                } else {
                    break;
                }
            }
        }

        if (success) {
            // Returned keys from every page are checked together. Checking per page would remove
            // rows whose key came back on a later page.
            processDuplicated(pContext, pList, pFirstSync, pType, returnedKey);
            returnedKey.clear();
        } else {
            Log.error(LOG_TAG, "response not return code 0.");
            onError(new ErrorInfo(syncResp.getCode(), "SyncContactResp not return code 0."));
        }

        return success;
    }

    /**
     * Only for adds outside a first sync: rows that already have a lookup key are inserted into
     * the replica table with zeroed versions.
     */
    protected void processDailyAdded(Context pContext, List<ReplicaRow> pList, boolean pFirstSync,
            SyncContactType pType) {
        if (pType == SyncContactType.TO_ADD && !pFirstSync) {
            // 日常新增记录快照
            if (null != pList && !pList.isEmpty()) {
                List<ReplicaRow> addList = new LinkedList<ReplicaRow>();
                for (ReplicaRow row : pList) {
                    if (StringUtils.isNotBlank(row.lookupKey)) {
                        // 设置版本号为0，在更新快照阶段会被修改
                        row.version = 0;
                        row.photoVersion = 0;
                        addList.add(row);
                    }
                }

                ReplicaAgent.insertReplicas(pContext, addList);
                addList.clear();
            }
        }
    }

    /**
     * For adds outside a first sync, rows whose lookup key was not returned by the server lose
     * both their replica and their local contact. An empty returned set removes nothing.
     */
    protected void processDuplicated(Context pContext, List<ReplicaRow> pList, boolean pFirstSync,
            SyncContactType pType, Set<String> pSet) {
        if (pType == SyncContactType.TO_ADD && !pFirstSync) {
            if (null != pList && !pList.isEmpty() && null != pSet && !pSet.isEmpty()) {
                List<ReplicaRow> delList = new LinkedList<ReplicaRow>();
                for (ReplicaRow row : pList) {
                    if (StringUtils.isNotBlank(row.lookupKey) && !pSet.contains(row.lookupKey)) {
                        delList.add(row);
                    }
                }

                deleteDuplicated(pContext, delList);
                delList.clear();
            }
        }
    }

    /**
     * For first-sync adds, it collects the raw ids of all rows in the chunk, migrates their
     * photos, then deletes the rows under the default account. syncContacts calls it only on the
     * last response page.
     */
    protected void processFirstlyAdded(Context pContext, AccountPlus pAccount, List<ReplicaRow> pList,
            boolean pFirstSync, SyncContactType pType) {
        if (pType == SyncContactType.TO_ADD && pFirstSync) {
            if (null != pList && !pList.isEmpty()) {
                HashSet<Integer> deleteRawIdSet = new HashSet<Integer>();
                for (ReplicaRow row : pList) {
                    deleteRawIdSet.add(row.rawContactId);
                }
                migratePhoto(pContext, pAccount, deleteRawIdSet);
                deleteContactsUdrDefAcct(pContext, pList);
            }
        }
    }

    /**
     * Replica rows are removed before the contacts. A failed contact batch is only logged and does
     * not call onError.
     */
    protected void deleteDuplicated(Context pContext, List<ReplicaRow> pList) {
        if (null != pList && !pList.isEmpty()) {
            ReplicaAgent.deleteReplicas(pContext, pList);

            ArrayList<ContentProviderOperation> commands = new ArrayList<ContentProviderOperation>();
            for (ReplicaRow row : pList) {
                // A null item with a raw id builds delete operations from the raw id alone.
                ContactOperationHelper.deleteContactToBatch(null, commands, row.rawContactId, pContext);
            }

            try {
                pContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, commands);
                commands.clear();
            } catch (RemoteException e) {
                Log.error(LOG_TAG, e.toString());
            } catch (OperationApplicationException e) {
                Log.error(LOG_TAG, e.toString());
            }
        }
    }

    /**
     * Only for first-sync adds. It is called on every response page, before that page's items are
     * written back.
     */
    protected void deleteImportantPeopleData(Context pContext, List<ReplicaRow> pList, boolean pFirstSync,
            SyncContactType pType) {
        if (pType == SyncContactType.TO_ADD && pFirstSync) {
            if (null != pList && !pList.isEmpty()) {
                deleteImportPplDataUdrDefAcct(pContext, pList);
            }
        }
    }

    /**
     * A delete request carries only cid, lookup key and the deleted flag. Any other request also
     * carries the vCard read from the raw contact. When no vCard can be read, it returns null and
     * the caller drops the item.
     */
    protected SyncContactReq.SyncContactReqItems getSyncReqItem(Context pContext, ReplicaRow pRow, boolean pIsDeleted,
            String pUrl) {
        SyncContactReq.SyncContactReqItems request = new SyncContactReq.SyncContactReqItems();
        request.setCid(pRow.cid);
        request.setLookupKey(pRow.lookupKey);
        request.setDeleted(pIsDeleted);
        if (!pIsDeleted) {
            VCard vCard = ContactAgent.querySingleContactData(pContext, pRow.rawContactId);
            if (vCard != null) {
                // pUrl is the row's photoUrl as passed by syncContacts, so the test and the value
                // set refer to the same URL.
                if (StringUtils.isNotBlank(pUrl)) {
                    VCardFactory.setPhotoURL(vCard, pRow.photoUrl);
                }
                String vCardStr = vCard.write();
                // A blank vCard string leaves the request without a vCard while still sending it.
                if (StringUtils.isNotBlank(vCardStr)) {
                    request.setVcard(vCardStr);
                }
            } else {
                Log.debug(LOG_TAG, "null VCard:" + pRow.toString());
                request = null;
            }
        }

        return request;
    }

    /**
     * Keeps only the rows that are not under pAccount and sends them to dealWithReplicas with the
     * given type.
     */
    protected void dealWithRplcNotAcct(Context pContext, List<ReplicaRow> pList, AccountPlus pAccount,
            SyncContactType pType) {
        if (null != pList && !pList.isEmpty()) {
            List<ReplicaRow> defaultList = new LinkedList<ReplicaRow>();
            for (ReplicaRow row : pList) {
                if (!row.isUnderAccount(pContext, pAccount)) {
                    defaultList.add(row);
                }
            }

            dealWithReplicas(pContext, defaultList, pType);
            defaultList.clear();
        }
    }

    /**
     * Runs before any other phase. It checks for an account change, resolves the previous and
     * current sync types, and clears the failed-photo set and timers left from an earlier run.
     */
    protected void startUp(Context pContext, AccountPlus pAccount) {
        boolean isFirstSync = ContactsSyncUtils.isFirstContactsSync(pContext);
        // 如果更换帐户，则需要初始化
        if (hasAccountChanged(pContext, isFirstSync, pAccount)) {
            // An account change resets the sync state before the first-sync flag is read again in
            // doSync.
            ContactsSyncUtils.initContactSync(pContext);
        }
        mPrevSyncType = ContactsSyncUtils.getPrevSyncType(pContext);
        // With no previous sync type recorded, photo handling is switched on for this run.
        if (mPrevSyncType == 0) {
            mCurtSyncType = 1;
        } else {
            mCurtSyncType = ContactsSyncUtils.getCurrentSyncType(pContext);
        }

        mFailPhotoRawId.clear();

        // 计时器
        mCalculagraph.clear();
    }

    /**
     * It may patch replica rows for the succeeded upload steps, then sends lookup keys still
     * missing on the server. On the final call it records the sync type when the whole run
     * succeeded.
     */
    protected void endUp(Context pContext, ContactDiffers pDiffs, AccountPlus pAccount, SyncResults pResults,
            boolean pFromLast) {
        // The patch step needs both a null account and diffs, which is true only for the second
        // call made from the no-account doSync.
        if (pAccount == null && pDiffs != null) {
            // 轻量级的replica表内容修补，仅在account为null时可调用
            if (pResults.addSuccess) {
                dealWithRplcNotAcct(pContext, pDiffs.toNewAdd, null, SyncContactType.TO_ADD);
            }
            if (pResults.modifySuccess) {
                dealWithRplcNotAcct(pContext, pDiffs.toModify, null, SyncContactType.TO_MODIFY);
            }
            if (pResults.deleteSuccess) {
                dealWithRplcNotAcct(pContext, pDiffs.toDelete, null, SyncContactType.TO_DELETE);
            }
        }

        // 获取所有lookupKey为null的联系人
        Map<String, String> cidLookupKeyMap = ReplicaAgent.setNullLookupKeyMap(pContext, pAccount);
        doSyncLookupKey(pContext, cidLookupKeyMap);
        cidLookupKeyMap.clear();

        // 全部成功后记录本次同步类型
        if (pFromLast && pDiffs != null && !pDiffs.isBlank() && pResults.isWholeSuccess()) {
            ContactsSyncUtils.setPrevSyncType(pContext, mCurtSyncType);
        }
    }

    /**
     * Sends the cid-to-lookup-key map in one call when it holds at most MAXIMUM_UPDATE_LOOKUPKEY
     * entries, otherwise in chunks of that size. For example, 1200 entries go out as 500, 500 and
     * a final 200 after the loop. A failed chunk stops the loop and empties the pending chunk, so
     * nothing more is sent.
     */
    protected void doSyncLookupKey(Context pContext, Map<String, String> pCidLookeyMap) {
        if (!pCidLookeyMap.isEmpty()) {
            SyncContactsApiImpl api = (SyncContactsApiImpl) SyncServiceClient.getInstance(pContext).getSyncContactApi();
            int code = -1;
            Map<String, String> data = new HashMap<String, String>();
            if (pCidLookeyMap.size() > MAXIMUM_UPDATE_LOOKUPKEY) {
                Set<?> entryset = pCidLookeyMap.entrySet();
                for (Object o : entryset) {
                    // The entry set is walked untyped and each entry cast back. String.valueOf
                    // turns null keys or values into the text "null".
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) o;
                    data.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    if (data.size() >= MAXIMUM_UPDATE_LOOKUPKEY) {
                        code = api.updateLookupKey(data);
                        data.clear();
                        if (code == 0) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            } else {
                code = api.updateLookupKey(pCidLookeyMap);
            }
            if (data.size() > 0) {
                code = api.updateLookupKey(data);
                data.clear();
            }
            // Only the last call's code is checked here, because a failed chunk ends the sending.
            if (code != 0) {
                Log.error(LOG_TAG, "!!! 本地更新联系人后，无法请求服务器更新sourceId与syncKey的对应关系 !!!");
                onError(new ErrorInfo(code, "lookupKey API not return code 0."));
            }
        }
    }

    /**
     * Every replica not already in the modify or delete lists is appended to toModify with
     * photoVersion 0. Ids are compared by raw contact id, so a replica already queued is never
     * added twice.
     */
    protected void setReplicasToUploadList(List<ReplicaRow> pReplicas, ContactDiffers pDiffs) {
        if (pReplicas != null && pDiffs != null) {
            Set<Integer> idsSet = new HashSet<Integer>();
            if (null != pDiffs.toModify) {
                for (ReplicaRow row : pDiffs.toModify) {
                    idsSet.add(row.rawContactId);
                }
            }
            if (null != pDiffs.toDelete) {
                for (ReplicaRow row : pDiffs.toDelete) {
                    idsSet.add(row.rawContactId);
                }
            }

            if (null == pDiffs.toModify) {
                pDiffs.toModify = new LinkedList<ReplicaRow>();
            }
            for (ReplicaRow row : pReplicas) {
                if (!idsSet.contains(row.rawContactId)) {
                    row.photoVersion = 0;
                    pDiffs.toModify.add(row);
                }
            }

            idsSet.clear();
        }
    }

    /**
     * Forwards the recalculated whole progress to the listener only when it differs from the last
     * value sent, and does nothing after an error.
     */
    public void updateProgress(int progress, SyncProgressCalculator.PhasePercent phasePercent) {

        if (isError) {
            return;
        }

        mSyncProgressCalc.updatePhaseProgress(progress, phasePercent);
        int showProgress = mSyncProgressCalc.getWholeProgress();

        // avoid notify repeated progress.
        if (mListener != null && mLastProgress != showProgress) {
            mListener.onSyncProgressUpdate(showProgress);
            mLastProgress = showProgress;
        }

    }

    /**
     * Resets the last progress to 0 and marks the run as failed before notifying, so later
     * updateProgress calls are ignored.
     */
    private void onError(ErrorInfo errorInfo) {
        mLastProgress = 0;
        isError = true;
        if (mListener != null) {
            mListener.onSyncError(errorInfo);
        }
    }

    /**
     * The last progress is reset even when the finish callback is suppressed by an earlier error.
     */
    private void onFinish() {
        mLastProgress = 0;
        if (isError) {
            return;
        }
        if (mListener != null) {
            mListener.onSyncFinish();
        }
    }

    /**
     * Returns 0 after an error or after finishing, since both reset the value.
     */
    public int getLastProgress() {
        return mLastProgress;
    }

}
