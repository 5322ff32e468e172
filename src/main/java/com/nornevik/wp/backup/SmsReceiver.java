/*
 * Starts SmsBackupService for its own check action or after boot. For any other broadcast it
 * receives, it queues a backup request when the user is logged in and automatic message backup is
 * on. Nothing happens when Common.checkPermission fails.
 */
package com.nornevik.wp.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    public static final long TIME = 4 * 60 * 60 * 1000L;
    public static final String CHECK_ACIONT = "com.nornevik.wp.SmsBackup.ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Common.checkPermission()) {
            String action = intent.getAction();
            Log.debug("smsreceiver", "onReceive =========================== " + action);
            if (CHECK_ACIONT.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                context.startService(new Intent(context, SmsBackupService.class));
            } else {
                boolean isLogin = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin();
                boolean isAutoBackupOpen = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().isOpenAutoBackupSms();
                // There is no network check here; the queued request itself is dropped when
                // offline.
                if (isLogin && isAutoBackupOpen) {
                    SmsBackupController.getInstance().addBackupTask("receiver", -1);
                }
            }
        }
    }
}
