/*
 * Shows a download dialog with the file name, a file-type icon and a progress bar. The owner calls
 * refreshProgress with byte counts as the download advances. Pressing the Cancel button, or
 * cancelling the dialog with back, calls onDownlaodDialogCancel on the target fragment, or on the
 * hosting activity when no target is set.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public class DownloadProgressDialog extends DialogFragmentBase implements
		DialogInterface.OnClickListener {

	private LayoutInflater mLayoutInflater;

	/**
	 * Assigned in onCreateDialog. Until then it is null, and refreshProgress ignores calls.
	 */
	private ProgressBar mProgress;

	private Dialog mDialog;

	private Bundle args;

	public static final int STATE_DOWNLOAD_START = 1;
	public static final int STATE_DOWNLOAD_PROGRESS = 2;
	public static final int STATE_DOWNLOAD_SUCCESS = 3;
	public static final int STATE_DOWNLOAD_FAIL = 4;

	public static DownloadProgressDialog newInstance(Fragment callbackFragment,
			String fileName, String tag) {
		DownloadProgressDialog sFragment = new DownloadProgressDialog();
		if (callbackFragment != null) {
			sFragment.setTargetFragment(callbackFragment, 0);
		}
		Bundle bundle = new Bundle();
		bundle.putString("path", fileName);
		bundle.putString("tag", tag);
		sFragment.setArguments(bundle);
		return sFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void refreshProgress(long totalSize, long progressSize, int state) {
		// isAdded and the null check drop updates that arrive before the dialog view exists or
		// after it is detached. totalSize > 0 avoids dividing by zero.
		if (isAdded() && mProgress != null && totalSize > 0) {
			// Multiplies in long before dividing, so large sizes keep their precision. For
			// example, 512 of 2048 bytes gives 51200 / 2048 = 25.
			int progress = (int) (progressSize * 100L / totalSize);
			mProgress.setProgress(progress);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		args = getArguments();
		// The "path" value is used both as the displayed name and to choose the icon from the file
		// name.
		String fileName = args.getString("path");
		View contentView = LayoutInflater.from(getActivity())
				.inflate(R.layout.kb_dialog_download, null);
		mProgress = (ProgressBar) UiUtilities.getView(contentView,
				R.id.kb_progress);
		UiUtilities.setText(contentView, R.id.kb_filename, fileName);

		ImageView ivType = (ImageView) UiUtilities.getView(contentView,
				R.id.kb_iv_type);
		ivType.setImageResource(FileType.getIconFromFileName(fileName));

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
				getActivity());
		sBuilder.setTitle(R.string.notification_download_info);
		sBuilder.setView(contentView);
		sBuilder.setNegativeButton(R.string.btn_cancel, this);
		mDialog = sBuilder.create();
		// Touching outside does not close the dialog, but cancelling it, for example with the back
		// key, still reaches onCancel and reports the cancel.
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;
	}

	/**
	 * The only button is the negative one, so every click here means cancel.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		Callback sCallback = getCallback();
		sCallback.onDownlaodDialogCancel();

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Callback sCallback = getCallback();
		sCallback.onDownlaodDialogCancel();
	}

	/**
	 * Prefers the target fragment. Otherwise the activity is cast directly, so the host must
	 * implement Callback.
	 */
	private Callback getCallback() {
		Callback sCallback = null;
		Fragment sTargetFragment = getTargetFragment();

		if (sTargetFragment != null) {
			sCallback = (Callback) sTargetFragment;
		} else {
			sCallback = (Callback) getActivity();

		}
		return sCallback;
	}

	public interface Callback {
		void onDownlaodDialogCancel();
	}
}
