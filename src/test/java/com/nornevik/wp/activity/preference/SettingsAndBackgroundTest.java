package com.nornevik.wp.activity.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.CrashExceptionHandler;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Main;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MoreActionGuide;
import com.nornevik.wp.activity.SamsungLogin;
import com.nornevik.wp.activity.SidebarGuide;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.BackgroundNotificationAlarm;
import com.nornevik.wp.view.KbCheckBoxPreference;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.OnPhone;
import standin.Phone;
import standin.account.SamsungAccountStandIn;

/**
 * Settings, the user's account, the sign-out, the background work (alarms, boot, update,
 * connection changes, the crash log) and the first-use guides, each from the launcher and a
 * sign-in through the app, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndBackgroundTest extends OnPhone {

	/** The broadcast of the phone's account app when the user signs out there. */
	private static final String SIGN_OUT = "com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";
	/** States of an upload task: waiting, stopped, uploaded. */
	private static final int STATE_WAIT = 1;
	private static final int STATE_STOPPED = 3;
	private static final int STATE_DONE = 5;

	/** The phone's network while it is connected. */
	private static NetworkInfo sOnline;

	@Test
	public void settingsShowTheAccountAndSetTheClickModeTheCacheThePinAndTheFeedbackMail() throws Exception {
		Phone.prepare(sServer, true);
		MainActivity main = signIn();
		String userDir = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
		File cached = new File(Const.PATH_DIR_ROOT + "/" + userDir + "/Holiday/a.jpg");
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[2048]);
		out.close();

		SettingPreference settings = (SettingPreference) open(main, "btn_setting");
		assertEquals(Phone.ACCOUNT, summary(settings, R.string.key_pref_userinfo_username));
		assertEquals("2 KB", summary(settings, R.string.key_pref_userinfo_clearcache));
		assertEquals("Version 1.1.30, up to date", summary(settings, R.string.key_pref_about_current_version));

		// a tap on a file adds it to favorites from now on
		click(settings, R.string.key_pref_favor_click_file);
		tap(ShadowDialog.getLatestDialog(), "rl_favorites");
		assertEquals("Add the file to favorites", summary(settings, R.string.key_pref_favor_click_file));
		assertTrue(AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isBatchDownload());

		// the local cache goes, and its size with it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(settings, R.string.key_pref_userinfo_clearcache);
		tap(ShadowDialog.getLatestDialog(), "dialog_button_positive");
		assertFalse(cached.exists());
		assertEquals("Local cache cleared", ShadowToast.getTextOfLatestToast());
		assertEquals("0 B", summary(settings, R.string.key_pref_userinfo_clearcache));

		// the PIN lock: on with the PIN twice, then off with the PIN
		click(settings, R.string.key_pref_favor_password_protect);
		Activity pin = Phone.launch(Phone.nextScreen());
		for (String key : "pin1 pin2 pin3 pin4 pin1 pin2 pin3 pin4".split(" ")) {
			Phone.tap(pin, key);
		}
		assertTrue(pin.isFinishing());
		settings = (SettingPreference) Phone.launch(new Intent(settings, SettingPreference.class));
		assertTrue(((KbCheckBoxPreference) settings.findPreference(settings.getString(
				R.string.key_pref_favor_password_protect))).isChecked());
		click(settings, R.string.key_pref_favor_password_protect);
		pin = Phone.launch(Phone.nextScreen());
		for (String key : "pin1 pin2 pin3 pin4".split(" ")) {
			Phone.tap(pin, key);
		}
		assertTrue(pin.isFinishing());
		assertFalse(AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isPin_open());

		// the feedback mail, through a chooser of mail apps
		click(settings, R.string.key_pref_about_contact_us);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// signing out from the settings: the screen is told when the sign-out has ended
		((NornevikService) NornevikServiceManager.getInstance().getNornevikService())
				.logout(settings.new NornevikLogoutListener());
		Phone.settle();
		assertFalse(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin());
		assertEquals(settings.getString(R.string.logout_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void userInfoShowsTheAccountAndTheSpaceTheServerReports() throws Exception {
		Phone.prepare(sServer, true);
		seed("/backup.zip", new byte[30 * 1024 * 1024]);
		MainActivity main = signIn();

		Activity info = open(main, "lin_user_info");

		List<String> texts = Phone.texts(info.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(Phone.ACCOUNT, "Used: 0.03GB",
				"Free: 9.97GB", "Total: 10.00GB")));
		assertEquals(0, ((ProgressBar) info.findViewById(R.id.space_level)).getProgress());
	}

	@Test
	public void aSignOutOnThePhoneStopsTheUploadsWaitingForTheNetworkAndReturnsToTheSignIn() throws Exception {
		Phone.prepare(sServer, true);
		MainActivity main = signIn();
		connection(false);
		upload(localFile("a.txt"), localFile("b.txt"));
		assertEquals(2, tasks(STATE_WAIT));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SIGN_OUT).setPackage(main.getPackageName()));
		Phone.settle();

		assertFalse(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin());
		assertEquals("", AppInitializer.getInstance().getNornevikPreference().loadStringKey("samsungAccessToken", null));
		assertEquals(main.getString(R.string.session_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertEquals(SamsungLogin.class, Phone.follow(Phone.nextScreen()).getClass());
		assertEquals(2, tasks(STATE_STOPPED));
		connection(true);
		assertFalse(serverLists("a.txt"));
		// later the phone reminds the signed-out user of the backup; the tip opens the app
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarm(alarms, BackgroundNotificationAlarm.ACTION_NORNEVIK_NOTIFICATION));
		Phone.settle();
		Notification tip = notifications().getNotification(NornevikNotificationManager.NOTIFICATION_ID_BACK_UP_TIPS);
		assertEquals(Main.class.getName(), shadowOf(tip.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootAndAnUpdateRestoreTheServiceAlarmWhoseRunRenewsTheSignInAndUploadsWaitForTheNetwork()
			throws Exception {
		Phone.prepare(sServer, true);
		MainActivity main = signIn();
		AlarmManager manager = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(manager);

		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			// the phone restarts or installs the new build: the app's alarms are gone
			manager.cancel(alarm(alarms, null).operation);
			assertNull(alarm(alarms, null));
			main.sendBroadcast(new Intent(action).setPackage(main.getPackageName()));
			Phone.settle();
			assertNotNull(action, alarm(alarms, null));
		}
		// the alarm starts the service, which asks the phone's account for a new token and signs in
		String sid = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getSid();
		ShadowAlarmManager.ScheduledAlarm serviceAlarm = alarm(alarms, null);
		alarms.fireAlarm(serviceAlarm);
		Intent run;
		do {
			run = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!run.filterEquals(shadowOf(serviceAlarm.operation).getSavedIntent()) || run.getExtras() == null);
		NornevikServiceManager.getInstance().getNornevikService().onStartCommand(run, 0, 1);
		Phone.settle();
		String renewed = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getSid();
		assertNotNull(renewed);
		assertFalse(renewed.equals(sid));
		// the token requests carry the app's client secret: only the phone's account app gets them
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.msc.action.ACCESSTOKEN_V02_REQUEST".equals(sent.getAction())) {
				assertEquals(SamsungAccountStandIn.PACKAGE, sent.getPackage());
			}
		}

		// an upload waits while the connection is lost and goes up when it returns
		connection(false);
		upload(localFile("c.txt"));
		assertEquals(1, tasks(STATE_WAIT));
		assertFalse(serverLists("c.txt"));
		connection(true);
		assertEquals(1, tasks(STATE_DONE));
		assertTrue(serverLists("c.txt"));
	}

	/** The connection drops (false) or comes back (true), as the phone announces it. */
	private static void connection(boolean on) throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (sOnline == null) {
			sOnline = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(on ? sOnline : null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
	}

	/** A file on the phone's storage, to upload. */
	private static String localFile(String name) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(("content of " + name).getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	/** The user uploads the files into the root folder, queued as the upload screens queue them. */
	private static void upload(final String... paths) throws Exception {
		new UploadController(new UploadController.UploadCallback() {
			@Override
			public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {
			}

			@Override
			public UploadController.UploadInfo onUploadControllerLoadData() {
				UploadController.UploadInfo info = new UploadController.UploadInfo();
				info.mServerPath = Const.ROOT_DIR;
				info.mUploadFilePath = paths;
				return info;
			}

			@Override
			public void onUploadControllerDone(UploadController.UploadResultInfo result) {
			}
		}).loadData();
		Phone.settle();
	}

	/** The number of upload tasks in the state. */
	private static int tasks(int state) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NornevikContent.Task.CONTENT_URI,
				null, "tstate=?", new String[] { String.valueOf(state) }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** Whether the user's root folder on the server lists the name. */
	private static boolean serverLists(String name) throws Exception {
		JSONArray files = Phone.otherDevice(sServer, "getInfo", new JSONObject().put("path", Phone.b64("/")))
				.getJSONObject("DATA").optJSONArray("fList");
		for (int i = 0; files != null && i < files.length(); i++) {
			if (files.getJSONArray(i).getString(0).equals(Phone.b64(name))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The app's alarm that broadcasts the action, or with a null action the one that starts its
	 * service; null when none is set.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action == null ? intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(NornevikService.class.getName())
					: action.equals(intent.getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void anUncaughtExceptionIsLoggedWithTheDeviceAndEndsTheApp() throws Exception {
		Phone.prepare(sServer, true);
		signIn();
		SecurityManager before = System.getSecurityManager();
		try {
			// the handler ends the process after logging; here the JVM of the tests must go on
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}

				@Override
				public void checkPermission(Permission perm) {
				}
			});
		} catch (UnsupportedOperationException e) {
			Assume.assumeNoException(e);
		}
		try {
			Thread crashing = new Thread(new Runnable() {
				@Override
				public void run() {
					throw new IllegalStateException("the app crashed");
				}
			}, "crashing");
			crashing.start();
			crashing.join(10000);
		} finally {
			System.setSecurityManager(before);
		}

		String entry = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashExceptionHandler.TAG)) {
			entry = item.msg;
		}
		assertTrue(entry, entry.startsWith("[crashing] VERSION=1.1.30"));
		assertTrue(entry, entry.contains("java.lang.IllegalStateException: the app crashed"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theFirstUseGuidesShowOnceAndCloseAfterThreeSecondsOrAtATouch() throws Exception {
		Phone.prepare(sServer, true);
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Holiday")));
		MainActivity main = signIn();
		// over the files tab: where the menu opens; it closed by itself
		assertTrue(Phone.shown(SidebarGuide.class).isFinishing());
		toFront(main);

		// the first file selected in the edit mode: where the other actions are
		select(main);
		Activity guide = Phone.launch(Phone.nextScreen());
		assertEquals(MoreActionGuide.class, guide.getClass());
		guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(guide.isFinishing());

		// the next start shows neither again (the photos tab's guides: PhotosAndFavoritesTest)
		Phone.leave();
		main = (MainActivity) Phone.follow(Phone.launcher());
		select(main);
		assertNull(Phone.nextScreen());
	}

	/** Selects the first row of the files tab in its edit mode. */
	private static void select(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_edit);
		ListView files = (ListView) main.findViewById(R.id.lv_kanboxlist);
		files.performItemClick(files.getChildAt(0), 0, 0);
		Phone.settle();
	}

	/** The screens over this one closed: Android restarts and resumes it. */
	private static void toFront(Activity screen) throws Exception {
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performRestart",
				ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		Phone.settle();
	}

	/** Signs in from the launcher; the files tab. */
	private static MainActivity signIn() throws Exception {
		Phone.follow(Phone.launcher(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		return Phone.shown(MainActivity.class);
	}

	/** Taps a row of the sliding menu and shows the screen it opens. */
	private static Activity open(MainActivity main, String idName) throws Exception {
		Phone.tap(main, idName);
		return Phone.launch(Phone.nextScreen());
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE));
	}

	private static String summary(PreferenceActivity screen, int key) {
		CharSequence summary = screen.findPreference(screen.getString(key)).getSummary();
		return summary == null ? null : summary.toString();
	}

	/** Taps the row of the preference with the given key in the screen's list. */
	private static void click(PreferenceActivity screen, int key) throws Exception {
		Preference preference = screen.findPreference(screen.getString(key));
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				Phone.settle();
				return;
			}
		}
		throw new AssertionError("no row " + preference.getKey());
	}

	/** Taps the view with the given id name in a dialog. */
	private static void tap(Dialog dialog, String idName) throws Exception {
		dialog.findViewById(dialog.getContext().getResources().getIdentifier(idName, "id",
				dialog.getContext().getPackageName())).performClick();
		Phone.settle();
	}

	/** Another device of the user stores a file and lists it at path. */
	private static void seed(String path, byte[] content) throws Exception {
		Phone.otherDeviceStores(sServer, path, content);
	}
}
