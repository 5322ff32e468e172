/*
 * Watches the call log provider and, on any change, posts a message to a handler. The handler
 * queues a call log backup if the network is connected, the user is logged in and automatic call
 * record backup is on. getInstance lazily builds one shared observer whose MyHandler is bound to
 * the calling thread's looper, and startObserving must be called before changes arrive.
 */
package com.nornevik.wp.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.NetworkStatus;

public class RecordObserver extends ContentObserver {

    private Context mContext;
    private Handler mHandler;

    private static RecordObserver mInstance;


    public RecordObserver(Handler handler, Context context) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }


    /**
     * 获取实例
     */
    public static RecordObserver getInstance() {
        if (mInstance == null) {
            mInstance = new RecordObserver(new MyHandler(), NorneVikApp.getInstance().getApplicationContext());
        }
        return mInstance;
    }


    /**
     * 启动观察者
     */
    public void startObserving() {
        ContentResolver cr = this.mContext.getContentResolver();
        // Unregistering first stops repeated calls from registering the same observer twice;
        // changes under descendant URIs of the call log are included.
        cr.unregisterContentObserver(this);
        cr.registerContentObserver(CallLog.Calls.CONTENT_URI, true, this);
    }

    public void stopObserving() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }


    @Override
    public void onChange(boolean selfChange) {
        super.onChange(true);
        // The checks and task queueing are handed to the handler so they run on its looper thread.
        mHandler.sendEmptyMessage(MyHandler.MESSAGE_DATA_CHANGE);
    }


    static class MyHandler extends Handler {
        public static final int MESSAGE_DATA_CHANGE = 0x01;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DATA_CHANGE:
                    // All three conditions are read fresh for each change; if any is false, the
                    // change is dropped and no retry is scheduled here.
                    boolean isLogin = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin();
                    boolean isBackUpOpen = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().isOpenAutoBackupCallRecord();
                    if (NetworkStatus.getInstance(NorneVikApp.getInstance().getApplicationContext()).isConnected() && isLogin && isBackUpOpen) {
                        RecordBackupManager.getInstance().addBackupTask();
                    }
                    break;

                default:
                    break;
            }
        }
    }

}
