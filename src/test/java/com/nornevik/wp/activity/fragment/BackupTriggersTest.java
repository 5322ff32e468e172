package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.BackupTabs.call;
import static com.nornevik.wp.activity.fragment.BackupTabs.nextStarted;
import static com.nornevik.wp.activity.fragment.BackupTabs.signIn;
import static com.nornevik.wp.activity.fragment.BackupTabs.sms;
import static com.nornevik.wp.activity.fragment.BackupTabs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.backup.SmsBackupService;
import com.nornevik.wp.backup.SmsObserver;
import com.nornevik.wp.backup.SmsReceiver;
import com.samsung.multidevicecloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Phone;

/**
 * The backup tabs with nothing in the cloud and without network, and the backup triggers the app
 * has besides its watchers: the SMS-received and phone-state broadcasts, the boot
 * that starts SmsBackupService, and the alarm that starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTriggersTest extends BackupTabs {

	@Test
	public void emptyAndOfflineTabsSaySoAndWaitingBackupsGoUpOnTheNextTrigger() throws Exception {
		Phone.prepare(sServer, true);
		BackupTabs.OtherPhone otherPhone = new BackupTabs.OtherPhone(sServer);
		MainActivity main = signIn("AutoBackupContactSetting:tv_go");

		// nothing in the cloud: each list says so
		Phone.tap(main, "lin_kanboxsms");
		assertTrue(texts(main).containsAll(Arrays.asList(main.getString(R.string.kb_sms_list_contacts_empty_msg),
				main.getString(R.string.kb_sms_list_unknown_empty_msg))));
		Phone.tap(main, "lin_nornevik_call_records");
		assertTrue(texts(main).contains(main.getString(R.string.kb_record_empty)));

		// offline: an SMS and a call arrive and wait; the tabs say there is no network
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		long now = System.currentTimeMillis();
		sms("5550180", "Sent while offline", now - 60000L, 1);
		call("5550180", null, CallLog.Calls.MISSED_TYPE, now - 50000L, 0);
		Phone.settle();
		((CalledRecordsFragment) main.getSupportFragmentManager().findFragmentByTag("kanboxcallrecords"))
				.onRefreshStarted(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.net_connect_unlink), ShadowToast.getTextOfLatestToast());
		Phone.tap(main, "lin_nornevik_contact");
		assertTrue(texts(main).contains(main.getString(R.string.contacts_sync_no_network)));
		assertEquals(0, otherPhone.sms("Sent while offline"));
		assertEquals(0, otherPhone.calls());

		// online again, the next SMS arriving and the next call ending send what waited
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Phone.settle();
		assertEquals(1, otherPhone.sms("Sent while offline"));
		assertEquals(1, otherPhone.calls());

		// a boot starts SmsBackupService, which watches the SMS store by itself (here without the
		// app's own watchers, as when its main service is gone); once it stops, its alarm starts it again
		main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<SmsBackupService> service = Robolectric.buildService(SmsBackupService.class,
				nextStarted(SmsBackupService.class)).create().startCommand(0, 1);
		SmsObserver.getInstance().stopObserving();
		sms("5550180", "Back online", now - 10000L, 1);
		Phone.settle();
		assertEquals(1, otherPhone.sms("Back online"));
		service.destroy();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (SmsReceiver.CHECK_ACIONT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		nextStarted(SmsBackupService.class);
	}
}
