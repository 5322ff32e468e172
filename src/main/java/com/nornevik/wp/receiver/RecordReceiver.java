package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.service.NornevikBindService;

public class RecordReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Common.checkPermission()) {
            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (tpm.getCallState()) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_IDLE: {
                        boolean isBackUp = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo().isOpenAutoBackupCallRecord();
                        if (isBackUp) {
                            if (NornevikBindService.getInstance().getNornevikService() == null) {
                                NornevikBindService.getInstance().bindService();
                            }
                            boolean isLogin = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin();
                            if (isLogin && NornevikBindService.getInstance().getNornevikService() != null)
                                NornevikBindService.getInstance().getNornevikService().backupCallRecord();
                        }
                        break;
                    }
                }
            }
        }
    }
}
