/*
 * Watches the message store and turns each change into a backup request. onChange posts a message
 * to its handler, and the handler queues a request on SmsBackupController only when the user is
 * logged in, automatic message backup is switched on and the network is connected.
 */
package com.nornevik.wp.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.NetworkStatus;

public class SmsObserver extends ContentObserver {

    /**
     * getInstance creates MyHandler on the calling thread, so that thread needs a Looper.
     */
    private static SmsObserver mInstance = null;
    private Context mContext;
    private Handler mHandler;

    public SmsObserver(Handler handler, Context context) {
        super(handler);
        this.mContext = context;
        this.mHandler = handler;
    }

    public static SmsObserver getInstance() {
        if (mInstance == null) {
            mInstance = new SmsObserver(new MyHandler(), NorneVikApp.getInstance().getApplicationContext());
        }
        return mInstance;
    }

    public void startObserving() {
        ContentResolver resolver = this.mContext.getContentResolver();

        // Unregistering first keeps repeated calls from registering this observer more than once.
        resolver.unregisterContentObserver(this);
        resolver.registerContentObserver(Uri.parse("content://sms/"), true, this);
    }

    public void stopObserving() {
        ContentResolver resolver = this.mContext.getContentResolver();

        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Each change, whatever selfChange is, becomes one handler message that is handled on the
        // handler's thread.
        super.onChange(true);
        mHandler.sendEmptyMessage(MyHandler.MESSAGE_DATA_CHANGE);
    }

    static class MyHandler extends Handler {

        public static final int MESSAGE_DATA_CHANGE = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DATA_CHANGE: {
                    boolean isLogin = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin();
                    boolean isAutoBackupOpen = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().isOpenAutoBackupSms();
                    NetworkStatus netStatus = NetworkStatus.getInstance(NorneVikApp.getInstance().getApplicationContext());
                    if (netStatus.isConnected() && isLogin && isAutoBackupOpen) {
                        // Passing -1 makes the backup resume after the stored last id.
                        SmsBackupController.getInstance().addBackupTask("observer", -1);
                    }
                    break;
                }
            }
        }
    }

}
