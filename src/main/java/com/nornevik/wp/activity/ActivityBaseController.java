/*
 * Tracks screen orientation and network state for one host activity and relays monitor callbacks
 * back to it. The host builds it with itself and an optional NetworkChanged listener. It then
 * calls activityOnCreate, which records the current orientation and connectivity and registers
 * with ActivityMonitor and ConnectionMonitor. activityOnDestroy is the matching call that
 * unregisters from both. Connection callbacks update the cached flag before passing the raw type
 * on. Finish requests close the host without animation for the two base types that define
 * finish(false), and with a plain finish otherwise.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.res.Configuration;

import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.wp.activity.preference.PreferenceBase;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;

public class ActivityBaseController implements ConnectionListener, ActivityMonitorListener {
	private Activity mActivity;
	/**
	 * True when the activity was not in landscape at activityOnCreate; nothing shown here updates
	 * it afterwards.
	 */
	private boolean mScreenOrientation;
	/**
	 * Seeded from Common.checkNetWorkState at create time, then overwritten by every
	 * connectionStateChanged call.
	 */
	private boolean mNetworkConnection;

	private NetworkChanged mNetworkChanged;

	public interface NetworkChanged {
		void connectionStateChanged(int type);
	}

	public ActivityBaseController(Activity activity, NetworkChanged iNetworkChanged) {
		this.mActivity = activity;
		this.mNetworkChanged = iNetworkChanged;
	}

	public boolean getScreenOrientation() {
		return mScreenOrientation;
	}

	public boolean getNetworkConnection() {
		return mNetworkConnection;
	}

	public void setEnabledScreenRotation(boolean enabled) {
		UiUtilities.setEnabledScreenRotation(enabled, mActivity);
	}

	public void lockScreenRotation(int type) {
		UiUtilities.lockScreenRotation(type, mActivity);
	}

	/**
	 * Both getters return their false defaults until this runs; pairs with activityOnDestroy,
	 * which removes this controller from the same two monitors.
	 */
	public void activityOnCreate() {
		this.mScreenOrientation = isPort();
		this.mNetworkConnection = Common.checkNetWorkState();

		ActivityMonitor.getInstance().registerActivityMonitor(this);
		ConnectionMonitor.registerConnectionMonitor(this);
	}

	public void activityOnPostCreate() {
	}

	public void activityOnResume() {
	}

	public void activityOnPostResume() {
	}

	public void activityOnStart() {
	}

	public void activityOnRestart() {
	}

	public void activityOnPause() {
	}

	public void activityOnStop() {
	}

	public void activityOnDestroy() {
		ActivityMonitor.getInstance().unregisterActivityMonitor(this);
		ConnectionMonitor.unregisterConnectionMonitor(this);
	}

	/**
	 * Any orientation other than landscape, including an undefined one, counts as portrait here.
	 */
	private boolean isPort() {
		Configuration sConfiguration = mActivity.getResources().getConfiguration();
		return !(sConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	public void finishActivity() {
		// For ActivityFragmentLoginBase, finish(false) calls the plain Activity finish, so a
		// sliding pane is never opened on this path.
		if (mActivity instanceof ActivityFragmentLoginBase) {
			((ActivityFragmentLoginBase) mActivity).finish(false);
		} else if (mActivity instanceof PreferenceBase) {
			((PreferenceBase) mActivity).finish(false);
		} else {
			mActivity.finish();
		}
	}

	@Override
	public void connectionStateChanged(int type) {
		// -1 means no connection
		mNetworkConnection = type == -1 ? false : true;
		// The listener is optional; the cached flag is updated even when it is null.
		if (mNetworkChanged != null) {
			mNetworkChanged.connectionStateChanged(type);
		}
	}
}
