package com.ralsarix.appupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.nornevik.lib.EventBus;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.manager.ConfigManager;
import com.ralsarix.appupgrade.bison.BisonUpgradeEvent;
import com.ralsarix.appupgrade.bison.BisonVersionModel;
import com.ralsarix.appupgrade.download.AppDownloadEvent;
import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.ui.UpgradeDialog;
import com.ralsarix.appupgrade.ui.UpgradeDialogDismissEvent;
import com.ralsarix.appupgrade.ui.UpgradeNotification;
import com.ralsarix.appupgrade.util.Util;
import com.squareup.otto.Subscribe;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;
import standin.server.UpgradeHandler;

/**
 * The upgrade check and the APK download against the update server stand-in, set up as
 * Nornevik.onCreate does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class AppUpgradeTest {

	/** Collects what the upgrade module posts on the bus. */
	public static class Events {
		final List<BisonUpgradeEvent> checks = new ArrayList<>();
		final List<AppDownloadEvent> downloads = new ArrayList<>();
		final List<UpgradeDialogDismissEvent> dismissals = new ArrayList<>();

		@Subscribe
		public void onCheck(BisonUpgradeEvent event) {
			checks.add(event);
		}

		@Subscribe
		public void onDownload(AppDownloadEvent event) {
			downloads.add(event);
		}

		@Subscribe
		public void onDismiss(UpgradeDialogDismissEvent event) {
			dismissals.add(event);
		}
	}

	private StandInServer mServer;
	private UpgradeHandler mUpdates;
	private Context mContext;
	private int mCurrentBuild;
	private final Events mEvents = new Events();

	@Before
	public void setUp() throws Exception {
		mServer = new StandInServer(0);
		mUpdates = UpgradeHandler.install(mServer);
		System.setProperty(ConfigManager.SERVER_PROPERTY, mServer.baseUrl());
		mContext = RuntimeEnvironment.getApplication();
		AppUpgrade.init(mContext, Volley.newRequestQueue(mContext), EventBus.getInstance(),
				System.getProperty(ConfigManager.SERVER_PROPERTY, "http://update.example") + "/app-android/updates.json",
				com.samsung.multidevicecloud.R.drawable.icon);
		EventBus.getInstance().register(mEvents);
		// The preference store is a static singleton that outlives each test's application.
		BisonVersionPreference.getInstance().setNextRecommend(true);
		mCurrentBuild = Util.getSoftwareVersionCode(mContext);
	}

	@After
	public void tearDown() {
		EventBus.getInstance().unregister(mEvents);
		System.clearProperty(ConfigManager.SERVER_PROPERTY);
		mServer.stop();
	}

	@Test
	public void newerVersionIsOfferedAndShownCurrentOneIsNot() {
		mUpdates.publish("1.1.30", mCurrentBuild, false, "current", new byte[1]);
		assertTrue(check());
		assertFalse(BisonVersionPreference.getInstance().isNeedUpdate());
		assertFalse(BisonVersionModel.checkUpgrade());

		mUpdates.publish("1.1.31", mCurrentBuild + 1, false, "Faster uploads.\nFixes.", new byte[1]);
		assertTrue(check());
		assertTrue(BisonVersionModel.checkUpgrade());
		UpgradeDialog dialog = showDialog();
		assertEquals("New version available", text(dialog, R.id.tv_title));
		assertEquals("Version: 1.1.31", text(dialog, R.id.tv_content_version));
		assertEquals("Faster uploads.\nFixes.", text(dialog, R.id.tv_content));
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_force_upgrade_tip).getVisibility());
		assertEquals("Next time", text(dialog, R.id.bt_right));
		dialog.dismiss();

		// A forced build below the newest one still forces the upgrade.
		mUpdates.publish("1.1.31", mCurrentBuild + 1, true, "Security fix.", new byte[1]);
		mUpdates.publish("1.1.32", mCurrentBuild + 2, false, "More.", new byte[1]);
		assertTrue(check());
		dialog = showDialog();
		assertEquals("Version: 1.1.32", text(dialog, R.id.tv_content_version));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_force_upgrade_tip).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.cb_recommend_upgrade).getVisibility());
		assertEquals("Cancel", text(dialog, R.id.bt_right));
		dialog.dismiss();
	}

	@Test
	public void upgradeFromTheDialogDownloadsTheApk() throws Exception {
		// as Nornevik.onCreate does: the notification follows the downloads on the bus
		UpgradeNotification.getInstance();
		byte[] apk = new byte[300 * 1024];
		new Random(6).nextBytes(apk);
		mUpdates.publish("1.1.31", mCurrentBuild + 1, false, "New.", apk);
		assertTrue(check());
		UpgradeDialog dialog = showDialog();
		((CheckBox) dialog.findViewById(R.id.cb_recommend_upgrade)).setChecked(true);
		dialog.findViewById(R.id.bt_left).performClick();
		assertEquals(1, mEvents.dismissals.size());
		assertFalse(BisonVersionPreference.getInstance().isNextRecommend());

		idleUntil(() -> !mEvents.downloads.isEmpty()
				&& last(mEvents.downloads).downloadState == AppDownloadEvent.STATE_FINISH);
		AppDownloadEvent done = last(mEvents.downloads);
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(done.downloadApkPath)));
		assertTrue(done.downloadApkPath.startsWith(AppUpgrade.mAppLocalPath));
		assertEquals(AppDownloadEvent.STATE_ONGOING, mEvents.downloads.get(0).downloadState);
		Notification notification = shadowOf((NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x1001);
		assertEquals("Download complete, tap to install", notification.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void malformedOrMissingReplyEndsInTheErrorEvent() {
		// Nothing published: the server answers 404.
		assertFalse(check());
		// A version without its changelog lacks a key the parser requires.
		mUpdates.publish("1.1.31", mCurrentBuild + 1, false, null, new byte[1]);
		assertFalse(check());
	}

	/** Runs the upgrade check and returns the success of the event it posts. */
	private boolean check() {
		int before = mEvents.checks.size();
		BisonVersionModel.getBisonVersionUpgrade();
		idleUntil(() -> mEvents.checks.size() > before);
		assertEquals(before + 1, mEvents.checks.size());
		return last(mEvents.checks).success;
	}

	private UpgradeDialog showDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpgradeDialog dialog = new UpgradeDialog(activity);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static String text(UpgradeDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** Idles the main looper, where Volley and the download deliver, until done holds. */
	private static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
