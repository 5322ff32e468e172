package com.nornevik.wp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.wp.notification.NornevikNotificationManager;
import com.samsung.multidevicecloud.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.OnPhone;
import standin.Phone;

/**
 * The message box and the notifications that lead to the screens: a folder another user shares
 * reaches the user as a message at the next sign-in, and the automatic upload shows its state.
 * One test only: the observer that turns new messages into the notification is registered once
 * per process, and Robolectric clears the observers between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxAndNotificationsTest extends OnPhone {

	/** Another user of the stand-in. */
	private static final String FRIEND = "friend@example.com";

	@Test
	public void theUploadAndAShareInvitationNotifyTheirScreensAndDismissingTheMessageClearsIt() throws Exception {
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
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE));
	}

	/** Another user, FRIEND, shares a new folder of theirs with the user. */
	private static void friendShares(String folder) throws Exception {
		JSONObject data = post(new JSONObject().put("ACTION", "loginBySamsungToken").put("PARA",
				new JSONObject().put("accessToken", sServer.accounts.issueToken(FRIEND)))).getJSONObject("DATA");
		JSONObject session = new JSONObject().put("uid", data.getString("uid")).put("sid", data.getString("sid"));
		assertEquals(0, post(new JSONObject().put("ACTION", "addDir").put("PARA",
				new JSONObject(session.toString()).put("path", Phone.b64(folder)))).getInt("ERRNO"));
		assertEquals(0, post(new JSONObject().put("ACTION", "createShareGroup").put("PARA",
				new JSONObject(session.toString()).put("spath", Phone.b64(folder)).put("snote", Phone.b64(""))
						.put("userlist", new JSONArray().put(Phone.ACCOUNT)))).getInt("ERRNO"));
	}

	/** Posts one action to the data server and returns its reply. */
	private static JSONObject post(JSONObject body) throws Exception {
		return Phone.post(sServer, "/kb/data", body.toString().getBytes("UTF-8"));
	}
}
