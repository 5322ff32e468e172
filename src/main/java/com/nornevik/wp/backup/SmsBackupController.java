/*
 * Uploads the device's received and sent text messages to a sync service in batches of up to 100,
 * resuming after the last message id that was confirmed. Callers queue a request with
 * addBackupTask. addTask wraps the next request in a Command and puts it on mCommands, and a
 * single worker thread started by the constructor takes the commands one at a time and runs them.
 * Each run reads the messages after a starting id, adds a contact display name where one is found,
 * sends each batch, saves the last sent id on success and reports start, progress, finish or
 * failure to every registered BackupListener. mTaskList, mCurrentTask and mBusy are shared between
 * caller threads and the worker, and together they decide whether a new command is queued.
 */
package com.nornevik.wp.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony.Sms;
import android.telephony.TelephonyManager;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.api.SmsApi;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsBackupResp;
import com.taobao.django.client.util.Installation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SmsBackupController implements Runnable {
    private static final String TAG = SmsBackupController.class.getSimpleName();
    /**
     * Created on the first getInstance call and cleared by onDestroy, so a later getInstance
     * builds a new controller with a new worker thread.
     */
    private static SmsBackupController sInstance;
    private static final String SMS_URL = "content://sms";
    /**
     * Number of messages in one upload request; a batch is sent as soon as reqList reaches this
     * size.
     */
    private static final int BACKUP_LIMIT = 100;

    /**
     * Listeners are kept as keys of a concurrent map so they can be added or removed while the
     * worker thread iterates over them; the value is only a placeholder.
     */
    private ConcurrentHashMap<BackupListener, Object> mListenersMap = new ConcurrentHashMap<BackupListener, Object>();
    /**
     * Live key view of mListenersMap, so every put and remove on the map shows up here without a
     * copy.
     */
    private Set<BackupListener> mListeners = mListenersMap.keySet();
    private boolean mIsDestory;
    /**
     * True only while the worker is running a command. addTask refuses to queue while it is set,
     * and run calls addTask again after clearing it.
     */
    private boolean mBusy;
    private Thread mThread;
    /**
     * Unbounded queue feeding the worker thread; take in run blocks until a command arrives.
     */
    private final BlockingQueue<SmsBackupController.Command> mCommands = new LinkedBlockingQueue<SmsBackupController.Command>();
    private Command mCurrCommand;
    /**
     * Pending requests in arrival order; each command removes the first one.
     */
    private ArrayList<Entity> mTaskList;
    /**
     * Non-null while a request is being processed; addTask will not queue another command while it
     * is set.
     */
    private Entity mCurrentTask;
    private SmsApi mSmsApi;
    private Context mContext;

    /**
     * The column order here fixes the cursor indexes 0 to 4 that the backup loop reads.
     */
    private final String[] SMS_PROJECT = {"_id", "address", "body", "date", "type"};
    /**
     * Ascending id order makes the last id read the highest one, and that id is stored as the
     * resume point.
     */
    private final String ORDER = "_id asc";

    /**
     * Starts the worker thread at once, so the queue is served from the first getInstance call
     * onward.
     */
    private SmsBackupController() {
        mTaskList = new ArrayList<Entity>();
        mContext = Nornevik.getInstance().getApplicationContext();
        mSmsApi = SyncServiceClient.getInstance(mContext).getSmsApi();
        mThread = new Thread(this);
        mThread.start();

    }

    /**
     * Double-checked creation locked on the TAG string, so concurrent first calls build a single
     * controller.
     */
    public static SmsBackupController getInstance() {
        if (sInstance == null) {
            synchronized (TAG) {
                if (sInstance == null) {
                    sInstance = new SmsBackupController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Interrupting the worker ends its loop, and a running command checks mIsDestory between steps
     * and stops early. Pending requests, queued commands and the duplicate memory are dropped, and
     * the next getInstance creates a fresh controller.
     */
    public synchronized void onDestroy() {
        mIsDestory = true;
        mThread.interrupt();
        mThread = null;
        mTaskList.clear();
        mCommands.clear();
        mList.clear();
        sInstance = null;
    }

    /**
     * Adding a listener that is already registered changes nothing.
     */
    public void addListener(BackupListener listener) {
        if (!isActiveListener(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(BackupListener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(BackupListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * One backup request: a caller label and the message id to start after. A value of zero or
     * less means resume from the stored last id.
     */
    private class Entity {

        long smsId;
        String from;
        String[] project;
        String url;

    }

    /**
     * Queue element that wraps the work for one request; run clears runnable after running it.
     */
    private class Command {

        public Runnable runnable;
    }

    /**
     * The request is added under the singleton lock, and then addTask tries to queue a command for
     * it. Both callers in SmsObserver and SmsReceiver pass -1, so their backups start after the
     * stored last id.
     */
    public void addBackupTask(String from, long smsId) {
        synchronized (sInstance) {

            Entity et = new Entity();
            et.from = from;
            et.smsId = smsId;
            mTaskList.add(et);
        }
        addTask();
    }

    /**
     * Recent message keys, each made of send time, number and body joined together, used to skip
     * messages already put in a batch. The list holds at most 13 entries and is emptied on any
     * failure.
     */
    private ArrayList<String> mList = new ArrayList<String>();

    /**
     * Queues at most one command at a time. Nothing is queued while the worker is busy, while a
     * request is in progress or when Common.checkPermission fails. A skipped request stays in
     * mTaskList until a later addTask call picks it up.
     */
    private void addTask() {
        if (mBusy) {
            return;
        }
        if (mCurrentTask != null) {
            return;
        }
        if (!Common.checkPermission()) {
            return;
        }
        Runnable sRunnable = new Runnable() {
            @Override
            public void run() {
                // This check and the one after taking a request keep a destroyed controller from
                // doing any work.
                if (mIsDestory) {
                    mCurrentTask = null;
                    return;
                }
                if (mTaskList.size() > 0 ) {

                    synchronized (sInstance) {
                        mCurrentTask = mTaskList.remove(0);
                    }

                    if (mIsDestory) {
                        mCurrentTask = null;
                        return;
                    } else {
                        // With no network the request has already been removed from mTaskList, so
                        // it is dropped and not retried.
                        NetworkStatus netStatus = AppInitializer.getInstance().getNetworkStatus();
                        if (!netStatus.isConnected()) {
                            mCurrentTask = null;
                            return;
                        }
                    }

                    Cursor sms = null;
                    try {
                        List<SmsItem> reqList = null;
                        long _pid = mCurrentTask.smsId;
                        logD("sms get _id: " + _pid);
                        // A starting id of zero or less means resume after the id saved by the
                        // last successful upload.
                        if (_pid <= 0) {
                            _pid = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().getLastBackupSmsId();
                        }
                        logD("sms get _id: " + _pid);
                        // Only messages newer than the start id and with a type below the draft
                        // type are read; the loop below narrows them further to inbox and sent.
                        String where = "_id>" + _pid + " and type<" + Sms.MESSAGE_TYPE_DRAFT;
                        ContentResolver cr = Nornevik.getInstance().getContentResolver();
                        sms = cr.query(Uri.parse(SMS_URL), SMS_PROJECT,
                                where, null, ORDER);

                        // Listeners hear start only when there is at least one row; an empty
                        // result ends the request with no callback.
                        if (sms != null && sms.getCount() > 0) {
                            onBackupOneTaskStart();

                            int counter = 0;
                            int count = sms.getCount();
                            logD("sms cursor count: " + count);
                            long sms_id = 0;
                            while (sms.moveToNext()) {
                                SmsItem smsitem = new SmsItem();
                                sms_id = sms.getInt(0);
                                String other = sms.getString(1);
                                String content = sms.getString(2);
                                long sms_send_time = sms.getLong(3);
                                int sms_type = sms.getInt(4);
                                logD("sms type : " + sms_type);
                                // Rows of any other type are skipped, but count still includes
                                // them.
                                if (sms_type != Sms.MESSAGE_TYPE_SENT && sms_type != Sms.MESSAGE_TYPE_INBOX) {
                                    continue;
                                }
                                smsitem.setChatter_number(other);
                                smsitem.setContent(content);
                                smsitem.setSend_time(sms_send_time);
                                smsitem.setChatter_type(sms_type);
                                // The message key joins the device id and the message id; for
                                // example, device id "abc" and id 57 give "abc57".
                                String msg_key = getDeviceId() + sms_id;
                                Log.debug("smsbackup", "sms send_time : " + sms_send_time);
                                Log.debug("smsbackup", "sms msg_key : " + msg_key);
                                smsitem.setMsg_key(msg_key);

                                // 使用这条消息发送时间 电话号码 和 短信内容 作为内存的一个唯一的标识
                                String sort_index = sms_send_time + other + content;
                                // A message with the same send time, number and body as a recent
                                // one is skipped, so a row seen again is not sent twice.
                                if (mList.contains(sort_index)) {
                                    Log.debug("smsbackup", "sms has sort_index : " + sort_index + ", " + sms_send_time);
                                    continue;
                                } else {
                                    Log.debug("smsbackup", "sms not has sort_index : " + sort_index + ", " + sms_send_time);
                                    // Once the list has 13 entries the oldest is dropped before
                                    // the new one is added, so it never grows past 13.
                                    if (mList.size() > 12) {
                                        mList.remove(0);
                                    }
                                    mList.add(sort_index);

                                    // 号码转联系人
                                    Cursor cursortmp = Nornevik.getInstance().getContentResolver().query(
                                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                                    Uri.encode(smsitem.getChatter_number()))
                                            , new String[]{
                                                    ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                                    // The contact name is set only when the phone lookup finds a
                                    // match; otherwise the item goes out with just the number.
                                    if (cursortmp != null) {
                                        if (cursortmp.moveToFirst()) {
                                            smsitem.setChatter_displayname(cursortmp
                                                    .getString(0));
                                        }
                                        cursortmp.close();
                                    }
                                }
                                // reqList is created only when the first item is kept, so it stays
                                // null when every row was skipped; the tail below relies on that.
                                if (reqList == null) {
                                    reqList = new ArrayList<SmsItem>();
                                }
                                reqList.add(smsitem);
                                logD("req item: " + smsitem.toString());

                                // Stopping here reports failure and leaves the stored last id at
                                // the last confirmed batch.
                                if (mIsDestory) {
                                    sms.close();
                                    onBackupOneTaskFailed();
                                    mCurrentTask = null;
                                    return;
                                }

                                // A full batch of 100 is sent at once, and the next batch starts
                                // filling after reqList is cleared.
                                if (reqList.size() >= BACKUP_LIMIT) {//100条

                                    SmsBackupResp smsresp = mSmsApi
                                            .reqBackupSms(reqList);
                                    // A batch counts as done only when the response exists,
                                    // reports success and has no errors. Then sms_id, the id of
                                    // the last row read, is stored as the new resume point.
                                    if (smsresp != null && smsresp.isSuccess() && !smsresp.getErrors()) {
                                        Log.debug("smsbackup", "req counter: " + counter);
                                        onBackupOneTaskProgress((int) ((float) ((++counter) * 100f * 100f) / count));
                                        AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().setLastBackupSmsId(sms_id);
                                        Log.debug("smsbackup", "sms list save last backup sms id1: " + sms_id);
                                        // 极端，如果只有100条 则100%的时候要加上这个
                                        if (count == 100) {
                                            // With exactly 100 rows the single full batch is also
                                            // the last one, and the tail below skips its finish
                                            // callback when count is 100, so finish is reported
                                            // here instead.
                                            onBackupOneTaskProgress(100);
                                            onBackupOneTaskFinish();
                                        }
                                    } else {
                                        // A response that succeeded but carried errors still
                                        // reports failure, yet the loop goes on to the next batch
                                        // without moving the stored last id.
                                        onBackupOneTaskFailed();
                                        // A refused request stops the run, so the next run reads
                                        // this batch again.
                                        if (smsresp == null || !smsresp.isSuccess()) {
                                            sms.close();
                                            mCurrentTask = null;
                                            return;
                                        }
                                    }
                                    // 发送完毕，请空列表重新采集
                                    reqList.clear();
                                }

                            }

                            // Rows left in a partial batch are sent as the final request, and its
                            // success saves the last id and reports 100 and finish. When nothing
                            // is left over, finish is reported unless count is exactly 100 and a
                            // batch was built, the case where the full-batch branch already
                            // reported it.
                            if (reqList != null && reqList.size() > 0) {
                                Log.debug("smsbackup", "sms list backup final request");
                                if (mIsDestory) {
                                    sms.close();
                                    onBackupOneTaskFailed();
                                    mCurrentTask = null;
                                    return;
                                }
                                SmsBackupResp smsresp = mSmsApi
                                        .reqBackupSms(reqList);
                                if (smsresp != null && smsresp.isSuccess() && !smsresp.getErrors()) {
                                    Log.debug("smsbackup", "sms list backup result: " + smsresp.isSuccess());
                                    onBackupOneTaskProgress(100);
                                    AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().setLastBackupSmsId(sms_id);
                                    Log.debug("smsbackup", "sms list save last backup sms id2: " + sms_id);
                                    onBackupOneTaskFinish();
                                } else {
                                    //request failed
                                    onBackupOneTaskFailed();
                                }
                                reqList.clear();
                            } else if (reqList == null || count != 100) {
                                //没有更多要发送的内容了。。认为完成了~~
                                onBackupOneTaskFinish();
                            }
                            sms.close();
                        } else {
                            if (sms != null) {
                                sms.close();
                            }
                        }
                        // Clearing mCurrentTask lets the next request be queued. addTask here
                        // returns at once because mBusy stays true for the whole command, and run
                        // calls addTask again after clearing it.
                        mCurrentTask = null;
                        addTask();
                    } catch (Exception e) {
                        // A cursor already closed on an early path is not closed a second time.
                        if (sms != null && !sms.isClosed()) {
                            sms.close();
                        }
                        onBackupOneTaskFailed();
                        mCurrentTask = null;
                        Log.error(TAG, "backup one task error ", e);
                        // 这样异常继续处理后续的任务
                        addTask();
                    }
                } else {
                    // No pending request; the command ends with nothing to do.
                    mCurrentTask = null;
                }
            }
        };
        // This queue has no set capacity, so add does not fail for lack of room; the catch only
        // absorbs an IllegalStateException from add.
        try {
            Command sCommand = new Command();
            sCommand.runnable = sRunnable;
            mCommands.add(sCommand);
        } catch (IllegalStateException e) {
        }

    }

    @Override
    public void run() {
        // Runs the worker at background priority so uploads do not compete with foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The loop ends when the thread is interrupted, which onDestroy does.
        while (!Thread.interrupted()) {
            try {
                mCurrCommand = mCommands.take();
                if (mCurrCommand != null && mCurrCommand.runnable != null) {
                    mBusy = true;
                    mCurrCommand.runnable.run();
                    mCurrCommand.runnable = null;
                    mCurrCommand = null;
                    mBusy = false;
                    // Requests that arrived while this command ran could not queue their own
                    // command because mBusy was set, so the next one is queued here.
                    if (!mTaskList.isEmpty()) {
                        addTask();
                    }
                }
            } catch (InterruptedException e) {
                // keep the interrupt so the loop ends after onDestroy
                Thread.currentThread().interrupt();
            }
        }
    }

    private void onBackupOneTaskStart() {
        // The callbacks run on the worker thread.
        if (mListeners != null && mListeners.size() > 0) {
            for (BackupListener listener : mListeners) {
                listener.onBackupStart();
            }
        }
    }

    private void onBackupOneTaskFinish() {
        Log.debug("smsbackup", "sms onBackupOneTaskFinish");
        if (mListeners != null && mListeners.size() > 0) {
            for (BackupListener listener : mListeners) {
                listener.onBackupFinish();
            }
        }
    }

    private void onBackupOneTaskProgress(int progress) {
        Log.debug("smsbackup", "sms onBackupOneTaskProgress: " + progress);
        if (mListeners != null && mListeners.size() > 0) {
            for (BackupListener listener : mListeners) {
                listener.onBackupProgress(progress);
            }
        }
    }

    private void onBackupOneTaskFailed() {
        Log.debug("smsbackup", "sms onBackupOneTaskFailed");
        // Emptying the duplicate memory means rows read again after a failure are not skipped.
        mList.clear();
        if (mListeners != null && mListeners.size() > 0) {
            for (BackupListener listener : mListeners) {
                // Every failure passes 0 to the listener.
                listener.onBackupFiled(0);
            }
        }
    }

    /**
     * Tries each source in turn until one gives a non-null value: Common.getIMEI, the telephony
     * device id, the secure Android id and then Installation.id.
     */
    private String getDeviceId() {
        String deviceId = Common.getIMEI();
        if (deviceId == null) {
            final TelephonyManager tm = (TelephonyManager)
                    mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(
                        mContext.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID
                );
                if (deviceId == null) {
                    deviceId = Installation.id(mContext);
                }
            }
        }
        return deviceId;
    }

    /**
     * All debug output of the upload goes under the "smsbackup" tag.
     */
    private void logD(String message) {
        Log.debug("smsbackup", message);
    }
}
