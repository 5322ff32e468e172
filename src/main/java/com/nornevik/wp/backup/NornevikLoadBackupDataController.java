/*
 * Singleton that runs backed-up SMS and call-record requests against a remote sync service on a
 * five-thread pool and reports each stage to listeners. Each public request wraps its work in a
 * Runnable handed to sendRequest, which refuses it when the controller is destroyed or a task with
 * the same running key is already registered. The task clears its key when it ends. Every task
 * first reports progress 0, then makes one final report with progress 1 carrying either results or
 * a MessagingException. Reports go to the listener passed in or, when that is null, to every
 * listener registered through addListener.
 */
package com.nornevik.wp.backup;

import android.content.Context;
import android.text.TextUtils;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.api.SmsApi;
import com.samsung.multidevicecloud.contactssync.http.impl.RecordsApiImpl;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp.RecordItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp.SmsChatterListRespItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp.SmsListRespItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NornevikLoadBackupDataController {
    /**
     * Page size sent with each SMS list and chatter-list request.
     */
    public static final int LOAD_SMS_LIMIT = 50;
    /**
     * Running keys: at most one task per key can be accepted at a time, and the two SMS list keys
     * let a contacts load and an unknown-number load run side by side.
     */
    private static final String RUNNING_GET_SMS_LIST_CONTACTS = "get_sms_list_contacts";
    private static final String RUNNING_GET_SMS_LIST_UNKNOWN = "get_sms_list_unknown";
    private static final String RUNNING_GET_SMS_CHATTER_LIST = "get_sms_chatter_list";
    private static final String RUNNING_SEARCH_SMS = "search_sms";
    private static final String RUNNING_DELETE_SMS_LIST = "delete_sms_list";
    private static final String RUNNING_DELETE_SMS_CHATTER_LIST = "delete_sms_chatter_list";
    private static final String RUNNING_GET_CALLRECORD_LIST = "get_callrecord_list";
    private static final String RUNNING_DEL_CALLRECORD_LIST = "del_callrecord_list";

    /**
     * Cleared by onDestroy, so the next getInstance builds a fresh controller with a new thread
     * pool.
     */
    private static NornevikLoadBackupDataController sInstance = null;
    private static final String TAG = "NornevikLoadBackupDataController";
    /**
     * Listeners are map keys so each is held once and iteration tolerates concurrent add and
     * remove; the value is only a placeholder. mListeners is a live key-set view of this map, so
     * changes through either are seen in both.
     */
    private ConcurrentHashMap<NornevikLoadBackupDataListener, Object> mListenersMap = new ConcurrentHashMap<NornevikLoadBackupDataListener, Object>();
    private Set<NornevikLoadBackupDataListener> mListeners = mListenersMap.keySet();
    /**
     * Keys of accepted tasks; guarded by mLock because addRunning runs on the caller's thread and
     * removeRunning on pool threads.
     */
    private ArrayList<String> mRunningList = new ArrayList<String>();
    private Object mLock = new Object();
    private final Context mContext = NorneVikApp.getInstance().getApplicationContext();
    private SmsApi mSmsApi = SyncServiceClient.getInstance(mContext).getSmsApi();
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
    /**
     * Futures of submitted tasks, held weakly, under the application context, which is the only
     * key used here; cancelRequests walks this list.
     */
    private final Map<Context, List<WeakReference<java.util.concurrent.Future<?>>>> requestMap = new WeakHashMap<Context, List<WeakReference<java.util.concurrent.Future<?>>>>();
    /**
     * Set only by onDestroy; after that canRunRequest rejects all new work on this instance.
     */
    private boolean mIsDestory;

    private NornevikLoadBackupDataController() {
        mRunningList = new ArrayList<String>();
        this.mIsDestory = false;
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized NornevikLoadBackupDataController getInstance() {
        if (sInstance == null) {
            sInstance = new NornevikLoadBackupDataController();
        }
        return sInstance;
    }

    /**
     * Stops the pool taking tasks, cancels tracked tasks with interruption, drops all listeners
     * and running keys, then forgets the instance. Anyone still holding the old reference gets
     * every later request refused.
     */
    public synchronized void onDestroy() {
        mIsDestory = true;
        this.mThreadPool.shutdown();
        this.cancelRequests(true);
        mListeners.clear();
        mListenersMap.clear();
        mRunningList.clear();
        sInstance = null;
    }

    /**
     * The running key is registered before submitting, so a refused key means nothing is queued
     * and false is returned. The list keeps the Future only through a WeakReference, so it does
     * not keep it reachable.
     */
    private boolean sendRequest(Runnable runnable, String runningStr) {
        if (!canRunRequest(runningStr))
            return false;
        Future<?> request = mThreadPool.submit(runnable);
        List<WeakReference<java.util.concurrent.Future<?>>> requestList = requestMap.get(mContext);
        if (requestList == null) {
            requestList = new LinkedList<WeakReference<java.util.concurrent.Future<?>>>();
            requestMap.put(mContext, requestList);
        }
        requestList.add(new WeakReference<java.util.concurrent.Future<?>>(request));
        return true;
    }

    /**
     * The destroyed check runs first, so a rejected call never adds a running key.
     */
    private boolean canRunRequest(String runningStr) {
        return !this.mIsDestory && this.addRunning(runningStr);
    }

    /**
     * Cancels each tracked Future that is still reachable, then discards the list so later
     * requests start a new one; tasks already finished ignore the cancel.
     */
    public void cancelRequests(boolean mayInterruptIfRunning) {
        List<WeakReference<Future<?>>> requestList = requestMap.get(mContext);
        if (requestList != null) {
            for (WeakReference<Future<?>> requestRef : requestList) {
                Future<?> request = requestRef.get();
                if (request != null) {
                    request.cancel(mayInterruptIfRunning);
                }
            }
        }
        requestMap.remove(mContext);
    }

    /**
     * A listener is stored once; adding it again has no effect.
     */
    public void addListener(NornevikLoadBackupDataListener listener) {
        if (!mListenersMap.containsKey(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(NornevikLoadBackupDataListener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(NornevikLoadBackupDataListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * Atomic check-and-add under mLock that records the key and returns true only when no task
     * with that key is running. For example, two quick searchSms calls: the first adds the search
     * key and runs, the second gets false until the first task removes it.
     */
    private boolean addRunning(String runningStr) {
        synchronized (mLock) {
            if (mRunningList.contains(runningStr)) {
                Log.debug(TAG, "running (contains): " + runningStr);
                return false;
            } else {
                Log.debug(TAG, "going to run (not contains): " + runningStr);
                mRunningList.add(runningStr);
                return true;
            }
        }
    }

    /**
     * Removing an absent key does nothing, so tasks can call this on several paths, including
     * their finally block, without side effects.
     */
    private void removeRunning(String runningStr) {
        synchronized (mLock) {
            if (mRunningList.contains(runningStr)) {
                Log.debug(TAG, "finish running : " + runningStr);
                mRunningList.remove(runningStr);
            }
        }
    }

    /**
     * type goes to reqSmsList unchanged and is echoed in every callback; a timestamp of 0 marks
     * the load as a refresh in the callbacks. Returns false when the same list kind is already
     * loading.
     */
    public boolean getSmsList(final long timestamp, final int type, final NornevikLoadBackupDataListener listener) {
        // type 1 is the list of sms from contacts, anything else from unknown numbers
        final boolean contacts = (type == 1);
        // Contacts and unknown loads use separate keys so they do not block each other.
        final String running = contacts ? RUNNING_GET_SMS_LIST_CONTACTS : RUNNING_GET_SMS_LIST_UNKNOWN;

        return sendRequest(new Runnable() {

            @Override
            public void run() {
                try {
                	
                    boolean refreshing = false;
                    if (timestamp == 0) {
                        refreshing = true;
                    }

                    try {
                        // Progress 0 tells the listener loading has started, before the network
                        // call.
                        getSmsListCallback(contacts, null, 0, type, refreshing, false, null, listener);
                        SmsListResp resp = mSmsApi.reqSmsList(type, LOAD_SMS_LIMIT, timestamp);
                        // A null or unsuccessful response reports an error with progress 1 and no
                        // items.
                        if (resp == null || !resp.isSuccess()) {
                            getSmsListCallback(contacts, new MessagingException(), 1, type, refreshing, false, null, listener);
                            removeRunning(running);
                            return;
                        }

                        SmsListRespItem[] items = resp.getItems();

                        ArrayList<SmsListRespItem> result = new ArrayList<SmsListRespItem>();
                        // A null items array throws here and is reported through the catch block
                        // as an error.
                        Collections.addAll(result, items);

                        // hasMore comes from the response meta, telling the listener whether
                        // another page exists.
                        getSmsListCallback(contacts, null, 1, type, refreshing, resp.getMeta().hasNext(), result, listener);

                        removeRunning(running);
                    } catch (Exception e) {
                        Log.error(TAG, "getSmsList ", e);
                        getSmsListCallback(contacts, new MessagingException(), 1, type, refreshing, false, null, listener);
                        removeRunning(running);
                        return;
                    }
                } finally {
                    // Runs on every path, so the key is freed even when a callback throws.
                    removeRunning(running);
                }

            }

        }, running);
    }

    /**
     * Routes to the contacts or unknown listener method by the flag fixed when the request was
     * made.
     */
    private void getSmsListCallback(boolean contacts, MessagingException exception, int progress, int type, boolean refreshing, boolean hasMore,
            ArrayList<SmsListRespItem> result, NornevikLoadBackupDataListener listener) {
        if (contacts) {
            getSmsListContactsCallback(exception, progress, type, refreshing, hasMore, result, listener);
        } else {
            getSmsListUnknownCallback(exception, progress, type, refreshing, hasMore, result, listener);
        }

    }

    /**
     * A given listener receives the report alone; with null it goes to all registered listeners.
     * Callbacks run on the pool thread, not the caller's.
     */
    private void getSmsListContactsCallback(MessagingException exception, int progress, int type, boolean refreshing, boolean hasMore,
            ArrayList<SmsListRespItem> result, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.getSmsListContactsCallback(exception, progress, type, refreshing, hasMore, result);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.getSmsListContactsCallback(exception, progress, type, refreshing, hasMore, result);
            }
        }
    }

    private void getSmsListUnknownCallback(MessagingException exception, int progress, int type, boolean refreshing, boolean hasMore,
            ArrayList<SmsListRespItem> result, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.getSmsListUnknownCallback(exception, progress, type, refreshing, hasMore, result);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.getSmsListUnknownCallback(exception, progress, type, refreshing, hasMore, result);
            }
        }
    }

    /**
     * isRefresh selects the "gt" comparison and otherwise "lt", sent with timestamp and chatterNum
     * to the service.
     */
    public boolean getSmsChatterList(final boolean isRefresh, final long timestamp, final String chatterNum, final NornevikLoadBackupDataListener listener) {

        return sendRequest(new Runnable() {

            @Override
            public void run() {

                // One chatter-list load runs at a time whatever chatterNum is, so a request for
                // another conversation is refused while one is loading.
                final String running = RUNNING_GET_SMS_CHATTER_LIST;
                try {
                    getSmsChatterListCallback(null, 0, isRefresh, false, null, listener);
                    // A null or empty number fails after the start report, without a network call.
                    if (TextUtils.isEmpty(chatterNum)) {
                        getSmsChatterListCallback(new MessagingException(), 1, isRefresh, false, null, listener);
                        removeRunning(running);
                        return;
                    }
                    String gtlt = isRefresh ? "gt" : "lt";
                    ArrayList<SmsChatterListRespItem> result = new ArrayList<SmsChatterListRespItem>();
                    SmsChatterListResp resp = mSmsApi.reqSmsChatterList(gtlt, LOAD_SMS_LIMIT, timestamp, chatterNum);
                    if (resp == null || !resp.isSuccess()) {
                        getSmsChatterListCallback(new MessagingException(), 1, isRefresh, false, null, listener);
                        removeRunning(running);
                        return;
                    }
                    SmsChatterListRespItem[] items = resp.getItems();
                    Collections.addAll(result, items);
                    // hasNext from the response meta lets the listener decide whether to page
                    // further back or forward.
                    getSmsChatterListCallback(null, 1, isRefresh, resp.getMeta().hasNext(), result, listener);
                    removeRunning(running);
                    return;
                } catch (Exception e) {
                    Log.error(TAG, "getSmsChatterList error ", e);
                    getSmsChatterListCallback(new MessagingException(), 1, isRefresh, false, null, listener);
                    removeRunning(running);
                    return;
                } finally {
                    removeRunning(running);
                }
            }

        }, RUNNING_GET_SMS_CHATTER_LIST);

    }

    /**
     * Same routing as the SMS list callbacks: the given listener alone, else every registered one.
     */
    private void getSmsChatterListCallback(MessagingException exception, int progress, boolean isRefresh, boolean hasNext,
            ArrayList<SmsChatterListRespItem> result, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.getSmsChatterListCallback(exception, progress, isRefresh, hasNext, result);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.getSmsChatterListCallback(exception, progress, isRefresh, hasNext, result);
            }
        }
    }

    /**
     * A null or empty query fails without a network call; otherwise all results arrive in one
     * report with no paging flag.
     */
    public boolean searchSms(final String searchContent, final NornevikLoadBackupDataListener listener) {
        final String running = RUNNING_SEARCH_SMS;
        return sendRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    searchSmsCallback(null, 0, null, listener);
                    if (TextUtils.isEmpty(searchContent)) {
                        searchSmsCallback(new MessagingException(), 1, null, listener);
                        removeRunning(running);
                        return;
                    }
                    SmsListResp resp = mSmsApi.searchSms(searchContent);
                    if (resp == null || !resp.isSuccess()) {
                        searchSmsCallback(new MessagingException(), 1, null, listener);
                        removeRunning(running);
                    } else {
                        ArrayList<SmsListRespItem> arrayResult = new ArrayList<SmsListRespItem>();
                        SmsListRespItem[] items = resp.getItems();
                        Collections.addAll(arrayResult, items);
                        searchSmsCallback(null, 1, arrayResult, listener);
                        removeRunning(running);
                    }
                } catch (Exception e) {
                    Log.error(TAG, "searchSms error ", e);
                    searchSmsCallback(new MessagingException(), 1, null, listener);
                    removeRunning(running);
                } finally {
                    removeRunning(running);
                }
            }

        }, running);
    }

    /**
     * Reports to the given listener, or to all registered ones when it is null.
     */
    private void searchSmsCallback(MessagingException exception, int progress, ArrayList<SmsListRespItem> result, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.searchSmsCallback(exception, progress, result);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.searchSmsCallback(exception, progress, result);
            }
        }
    }

    /**
     * Sends the number list to the service; type is not sent, only echoed back in the callbacks.
     */
    public boolean deleteSmsList(final ArrayList<String> chatterNumberList, final int type, final NornevikLoadBackupDataListener listener) {
        final String running = RUNNING_DELETE_SMS_LIST;
        return sendRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    deleteSmsListCallback(null, type, 0, false, listener);
                    // A null or empty list fails before any network call.
                    if (chatterNumberList == null || chatterNumberList.size() == 0) {
                        deleteSmsListCallback(new MessagingException(), type, 1, false, listener);
                        removeRunning(running);
                        return;
                    }
                    // The service's boolean becomes result; failures report false together with a
                    // MessagingException.
                    boolean result = mSmsApi.deleteSmsList(chatterNumberList);
                    deleteSmsListCallback(null, type, 1, result, listener);
                    removeRunning(running);
                } catch (Exception e) {
                    Log.error(TAG, "deleteSmsList error ", e);
                    deleteSmsListCallback(new MessagingException(), type, 1, false, listener);
                    removeRunning(running);
                } finally {
                    removeRunning(running);
                }
            }

        }, running);
    }

    /**
     * Reports to the given listener, or broadcasts when it is null.
     */
    private void deleteSmsListCallback(MessagingException exception, int type, int progress, boolean result, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.deleteSmsListCallback(exception, type, progress, result);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.deleteSmsListCallback(exception, type, progress, result);
            }
        }
    }

    /**
     * Deletes the given message ids for one number; only the id list is checked for null or empty,
     * chatter_number is passed as is.
     */
    public boolean deleteSmsChatterList(final String chatter_number, final ArrayList<String> smsIdList, final NornevikLoadBackupDataListener listener) {
        final String running = RUNNING_DELETE_SMS_CHATTER_LIST;
        return sendRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    deleteSmsChatterListCallback(null, 0, false, listener);
                    if (smsIdList == null || smsIdList.size() == 0) {
                        deleteSmsChatterListCallback(new MessagingException(), 1, false, listener);
                        removeRunning(running);
                        return;
                    }
                    boolean result = mSmsApi.deleteSmsChatterList(chatter_number, smsIdList);
                    deleteSmsChatterListCallback(null, 1, result, listener);
                    removeRunning(running);
                } catch (Exception e) {
                    Log.error(TAG, "deleteSmsList error ", e);
                    deleteSmsChatterListCallback(new MessagingException(), 1, false, listener);
                    removeRunning(running);
                } finally {
                    removeRunning(running);
                }
            }

        }, running);
    }

    /**
     * Reports to the given listener, or broadcasts when it is null.
     */
    private void deleteSmsChatterListCallback(MessagingException exception, int progress, boolean result, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.deleteSmsChatterListCallback(exception, progress, result);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.deleteSmsChatterListCallback(exception, progress, result);
            }
        }
    }

    /**
     * isLoadNext selects "lt" and otherwise "gt", the reverse pairing from isRefresh in
     * getSmsChatterList, sent with callTime, type and limit.
     */
    public void getCallRecord(final boolean isLoadNext, final int type, final long callTime, final int limit, final NornevikLoadBackupDataListener listener) {
        final String running = RUNNING_GET_CALLRECORD_LIST;
        final String operate = isLoadNext ? "lt" : "gt";
        sendRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    getCallRecordCallback(null, 0, false, null, listener);
                    // The records API is fetched on each run and cast to its implementation class
                    // to reach reqRecords; a failed cast lands in the catch block.
                    RecordsApiImpl api = (RecordsApiImpl) SyncServiceClient.getInstance(mContext).getRecordsApi();
                    ReqRecordsResp reqRecordsResp = api.reqRecords(operate, type, callTime, limit);
                    // Success needs a non-null response with code 0 and both meta and items
                    // present; every other outcome, including an exception, reports a
                    // MessagingException with progress 1.
                    if (reqRecordsResp != null && reqRecordsResp.getCode() == 0) {
                        if (reqRecordsResp.getMeta() != null && reqRecordsResp.getItems() != null) {
                            ArrayList<RecordItem> list = new ArrayList<RecordItem>();
                            Collections.addAll(list, reqRecordsResp.getItems());
                            getCallRecordCallback(null, 1, reqRecordsResp.getMeta().isNext(), list, listener);
                        } else {
                            getCallRecordCallback(new MessagingException(), 1, false, null, listener);
                        }
                    } else {
                        getCallRecordCallback(new MessagingException(), 1, false, null, listener);
                    }
                } catch (Exception e) {
                    getCallRecordCallback(new MessagingException(), 1, false, null, listener);
                } finally {
                    // This task frees its key only here, so the key is released after the final
                    // callback on every path.
                    removeRunning(running);
                }
            }

        }, running);
    }

    /**
     * Reports to the given listener, or broadcasts when it is null.
     */
    private void getCallRecordCallback(MessagingException exception, int progress, boolean hasnext, ArrayList<RecordItem> list, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.getCallRecordCallback(exception, progress, hasnext, list);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.getCallRecordCallback(exception, progress, hasnext, list);
            }
        }
    }

    /**
     * rIdlist is sent without an empty check; hasDel is true only when the service returns code 0.
     */
    public void delCallRecordList(final ArrayList<String> rIdlist, final NornevikLoadBackupDataListener listener) {
        final String running = RUNNING_DEL_CALLRECORD_LIST;
        sendRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    delCallRecordListCallback(null, 0, false, listener);
                    RecordsApiImpl api = (RecordsApiImpl) SyncServiceClient.getInstance(mContext).getRecordsApi();
                    int code = api.reqDelRecords(rIdlist);
                    delCallRecordListCallback(null, 1, (code == 0), listener);
                } catch (Exception e) {
                    delCallRecordListCallback(new MessagingException(), 1, false, listener);
                } finally {
                    removeRunning(running);
                }
            }

        }, running);
    }

    /**
     * Forwards to the listener's deleteCallRecordCallback, to the given listener alone or else to
     * all registered ones.
     */
    private void delCallRecordListCallback(MessagingException exception, int progress, boolean hasDel, NornevikLoadBackupDataListener listener) {
        if (listener != null) {
            listener.deleteCallRecordCallback(exception, progress, hasDel);
        } else {
            for (NornevikLoadBackupDataListener l : mListeners) {
                l.deleteCallRecordCallback(exception, progress, hasDel);
            }
        }

    }

}
