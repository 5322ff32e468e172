package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.sharepreference.NornevikConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The PIN lock: locked at a start with the PIN on and whenever the app has left the front, not
 * while the user moves between its screens; the lock screen over the screen that comes back; the
 * right PIN only opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class LockScreenTest {

	private LockScreen mLock;

	@Before
	public void setUp() throws Exception {
		// The lock outlives a test; the next one must watch this test's application.
		Field sInstance = LockScreen.class.getDeclaredField("mInstance");
		sInstance.setAccessible(true);
		sInstance.set(null, null);
		NornevikConfiguration.dispose();
		mLock = LockScreen.getInstance();
	}

	@Test
	public void startsLockedOnlyWhenEnabledBeforeAnyScreen() {
		mLock.enabledLockScreen(true);
		assertTrue(mLock.isLocked());

		mLock.enabledLockScreen(false);
		assertFalse(mLock.isLocked());

		// Turned on from a screen (the PIN was just set there): the user is in front, no lock yet.
		ActivityController<Activity> sScreen = Robolectric.buildActivity(Activity.class).setup();
		mLock.enabledLockScreen(true);
		assertFalse(mLock.isLocked());
		sScreen.pause().stop();
		assertTrue(mLock.isLocked());
	}

	@Test
	public void locksOnlyWhenTheLastScreenLeavesTheFront() {
		mLock.setPin("1234");
		ActivityController<Activity> sFirst = Robolectric.buildActivity(Activity.class).setup();
		mLock.enabledLockScreen(true);

		// Moving to another screen of the app, and back.
		sFirst.pause();
		ActivityController<Activity> sSecond = Robolectric.buildActivity(Activity.class).setup();
		sFirst.stop();
		assertFalse(mLock.isLocked());
		sSecond.pause();
		// restart() also starts the activity.
		sFirst.restart().resume();
		sSecond.stop().destroy();
		assertFalse(mLock.isLocked());

		// Rotating the screen: the activity is stopped and made anew.
		Configuration sLandscape = new Configuration(sFirst.get().getResources().getConfiguration());
		sLandscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		sFirst.configurationChange(sLandscape);
		assertFalse(mLock.isLocked());

		// Home: every screen stopped.
		sFirst.pause().stop();
		assertTrue(mLock.isLocked());
	}

	@Test
	public void screenComingBackWhileLockedGetsTheLockScreenUntilTheRightPin() {
		mLock.setPin("1234");
		mLock.enabledLockScreen(true);
		Activity sScreen = Robolectric.buildActivity(Activity.class).setup().get();

		mLock.onResume(sScreen);
		Intent sStarted = shadowOf(sScreen).getNextStartedActivity();
		assertEquals(LockScreen.LOCK_SCREEN_ACTIVITY, sStarted.getComponent().getClassName());

		assertFalse(mLock.unlock("4321"));
		assertTrue(mLock.isLocked());
		assertTrue(mLock.unlock("1234"));
		assertFalse(mLock.isLocked());

		mLock.onResume(sScreen);
		assertNull(shadowOf(sScreen).getNextStartedActivity());
	}
}
