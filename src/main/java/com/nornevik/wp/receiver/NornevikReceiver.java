package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.listener.AutoUploadListener;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.BackgroundNotificationAlarm;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

public class NornevikReceiver extends BroadcastReceiver {

    private static final String TAG = "NornevikReceiver";
    private final int HANDLER_VERIFICATION_INVALID = 0;
    private final int HANDLER_VERIFICATION_OK = 1;
    private final int HANDLER_NET_ERROR = 2;
    private final int HANDLER_LOGIN_FAIL = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info(TAG, "NornevikReceiver");
        Intent sIntent = intent;
        if (null == sIntent) {
            return;
        }

        String sAction = sIntent.getAction();
        if (null == sAction)
            return;
        
        Log.info(TAG, "action=" + sAction);
        
        if (sAction.equals("com.samsung.broadcast.autouploadtask")) {
            AutoUploadManager.getInstance().addListener(AutoUploadListener.getInstance());
        }else if (sAction.equals("com.samsung.broadcast.unautouploadtask")) {
            AutoUploadManager.getInstance().removeListener(AutoUploadListener.getInstance());
        }else if (sAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
        	int slevel = intent.getIntExtra("level", 100);
        	Nornevik.mCurrentBattery = slevel;
        	AutoUploadManager.getInstance().batteryChanged();
        	BackgroundNotificationAlarm.setAlarm(4, NorneVikApp.getInstance().getBaseContext());
            Log.info(TAG, "level=" + slevel);
        }else if (sAction.equals(Intent.ACTION_POWER_CONNECTED)) {
            Log.info(TAG, "ACTION_POWER_CONNECTED");
            AutoUploadManager.getInstance().batteryStart();
            NorneVikApp.mIsBattery = true;
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
            }
        }else if (sAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            Log.info(TAG, "ACTION_POWER_DISCONNECTED");
            AutoUploadManager.getInstance().batteryEnd();
            NorneVikApp.mIsBattery = false;
        }else if (sAction.equals("com.samsung.broadcast.mediachange")) {
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
            }
        }else if (sAction.equals(Intent.ACTION_MEDIA_EJECT)) {
            Log.info(TAG, "ACTION_MEDIA_EJECT");
            boolean isLogin = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin();

            if (isLogin) {
                AutoUploadManager.getInstance().stopUpload();
            }
        }else if(sAction.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
            }
        }else if(sAction.equals("com.samsung.broadcast.logout")) {
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).logout(true, false);
            }
        }else if(sAction.equals("com.samsung.broadcast.upgradeobliged")) {
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).upgrade(true);
            }
        }else if (sAction.equals("com.samsung.broadcast.messageboxchange")) {
        	checkMessageBox();
        }else if (sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            BackgroundNotificationAlarm.setAlarm(4, NorneVikApp.getInstance().getBaseContext());
        }else if(sAction.equals("nornevik.action.intent.NOTIFICATION")) {
        	int isBackupTips = AppInitializer.getInstance().getNornevikPreference().getNornevikBackup();
        	NornevikNotificationManager.getInstance().notifyNornevikBackupTips(isBackupTips);
        }else if ("com.msc.action.ACCESSTOKEN_V02_RESPONSE".equals(intent.getAction())) {
            int resultCode = intent.getIntExtra("result_code", -999);
            String accessToken = null;
            String userId = null;
            String apiServerUrl = null;

            try {
                Log.info("loginaccesstoken", "result code=" + resultCode);
                if (resultCode == -1) {
                    accessToken = intent.getStringExtra("access_token");
                    userId = intent.getStringExtra("user_id");
                    apiServerUrl = intent.getStringExtra("api_server_url");
                    NornevikPreference preference = AppInitializer.getInstance().getNornevikPreference();
                    preference.saveStringKey("samsungApiServerUrl", apiServerUrl);
                    preference.saveStringKey("samsungAccessToken", accessToken);
                    preference.commit();

                    samsungLogin(apiServerUrl, accessToken, context);
                } else if (resultCode == 1) {
                    Log.debug(TAG, "Token Issue Failure.");
                    String errorMessage = intent.getStringExtra("error_message");
                    String clientId = intent.getStringExtra("client_id");
                    Log.debug(TAG, "Token Issue Failure.errorMessage = " + errorMessage + ",clientId = " + clientId);
                    int checklist = intent.getIntExtra("check_list", 0);
                    if ((checklist & 0x02) == 0x02) {// Tnc
                        Log.debug(TAG, "Tnc agreement necessary");
                    }
                    if ((checklist & 0x04) == 0x04) {// Realname
                        Log.debug(TAG, "realname certification necessary");
                    }
                    if ((checklist & 0x08) == 0x08) {// Email
                        Log.debug(TAG, "email certification necessary");
                    }
                    if ((checklist & 0x10) == 0x10) {// MandatoryUserInfo
                        Log.debug(TAG, "mandatory user info necessary");
                    }
                    ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).logout(true, false);
                } else if (resultCode == 3) {
                    Log.debug(TAG, "Network Error.");
                    NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.net_error);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    private void checkMessageBox() {
    	 new Thread(new Runnable() {
             @Override
             public void run() {
                 Cursor c = Nornevik.getInstance().getApplicationContext().getContentResolver().query(
                		 NornevikContent.Message.CONTENT_URI, 
                		 NornevikContent.Message.CONTENT_PROJECTION, 
                		 "deleted=0", 
                		 null, 
                		 null);
                 ArrayList<NornevikContent.Message> messagelist = new ArrayList<NornevikContent.Message> ();
                 while (c != null && c.moveToNext()) {
                	 NornevikContent.Message message = NornevikContent.Message.getContent(c, NornevikContent.Message.class);
                	 if (message != null) {
                		 messagelist.add(message);
                	 }
                 }
                 
                 if (c != null) {
                	 c.close();
                 }
                 
                 boolean isLogin = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin();
                 if (isLogin) {
                	 NornevikNotificationManager.getInstance().notifyMessage(messagelist);
                 }
             }
         }).start();
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HANDLER_VERIFICATION_INVALID:
                {
                    String accessToken = (String) msg.obj;
                    accessTokenExpired(accessToken);
                    break;
                }
                case HANDLER_VERIFICATION_OK:
                    verificationOk();
                    break;
                case HANDLER_NET_ERROR:
                    NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.net_error);
                    break;
                case HANDLER_LOGIN_FAIL:
                    NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.login_other_err);
                    break;
                default:
                    break;
            }
        };
    };

    private void verificationOk() {
        if(NornevikServiceManager.getInstance().getNornevikService() != null) {
            ((NornevikService)NornevikServiceManager.getInstance().getNornevikService()).startupTask();
        }
        boolean upgrade = (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUpgradeType()==2 ? true : false);
        if (Nornevik.mIntent != null && !upgrade) {
            NorneVikApp.getInstance().getBaseContext().startActivity(Nornevik.mIntent);
            Nornevik.mIntent = null;
        }else {
            Nornevik.mIntent = null;
            MainActivity.actionMainActivity(NorneVikApp.getInstance().getBaseContext());
        }
    }

    private void samsungLogin(String url, String accessToken, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.autoLogin();
            }
        }).start();
    }

    private void accessTokenExpired(String accessToken) {
        NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.kb_access_token_expired);
        String packageName = NorneVikApp.getInstance().getPackageName();
        String additional[] = { "user_id", "birthday", "email_id",
                "mcc", "server_url", "api_server_url", "auth_server_url","cc"};
        String expiredAccessToken = accessToken;
        String CLIENT_ID = Common.getSamsungClientId();
        String CLIENT_SECRET = Common.getSamsungClientSecret();
        Intent intent = new Intent("com.msc.action.ACCESSTOKEN_V02_REQUEST");
        intent.setPackage("com.osp.app.signin");
        intent.putExtra("client_id", CLIENT_ID);
        intent.putExtra("client_secret", CLIENT_SECRET);
        intent.putExtra("mypackage", packageName);
        intent.putExtra("OSP_VER", "OSP_02");
        intent.putExtra("MODE", "BACKGROUND");
        intent.putExtra("additional", additional);
        intent.putExtra("expired_access_token", expiredAccessToken);
        NorneVikApp.getInstance().sendBroadcast(intent);
    }
}
