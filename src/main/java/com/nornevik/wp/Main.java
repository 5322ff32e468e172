/*
 * Launcher activity that waits for runtime permissions, then either forwards an incoming share
 * intent or checks for an upgrade before routing to the lock screen, the main screen or account
 * login. onCreate requests any missing permissions. init runs either at once or from
 * onRequestPermissionsResult once every result is granted, and it registers this activity with the
 * event bus and the activity monitor. Without a network, or after the upgrade reply or the dialog
 * dismissal arrives on the bus, actionProcess posts a delayed call to skip, which starts the next
 * screen and finishes. mMode stops onResume from checking before the permission answer, and
 * mRegistered tells onDestroy whether there is anything to unregister and cancel.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.widget.Toast;

import com.ralsarix.appupgrade.bison.BisonUpgradeEvent;
import com.ralsarix.appupgrade.bison.BisonVersionModel;
import com.ralsarix.appupgrade.ui.UpgradeDialog;
import com.ralsarix.appupgrade.ui.UpgradeDialogDismissEvent;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.EventBus;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.ActivityMonitorListener;
import com.nornevik.wp.activity.LockScreenActivity;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SamsungLogin;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.ExitAppUtil;
import com.samsung.multidevicecloud.R;
import com.squareup.otto.Subscribe;

public class Main extends Activity implements ActivityMonitorListener,
                                          ActivityCompat.OnRequestPermissionsResultCallback {
    

    /**modes*/
    private static final int MODE_WAIT_GRANT = 0X01;
    /**
     * Set once the permission step is over, whether or not every permission was granted. onResume
     * acts only in this mode.
     */
    private static final int MODE_GRANT_FINISH = 0X02;

    /** Required permission request code. */
    private static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Milliseconds actionProcess waits before calling skip, so the launch layout stays on screen
     * for two seconds.
     */
    private static  final int DELAYEDTIME = 2000;
    
    /** Pending skip task. */
    private Runnable mRunnable;
    /** Pending notify handler. */
    private Handler mHandler;
    /** Upgrade dialog. */
    private UpgradeDialog mUpgradeDialog;
    /** Current mode.  */
    private int mMode = MODE_WAIT_GRANT;
    /** Whether init() registered this activity on the bus and monitor. */
    private boolean mRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kb_main);
        // Pending action.
        mHandler = new Handler();

        // mHandler is created above before any path into init. init can reach actionProcess, which
        // posts skip only when mHandler is non-null.
        String[] missedPermissions = Common.getNeedRequestDangerousPermissions(this);

        // An empty array means nothing is missing, so init runs now. Otherwise init waits for
        // onRequestPermissionsResult.
        if (missedPermissions.length == 0) {
            mMode = MODE_GRANT_FINISH;
            init();
        } else {
            ActivityCompat.requestPermissions(this, missedPermissions
                    , REQUEST_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
                                           , int[] grantResults) {
        // The mode changes before the results are checked, so onResume runs its checks from now
        // on, even when the app is about to exit.
        mMode = MODE_GRANT_FINISH;
        
        // A single denial exits, and init runs only if every entry is granted. An empty
        // grantResults array, as returned when the request is interrupted, passes the loop and
        // reaches init.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ExitAppUtil.tipPermissonNotGrantedAndExit(this);
                return;
            }
        }
        init();
    }


    private void init() {
        // Init statistices
        Statistices.init(this);
        // Register bus.
        EventBus.getInstance().register(this);
        // Called before registerActivityMonitor(this), so this instance is not yet registered with
        // the monitor when it runs.
        ActivityMonitor.getInstance().finishActivity();
        // Register.
        ActivityMonitor.getInstance().registerActivityMonitor(this);
        mRegistered = true;
        // Bind service.
        NornevikBindService.getInstance().bindService();
        // The static fields on the application class are reset on every init. checkShared below
        // may set mIntent again for a share that needs a login first.
        Nornevik.mIntent = null;
        Nornevik.AppRun = false;
            
        // Detect permissions.
        boolean result = Common.checkPermission();
        // When checkPermission fails the app exits and checkShared is never evaluated. The upgrade
        // check and the backup setup run only when checkShared returns false.
        if (!result) {
            //Tip user to grant permissions.
            ExitAppUtil.tipPermissonNotGrantedAndExit(this);
        } else if (!checkShared()) {
            // Detect network and do request.
            if (com.nornevik.wp.util.Common.checkNetWorkState()) {
                //Init version data
                BisonVersionModel.getBisonVersionUpgrade();
            } else {
                // With no network the upgrade check is skipped and routing is scheduled directly.
                actionProcess();
            }
            // Init contacts backup if logged in.
            AppInitializer sAppInitializer = AppInitializer.getInstance();
            // Reached only when checkShared returned false, on both the network and the no-network
            // branch.
            if (sAppInitializer.getUserInfoPreference().getUserInfo().isLogin()) {
                AutoUploadUtil.updateAutoSyncContact(getApplicationContext());
            }
        }
    }
    
    @Override
    public void finishActivity() {
        // Invoked through ActivityMonitorListener once init has registered this activity. It only
        // closes this activity.
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mMode == MODE_GRANT_FINISH) {
            // Detect permission.
            boolean result = Common.checkPermission();
            // Unlike init, a failed check here does not return, so the login check below still
            // runs.
            if (!result) {
                //Tip user to grant permissions.
                ExitAppUtil.tipPermissonNotGrantedAndExit(this);
            }
            // Init contacts backup if logged in.
            AppInitializer sAppInitializer = AppInitializer.getInstance();
            if (sAppInitializer.getUserInfoPreference().getUserInfo().isLogin()) {
                AutoUploadUtil.updateAutoSyncContact(getApplicationContext());
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void skip(UserInfo sUserInfo) {
        // Check that the Samsung account app is installed.
        try {
            // getPackageInfo throws NameNotFoundException when the sign-in package is absent,
            // which lands in the catch and shows a toast instead of routing.
            getPackageManager()
                                    .getPackageInfo("com.osp.app.signin"
                                    , PackageManager.GET_META_DATA);
            if (sUserInfo.isLogin()) {
                // FristRun is a static flag on the application class and is set only for logged-in
                // users.
                Nornevik.FristRun = true;
                // Check pin lock
                if (LockScreen.getInstance().isLocked()) {
                    // With the PIN lock on, the MainActivity intent is handed to the lock screen,
                    // and the lock screen is started instead.
                    Intent mIntent = new Intent(this, MainActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LockScreenActivity.actionStartNornevikLockScreen(this
                            , mIntent, 
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    // Start normal main.
                    MainActivity.actionMainActivity(this);
                }
            } else {
                // Start samsung account login.
                SamsungLogin.actionSamsungLogin(this);
            }
        } catch (Exception e) {
            // Any exception from the routing above shows this toast, not only a missing package.
            NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.message_no_samsung_account);
        }
        // finish runs on every path, so the launcher closes whether or not routing succeeded.
        finish();
    }

    @Override
    protected void onDestroy() {

        
        // Registration happens only in init(), which records it in mRegistered. Otto throws
        // when unregistering an object it never registered.
        boolean result = mRegistered;
        if (result) {
            if (mHandler != null) {
                // Removes a pending skip so it cannot start a screen after destroy. Clearing
                // mHandler also turns any later actionProcess call into a no-op.
                mHandler.removeCallbacks(mRunnable);
            }
            mHandler = null;
            ActivityMonitor.getInstance().unregisterActivityMonitor(this);
            // Unregister bus.
            EventBus.getInstance().unregister(this);
        }
        super.onDestroy();
    }
    
    @Subscribe
    public void onBisonUpgrade(BisonUpgradeEvent pEvent) {
        // The dialog appears only if the fetch succeeded and checkUpgrade agrees. In every other
        // case routing continues as if there were no update.
        if (pEvent.success && BisonVersionModel.checkUpgrade()) {
            // Show dialog.
            mUpgradeDialog = new UpgradeDialog(this);
            mUpgradeDialog.show();
        } else {
            actionProcess();
        }
    }

    @Subscribe
    public void bisonUpgradeDialogDismiss(UpgradeDialogDismissEvent event) {
        // Only a dismissal flagged with dismissDialog continues routing. Any other dismissal
        // leaves the activity waiting.
        if (event.dismissDialog) {
            actionProcess();
        }
    }

    /**
     * <p>Description: share file to nornevik.</p>
     *
     */
    private boolean checkShared() {
        boolean result = false;
        // Intents from the update notification bypass share handling and return false, so init
        // continues with the normal flow.
        if (getIntent().hasExtra("update_notificaton")) {
            return result;
        }
        
        Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
        
        // share file to nornevik
        if (bundle != null && bundle.get(Intent.EXTRA_STREAM) != null) {
            // For a single Uri, toString gives the URI itself. For a multiple share the extra is a
            // list whose toString looks like "[uri1, uri2]", and the bracket trimming and split
            // below turn it into separate entries.
            String allPath = Uri.parse(bundle.get(Intent.EXTRA_STREAM)
                    .toString()).toString();
            
            // share file from outside
            if (allPath.contains("content://") && !allPath.contains("media/")) {
                Toast.makeText(this,
                        getResources().getString(R.string.error_file_not_support_content_provider),
                        Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }
            
            if (allPath.startsWith("[")) {
                allPath = allPath.substring(1);
            }

            if (allPath.endsWith("]")) {
                allPath = allPath.substring(0, allPath.length() - 1);
            }
            
            String[] path = allPath.split(", ");

            for (int i = 0; i < path.length; i++) {
                path[i] = getPath(path[i]);
                // Any entry that getPath cannot resolve aborts the whole share.
                if (path == null || path[i] == null) {
                    Toast.makeText(this,
                            getResources()
                                    .getString(R.string.error_file_not_exist_no_read),
                                Toast.LENGTH_SHORT).show();
                    finish();
                    return true;
                }
            }

            Intent sIntent = SelectNornevikDir.actionSelectUpDir(this, null,
                    Const.ROOT_DIR, 5);
            // NO_HISTORY keeps the folder picker off the back stack once the user leaves it.
            sIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The original extras are copied so SelectNornevikDir gets the stream.
            sIntent.putExtras(bundle);

            UserInfo sUserInfo = AppInitializer.getInstance()
                    .getUserInfoPreference().getUserInfo();
            // The login state decides where the picker intent goes. It is started directly, shown
            // behind the lock screen, or parked in the static Nornevik.mIntent while the login
            // screen starts.
            if (sUserInfo.isLogin()) {
                if (LockScreen.getInstance().isLocked()) {    
                    LockScreenActivity.actionStartNornevikLockScreen(this,
                            sIntent, Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    startActivity(sIntent);
                }
            } else {
                Nornevik.mIntent = sIntent;
                // Start samsung account login.
                SamsungLogin.actionSamsungLogin(this);
            }

            finish();
            // Returning true tells init that the share was handled and the activity is finishing,
            // so no upgrade check or delayed routing starts.
            result = true;
        } else if (bundle != null && !bundle.containsKey("profile")) {
            Toast.makeText(this, R.string.openwithkanbox_error_msg,
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private String getPath(String data) {
        if (data.contains("/sdcard")) {
            data = Uri.parse(data).getPath();
            int posBegin = data.indexOf("/sdcard");
            // Negative when "/sdcard" appeared only outside the URI's path part, for example in
            // its query, and the entry is then rejected.
            if (posBegin < 0) {
                return null;
            }
            data = data.substring(posBegin);
        } else {
            try {
                Uri uri = Uri.parse(data);
                // Other URIs are looked up through the content resolver, and the first row's media
                // DATA column is taken. An empty result or any exception leaves data as the
                // original URI string.
                Cursor cur = getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cur.getCount() > 0 && cur.moveToFirst()) {
                        data = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
    
   /**
    * <p>Description: schedule the next screen after a delay.</p>
    */
    public void actionProcess() {
        // Each call replaces mRunnable, so onDestroy can cancel only the most recently posted
        // skip.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                skip(AppInitializer.getInstance().getUserInfoPreference()
                        .getUserInfo());

            }
        };
        // mHandler is null after onDestroy, so a late bus event cannot schedule routing on a
        // destroyed activity.
        if (mHandler != null) {
            mHandler.postDelayed(mRunnable, DELAYEDTIME);
        }
    }

}
