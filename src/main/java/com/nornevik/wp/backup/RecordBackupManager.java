/*
 * Uploads the device call log to a records backup service in batches, resuming after the highest
 * call ID already confirmed as uploaded. addBackupTask queues a QueryCallLogTask, and startBackup
 * runs these tasks one at a time. Before a task runs, startBackup reads the saved last ID. The
 * task's background step then queries newer rows in ID order, sends them fifty per request, and
 * saves the last ID of each accepted batch. Progress and finish events reach registered listeners
 * on the main thread, and when a task ends the next queued one starts.
 */
package com.nornevik.wp.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.api.RecordsApi;
import com.samsung.multidevicecloud.contactssync.http.module.req.BackupRecordsReq;
import com.samsung.multidevicecloud.contactssync.http.module.resp.BackupRecordsResp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordBackupManager {

    public static final String TAG = "RecordBackupManager";

    private static RecordBackupManager sInstance;

    private UserInfoPreference mUserInfoPref;
    private final Context mContext;

    /**
     * Resume threshold for the current run, copied from the preference in startBackup; rows whose
     * IDs are at or below it are not read.
     */
    private long lastBackupCallLogId;

    /**
     * Number of rows sent per upload request, and also the step used to advance progress.
     */
    private static final int BACKUP_LIMIT = 50;

    private boolean mStop;
    private RecordsApi mRecordApi;

    /**
     * Accumulated percentage for the running task, reset to 0 after each full pass.
     */
    private int progress;

    /**
     * Ascending ID order means the ID saved after each batch is the largest uploaded so far, so a
     * later run can resume from it.
     */
    private final String ORDER = CallLog.Calls._ID + " asc";

    /**
     * The column order fixes the cursor indexes 0 to 5 read in doInBackground.
     */
    private final String CALL_LOG_PROJECT[] = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
    };

    /**
     * Collects the requests whose per-item status in a failed response was not 200.
     */
    private ArrayList<BackupRecordsReq> failList;

    public interface RecordBackupListener {
        public void onBackupStart();

        public void onBackupFinish();

        public void onBackupFailed(int errorCode);

        public void onBackupProgress(int progress);
    }

    /**
     * Pending tasks; startBackup takes from here only while mTask is null.
     */
    private final BlockingQueue<QueryCallLogTask> mCommands = new LinkedBlockingQueue<QueryCallLogTask>();

    private QueryCallLogTask mTask;

    /**
     * Used as a concurrent set: only the keys matter, the value is a placeholder, and iterating
     * the key view while listeners are added or removed does not throw.
     */
    private ConcurrentHashMap<RecordBackupListener, Object> mListenersMap = new ConcurrentHashMap<RecordBackupManager.RecordBackupListener, Object>();
    private Set<RecordBackupListener> mListeners = mListenersMap.keySet();

    private RecordBackupManager() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mRecordApi = SyncServiceClient.getInstance(mContext).getRecordsApi();
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();

        failList = new ArrayList<BackupRecordsReq>();
    }



    /**
     * Lazy singleton that checks again inside a lock on TAG, so concurrent first callers end up
     * with one instance.
     */
    public static RecordBackupManager getInstance() {
        if (sInstance == null) {
            synchronized (TAG) {
                if (sInstance == null) {
                    sInstance = new RecordBackupManager();
                }
            }
        }
        return sInstance;
    }


    /**
     * A listener that is already present is not added again, so it receives each event once.
     */
    public void addListener(RecordBackupListener l) {
        if (!mListenersMap.containsKey(l)) {
            mListenersMap.put(l, this);
        }
    }

    public void removeListener(RecordBackupListener l) {
        mListenersMap.remove(l);
    }

    /**
     * 添加备份任务
     */
    public void addBackupTask() {
        if(!Common.checkPermission()){
            return;
        }
        // Queues under the singleton's lock; startBackup then starts the task only if no other
        // task is active.
        synchronized (sInstance) {
            mCommands.add(new QueryCallLogTask());
        }
        startBackup();
    }

    /**
     * Runs one incremental pass and returns false when the query gives no cursor, null when
     * stopped mid-pass, and true otherwise.
     */
    private class QueryCallLogTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits two seconds before querying; an interrupt only ends the wait early.
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e1) {
                ;
            }
            // Only rows newer than the saved ID are read; for example, a saved ID of 120 reads
            // from ID 121 onward.
            String where = CallLog.Calls._ID + ">" + lastBackupCallLogId;
            Log.debug("call_record", "where : " + where);

            ContentResolver contentResolver = mContext.getContentResolver();

            Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECT, where, null, ORDER);
            if (cursor == null) {
                return false;
            }
            try {
            int count = cursor.getCount();
            Log.debug("call_record", "cursor count : " + cursor.getCount());
            if (count > 0) {
                BackupRecordsReq recordReq;
                int recordId = 0;
                boolean batchFailed = false;
                final ArrayList<BackupRecordsReq> list = new ArrayList<BackupRecordsReq>();
                while (cursor.moveToNext()) {
                    recordId = cursor.getInt(0);
                    Log.debug("call_record", " record id : " + recordId);
                    recordReq = new BackupRecordsReq();

                    String strPhoneNumber = cursor.getString(1);
                    recordReq.setCaller_number(strPhoneNumber);

                    recordReq.setCaller_displayname(cursor.getString(2));


                    int local_call_type = cursor.getInt(3);
                    // Maps the platform call type onto the value sent: 1 gives 2, 2 gives 1, 3
                    // gives 0, and larger types give their distance from 3.
                    int type = Math.abs(local_call_type - 3);
                    recordReq.setCall_type(type);
                    recordReq.setCall_time(cursor.getLong(4));
                    recordReq.setSpend_time(cursor.getInt(5));

                    list.add(recordReq);
                    // Checked after each row, so a stop leaves the partial batch unsent and saves
                    // nothing further.
                    if (mStop) {
                        return null;
                    }
                    // A full batch is sent at once from the background thread.
                    if (list.size() >= BACKUP_LIMIT) {
                        BackupRecordsResp resp = mRecordApi.reqBackupRecords(list);
                        // Response items are matched to requests by index, so item i describes
                        // list.get(i).
                        if (resp.getCode() != 0 || resp.isErrors()) {
                            batchFailed = true;
                            BackupRecordsResp.BackupRecordRespItems[] items = resp.getItems();
                            if (items != null) {
                                for (int i = 0; i < items.length; i++) {
                                    if (items[i].getStatus() != 200) {
                                        recordFailedItem(list.get(i));
                                    }
                                }
                            }
                        } else if (!batchFailed) {
                            // The ID is saved only while every batch so far has succeeded; after
                            // one fails, later successes never move the resume point past the
                            // failed rows.
                            Log.debug("call_record", "save call record id1 : " + recordId);
                            // upload success, save lastCallLogId.
                            mUserInfoPref.getAutoBackupContactSettingInfo().setLastBackupCallRecordId(recordId);
                            mUserInfoPref.save();
                        }
                        list.clear();
                        // With a count of 120, each full batch adds 41.67; the compound assignment
                        // truncates to int, giving 41 and then 82.
                        progress += BACKUP_LIMIT * 1.0f / count * 100;
                        publishProgress(progress);
                    }
                }
                cursor.close();
                // Sends the fewer than fifty remaining rows under the same failure and save rules.
                if (list.size() > 0) {
                    BackupRecordsResp resp = mRecordApi.reqBackupRecords(list);
                    if (resp.getCode() != 0 || resp.isErrors()) {
                        batchFailed = true;
                        BackupRecordsResp.BackupRecordRespItems[] items = resp.getItems();
                        if (items != null) {
                            for (int i = 0; i < items.length; i++) {
                                if (items[i].getStatus() != 200) {
                                    recordFailedItem(list.get(i));
                                }
                            }
                        }
                    } else if (!batchFailed) {
                        Log.debug("call_record", "save call record id2 : " + recordId);
                        // upload success, save lastCallLogId.
                        mUserInfoPref.getAutoBackupContactSettingInfo().setLastBackupCallRecordId(recordId);
                        mUserInfoPref.save();
                    }
                    list.clear();
                }

                // Reports 100 at the end, whatever truncation left behind, then clears the total
                // for the next task.
                publishProgress(100);
                progress = 0;
            } else {
                cursor.close();
            }
            } finally {
                cursor.close();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            onBackupFinish();
            mTask = null;
            if (mCommands.size() > 0) {
                startBackup();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            onBackupProgress(values[0]);
        }
    }


    /**
     * The resume ID is read before execute, so the background query sees the value saved by the
     * previous task; any exception in this block is caught and dropped.
     */
    private void startBackup() {
        try {
            if (mTask == null && mCommands.size() > 0) {
                mStop = false;
                onBackupStart();

                lastBackupCallLogId = mUserInfoPref.getAutoBackupContactSettingInfo().getLastBackupCallRecordId();
                Log.debug("call_record", "start backup last backup call log id : " + lastBackupCallLogId);
                mTask = mCommands.take();
                mTask.execute();
            } else {
                mTask = null;
            }
        } catch (Exception e) {
        }
    }

    private void recordFailedItem(BackupRecordsReq list) {
        failList.add(list);
    }


    /**
     * Each notifier walks the map's key view, so a listener added or removed during a callback
     * does not break the loop.
     */
    private void onBackupStart() {
        if (mListeners != null && mListeners.size() > 0) {
            Iterator<RecordBackupListener> it = mListeners.iterator();
            while (it.hasNext()) {
                RecordBackupListener l = it.next();
                l.onBackupStart();
            }
        }
    }


    private void onBackupFinish() {
        if (mListeners != null && mListeners.size() > 0) {
            Iterator<RecordBackupListener> it = mListeners.iterator();
            while (it.hasNext()) {
                RecordBackupListener l = it.next();
                l.onBackupFinish();
            }
        }
    }

    private void onBackupProgress(int progress) {
        if (mListeners != null && mListeners.size() > 0) {
            Iterator<RecordBackupListener> it = mListeners.iterator();
            while (it.hasNext()) {
                RecordBackupListener l = it.next();
                l.onBackupProgress(progress);
            }
        }
    }

}
