package com.nornevik.wp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.sharepreference.UserInfoPreference;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The PIN lock. While it is enabled (UserSettingInfo.isPin_open), the app is locked whenever it
 * is not in front: at the start of the process and each time the last of its screens has left
 * the screen (Home, another app, the display turned off). Moving between the app's own screens,
 * or rotating one, does not lock it. A locked app shows LockScreenActivity over the first of its
 * screens that comes back (onResume); entering the right PIN there (unlock) opens it again.
 * <p>
 * The PIN is kept in the user's preferences (UserInfoPreference, key "pinCode") as the SHA-256
 * of its digits, next to the user's "pinOpen" switch, so it goes and comes with the user's
 * settings.
 */
public class LockScreen implements Application.ActivityLifecycleCallbacks {
	/** Started by name, so this class does not depend on the screen it opens. */
	static final String LOCK_SCREEN_ACTIVITY = "com.nornevik.wp.activity.LockScreenActivity";

	private static final String KEY_PIN = "pinCode";

	private static LockScreen mInstance;

	private boolean mEnabled;
	private boolean mLocked;
	/** The app's activities between onStart and onStop. */
	private int mStarted;

	private LockScreen(Application application) {
		application.registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Nornevik.onCreate asks for it first, before any screen exists, so it sees every start and
	 * stop of the app's activities.
	 */
	public static synchronized LockScreen getInstance() {
		if (mInstance == null) {
			mInstance = new LockScreen(NorneVikApp.getInstance());
		}
		return mInstance;
	}

	/**
	 * Turns the lock on or off. Turned on while the app is not in front (at the start of the
	 * process), the app starts locked; turned on from a screen (the PIN was just set there), it
	 * locks the next time the app leaves the front. Turned off, it unlocks.
	 */
	public synchronized void enabledLockScreen(boolean enabled) {
		mEnabled = enabled;
		mLocked = enabled && mStarted == 0;
	}

	/**
	 * The PIN must be entered before the app's screens may show.
	 */
	public synchronized boolean isLocked() {
		return mEnabled && mLocked;
	}

	/**
	 * Called by each screen as it comes to the front: while the app is locked, the lock screen
	 * is put over it (never over the lock screen itself); with no screen to open next, it only
	 * has to close once the PIN is right.
	 */
	public void onResume(Activity activity) {
		if (isLocked() && !LOCK_SCREEN_ACTIVITY.equals(activity.getClass().getName())) {
			Intent sIntent = new Intent();
			sIntent.setClassName(activity, LOCK_SCREEN_ACTIVITY);
			activity.startActivity(sIntent);
		}
	}

	/**
	 * Called by each screen as it leaves the front. Whether the whole app has left the front is
	 * only known once none of its activities is started any more (onActivityStopped), so the lock
	 * is not decided here.
	 */
	public void onPause(Activity activity) {
	}

	/**
	 * Keeps pin as the PIN to unlock with (LockScreenActivity, after the user entered it twice).
	 */
	public void setPin(String pin) {
		UserInfoPreference sPreference = AppInitializer.getInstance().getUserInfoPreference();
		sPreference.saveStringKey(KEY_PIN, digest(pin));
		sPreference.commit();
	}

	/**
	 * Unlocks the app if pin is the PIN kept by setPin; true then.
	 */
	public synchronized boolean unlock(String pin) {
		String sKept = AppInitializer.getInstance().getUserInfoPreference().loadStringKey(KEY_PIN, null);
		if (sKept == null || !sKept.equals(digest(pin))) {
			return false;
		}
		mLocked = false;
		return true;
	}

	private static String digest(String pin) {
		try {
			byte[] sHash = MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8"));
			StringBuilder sHex = new StringBuilder();
			for (byte b : sHash) {
				sHex.append(String.format("%02x", b));
			}
			return sHex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void onActivityStarted(Activity activity) {
		mStarted++;
	}

	/**
	 * The last started activity stopping (not for a rotation) means the app has left the front.
	 */
	@Override
	public synchronized void onActivityStopped(Activity activity) {
		mStarted--;
		if (mStarted == 0 && mEnabled && !activity.isChangingConfigurations()) {
			mLocked = true;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
