package com.nornevik.wp.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nornevik.lib.log.Log;
import com.nornevik.wp.util.Common;

public class SmsBackupService extends Service {
    private SmsObserver smsObserver;
    private RecordObserver recordObserver;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug("smsservice","onCreate");
        // onCreate runs on the main thread, so this Handler uses the main looper.
        smsObserver = new SmsObserver(new SmsObserver.MyHandler(),this);
        smsObserver.startObserving();
        recordObserver = new RecordObserver(new RecordObserver.MyHandler(),this);
        recordObserver.startObserving();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.debug("smsservice","onStartCommand");
        // The default start mode is sticky, so the system may recreate the service after killing
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.debug("smsservice","onDestroy");
        smsObserver.stopObserving();
        recordObserver.stopObserving();
        Common.setCheckServiceAlarm();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service runs only when started.
        return null;
    }
}
