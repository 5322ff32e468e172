package com.nornevik.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SamsungLogin;
import com.nornevik.wp.activity.preference.SettingPreference;
import com.nornevik.lib.EventBus;
import com.ralsarix.appupgrade.ui.UpgradeDialog;
import com.ralsarix.appupgrade.util.Util;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.OnPhone;
import standin.Phone;
import standin.server.UpgradeHandler;

/**
 * The upgrade check at the start and from Settings, against the update server stand-in: a newer
 * build is offered, its APK downloads and is handed to the installer; a forced build cannot be
 * refused; without a network the app starts without the check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest extends OnPhone {

	/** The id of the upgrade download's notification. */
	private static final int UPGRADE_NOTIFICATION = 0x1001;

	private UpgradeHandler mUpdates;
	private int mInstalled;

	/** Each test starts with an update server that has no version published. */
	@Before
	public void freshUpdateServer() throws Exception {
		mUpdates = UpgradeHandler.install(sServer);
		mInstalled = Util.getSoftwareVersionCode(RuntimeEnvironment.getApplication());
		Phone.prepare(sServer, true);
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void aNewerBuildIsOfferedAtTheStartAndDownloadsInTheBackgroundWhileTheUserSignsIn() throws Exception {
		byte[] apk = new byte[200 * 1024];
		new Random(12).nextBytes(apk);
		mUpdates.publish("1.1.31", mInstalled + 1, false, "Faster uploads.", apk);

		Activity main = Phone.follow(Phone.launcher());

		assertEquals(Main.class, main.getClass());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpgradeDialog);
		assertTrue(Phone.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList(
				"Version: 1.1.31", "Faster uploads.", "Upgrade", "Next time")));
		assertShownWhole(dialog, R.id.tv_title, R.id.bt_left, R.id.bt_right);
		tap(dialog, "bt_left");
		assertFalse(dialog.isShowing());
		// the start goes on to the sign-in while the APK downloads
		Phone.follow(Phone.nextScreen(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		assertNotNull(Phone.shown(MainActivity.class));
		Notification done = notifications().getNotification(UPGRADE_NOTIFICATION);
		assertEquals("Download complete, tap to install", done.extras.getString(Notification.EXTRA_TITLE));
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void settingsOfferTheNewerBuildTheUserPutOffAtTheStart() throws Exception {
		mUpdates.publish("1.1.31", mInstalled + 1, false, "Faster uploads.", new byte[1024]);
		Phone.follow(Phone.launcher());
		tap(ShadowDialog.getLatestDialog(), "bt_right");
		Phone.follow(Phone.nextScreen(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		MainActivity main = Phone.shown(MainActivity.class);

		Phone.tap(main, "btn_setting");
		SettingPreference settings = (SettingPreference) Phone.launch(Phone.nextScreen());
		Preference version = settings.findPreference(settings.getString(R.string.key_pref_about_current_version));
		assertEquals("Version 1.1.30, a new version is available", version.getSummary().toString());
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == version) {
				list.performItemClick(null, i, i);
			}
		}
		Phone.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpgradeDialog);
		assertTrue(dialog.isShowing());
		tap(dialog, "bt_left");
		assertEquals("Download complete, tap to install", notifications().getNotification(UPGRADE_NOTIFICATION)
				.extras.getString(Notification.EXTRA_TITLE));
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void aForcedBuildDownloadsInTheDialogAndIsInstalledBeforeTheAppGoesOn() throws Exception {
		byte[] apk = new byte[100 * 1024];
		mUpdates.publish("1.2.0", mInstalled + 1, true, "Security fix.", apk);

		Activity main = Phone.follow(Phone.launcher());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Phone.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Version: 1.2.0",
				"This version must be installed to keep using the app.", "Upgrade", "Cancel")));
		assertEquals(View.GONE, dialog.findViewById(R.id.cb_recommend_upgrade).getVisibility());
		assertShownWhole(dialog, R.id.tv_title, R.id.bt_left, R.id.bt_right);
		tap(dialog, "bt_left");
		assertEquals("Downloading the new version", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		assertShownWhole(dialog, R.id.tv_title, R.id.bt_right);
		// the dialog shows the download, then hands the APK to the installer and ends the app
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(Phone.nextScreen());
		// Robolectric keeps the process; its launch screen leaves the bus as the process's end would
		EventBus.getInstance().unregister(main);
	}

	@Test
	public void withoutANetworkTheAppStartsWithoutTheCheck() throws Exception {
		mUpdates.publish("1.1.31", mInstalled + 1, true, "Security fix.", new byte[1024]);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Activity signIn = Phone.follow(Phone.launcher());

		assertEquals(SamsungLogin.class, signIn.getClass());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE));
	}

	/** The texts of the dialog's views, as last laid out, show whole: a button's on one line. */
	private static void assertShownWhole(Dialog dialog, int... ids) {
		for (int id : ids) {
			TextView view = (TextView) dialog.findViewById(id);
			String text = view.getText().toString();
			assertTrue(text, view.getLayout().getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom());
			assertTrue(text, !(view instanceof Button) || view.getLineCount() == 1);
		}
	}

	/** Taps the view with the given id name in a dialog. */
	private static void tap(Dialog dialog, String idName) throws Exception {
		dialog.findViewById(dialog.getContext().getResources().getIdentifier(idName, "id",
				dialog.getContext().getPackageName())).performClick();
		Phone.settle();
	}
}
