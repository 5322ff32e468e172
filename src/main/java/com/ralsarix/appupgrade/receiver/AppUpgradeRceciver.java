/*
 * Restarts the APK download when a broadcast arrives with this library's action, this app's
 * package name and action code 1, which is what tapping the failed-download notification sends.
 */
package com.ralsarix.appupgrade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.download.AppDownload;
import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.util.BisonLog;

public class AppUpgradeRceciver extends BroadcastReceiver {

    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String ACTION = "com.nornevik.bison.appupgrade";
    public static final String EXTRA_PAG = "EXTRA_PAG";

    @Override
    public void onReceive(Context context, Intent intent) {
        BisonLog.v("receive=" + intent.getIntExtra(EXTRA_ACTION, -1) + intent.getAction());
        // The package check keeps apps that share the action string from triggering each other's
        // downloads.
        if (intent != null && intent.getAction().equals(ACTION) && intent.getStringExtra(EXTRA_PAG).equals(AppUpgrade.mContext.getPackageName())) {
            int sAction = intent.getIntExtra(EXTRA_ACTION, -1);
            // Code 1 is what UpgradeNotification puts on its error intent; -1 means the extra was
            // absent.
            if (sAction == 1) {
                AppDownload sDownlaod = new AppDownload(BisonVersionPreference.getInstance().getFileUrl());
                sDownlaod.downlaodApp();
            }
        }
    }

}
