package com.nornevik.wp.activity.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.fragment.dialog.NornevikDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

/**
 * Base of the main screen's fragments, the fragment-side twin of ActivityFragmentBase: progress
 * dialog and dialog requests go through mMainHandler, so they may be made from any thread and are
 * handled one at a time on the main thread. It also keeps the network state (mIsConnection, kept
 * up to date by ConnectionMonitor) and the orientation (mIsPortrait) the fragment was created in.
 */
public abstract class FragmentBase extends Fragment implements ConnectionListener,
		Handler.Callback, NornevikDialogFragment.DialogClickListener {
	protected Handler mMainHandler;

	protected boolean mIsConnection;
	protected boolean mIsPortrait = true;

	protected static final int MSG_SHOW_PROGRESS_DIALOG = 10001;
	protected static final int MSG_DISMISS_PROGRESS_DIALOG = 10002;
	protected static final int MSG_SHOW_DIALOG = 10003;

	// number of pending show requests for the progress dialog
	private int mProgressDialogFlag = 0;
	private Dialog mKBProgressDialog;

	private boolean mResumed;
	// newest dialog request that arrived while the fragment was not resumed
	private Bundle mPendingDialogData;

	public FragmentBase() {
		super();

		// Built in the constructor, so it is bound to the thread that creates the fragment (the
		// main thread), and its messages go to handleMessage.
		mMainHandler = new Handler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		mIsConnection = Common.checkNetWorkState();
		ConnectionMonitor.registerConnectionMonitor(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mResumed = true;
		if (mPendingDialogData != null) {
			Message sMsg = mMainHandler.obtainMessage(MSG_SHOW_DIALOG);
			sMsg.setData(mPendingDialogData);
			mPendingDialogData = null;
			mMainHandler.sendMessage(sMsg);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectionMonitor.unregisterConnectionMonitor(this);
		if (mKBProgressDialog != null) {
			mKBProgressDialog.dismiss();
			mKBProgressDialog = null;
		}
	}

	public boolean checkResumed() {
		return mResumed;
	}

	/**
	 * The application context; unlike getActivity() it is there before the fragment is attached
	 * and after it is detached.
	 */
	public Context getNornevikAppContext() {
		return Nornevik.getInstance().getApplicationContext();
	}

	public String getStringRecource(int resId) {
		return getNornevikAppContext().getString(resId);
	}

	public void showToast(int id) {
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(id);
	}

	public void showToast(String string) {
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(string);
	}

	/**
	 * Shows the NornevikDialogFragment dialog id, whose buttons report to this fragment (found by
	 * its tag). args, if any, are added to the dialog's arguments.
	 */
	public void showDialog(int id, Bundle args) {
		Message msg = mMainHandler.obtainMessage(MSG_SHOW_DIALOG);
		msg.getData().putInt("dialogId", id);
		if (args != null) {
			msg.getData().putBundle("args", args);
		}
		// Only the newest pending dialog request is kept.
		mMainHandler.removeMessages(MSG_SHOW_DIALOG);
		mMainHandler.sendMessage(msg);
	}

	public void showProgressDialog() {
		showProgressDialog(0);
	}

	/**
	 * resId is the message; 0 shows none.
	 */
	public void showProgressDialog(int resId) {
		Message msg = mMainHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
		msg.arg1 = resId;

		// Every show call is delivered, so the counter matches the dismiss calls.
		mMainHandler.sendMessage(msg);
	}

	public void dismissProgressDialog() {
		Message msg = mMainHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);

		mMainHandler.sendMessage(msg);
	}

	@Override
	public void connectionStateChanged(int state) {
		// -1 means no connection
		mIsConnection = state != -1;
	}

	@Override
	public void onClick(DialogInterface dialog, int dialogId, int which) {

	}

	@Override
	public void onCancel(DialogInterface dialog, int dialogId) {

	}

	@Override
	public void onDismiss(DialogInterface dialog, int dialogId) {

	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean isOK = true;
		switch (msg.what) {
		case MSG_SHOW_PROGRESS_DIALOG:
			// The counter lets nested show/dismiss pairs share one dialog, as in
			// ActivityFragmentBase. A fragment no longer attached shows nothing.
			mProgressDialogFlag++;
			if (mProgressDialogFlag < 2 && getActivity() != null) {
				mKBProgressDialog = createProgressDialog(msg.arg1);
				mKBProgressDialog.show();
			}
			break;
		case MSG_DISMISS_PROGRESS_DIALOG:
			// A dismiss that arrives when the count is zero is ignored.
			if (mProgressDialogFlag > 0) {
				mProgressDialogFlag--;

				if (mProgressDialogFlag < 1 && mKBProgressDialog != null) {
					mKBProgressDialog.dismiss();
					mKBProgressDialog = null;
				}
			}
			break;
		case MSG_SHOW_DIALOG:
			if (!mResumed) {
				// Shown when the fragment resumes, as its state may already be saved.
				mPendingDialogData = new Bundle(msg.getData());
				break;
			}
			if (getFragmentManager() != null) {
				NornevikDialogFragment sDialogFragment = NornevikDialogFragment
						.newInstance(msg.getData().getInt("dialogId"), getTag());
				Bundle sArgs = msg.getData().getBundle("args");
				if (sArgs != null) {
					sDialogFragment.getArguments().putAll(sArgs);
				}
				sDialogFragment.show(getFragmentManager(), "dialog");
			}
			break;
		default:
			isOK = false;
			break;
		}

		return isOK;
	}

	/**
	 * Builds an indeterminate progress dialog like ActivityFragmentBase's. A resId of 0 hides the
	 * message text.
	 */
	private Dialog createProgressDialog(int resId) {
		View sView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_progressdialog, null,
				false);

		TextView sMessageView = (TextView) UiUtilities.getView(sView, R.id.kb_message);
		ProgressBar sProgressBar = (ProgressBar) UiUtilities.getView(sView, R.id.kb_progress);
		sProgressBar.setIndeterminate(true);
		if (resId != 0) {
			sMessageView.setText(resId);
		} else {
			sMessageView.setVisibility(View.GONE);
		}

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity(),
				R.style.Kb_progressbar_dialog);
		sBuilder.setView(sView);
		Dialog sDialog = sBuilder.create();

		Window sWindow = sDialog.getWindow();
		WindowManager.LayoutParams params = sWindow.getAttributes();
		params.dimAmount = 0.8f;
		sWindow.setAttributes(params);

		// Closed only through a dismiss request.
		sDialog.setCancelable(false);
		sDialog.setCanceledOnTouchOutside(false);
		return sDialog;
	}
}
