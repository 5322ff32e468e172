package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

/**
 * The warning shown before an upload while NornevikPreference.getFirstUploadShowGuide() is true.
 * Upload goes on to the upload chooser, Cancel stops; ticking "don't remind me" and going on
 * turns the warning off. The button goes to the fragment given to newInstance.
 */
public class UploadFileWarningDialog extends DialogFragmentBase implements
		DialogInterface.OnClickListener {

	private CheckBox mNoPrompt;

	public interface CallBack {
		/**
		 * which is DialogInterface.BUTTON_POSITIVE (upload) or BUTTON_NEGATIVE (cancel).
		 */
		void onUploadFileWarningDialogCallBack(DialogInterface dialog, int which);
	}

	/**
	 * callback must implement CallBack; it is kept as the target fragment, so it is found again
	 * after rotation.
	 */
	public static UploadFileWarningDialog newInstance(Fragment callback) {
		UploadFileWarningDialog sDialog = new UploadFileWarningDialog();
		sDialog.setTargetFragment(callback, 0);
		return sDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View sView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_upload_prompt, null);
		TextView sText = UiUtilities.getView(sView, R.id.tv_promopt_text);
		sText.setText(R.string.message_upload_warning);
		mNoPrompt = UiUtilities.getView(sView, R.id.cb_promopt_checked);

		return new NornevikAlertDialogBuilder(getActivity()).setTitle(R.string.title_nornevik_prompt)
				.setView(sView).setPositiveButton(R.string.btn_upload, this)
				.setNegativeButton(R.string.btn_cancel, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE && mNoPrompt.isChecked()) {
			NornevikPreference sPreference = AppInitializer.getInstance().getNornevikPreference();
			sPreference.setFirstUploadShowGuide(false);
			sPreference.save();
		}
		Fragment sTarget = getTargetFragment();
		if (sTarget instanceof CallBack) {
			((CallBack) sTarget).onUploadFileWarningDialogCallBack(dialog, which);
		}
	}
}
