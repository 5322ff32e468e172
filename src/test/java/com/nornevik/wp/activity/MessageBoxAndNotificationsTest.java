package com.nornevik.wp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.activity.fragment.FilesTab;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.service.NornevikService;
import com.samsung.multidevicecloud.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standin.OnPhone;
import standin.Phone;

/**
 * The message box and the notifications that lead to the screens: a folder another user shares
 * reaches the user as a message at the next sign-in or when the service's alarm goes off, the
 * user accepts or refuses it there, and the automatic upload shows its state. One test only: the observer that turns new messages into the notification is registered once
 * per process, and Robolectric clears the observers between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxAndNotificationsTest extends OnPhone {

	/** Another user of the stand-in. */
	private static final String FRIEND = "friend@example.com";

	@Test
	public void theUploadAndShareInvitationsNotifyTheirScreensAndTheUserAnswersThem() throws Exception {
		Phone.prepare(sServer, true);
		friendShares("/Trip");

		// the photos' automatic upload on at the sign-in
		Phone.follow(Phone.launcher(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_go");
		MainActivity main = Phone.shown(MainActivity.class);

		// the upload's notification: the phone holds no photo yet; a tap shows the upload's state
		Notification upload = notifications().getNotification(NornevikNotificationManager.NOTIFICATION_ID_AUTOUPLOAD);
		View status = upload.contentView.apply(main, null);
		assertEquals("No photos on this phone", text(status, R.id.autoupload_notification_title));
		assertEquals("There is nothing to upload", text(status, R.id.autoupload_notification_message));
		upload.contentIntent.send();
		assertEquals(AutoUploadActivity.class, Phone.launch(Phone.nextScreen()).getClass());

		// the share's message
		Notification notification = notifications().getNotification(
				NornevikNotificationManager.NOTIFICATION_ID_MESSAGEBOX);
		assertEquals("/Trip", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(FRIEND, notification.extras.getString(Notification.EXTRA_TEXT));
		notification.contentIntent.send();
		Activity box = Phone.launch(Phone.nextScreen());
		assertEquals(MessageBox.class, box.getClass());
		List<String> texts = Phone.texts(box.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Shared folder: /Trip",
				"Shared with you by " + FRIEND)));

		// the menu marks the message box and opens it too
		assertEquals(View.VISIBLE, main.findViewById(R.id.slidingmenu_msg_point).getVisibility());
		Phone.tap(main, "btn_message");
		box = Phone.launch(Phone.nextScreen());
		ListView list = (ListView) box.findViewById(R.id.file_msg_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.cancel).performClick();
		Phone.settle();

		assertEquals(0, list.getAdapter().getCount());
		assertTrue(Phone.texts(box.getWindow().getDecorView()).contains(box.getString(R.string.kb_message_empty_tips)));
		assertNull(notifications().getNotification(NornevikNotificationManager.NOTIFICATION_ID_MESSAGEBOX));

		// while the app runs the friend shares two more folders, one named as a folder of the
		// user's; the service's alarm brings them, and the dismissed one still unanswered, to the box
		friendShares("/Party");
		friendShares("/Notes");
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Notes")));
		serviceAlarm(main);
		assertEquals(3, list.getAdapter().getCount());
		answer(box, "/Party", true);
		assertEquals(box.getString(R.string.accept_shared_success), ShadowToast.getTextOfLatestToast());
		answer(box, "/Trip", false);
		// the server refuses the name taken: the message stays
		answer(box, "/Notes", true);
		assertEquals(box.getString(R.string.accept_sharedfolder_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("/Notes", ((NornevikContent.Message) list.getAdapter().getItem(0)).title);

		// the files tab shows the accepted folder with the friend's files, not the refused one
		box.finish();
		Phone.uncover(main, null, null);
		FilesTab.pull(main);
		assertEquals(Arrays.asList("Notes", "Party"), FilesTab.names(main));
		FilesTab.open(main, "Party");
		assertEquals(Arrays.asList("Pics"), FilesTab.names(main));

		// the answered invitations do not come back at the next start
		Phone.tap(Phone.follow(Phone.launcher()), "btn_message");
		box = Phone.launch(Phone.nextScreen());
		list = (ListView) box.findViewById(R.id.file_msg_list);
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The app's alarm that starts its service goes off. */
	private static void serviceAlarm(Activity main) throws Exception {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent run = shadowOf(alarm.operation).getSavedIntent();
			if (run.getComponent() != null && run.getComponent().getClassName().equals(NornevikService.class.getName())) {
				NornevikServiceManager.getInstance().getNornevikService().onStartCommand(run, 0, 1);
			}
		}
		Phone.settle();
	}

	/** Taps the invitation to the folder in the box and accepts or refuses it. */
	private static void answer(Activity box, String folder, boolean accept) throws Exception {
		ListView list = (ListView) box.findViewById(R.id.file_msg_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (folder.equals(((NornevikContent.Message) list.getAdapter().getItem(i)).title)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		ShadowDialog.getLatestDialog().findViewById(
				accept ? R.id.dialog_button_positive : R.id.dialog_button_negative).performClick();
		Phone.settle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE));
	}

	/** Another user, FRIEND, shares a new folder of theirs, holding a folder Pics, with the user. */
	private static void friendShares(String folder) throws Exception {
		JSONObject data = post(new JSONObject().put("ACTION", "loginBySamsungToken").put("PARA",
				new JSONObject().put("accessToken", sServer.accounts.issueToken(FRIEND)))).getJSONObject("DATA");
		JSONObject session = new JSONObject().put("uid", data.getString("uid")).put("sid", data.getString("sid"));
		assertEquals(0, post(new JSONObject().put("ACTION", "addDir").put("PARA",
				new JSONObject(session.toString()).put("path", Phone.b64(folder + "/Pics")))).getInt("ERRNO"));
		assertEquals(0, post(new JSONObject().put("ACTION", "createShareGroup").put("PARA",
				new JSONObject(session.toString()).put("spath", Phone.b64(folder)).put("snote", Phone.b64(""))
						.put("userlist", new JSONArray().put(Phone.ACCOUNT)))).getInt("ERRNO"));
	}

	/** Posts one action to the data server and returns its reply. */
	private static JSONObject post(JSONObject body) throws Exception {
		return Phone.post(sServer, "/kb/data", body.toString().getBytes("UTF-8"));
	}
}
