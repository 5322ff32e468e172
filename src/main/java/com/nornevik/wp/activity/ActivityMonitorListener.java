package com.nornevik.wp.activity;

/**
 * A screen that ActivityMonitor can close.
 */
public interface ActivityMonitorListener {

	/**
	 * Closes the screen (called by ActivityMonitor.finishActivity, e.g. on sign-out).
	 */
	void finishActivity();
}
