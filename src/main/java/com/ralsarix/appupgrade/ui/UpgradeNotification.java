/*
 * Lazily created singleton that registers itself on AppUpgrade.mBus when constructed and mirrors
 * each AppDownloadEvent into one system notification. Ongoing downloads show an ongoing progress
 * bar; error, pause and cancel show a failure notice whose tap broadcasts action code 1 to
 * AppUpgradeRceciver to restart the download; finish shows a notice whose tap opens the install
 * intent. Nothing is posted for forced updates or below API 14, where UpgradeDialog shows progress
 * itself.
 */
package com.ralsarix.appupgrade.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.R;
import com.ralsarix.appupgrade.download.AppDownloadEvent;
import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.receiver.AppUpgradeRceciver;
import com.ralsarix.appupgrade.util.Util;
import com.squareup.otto.Subscribe;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class UpgradeNotification {
    private static UpgradeNotification mInstance;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    /**
     * Every notify uses this one id, so each update replaces the last and
     * cancelUpgradeNotification removes whichever is shown.
     */
    private final int NOTIFICATION_ID = 0x1001;
    public static final int ACTION_PROGRESS = 2;
    public static final int ACTION_ERROR = 3;
    public static final int ACTION_DONE = 4;

    /**
     * The constructor registers on the bus, so no notification appears until this has been called
     * once.
     */
    public static UpgradeNotification getInstance() {
        if (null == mInstance) {
            synchronized (UpgradeNotification.class) {
                if (mInstance == null) {
                    mInstance = new UpgradeNotification();
                }
            }
        }
        return mInstance;
    }

    private UpgradeNotification() {
        mNotificationManager = (NotificationManager) AppUpgrade.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        AppUpgrade.mBus.register(this);
    }

    @Subscribe
    public void downloadProgressEvent(AppDownloadEvent event) {
        // These are the same conditions under which UpgradeDialog keeps its own progress view.
        if (BisonVersionPreference.getInstance().isForceUpdate() || Build.VERSION.SDK_INT < 14) {
            return;
        }
        // RETRY and unknown states post nothing.
        switch (event.downloadState) {
            case AppDownloadEvent.STATE_ONGOING:
                sendUpgradeNotification(ACTION_PROGRESS, event.progress, event.downloadApkPath);
                break;
            case AppDownloadEvent.STATE_ERROR:
            case AppDownloadEvent.STATE_PAUSE:
            case AppDownloadEvent.STATE_CANCEL:
                sendUpgradeNotification(ACTION_ERROR, event.progress, event.downloadApkPath);
                break;
            case AppDownloadEvent.STATE_FINISH:
                sendUpgradeNotification(ACTION_DONE, event.progress, event.downloadApkPath);
                break;
        }
    }

    public void sendUpgradeNotification(int action, int progress, String pApkPath) {
        // A fresh builder per call keeps the ongoing flag and progress bar of earlier updates out
        // of the failure and done notices.
        mBuilder = new Notification.Builder(AppUpgrade.mContext);
        mBuilder.setSmallIcon(AppUpgrade.notifictionIcon);
        Intent sIntent;
        sIntent = new Intent(AppUpgradeRceciver.ACTION);
        sIntent.putExtra(AppUpgradeRceciver.EXTRA_PAG, AppUpgrade.mContext.getPackageName());
        switch (action) {
            case ACTION_PROGRESS:
                mBuilder.setContentTitle(String.format(AppUpgrade.mContext.getString(R.string.appupgrade_notification_progress), progress));
                // Progress is a percent, so the bar's maximum is 100; progress 42 draws the bar
                // 42% full.
                mBuilder.setProgress(100, progress, false);
                mBuilder.setOngoing(true);
                break;
            case ACTION_ERROR:
                // Code 1 is the value AppUpgradeRceciver acts on.
                sIntent.putExtra(AppUpgradeRceciver.EXTRA_ACTION, 1);
                mBuilder.setContentTitle(AppUpgrade.mContext.getString(R.string.appupgrade_notification_fail));
                // The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and
                // refreshes its extras on each failure.
                mBuilder.setContentIntent(PendingIntent.getBroadcast(AppUpgrade.mContext, R.string.appupgrade_name, sIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                mBuilder.setAutoCancel(true);
                break;
            case ACTION_DONE:
                mBuilder.setContentTitle(AppUpgrade.mContext.getString(R.string.appupgrade_notification_ok));
                mBuilder.setContentIntent(PendingIntent.getActivity(AppUpgrade.mContext, R.string.appupgrade_name, Util.getInstallApkIntent(pApkPath), PendingIntent.FLAG_UPDATE_CURRENT));
                mBuilder.setAutoCancel(true);
                break;
            default:
                // Only ACTION_PROGRESS, ACTION_ERROR and ACTION_DONE are accepted.
                throw new RuntimeException("Invalid action " + action);
        }

        // build() exists from API 16; on 14 and 15 getNotification() produces the notification.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }else {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    public void cancelUpgradeNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
