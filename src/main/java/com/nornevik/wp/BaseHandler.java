package com.nornevik.wp;

import android.app.Activity;
import android.os.Handler;

/**
 * Handler of a screen: it runs on the activity's main thread, whichever thread creates it.
 */
public abstract class BaseHandler extends Handler {

	public BaseHandler(Activity activity) {
		super(activity.getMainLooper());
	}

	/**
	 * Closes the progress dialog shown for dialogAction.
	 */
	public abstract void cancelProgressDialog(int dialogAction);
}
