/*
 * Shows the pending version, change log and force-update state read from BisonVersionPreference,
 * and starts the download from the left button. For an optional update on API 14 or later the
 * dialog closes and UpgradeNotification reports progress; otherwise it becomes a progress view fed
 * by AppDownloadEvent updates, which arrive only while it is attached to a window. The
 * mDownloadStatus and mDownloadError flags decide whether the right button closes, cancels or
 * retries, and a finished download installs the APK two seconds later and ends the app process.
 */
package com.ralsarix.appupgrade.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.R;
import com.ralsarix.appupgrade.download.AppDownload;
import com.ralsarix.appupgrade.download.AppDownloadEvent;
import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.util.BisonLog;
import com.squareup.otto.Subscribe;

public class UpgradeDialog extends Dialog implements View.OnClickListener {

    private TextView mTv_title;
    private TextView mTv_version;
    private TextView mTv_forceTip;
    private CheckBox mCb_recommend;
    private TextView mTv_content;
    private Button mBt_left;
    private Button mBt_right;
    private TextView mTv_download_progress;
    private ProgressBar mPb_download_progress;
    /**
     * Set by an ERROR event and cleared on retry; while true the right button restarts the
     * download instead of cancelling it.
     */
    private boolean mDownloadError;
    /**
     * True once the dialog has switched to its in-dialog progress view; from then on clicks no
     * longer save the recommend checkbox.
     */
    private boolean mDownloadStatus;
    /**
     * Null until the left button is pressed, so FINISH events reaching a dialog that never started
     * a download are ignored.
     */
    private AppDownload mAppDownload;
    private Handler mHandler;


    public UpgradeDialog(Context context) {
        super(context);
    }


    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.appupgrade_dialog);
        mHandler = new Handler();
        mTv_title = (TextView) findViewById(R.id.tv_title);
        mTv_version = (TextView) findViewById(R.id.tv_content_version);
        mTv_forceTip = (TextView) findViewById(R.id.tv_force_upgrade_tip);
        mTv_content = (TextView) findViewById(R.id.tv_content);
        mCb_recommend = (CheckBox) findViewById(R.id.cb_recommend_upgrade);
        mBt_left = (Button) findViewById(R.id.bt_left);
        mBt_right = (Button) findViewById(R.id.bt_right);
        mTv_download_progress = (TextView) findViewById(R.id.tv_download_tip);
        mPb_download_progress = (ProgressBar) findViewById(R.id.pb_download_process);
        mTv_content.setMovementMethod(new ScrollingMovementMethod());
        mTv_title.setText(R.string.appupgrade_title_newupdate);
        mTv_version.setText(String.format(getContext().getResources().getString(R.string.appupgrade_content_version), BisonVersionPreference.getInstance().getVersionName()));
        // A forced update shows the force tip, hides the recommend checkbox and labels the right
        // button cancel; an optional one does the opposite.
        if (!BisonVersionPreference.getInstance().isForceUpdate()) {
            mTv_forceTip.setVisibility(View.GONE);
        }
        mTv_content.setText(BisonVersionPreference.getInstance().getChangLog());
        if (BisonVersionPreference.getInstance().isForceUpdate()) {
            mCb_recommend.setVisibility(View.GONE);
        }
        mBt_left.setText(R.string.appupgrade_bt_upgrade);
        if (BisonVersionPreference.getInstance().isForceUpdate()) {
            mBt_right.setText(R.string.appupgrade_bt_cancel);
        } else {
            mBt_right.setText(R.string.appupgrade_bt_nexttip);
        }
        // Touches outside are ignored so a stray tap cannot close the dialog.
        setCanceledOnTouchOutside(false);
        mBt_right.setOnClickListener(this);
        mBt_left.setOnClickListener(this);


    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering on detach limits download events to the time the
        // dialog is on screen.
        AppUpgrade.mBus.register(this);
        BisonLog.v("upgrde dialog attached to window");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppUpgrade.mBus.unregister(this);
        BisonLog.v("upgrde dialog detached from window");

    }

    @Subscribe
    public void appUpgradeDownloadProgress(AppDownloadEvent event) {
        BisonLog.v("upgrade dialog appdownloadevent state " + event.downloadState + " progress=" + event.progress);
        if (event.downloadState == AppDownloadEvent.STATE_ONGOING) {
            updateDownlodProgress(event.progress);
        } else if (event.downloadState == AppDownloadEvent.STATE_ERROR) {
            // The right button becomes retry; rightButtonClick reads mDownloadError to pick retry
            // over cancel.
            mBt_right.setText(R.string.appupgrade_bt_retry);
            mDownloadError = true;
        } else if (event.downloadState == AppDownloadEvent.STATE_FINISH && mAppDownload != null) {
            // Disabling the right button keeps a cancel from interrupting the pending install.
            mBt_right.setEnabled(false);
            mTv_download_progress.setText(R.string.appupgrade_download_done);
            mPb_download_progress.setVisibility(View.INVISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAppDownload.installApp();
                    // Passing true makes dismissDialog end the process even for an optional
                    // update, and skips the dismiss event.
                    dismissDialog(true);
                }
            }, 2000);
        }
    }

    private void updateDownlodProgress(int progress) {
        // The formatted text gets a literal percent sign appended, so progress 42 ends with "42%".
        mTv_download_progress.setText(String.format(getContext().getResources().getString(R.string.appupgrade_download_progress), progress) + "%");
        mPb_download_progress.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        // Before download mode and only for optional updates, every click saves the checkbox:
        // checked stores false for next recommend, unchecked stores true.
        if (!mDownloadStatus && !BisonVersionPreference.getInstance().isForceUpdate()) {
            BisonVersionPreference.getInstance().setNextRecommend(!mCb_recommend.isChecked());
        }
        if (v.getId() == R.id.bt_left) {
            leftButtonClick();
        } else if (v.getId() == R.id.bt_right) {
            rightButtonClick();
        }
    }

    private void leftButtonClick() {
        mAppDownload = new AppDownload(BisonVersionPreference.getInstance().getFileUrl());
        mAppDownload.downlaodApp(); //download
        // API 14 is where UpgradeNotification starts showing progress, so an optional update there
        // hands progress to the notification and closes; otherwise the dialog stays as a progress
        // view.
        if (!BisonVersionPreference.getInstance().isForceUpdate() && Build.VERSION.SDK_INT > 13) {
            dismissDialog();
        } else {
            mDownloadStatus = true;
            mBt_right.setText(R.string.appupgrade_bt_cancel);
            mTv_title.setText(R.string.appupgrade_title_downloadupdate);
            mBt_left.setVisibility(View.GONE);
            mCb_recommend.setVisibility(View.GONE);
            mTv_content.setVisibility(View.GONE);
            mTv_version.setVisibility(View.GONE);
            mTv_forceTip.setVisibility(View.GONE);
            findViewById(R.id.divide2).setVisibility(View.GONE);
            mTv_download_progress.setVisibility(View.VISIBLE);
            mPb_download_progress.setVisibility(View.VISIBLE);
            updateDownlodProgress(0);
        }
    }

    private void rightButtonClick() {
        // Before download mode the right button only closes; during it, it retries after an error
        // or otherwise cancels the download and closes.
        if (mDownloadStatus) {
            if (mDownloadError) { //download error retry
                mDownloadError = false;
                mAppDownload.downlaodApp();
                updateDownlodProgress(0);
                mBt_right.setText(R.string.appupgrade_bt_cancel);
            } else { // download ongoing
                mAppDownload.cancel();
                dismissDialog();
            }
        } else {
            dismissDialog();
        }
    }


    /**
     * needKill or a forced update kills the app process before dismissing, so declining a forced
     * update leaves no running app.
     */
    private void dismissDialog(boolean needKill) {
        if (needKill || BisonVersionPreference.getInstance().isForceUpdate()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Posts UpgradeDialogDismissEvent before closing without needKill; button paths use this
     * overload, while the FINISH path bypasses it.
     */
    private void dismissDialog() {
        UpgradeDialogDismissEvent event = new UpgradeDialogDismissEvent(true);
        AppUpgrade.mBus.post(event);
        dismissDialog(false);
    }

}
