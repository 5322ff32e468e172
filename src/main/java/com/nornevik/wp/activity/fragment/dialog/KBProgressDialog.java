package com.nornevik.wp.activity.fragment.dialog;

/**
 * The app's progress dialog. The screens build the dialog themselves (kb_progressdialog); this
 * holds the callback they implement.
 */
public final class KBProgressDialog {

	private KBProgressDialog() {
	}

	/**
	 * Told when the user cancels the progress dialog.
	 */
	public interface Callback {
		void onProgressDialogCancel();
	}
}
