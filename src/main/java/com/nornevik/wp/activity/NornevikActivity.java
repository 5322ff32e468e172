package com.nornevik.wp.activity;

/**
 * What every screen of the app tells about itself: the orientation and network state it has
 * cached, and whether the user may rotate it (screens lock rotation while a progress dialog
 * shows).
 */
public interface NornevikActivity {

	/**
	 * false keeps the screen in its current orientation; true lets it follow the device again.
	 */
	void setEnabledScreenRotation(boolean enabled);

	/**
	 * true in portrait (any orientation but landscape).
	 */
	boolean getScreenOrientation();

	/**
	 * true while a network connection is known to be up.
	 */
	boolean getNetworkConnection();
}
