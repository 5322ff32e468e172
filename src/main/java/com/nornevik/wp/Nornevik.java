/*
 * Application subclass that sets up process-wide services at startup. It binds the background
 * service and registers receivers for transfer, battery, power, connectivity and media broadcasts.
 * It also turns on the lock screen when the stored settings have the PIN enabled, and configures
 * the upgrade checker. The launcher activity resets the static AppRun and mIntent fields in its
 * init and may park a pending share intent in mIntent. Each register method is guarded by its
 * field, so it registers at most once per instance.
 */
package com.nornevik.wp;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.android.volley.toolbox.Volley;
import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.receiver.AppUpgradeRceciver;
import com.ralsarix.appupgrade.ui.UpgradeNotification;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.EventBus;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.receiver.NornevikReceiver;
import com.nornevik.wp.service.NornevikBindService;
import com.samsung.multidevicecloud.R;

public class Nornevik extends NorneVikApp {

    private final static String TAG_LOG = "Nornevik";

    private NornevikReceiver mNornevikReceiver = null;

    private ConnectionMonitor mConnectionMonitor = null;

    /**
     * Static, so it holds one value for the whole process. The launcher sets it to false on each
     * init.
     */
    public static boolean AppRun = false;

    /**
     * Holds a share intent built while no user is logged in. The launcher clears it on each init.
     */
    public static Intent mIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        NornevikBindService.getInstance().bindService();

        registerNornevikReceiver();

        registerConnectionMonitor();

        // 启动锁屏句柄
        LockScreen.getInstance();

        AppInitializer appInit = AppInitializer.getInstance();

        // 是否设置口令
        if (appInit.getUserInfoPreference().getUserSettingInfo().isPin_open()) {
            // lock
            LockScreen.getInstance().enabledLockScreen(true);
        }

        // 注册版本更新
        AppUpgrade.init(getApplicationContext(), Volley.newRequestQueue(getApplicationContext()),
                EventBus.getInstance(), System.getProperty(com.nornevik.lib.manager.ConfigManager.SERVER_PROPERTY, "http://update.example") + "/app-android/updates.json", R.drawable.icon);
        // AppUpgrade.init above takes its base URL from the ConfigManager server system property,
        // or a default host when that property is unset, and appends /app-android/updates.json.
        // The notification singleton is created right after it.
        UpgradeNotification.getInstance();
        registerReceiver(new AppUpgradeRceciver(), new IntentFilter(AppUpgradeRceciver.ACTION));

    }

    private void registerNornevikReceiver() {
        // The null guard makes repeated calls register the receiver only once.
        if (mNornevikReceiver == null) {
            mNornevikReceiver = new NornevikReceiver();

            IntentFilter sIntentFilter = new IntentFilter();
            sIntentFilter.addAction("com.samsung.broadcast.downloadtask");
            sIntentFilter.addAction("com.samsung.broadcast.undownloadtask");
            sIntentFilter.addAction("com.samsung.broadcast.uploadtask");
            sIntentFilter.addAction("com.samsung.broadcast.unuploadtask");
            sIntentFilter
                    .addAction("nornevik.action.intent.NOTIFICATION");
            sIntentFilter
                    .addAction("com.samsung.broadcast.autouploadtask");
            sIntentFilter.addAction("com.samsung.broadcast.unautouploadtask");
             sIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
             sIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
             sIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
             sIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            sIntentFilter
                    .addAction("com.samsung.broadcast.mediachange");
            sIntentFilter.addAction("com.samsung.broadcast.messageboxchange");
            sIntentFilter.addAction("com.samsung.broadcast.logout");
            sIntentFilter.addAction("com.samsung.broadcast.upgradeobliged");
            sIntentFilter.addAction("com.msc.action.ACCESSTOKEN_V02_RESPONSE");
            // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery
            // intent, and the code below reads it right away.
            Intent sintent = registerReceiver(mNornevikReceiver,
                    sIntentFilter);

            // The level falls back to 100 when the extra is absent.
            mCurrentBattery = sintent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, 100);
            /**
             * 判断电池是否正在充电或已充满
             */
            // 2 正在充电
            // 5 已充满
            int chargedState = sintent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, -1);
            // Only the charging or full status sets mIsBattery and calls batteryStart.
            // Discharging, or -1 when the status is absent, leaves both untouched here.
            if (chargedState == BatteryManager.BATTERY_STATUS_CHARGING
                    || chargedState == BatteryManager.BATTERY_STATUS_FULL) {
                mIsBattery = true;
                AutoUploadManager.getInstance().batteryStart();
            }
            // 获取充电方式

            int chargePlug = sintent
                    .getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // The plug type is only logged and affects no decision here.
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;


            Log.info(TAG_LOG, "usbCharge=" + usbCharge + "  acCharge="
                    + acCharge);
            // Media eject and scanner broadcasts carry a file: data URI, and a filter without a
            // data scheme does not match intents that carry data. These actions therefore need
            // their own filter with the file scheme instead of joining the first one.
            IntentFilter sIntentFilter2 = new IntentFilter();
            sIntentFilter2
                    .addAction("android.intent.action.MEDIA_EJECT");
            sIntentFilter2
                    .addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
            sIntentFilter2
                    .addAction("android.intent.action.MEDIA_SCANNER_STARTED");
            sIntentFilter2.addDataScheme("file");
            // The same receiver instance is registered with both filters.
            registerReceiver(mNornevikReceiver, sIntentFilter2);
        }

    }

    private void registerConnectionMonitor() {
        // "android.net.conn.CONNECTIVITY_CHANGE" equals ConnectivityManager.CONNECTIVITY_ACTION,
        // so both this monitor and NornevikReceiver get every connectivity change.
        if (mConnectionMonitor == null) {
            mConnectionMonitor = new ConnectionMonitor();

            IntentFilter sIntentFilter = new IntentFilter();

            sIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mConnectionMonitor, sIntentFilter);
        }

    }
}
