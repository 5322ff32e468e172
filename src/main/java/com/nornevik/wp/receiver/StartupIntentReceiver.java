package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.BackgroundNotificationAlarm;

public class StartupIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Common.checkPermission()) {
            if(NornevikServiceManager.getInstance().getNornevikService() != null) {
                ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
            }
            BackgroundNotificationAlarm.setAlarm(4, NorneVikApp.getInstance().getBaseContext());
        }
    }
}
