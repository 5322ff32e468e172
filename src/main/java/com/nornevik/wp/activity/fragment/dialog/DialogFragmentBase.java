package com.nornevik.wp.activity.fragment.dialog;

import android.support.v4.app.DialogFragment;

import com.nornevik.lib.NorneVikApp;

/**
 * Base of the app's dialogs: a support DialogFragment, so the dialog is rebuilt from its
 * arguments after rotation.
 */
public class DialogFragmentBase extends DialogFragment {

	/**
	 * Shows the string as a toast through the app's handler, so it also works once the dialog is
	 * gone.
	 */
	public void showToast(int resId) {
		NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(resId);
	}
}
