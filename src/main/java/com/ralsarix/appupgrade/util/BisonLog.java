package com.ralsarix.appupgrade.util;

import android.util.Log;

/**
 * Log lines of the upgrade module, under one tag.
 */
public class BisonLog {
	private static final String TAG = "AppUpgrade";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void e(Throwable t, String format, Object... args) {
		Log.e(TAG, String.format(format, args), t);
	}
}
