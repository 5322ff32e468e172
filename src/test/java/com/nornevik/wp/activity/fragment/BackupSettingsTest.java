package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.BackupTabs.call;
import static com.nornevik.wp.activity.fragment.BackupTabs.clickPreference;
import static com.nornevik.wp.activity.fragment.BackupTabs.contact;
import static com.nornevik.wp.activity.fragment.BackupTabs.signIn;
import static com.nornevik.wp.activity.fragment.BackupTabs.sms;
import static com.nornevik.wp.activity.fragment.BackupTabs.switchOn;
import static com.nornevik.wp.activity.fragment.BackupTabs.text;
import static com.nornevik.wp.activity.fragment.BackupTabs.texts;
import static com.nornevik.wp.activity.fragment.BackupTabs.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.provider.CallLog;

import com.nornevik.lib.AppInitializer;
import com.nornevik.wp.activity.MainActivity;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Phone;

/**
 * The backup settings from the app's start: "start backup" on the screen after sign-in
 * turns every backup on, and the switches of the backup settings screen stop and start the SMS,
 * call-record and contacts backups.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupSettingsTest extends BackupTabs {

	@Test
	public void theSettingsStartAndStopTheBackups() throws Exception {
		Phone.prepare(sServer, true);
		long now = System.currentTimeMillis();
		contact("Dan", "Moss", "5550160");
		sms("5550160", "Meeting moved to three", now - 600000L, 1);
		call("5550160", "Dan Moss", CallLog.Calls.INCOMING_TYPE, now - 500000L, 12);
		BackupTabs.OtherPhone otherPhone = new BackupTabs.OtherPhone(sServer);

		// "start backup" after sign-in turns every backup on (photos too): the tabs show what
		// went up
		MainActivity main = signIn("AutoBackupContactSetting:tv_go");
		assertTrue(AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo().isOpenAutoBackup());
		Phone.tap(main, "lin_kanboxsms");
		assertTrue(texts(main).containsAll(Arrays.asList("Dan Moss", "Meeting moved to three")));
		Phone.tap(main, "lin_nornevik_call_records");
		assertTrue(texts(main).contains("Dan Moss"));
		Phone.tap(main, "lin_nornevik_contact");
		assertTrue(texts(main).contains(main.getString(R.string.contacts_sync_finish)));
		assertEquals("1", text(main, R.id.contacts_sync_tv_cloud_contacts_count));

		// the backup settings (Settings, then "Automatic backup") show them on; with the switches
		// off, a new SMS and a new call stay on the phone, and with them on again they go up
		Phone.tap(main, "btn_setting");
		Activity settings = Phone.launch(Phone.nextScreen());
		clickPreference((PreferenceActivity) settings, settings.getString(R.string.key_pref_autobackup_contact));
		PreferenceActivity backups = (PreferenceActivity) Phone.launch(Phone.nextScreen());
		String smsKey = backups.getString(R.string.key_pref_autobackup_sms);
		String callsKey = backups.getString(R.string.key_pref_autobackup_call_record);
		String contactsKey = backups.getString(R.string.key_pref_autobackup_contacts);
		assertTrue(switchOn(backups, smsKey) && switchOn(backups, callsKey) && switchOn(backups, contactsKey));
		clickPreference(backups, smsKey);
		clickPreference(backups, callsKey);
		clickPreference(backups, contactsKey);
		sms("5550160", "Are you coming?", now - 60000L, 1);
		call("5550160", "Dan Moss", CallLog.Calls.OUTGOING_TYPE, now - 50000L, 40);
		Phone.settle();
		assertEquals(0, otherPhone.sms("Are you coming?"));
		assertEquals(1, otherPhone.calls());
		assertFalse(switchOn(backups, contactsKey));
		assertFalse(ContactsSyncUtils.isAutoSyncContacts(backups));
		clickPreference(backups, smsKey);
		clickPreference(backups, callsKey);
		Phone.settle();
		assertEquals(1, otherPhone.sms("Are you coming?"));
		assertEquals(2, otherPhone.calls());

		// a tap on the call-record switch itself turns it off: it shows off, and a new call stays
		// on the phone
		widget(backups, callsKey).performClick();
		Phone.settle();
		assertFalse(widget(backups, callsKey).isChecked());
		assertFalse(switchOn(backups, callsKey));
		call("5550160", "Dan Moss", CallLog.Calls.INCOMING_TYPE, now - 40000L, 5);
		Phone.settle();
		assertEquals(2, otherPhone.calls());
	}
}
