/*
 * Runnable that runs one contacts sync procedure and reports whether it is running and its last
 * progress; the volatile flag lets other threads read it while the executor thread runs doSync.
 */
package com.samsung.multidevicecloud.contactssync.tasks;

import android.content.Context;

public class SyncTask implements Runnable {

    private volatile boolean mIsRunning = false;
    private SyncContactsProcedure mSyncContactsProcedure;

    public SyncTask(Context pContext,SyncContactsListener pListener) {
        mSyncContactsProcedure = new SyncContactsProcedure(pContext,pListener);
    }

    @Override
    public void run() {
        mIsRunning = true;
        mSyncContactsProcedure.doSync();
        mIsRunning = false;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public int getLastProgress() {
        return mSyncContactsProcedure.getLastProgress();
    }
}
