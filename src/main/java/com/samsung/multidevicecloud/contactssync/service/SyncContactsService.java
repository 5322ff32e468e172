/*
 * Android service that starts a contacts sync when started and hands itself out through a local
 * binder. Every start request and every sync run go through one single-thread executor, so checks
 * and syncs never overlap and a new task is queued only when none is queued or running. A static
 * listener list, shared by all instances, receives progress, error and finish callbacks relayed
 * from the running task. The static current task lets isRunning and getLastProgress be asked
 * without a service reference.
 */
package com.samsung.multidevicecloud.contactssync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.commons.utils.ErrorInfo;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.util.Common;
import com.samsung.multidevicecloud.contactssync.tasks.SyncContactsListener;
import com.samsung.multidevicecloud.contactssync.tasks.SyncTask;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncContactsService extends Service {
    private final IBinder mBinder = new SyncContactsBinder();
    private static ArrayList<SyncContactsListener> mSyncContactsListeners;
    private static SyncTask mSyncContactsTask;
    /**
     * Single thread, so a queued check runs only after every earlier check and sync has finished;
     * the cast in onDestroy relies on this being an ExecutorService.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a SyncTask is queued on the executor but has not started yet. Only touched on the
     * executor thread.
     */
    private boolean mSyncPending;

    /**
     * Copies under the class lock shared with add and remove, so a listener may add or remove
     * listeners during dispatch without disturbing the loop over the copy.
     */
    private static synchronized ArrayList<SyncContactsListener> copyListeners() {
        return new ArrayList<SyncContactsListener>(mSyncContactsListeners);
    }

    /**
     * Add listener to accept the sync process result
     * @param syncContactsListener
     */
    public static synchronized void addSyncContactsListener(SyncContactsListener syncContactsListener) {
        if (mSyncContactsListeners == null) {
            mSyncContactsListeners = new ArrayList<SyncContactsListener>();
        }
        mSyncContactsListeners.add(syncContactsListener);
    }

    /**
     * Remove listener which was added before
     * @param syncContactsListener
     */
    public static synchronized void removeSyncContactsListener(SyncContactsListener syncContactsListener) {
        if (mSyncContactsListeners != null && syncContactsListener != null) {
            mSyncContactsListeners.remove(syncContactsListener);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * Sync contacts when service start
         */
        if (Common.checkPermission()) {
            startContactsSync();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class SyncContactsBinder extends Binder {
        public SyncContactsService getService() {
            return SyncContactsService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Shut down from inside the executor so runnables queued earlier can still queue their task.
        mExecutor.execute(new Runnable() {
            // shutdown still lets already-submitted runnables run, so a task queued after this
            // runnable still completes; only execute calls made after shutdown are rejected.
            @Override
            public void run() {
                ((ExecutorService) mExecutor).shutdown();
            }
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reads the static task without locking; a task that is queued but not yet started reports
     * false here.
     */
    public static boolean isRunning() {
        return mSyncContactsTask != null && mSyncContactsTask.isRunning();
    }

    /**
     * To sync contacts immediately
     */
    public void startContactsSync() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                // Gives up quietly unless sid and uid are non-empty, auto sync is enabled and the
                // network is connected; the empty branch means all four checks passed.
                if (!TextUtils.isEmpty(ContactsSyncUtils.getSid(context))
                        && !TextUtils.isEmpty(ContactsSyncUtils.getUid(context))
                        && ContactsSyncUtils.isAutoSyncContacts(context)
                        && AppInitializer.getInstance().getNetworkStatus().isConnected()) {
                } else {
                    return;
                }
                // isRunning turns true only once a task starts on the executor; mSyncPending covers
                // a task that is queued but not yet started.
                if (!mSyncPending && (mSyncContactsTask == null || !mSyncContactsTask.isRunning())) {
                    // Relays each callback to a fresh copy of the static listeners and skips null
                    // entries, so listeners added or removed mid-sync take effect from the next
                    // callback.
                    SyncContactsListener listener = new SyncContactsListener() {
                        @Override
                        public void onSyncProgressUpdate(int progress) {
                            if (mSyncContactsListeners != null && mSyncContactsListeners.size() > 0) {
                                for (SyncContactsListener listener : copyListeners()) {
                                    if (listener != null) {
                                        listener.onSyncProgressUpdate(progress);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onSyncError(ErrorInfo errorInfo) {
                            if (mSyncContactsListeners != null && mSyncContactsListeners.size() > 0) {
                                for (SyncContactsListener listener : copyListeners()) {
                                    if (listener != null) {
                                        listener.onSyncError(errorInfo);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onSyncFinish() {
                            if (mSyncContactsListeners != null && mSyncContactsListeners.size() > 0) {
                                for (SyncContactsListener listener : copyListeners()) {
                                    if (listener != null) {
                                        listener.onSyncFinish();
                                    }
                                }
                            }
                        }
                    };
                    final SyncTask task = new SyncTask(context, listener);
                    // Stored before the run so getLastProgress reports this task, while isRunning
                    // stays false until it starts.
                    mSyncContactsTask = task;
                    // Two quick start calls queue checks C1 and C2; C1 queues task T behind C2, so
                    // C2 runs before T and this flag stops it from queueing a second task.
                    mSyncPending = true;
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the executor thread just before the run, after which the
                            // task's own running flag guards against another start.
                            mSyncPending = false;
                            task.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Query the sync process
     * @return the percent of sync process
     */
    public static int getLastProgress() {
        // Returns 0 before any task exists; after a sync, the finished task's last progress is
        // still reported.
        return mSyncContactsTask == null ? 0 : mSyncContactsTask.getLastProgress();
    }
}
