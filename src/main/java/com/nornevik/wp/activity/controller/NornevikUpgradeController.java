package com.nornevik.wp.activity.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.download.AppDownload;
import com.ralsarix.appupgrade.download.AppDownloadEvent;
import com.samsung.multidevicecloud.R;
import com.squareup.otto.Subscribe;

/**
 * The upgrade the server offers at sign-in (UserInfo upgradeToVer, upgradeNote,
 * upgradeDownloadUrl), shown as the main screen's managed dialogs 30001-30004: the offer (a
 * required one can only be taken or the app left), then the download progress, then either the
 * install screen or the failure with a retry. The APK is fetched with the upgrade module's
 * AppDownload.
 */
public class NornevikUpgradeController {
	/** The upgrade is required: upgrade or leave the app. */
	public static final int DIALOG_UPGRADE_OBLIGED = 30001;
	/** The upgrade is offered: upgrade or not now. */
	public static final int DIALOG_UPGRADE_GENERAL = 30002;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 30003;
	public static final int DIALOG_DOWNLOAD_FAIL = 30004;

	private static NornevikUpgradeController mInstance;

	private final Activity mActivity;

	private String mDownloadUrl;
	private AppDownload mAppDownload;
	private boolean mObliged;

	private ProgressBar mProgressBar;
	private TextView mProgressText;

	private NornevikUpgradeController(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The controller of activity's dialogs; another activity gets a new one.
	 */
	public static synchronized NornevikUpgradeController getInstance(Activity activity) {
		if (mInstance == null || mInstance.mActivity != activity) {
			mInstance = new NornevikUpgradeController(activity);
		}
		return mInstance;
	}

	/**
	 * The dialog for one of the ids above, null for any other.
	 */
	public Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_UPGRADE_OBLIGED:
				return createOfferDialog(true);
			case DIALOG_UPGRADE_GENERAL:
				return createOfferDialog(false);
			case DIALOG_DOWNLOAD_PROGRESS:
				return createProgressDialog();
			case DIALOG_DOWNLOAD_FAIL:
				return createFailDialog();
			default:
				return null;
		}
	}

	/**
	 * Stops a running download and closes its progress dialog; the screen is going away.
	 */
	public void onDestory() {
		if (mAppDownload != null) {
			AppUpgrade.mBus.unregister(this);
			mAppDownload.cancel();
			mAppDownload = null;
			mActivity.removeDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
	}

	@Subscribe
	public void onAppDownload(AppDownloadEvent event) {
		// Another download of the upgrade module (e.g. the update check's) is not ours.
		if (mAppDownload == null || !mDownloadUrl.equals(event.downloadUrl)) {
			return;
		}
		switch (event.downloadState) {
			case AppDownloadEvent.STATE_ONGOING:
				if (mProgressBar != null) {
					mProgressBar.setProgress(event.progress);
					mProgressText.setText(event.progress + "%");
				}
				break;
			case AppDownloadEvent.STATE_FINISH:
				mActivity.removeDialog(DIALOG_DOWNLOAD_PROGRESS);
				mAppDownload.installApp();
				break;
			case AppDownloadEvent.STATE_ERROR:
				mActivity.removeDialog(DIALOG_DOWNLOAD_PROGRESS);
				mActivity.showDialog(DIALOG_DOWNLOAD_FAIL);
				break;
			default:
				break;
		}
	}

	private Dialog createOfferDialog(final boolean obliged) {
		UserInfo sUser = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		String sMessage = mActivity.getString(obliged ? R.string.message_update_obliged
				: R.string.message_update_general, sUser.getUpgradeToVer());
		if (!TextUtils.isEmpty(sUser.getUpgradeNote())) {
			sMessage += "\n" + sUser.getUpgradeNote();
		}
		Dialog sDialog = new NornevikAlertDialogBuilder(mActivity).setTitle(R.string.update_dialog_title)
				.setMessage(sMessage).setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload(obliged);
					}
				}).setNegativeButton(obliged ? R.string.btn_exit : R.string.btn_cancel,
						obliged ? mExitListener : null).create();
		// A required upgrade cannot be put aside with Back.
		sDialog.setCancelable(!obliged);
		return sDialog;
	}

	private Dialog createProgressDialog() {
		View sView = LayoutInflater.from(mActivity).inflate(R.layout.kb_upgrade, null);
		mProgressBar = UiUtilities.getView(sView, R.id.upgrade_progress);
		mProgressText = UiUtilities.getView(sView, R.id.upgrade_progress_text);
		Dialog sDialog = new NornevikAlertDialogBuilder(mActivity).setTitle(R.string.kb_upgrade_title)
				.setView(sView).create();
		sDialog.setCancelable(false);
		return sDialog;
	}

	private Dialog createFailDialog() {
		Dialog sDialog = new NornevikAlertDialogBuilder(mActivity).setTitle(R.string.update_dialog_title)
				.setMessage(R.string.update_fail)
				.setPositiveButton(R.string.btn_next_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload(mObliged);
					}
				}).setNegativeButton(mObliged ? R.string.btn_exit : R.string.btn_cancel,
						mObliged ? mExitListener : null).create();
		sDialog.setCancelable(!mObliged);
		return sDialog;
	}

	/**
	 * Fetches the APK from the offer's address (again, after a failure) and shows the progress.
	 */
	private void startDownload(boolean obliged) {
		mObliged = obliged;
		if (mAppDownload == null) {
			mDownloadUrl = AppInitializer.getInstance().getUserInfoPreference().getUserInfo()
					.getUpgradeDownloadUrl();
			mAppDownload = new AppDownload(mDownloadUrl);
			AppUpgrade.mBus.register(this);
		}
		// The fail dialog is built anew each time, with the buttons of this offer.
		mActivity.removeDialog(DIALOG_DOWNLOAD_FAIL);
		mActivity.showDialog(DIALOG_DOWNLOAD_PROGRESS);
		mAppDownload.downlaodApp();
	}

	/** Leaving a required upgrade closes the app's screens. */
	private final DialogInterface.OnClickListener mExitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityMonitor.getInstance().finishActivity();
		}
	};
}
