package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.service.NornevikService;

public class SamsungSignoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Common.checkPermission()) {
            if(NornevikServiceManager.getInstance().getNornevikService() != null)
                ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).logout(true, false);
        }
    }
}
