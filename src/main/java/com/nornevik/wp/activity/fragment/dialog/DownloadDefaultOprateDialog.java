/*
 * Asks the user to pick the default action when a file is tapped: tapping one row of the layout
 * selects batch download, and tapping the other clears it. The checkboxes reflect the stored
 * choice only once the prompt has been answered before. Tapping a row dismisses the dialog, saves
 * the choice, marks the prompt as answered and passes the stored action to the target fragment or
 * activity through CallBack.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.nornevik.lib.AppInitializer;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

/**
 * 下载时的默认操作
 * 
 */
public class DownloadDefaultOprateDialog extends DialogFragmentBase implements DialogInterface.OnClickListener,
		View.OnClickListener {
	/**
	 * Only title and action go into the arguments. The target fragment, when given, is the first
	 * choice for the callback.
	 */
	public static DownloadDefaultOprateDialog newInstance(String title, String message, String action, Fragment callBackFragment) {
		DownloadDefaultOprateDialog sDialog = new DownloadDefaultOprateDialog();
		Bundle sBundle = new Bundle();
		sBundle.putString("title", title);
		sBundle.putString("action", action);
		sDialog.setArguments(sBundle);
		if (callBackFragment != null) {
			sDialog.setTargetFragment(callBackFragment, 0);
		}
		return sDialog;
	}

	public static interface CallBack {
		public void onDefaultOprateDialogCallBack(String action);
	}

	private Bundle args;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation, the saved-state Bundle is read instead of the original arguments.
		if (savedInstanceState == null) {
			args = getArguments();
		} else {
			args = savedInstanceState;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = args.getString("title");
		View sView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_clickfile_operate, null);
		UiUtilities.getView(sView, R.id.rl_download).setOnClickListener(this);
		UiUtilities.getView(sView, R.id.rl_favorites).setOnClickListener(this);
		CheckBox cbDownload = (CheckBox) UiUtilities.getView(sView, R.id.cb_download);
		CheckBox cbFavorites = (CheckBox) UiUtilities.getView(sView, R.id.cb_favorites);
		// If the prompt was never answered, both boxes stay unchecked. Otherwise exactly one is
		// checked: for example, batch download true checks cb_favorites and unchecks cb_download.
		if (!AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isPromptFirstDownload()) {
			cbFavorites.setChecked(false);
			cbDownload.setChecked(false);
		} else {
			boolean isBatchDownlaod = AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isBatchDownload();
			cbFavorites.setChecked(isBatchDownlaod);
			cbDownload.setChecked(!isBatchDownlaod ? true : false);
		}
		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		if (title != null) {
			sBuilder.setTitle(title);
		}
		sBuilder.setView(sView);
		return sBuilder.create();
	}

	/**
	 * The builder sets no dialog buttons, so the row clicks in onClick(View) do the work.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	/**
	 * Both casts sit inside the try. If the target fragment is not a CallBack, the exception skips
	 * the activity as well and null is returned. The activity is tried only when there is no
	 * target.
	 */
	private CallBack getCallBack() {
		CallBack sCallBack = null;
		try {
			sCallBack = (CallBack) getTargetFragment();
			if (sCallBack == null) {
				sCallBack = (CallBack) getActivity();
			}
		} catch (Exception e) {

		}
		return sCallBack;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The favorites row stores batch download as true, and the download row stores false.
		case R.id.rl_favorites:
			dismiss();
			refreshClickFileOperate(true);
			break;
		case R.id.rl_download:
			dismiss();
			refreshClickFileOperate(false);
			break;
		}
	}

	/**
	 * Both flags are written and then saved in one call before the callback runs, so the listener
	 * already sees the updated setting.
	 */
	private void refreshClickFileOperate(boolean batchDownload) {
		AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().setBatchDownload(batchDownload);
		AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().setPromptFirstDownload(true);
		AppInitializer.getInstance().getUserInfoPreference().save();
		CallBack sCallBack = getCallBack();
		if (sCallBack != null) {
			String action = args.getString("action");
			sCallBack.onDefaultOprateDialogCallBack(action);
		}
	}
}
