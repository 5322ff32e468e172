/*
 * Base activity for fragment screens that supplies a counted progress dialog, queued
 * dialog-fragment display and orientation or network queries delegated to ActivityBaseController.
 * Dialog requests are posted as messages to mMainHandler, whose callback is this activity, so they
 * run later in handleMessage in arrival order. onCreate resets FileIconHelper, binds the service
 * and creates and starts the controller. onDestroy drops every queued message, closes any open
 * progress dialog, resets the count and unregisters the controller. onResume and onPause keep the
 * flag that checkResumed reports.
 */
package com.nornevik.wp.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.fragment.dialog.KBProgressDialog;
import com.nornevik.wp.activity.fragment.dialog.NornevikDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public abstract class ActivityFragmentBase extends FragmentActivity implements ActivityBaseController.NetworkChanged,
		NornevikActivity, KBProgressDialog.Callback, Handler.Callback, NornevikDialogFragment.DialogClickListener {
	private DialogInterface.OnKeyListener mOnKeyListener;

	protected Handler mMainHandler;

	/**
	 * Message codes handled in handleMessage; any other code makes it return false so the message
	 * is not treated as consumed.
	 */
	protected static final int MSG_SHOW_PROGRESS_DIALOG = 10001;
	protected static final int MSG_DISMISS_PROGRESS_DIALOG = 10002;
	protected static final int MSG_SHOW_DIALOG = 10003;

	public static final int TYPE_UNLOCK = 0;
	public static final int TYPE_LOCK_PORTRAIT = 1;
	public static final int TYPE_LOCK_LANDSCAPE = 2;

	// number of pending show requests for the progress dialog
	private int mProgressDialogFlag = 0;
	/**
	 * At most one progress dialog exists at a time: created by the first handled show and released
	 * when the pending count falls back to zero.
	 */
	private Dialog mKBProgressDialog;

	private boolean mResumed;
	/**
	 * Cleared by closedScreenRotation; when false, showing or hiding the progress dialog leaves
	 * rotation settings alone.
	 */
	protected boolean mScreenRotation = true;

	protected ActivityBaseController mActivityBaseController;

	public ActivityFragmentBase() {
		super();

		// Handler(Callback) binds to the Looper of the thread that constructs the activity, so
		// handleMessage runs on that thread.
		mMainHandler = new Handler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FileIconHelper.getInstance().clear();
		FileIconHelper.getInstance().setIconLoadCallback(null);
		
		NornevikBindService.getInstance().bindService();
		// The activity is both the controller's host and its NetworkChanged listener, so
		// connection changes reach connectionStateChanged here, which subclasses can override.
		mActivityBaseController = new ActivityBaseController(this, this);
		mActivityBaseController.activityOnCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	public boolean checkResumed() {
		return mResumed;
	}

	@Override
	public void setEnabledScreenRotation(boolean enabled) {
	}

	public void lockScreenRotation(int type) {

	}

	@Override
	public boolean getScreenOrientation() {
		// Before onCreate has created the controller, these fall back to portrait true and network
		// false.
		return mActivityBaseController != null ? mActivityBaseController
				.getScreenOrientation() : true;
	}

	@Override
	public boolean getNetworkConnection() {
		return mActivityBaseController != null ? mActivityBaseController
				.getNetworkConnection() : false;
	}

	/**
	 * Unhandled show-dialog messages are removed before sending, so only the latest request
	 * survives: two quick calls with ids 3 and 5 show only dialog 5.
	 */
	public void createDialog(int id) {
		Message msg = mMainHandler.obtainMessage(MSG_SHOW_DIALOG);
		msg.getData().putInt("dialogId", id);
		mMainHandler.removeMessages(MSG_SHOW_DIALOG);

		mMainHandler.sendMessage(msg);
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int dialogId,
			int btnId) {

	}

	@Override
	public void onCancel(DialogInterface paramDialogInterface, int dialogId) {

	}

	@Override
	public void onDismiss(DialogInterface paramDialogInterface, int dialogId) {

	}

	public void showToast(int id) {
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(id);
	}

	public void showToast(String string) {
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(string);
	}

	

	public void setmOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		this.mOnKeyListener = onKeyListener;
	}

	public void showProgressDialog() {
		showProgressDialog(0);
	}

	/**
	 * A resId of 0 hides the message text. Queued show messages are removed first, so several
	 * calls before the handler runs increment the counter only once.
	 */
	public void showProgressDialog(int resId) {
		Message msg = mMainHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
		msg.arg1 = resId;
		
		mMainHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
		mMainHandler.sendMessage(msg);
	}

	/**
	 * Dismiss messages are not coalesced, so each call is matched against one handled show.
	 */
	public void dismissProgressDialog() {
		Message msg = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
		
		mMainHandler.sendMessage(msg);
	}

	/**
	 * Unlike dismissProgressDialog, this removes other queued dismiss messages first, so they and
	 * this one together lower the counter by just one.
	 */
	@Override
	public void onProgressDialogCancel() {
		Message msg = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
		
		mMainHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
		mMainHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		// Clearing the queue first keeps a pending show from creating a dialog after the count has
		// been reset and the dialog released.
		mMainHandler.removeCallbacksAndMessages(null);
		if (mKBProgressDialog != null) {
			mKBProgressDialog.dismiss();
			mKBProgressDialog = null;
		}
		mProgressDialogFlag = 0;
		super.onDestroy();

		if (mActivityBaseController != null) {
			mActivityBaseController.activityOnDestroy();
		}
	}

	@Override
	public void connectionStateChanged(int type) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
		}

		return super.onOptionsItemSelected(item);
	}

	protected void closedScreenRotation() {
		this.mScreenRotation = false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean isOK = true;
		switch (msg.what) {
		case MSG_SHOW_PROGRESS_DIALOG:
			mProgressDialogFlag++;
			// Only the show that takes the count from 0 to 1 creates a dialog. For example, two
			// handled shows and one dismiss leave the dialog up with a count of 1.
			if (mProgressDialogFlag < 2) {
				if (this.mScreenRotation) {
					this.setEnabledScreenRotation(false);
				}

				mKBProgressDialog = createProgressDialog(msg.arg1);
				mKBProgressDialog.show();
			}

			break;
		case MSG_DISMISS_PROGRESS_DIALOG:
			// This guard keeps extra dismisses from pushing the count below zero.
			if (mProgressDialogFlag > 0) {
				mProgressDialogFlag--;

				if (mProgressDialogFlag < 1 && mKBProgressDialog != null) {
					mKBProgressDialog.dismiss();
					mKBProgressDialog = null;
					if (this.mScreenRotation) {
						this.setEnabledScreenRotation(true);
					}
				}
			}

			break;
		case MSG_SHOW_DIALOG:
			NornevikDialogFragment sDialogFragment = NornevikDialogFragment
					.newInstance(msg.getData().getInt("dialogId"), null);
			// commitAllowingStateLoss lets the fragment be added even after the activity's state
			// has been saved, at the risk of it being lost if that state is restored.
			getSupportFragmentManager().beginTransaction()
					.add(sDialogFragment, "dialog").commitAllowingStateLoss();
			break;
		default:
			isOK = false;
			break;
		}

		return isOK;
	}

	/**
	 * Builds an indeterminate dialog from the kb_progressdialog layout; resId 0 hides the text
	 * view instead of setting text.
	 */
	private Dialog createProgressDialog(int resId) {
		LayoutInflater sInflaterIn = LayoutInflater.from(this);
		View sView = sInflaterIn.inflate(R.layout.kb_progressdialog, null,
				false);

		TextView mMessageView = (TextView) UiUtilities.getView(sView,
				R.id.kb_message);
		ProgressBar sProgressBar = (ProgressBar) UiUtilities.getView(
				sView, R.id.kb_progress);
		sProgressBar.setIndeterminate(true);
		if (resId != 0) {
			mMessageView.setText(resId);
		} else {
			mMessageView.setVisibility(View.GONE);
		}

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(this,
				R.style.Kb_progressbar_dialog);
		sBuilder.setView(sView);
		Dialog sDialogd = sBuilder.create();

		Window sWindow = sDialogd.getWindow();

		WindowManager.LayoutParams params = sWindow.getAttributes();
		// dimAmount ranges from 0 (no dimming) to 1 (fully dark); 0.8 heavily darkens the screen
		// behind the dialog.
		params.dimAmount = 0.8f;
		sWindow.setAttributes(params);

		// Back and outside touches cannot close it, so only dismiss messages or onDestroy do. The
		// key listener is read at creation, so setmOnKeyListener affects only dialogs created
		// afterwards.
		sDialogd.setCancelable(false);
		sDialogd.setCanceledOnTouchOutside(false);

		if (mOnKeyListener != null) {

			sDialogd.setOnKeyListener(mOnKeyListener);
		}
		return sDialogd;
	}
}
