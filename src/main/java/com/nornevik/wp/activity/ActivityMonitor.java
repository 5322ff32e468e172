package com.nornevik.wp.activity;

import java.util.ArrayList;

/**
 * Keeps the open screens (they register on create and unregister on destroy) so that all of them
 * can be closed at once, e.g. when the user signs out or the app starts anew.
 */
public class ActivityMonitor {
	private static ActivityMonitor mInstance;

	private final ArrayList<ActivityMonitorListener> mListeners = new ArrayList<ActivityMonitorListener>();

	private ActivityMonitor() {
	}

	public static synchronized ActivityMonitor getInstance() {
		if (mInstance == null) {
			mInstance = new ActivityMonitor();
		}
		return mInstance;
	}

	public synchronized void registerActivityMonitor(ActivityMonitorListener listener) {
		mListeners.add(listener);
	}

	public synchronized void unregisterActivityMonitor(ActivityMonitorListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Closes every registered screen. They stay registered until their own destroy removes them;
	 * a screen that unregisters while being closed does not disturb the others.
	 */
	public void finishActivity() {
		ArrayList<ActivityMonitorListener> sListeners;
		synchronized (this) {
			sListeners = new ArrayList<ActivityMonitorListener>(mListeners);
		}
		for (ActivityMonitorListener sListener : sListeners) {
			sListener.finishActivity();
		}
	}
}
