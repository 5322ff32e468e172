/*
 * Shows the auto-backup status screen and keeps it in step with AutoUploadManager. A listener is
 * registered in onStart and removed in onStop, and it receives scan and upload events. It posts to
 * MyHandler, which rereads the status and counts in refreshStatus and switches among the scanning,
 * waiting, uploading and complete panels. When an upload starts, thumbnails rotate through the
 * three PicImageView pictures; when one ends, a picture slides away; progress events resize a bar
 * view whose full width is computed in onCreate. onResume makes all three pictures visible again,
 * because every slide leaves its picture invisible.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManagerListener;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.BaseHandler;
import com.nornevik.wp.activity.preference.AutouploadPreference;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.PicImageView;
import com.samsung.multidevicecloud.R;

public class AutoUploadActivity extends ActivityFragmentLoginBase implements
        View.OnClickListener {
    /**
     * Values for the "flag" extra that actionAutoBackup puts on the intent.
     */
    public static final int FLAG_FROM_NOTIFICATION = 1;
    public static final int FLAG_FROM_SETTING = 2;

    private UserInfoPreference mUserInfoPref;
    private TextView mActionTitle;
    private static final String TAG = "AutoUploadActivity";
    private MyHandler mHandler;
    private PicImageView mPicOne;
    private PicImageView mPicTwo;
    private PicImageView mPicThree;
    private Bitmap mBmpFont;
    private Bitmap mBmpBehand;

    private View mStatus;
    private View mScannerView;
    private View mCompleteView;
    private View mTwoPics;
    private View mProgress;
    private TextView mUploadCount;
    private View mNoWifi;
    private View mNoBattery;
    private TextView mWaitingForUploadCount;
    private TextView mSettingStatus;
    private Button mBtnAlterSetting;
    private TextView mWifi3G;
    private ProgressBar mProgressBar;
    private MyAutoUploadManagerListener mListener;

    /**
     * Full width in pixels of the upload progress bar (180 dp), and the cap for the width computed
     * in autoUploadProgress.
     */
    private int allLong;
    /**
     * Height in pixels (4 dp) given to the progress bar view on every resize.
     */
    private int allHeight;

    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    /**
     * Builds the intent for this screen without starting it. FLAG_ACTIVITY_NEW_TASK lets a context
     * that is not an Activity start it, and FLAG_ACTIVITY_CLEAR_TOP removes activities stacked
     * above an existing instance of this screen.
     */
    public static Intent actionAutoBackup(Context sContext, int flag) {
        Intent sIntent = new Intent(sContext, AutoUploadActivity.class);
        sIntent.putExtra("flag", flag);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return sIntent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new listener is made on each start and removed again in onStop, so manager events
        // reach the screen only between the two.
        mListener = new MyAutoUploadManagerListener();
        AutoUploadManager.getInstance().addListener(mListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AutoUploadUtil.notifyAutoBackup();
        mHandler.refreshBackupStatus();
        // Slide animations leave pictures invisible, so all three are shown again before the next
        // round of uploads.
        mPicOne.setVisibility(View.VISIBLE);
        mPicTwo.setVisibility(View.VISIBLE);
        mPicThree.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mListener != null) {
            AutoUploadManager.getInstance().removeListener(mListener);
        }
    }

    /**
     * Shows the space-full text when the manager reports status 3. Status is forced to 5 when auto
     * backup is turned off, so in that case the text never appears. Any other status changes
     * nothing, and errors are logged and swallowed.
     */
    private synchronized void refreshUploadingState() {
        try {
            int status = AutoUploadManager.getInstance().getAutoUploadStatus();
            if (AutoUploadUtil.getInstance().isOpenAutoBackup() == false) {
                status = 5;
            }
            switch (status) {
                case 3:
                    mHandler.refreshUploadState(R.string.autobackup_status_space_full);
                    break;
            }
        } catch (Exception e) {
            Log.error(TAG, "refreshUploadingState", e);
        }
    }

    /**
     * Each argument is a View visibility constant for one of the four panels, and every caller
     * makes exactly one of them visible. Showing the scanner panel also puts the progress bar into
     * indeterminate mode.
     */
    private void refreshView(int scannerView, int status, int twoPics,
            int completeView) {
        mScannerView.setVisibility(scannerView);
        if(scannerView == View.VISIBLE){
            mProgressBar.setIndeterminate(true);
        }
        mStatus.setVisibility(status);
        mTwoPics.setVisibility(twoPics);
        mCompleteView.setVisibility(completeView);
    }

    /**
     * Slides the given picture 500 px upward over 500 ms and marks it invisible straight away;
     * onResume makes the pictures visible again.
     */
    private void animationCompleted(View mPicOne2) {
        Animation ani = new TranslateAnimation(0, 0, 0, -500);
        ani.setDuration(500);
        mPicOne2.startAnimation(ani);
        mPicOne2.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the visibility of the low-battery and no-network notices on the waiting panel.
     */
    private void refreshWifiBattery(int battery, int wifi) {
        mNoBattery.setVisibility(battery);
        mNoWifi.setVisibility(wifi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload_setting:
                startActivity(AutouploadPreference.actionAutouploadPreference(this));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockScreenRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mHandler = new MyHandler(this);
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        setContentView(R.layout.kb_autoupload_layout);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setCustomView(R.layout.kb_custom_actionbar_title);
        mActionTitle = (TextView) UiUtilities.getView(this, R.id.tv_actionbar_title);
        mActionTitle.setText(getResources().getString(R.string.setting_autobackup_title));
        // initView must run after setContentView, because it looks its views up in that layout.
        initView();
        if (getIntent() != null && getIntent().hasExtra("flag")) {
            getIntent().getIntExtra("flag", 0);
        }
        // These pixel sizes are set here, before onStart registers the listener whose progress
        // callbacks read them.
        allLong = Common.dip2px(this, 180);
        allHeight = Common.dip2px(this, 4);
    }

    /**
     * Looks up every view that the handler and listener touch. mBtnAlterSetting is the only view
     * given a click listener, and onClick routes it to the settings screen.
     */
    private void initView() {
        mPicOne = (PicImageView) findViewById(R.id.pi_one);
        mPicTwo = (PicImageView) findViewById(R.id.pi_two);
        mPicThree = (PicImageView) findViewById(R.id.pi_three);
        mPicThree.setIndex(1);
        mPicTwo.setIndex(1);
        mPicOne.setValue(6);
        mStatus = UiUtilities.getView(this, R.id.ll_status);
        mScannerView = UiUtilities.getView(this, R.id.ll_progress);
        mCompleteView = UiUtilities.getView(this, R.id.ll_upload_complete);
        mTwoPics = UiUtilities.getView(this, R.id.fl_two_pics);
        mProgress = UiUtilities.getView(this, R.id.tv_progress);
        mUploadCount = (TextView) UiUtilities
                .getView(this, R.id.tv_pics_count);
        mNoWifi = UiUtilities.getView(this, R.id.rl_wifi);
        mNoBattery = UiUtilities.getView(this, R.id.rl_battery);
        mWaitingForUploadCount = (TextView) UiUtilities.getView(this,
                R.id.tv_unupload_pics_count);
        mSettingStatus = (TextView) UiUtilities.getView(this,R.id.tv_upload_setting);
        mBtnAlterSetting = (Button) UiUtilities.getView(this,
                R.id.btn_upload_setting);
        mBtnAlterSetting.setOnClickListener(this);
        mWifi3G = (TextView) UiUtilities.getView(this,
                R.id.tv_wifi_3g);
        mProgressBar = (ProgressBar) UiUtilities.getView(this, R.id.kb_progress);
    }

    /**
     * Message 0 switches to the complete panel and 1 shows a state text. Messages 3, 4, 5, 7 and 8
     * drive the thumbnail slide, and 6 sets the progress-bar width.
     */
    class MyHandler extends BaseHandler {
        public static final int HANDLE_REFRESH_UPLOADDING_STATE = 1;
        public static final int HANDLE_REFRESH_UPLOAD_COUNT = 2;
        public static final int HANDLE_ANIMATION_START = 3;
        public static final int HANDLE_ANIMATION__START = 4;
        public static final int HANDLE_ANIMATION = 5;
        public static final int HANDLE_UPLOAD_PROGRESS = 6;
        public static final int HANDLE_ANIMATION___START = 7;
        public static final int HANDLE_ANIMATION_REDRAW = 8;

        Bitmap bmp;
        long mediaId;

        public MyHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void cancelProgressDialog(int dialogAction) {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            bmp = null;
            switch (msg.what) {
                // Posted with a 1 s delay by refreshStatus once nothing is left to upload.
                case 0:
                    /* upload complete view */
                    refreshView(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                    break;
                case HANDLE_REFRESH_UPLOADDING_STATE:
                    // Follows the count refresh, so it replaces the waiting panel's count line.
                    mWaitingForUploadCount.setText(msg.getData().getInt("stringId"));
                    break;
                case HANDLE_REFRESH_UPLOAD_COUNT:
                    refreshStatus();
                    break;
                case HANDLE_ANIMATION_START:
                    mPicThree.invalidate();
                    // The other two pictures are redrawn 500 ms later, without holding up this
                    // handler's (main) thread.
                    sendMessageDelayed(obtainMessage(HANDLE_ANIMATION_REDRAW, msg.obj), 500);
                    break;
                // msg.obj comes from HANDLE_ANIMATION_START. It is null when more than one file is
                // left (or the count is negative) and 1 or 0 otherwise. mPicThree is made visible
                // again only in the null case.
                case HANDLE_ANIMATION_REDRAW:
                    if (msg.obj == null) {
                        mPicThree.setVisibility(View.VISIBLE);
                    }
                    mPicTwo.invalidate();
                    mPicOne.invalidate();
                    break;
                // autoUploadEnd chooses this case when one file remains, case 7 when none remain,
                // and case 5 otherwise.
                case HANDLE_ANIMATION__START:
                    mPicThree.setVisibility(View.INVISIBLE);
                    animationCompleted(mPicTwo);
                    break;
                case HANDLE_ANIMATION___START:
                    mPicThree.setVisibility(View.INVISIBLE);
                    mPicTwo.setVisibility(View.INVISIBLE);
                    animationCompleted(mPicOne);
                    break;
                case HANDLE_ANIMATION:
                    animationCompleted(mPicThree);
                    break;
                case HANDLE_UPLOAD_PROGRESS:
                    // msg.obj must be a Long, which is what autoUploadStarted and
                    // autoUploadProgress send. The value never exceeds allLong, so it fits an int,
                    // and it becomes the bar view's width at height allHeight.
                    long sLong = (Long) msg.obj;
                    String tempStr = String.valueOf(sLong);
                    int sInt = Integer.parseInt(tempStr);
                    mProgress.setLayoutParams(new RelativeLayout.LayoutParams(sInt, allHeight));
                    break;
                default:
                    break;
            }
        }

        /**
         * Drops any text update still queued, so only the newest string id gets shown.
         */
        public void refreshUploadState(int stringId) {
            removeMessages(HANDLE_REFRESH_UPLOADDING_STATE);
            Message sMessage = obtainMessage(HANDLE_REFRESH_UPLOADDING_STATE);
            sMessage.getData().putInt("stringId", stringId);
            sendMessage(sMessage);
        }

        /**
         * Posts the refresh instead of running it, so refreshStatus runs later from the handler's
         * queue, whoever calls this.
         */
        public void refreshBackupStatus() {
            sendEmptyMessage(HANDLE_REFRESH_UPLOAD_COUNT);
        }

        /**
         * Picks one panel from the manager status and the counts. Status 5 again stands for auto
         * backup turned off. Status 1 shows the scanner, and status 2 shows the uploading panel
         * with uploaded out of total. With no files at all, or none left to upload, the text reads
         * total out of total and message 0 switches to the complete panel 1 s later. Otherwise the
         * waiting panel shows the remaining count, the battery and network notices, and the chosen
         * limits.
         */
        void refreshStatus() {
            int sType = AutoUploadManager.getInstance().getAutoUploadStatus();
            if (AutoUploadUtil.getInstance().isOpenAutoBackup() == false) {
                sType = 5;
            }
            boolean sUploading = false;
            if (sType == 2) {
                sUploading = true;
            }
            int uploaded = AutoUploadEntity.getInstance().getTatolUploadNumber();
            int unUploaded = AutoUploadEntity.getInstance().getUnUploadNumber();
            int count = uploaded + unUploaded;
            Log.error(TAG, "status:" + sType + ", upload:" + uploaded + ", unupload:" + unUploaded);
            if (sType == 1) {
                /* 查找相册界面 */
                refreshView(View.VISIBLE, View.GONE, View.GONE, View.GONE);
            } else if (sUploading) {
                /* 自动上传中界面 */
                refreshView(View.GONE, View.GONE, View.VISIBLE, View.GONE);
                String format = getString(R.string.kb_autoupload_state_uploading);
                // Example: 3 uploaded and 5 waiting fill the format with 3 and 8.
                mUploadCount.setText(String.format(format, uploaded, count));
            } else if (count == 0) {
                /* 没有需要上传文件 */
                String format = getString(R.string.kb_autoupload_state_uploading);
                mUploadCount.setText(String.format(format, count, count));
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (unUploaded == 0) {
                /* 上传完毕界面 */
                String format = getString(R.string.kb_autoupload_state_uploading);
                // Example: 8 uploaded and 0 waiting fill the format with 8 and 8 before the
                // complete panel appears.
                mUploadCount.setText(String.format(format, count, count));
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                // Only a negative waiting count reaches this branch needing a clamp, and it is
                // shown as 0.
                if (unUploaded < 0)
                    unUploaded = 0;
                refreshView(View.GONE, View.VISIBLE, View.GONE, View.GONE);
                // The battery notice follows electricIsEnough and the network notice follows
                // netIsEnough; when both are enough, neither notice is changed here.
                if (!AutoBackupUtil.getInstance().electricIsEnough()) {
                    if (AutoBackupUtil.getInstance().netIsEnough()) {
                        refreshWifiBattery(View.VISIBLE, View.GONE);
                    } else {
                        refreshWifiBattery(View.VISIBLE, View.VISIBLE);
                    }
                } else {
                    if (!AutoBackupUtil.getInstance().netIsEnough()) {
                        refreshWifiBattery(View.GONE, View.VISIBLE);
                    }
                }
                // sNet values 0 and 1 select the two network string sets; any other value leaves
                // mWifi3G as it was and adds no network text to the summary.
                int sNet = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo().getNetLimit();
                int sEle = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo().getElectricLimit();
                if(sNet == 0){
                    mWifi3G.setText(getString(R.string.autobackup_state_no_wifi));
                }else if(sNet == 1){
                    mWifi3G.setText(getString(R.string.autobackup_state_no_wifi_3g));
                }
                String format = getString(R.string.autobackup_state_waiting_for_upload);
                mWaitingForUploadCount.setText(String.format(format, unUploaded));
                String sElecStr = "";
                String sNetStr = "";
                // Only battery limits of 15, 30, 50, 80 and 110 have a text; any other value
                // leaves the battery part of the summary empty.
                switch(sEle){
                    case 15:
                        sElecStr = getString(R.string.autobackup_state_15);
                        break;
                    case 30:
                        sElecStr = getString(R.string.autobackup_state_30);
                        break;
                    case 50:
                        sElecStr = getString(R.string.autobackup_state_50);
                        break;
                    case 80:
                        sElecStr = getString(R.string.autobackup_state_80);
                        break;
                    case 110:
                        sElecStr = getString(R.string.autobackup_state_110);
                        break;
                }
                if(sNet == 0){
                    sNetStr = getString(R.string.autobackup_state_wifi);
                }else if(sNet == 1){
                    sNetStr = getString(R.string.autobackup_state_wifi_3g);
                }
                // The summary is the battery text followed directly by the network text.
                mSettingStatus.setText(sElecStr + sNetStr);
            }
        }
    }

    /**
     * Handles each AutoUploadManager event. Count and panel refreshes go through mHandler, while
     * thumbnails are set on the pictures directly inside the callback.
     */
    class MyAutoUploadManagerListener implements AutoUploadManagerListener {
        /**
         * Time of the last refresh that autoUploadStarted or autoUploadProgress posted, used to
         * post at most one refresh per 500 ms during progress.
         */
        private long lastRefreshTime;

        @Override
        public void mediaScanningStart() {
            mHandler.refreshBackupStatus();
        }

        @Override
        public void mediaScanningEnd(AutoUploadEntity task) {
            mHandler.refreshBackupStatus();
        }

        @Override
        public void autoUploadTaskStarted(AutoUploadEntity task) {
            mHandler.refreshBackupStatus();
        }

        @Override
        public void autoUploadStarted(AutoUploadEntity task) {
            // mBmpFont takes the previous upload's thumbnail and mBmpBehand the current one.
            // mPicThree keeps the previous file while mPicOne and mPicTwo show the current one;
            // when there is no previous thumbnail, mPicThree shows the current one too.
            if (task != null) {
                NornevikContent.AutoUploadTask sCurrentTask = task.getCurrentUploadTask();
                if (sCurrentTask != null) {
                    Message msg = new Message();
                    mBmpFont = mBmpBehand;
                    msg.what = MyHandler.HANDLE_ANIMATION_START;
                    int unUploaded = task.getUnUploadNumber();
                    // An obj of 1 or 0 stops HANDLE_ANIMATION_REDRAW from showing mPicThree again;
                    // any other count leaves obj null.
                    if (unUploaded == 1) {
                        msg.obj = 1;
                    } else if (unUploaded == 0) {
                        msg.obj = 0;
                    }
                    try {
                        if (sCurrentTask.mMimiType == 1) {
                            mBmpBehand = com.nornevik.wp.util.Common
                                    .getImageThumbnail(AutoUploadActivity.this,
                                            sCurrentTask.mMediaId);
                        } else {
                            mBmpBehand = com.nornevik.wp.util.Common
                                    .getVideoThumbnail(AutoUploadActivity.this,
                                            sCurrentTask.mMediaId);
                        }
                    } catch (Throwable e) {
                        System.gc();
                    }
                    if (mBmpFont != null) {
                        mPicThree.setBitmap(mBmpFont);
                    } else {
                        mPicThree.setBitmap(mBmpBehand);
                    }
                    if (mBmpBehand != null) {
                        mPicOne.setBitmap(mBmpBehand);
                        mPicTwo.setBitmap(mBmpBehand);
                    }
                    mHandler.sendMessage(msg);
                }
            }
            mHandler.refreshBackupStatus();
            lastRefreshTime = System.currentTimeMillis();
            Message msg = new Message();
            // The long literal matters: HANDLE_UPLOAD_PROGRESS casts msg.obj to Long, so an
            // Integer would throw. A width of 0 resets the bar for the new file.
            msg.obj = 0l;
            msg.what = MyHandler.HANDLE_UPLOAD_PROGRESS;
            mHandler.sendMessage(msg);
        }

        @Override
        public void autoUploadProgress(AutoUploadEntity task) {
            long allSize = 0;
            long sItemSize = 0;
            long sCount = 0;
            long allWidth = 0;
            // Throttles count refreshes to one per 500 ms, while the bar still updates on every
            // event.
            if (System.currentTimeMillis() - lastRefreshTime > 500) {
                mHandler.refreshBackupStatus();
                lastRefreshTime = System.currentTimeMillis();
            }
            allSize = task.getCurrentUploadTask().mFileSize;
            sItemSize = task.getCurrentUploadTaskProgress();
            // The percentage is computed with integer division and then scaled by allLong / 100 +
            // 1 pixels per percent, which can overshoot, hence the cap. Example: allLong 360 gives
            // 4 px per percent, so 50% is 200 px and 95% is 380, capped to 360.
            sCount = sItemSize * 100;
            sCount = sCount / allSize;
            allWidth = sCount * (allLong / 100 + 1);
            if (allWidth > allLong) {
                allWidth = allLong;
            }
            Message msg = new Message();
            msg.obj = allWidth;
            msg.what = MyHandler.HANDLE_UPLOAD_PROGRESS;
            mHandler.sendMessage(msg);
        }

        @Override
        public void autoUploadEnd(AutoUploadEntity task) {
            // Only a successful upload slides a picture away; a failed one leaves the pictures as
            // they are.
            if (task.getUploadException() == null) {
                Message msg = new Message();
                int unUploaded = task.getUnUploadNumber();
                if (unUploaded == 1) {
                    msg.what = MyHandler.HANDLE_ANIMATION__START;
                } else if (unUploaded == 0) {
                    msg.what = MyHandler.HANDLE_ANIMATION___START;
                } else {
                    msg.what = MyHandler.HANDLE_ANIMATION;
                }
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void aotuUploadTaskDone(AutoUploadEntity task) {
            // refreshUploadingState only posts, so its text message is queued behind the count
            // refresh posted just above.
            mHandler.refreshBackupStatus();
            AutoUploadActivity.this.refreshUploadingState();
        }
    }
}
