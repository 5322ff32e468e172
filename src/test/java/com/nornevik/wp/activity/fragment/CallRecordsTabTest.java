package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.BackupTabs.call;
import static com.nornevik.wp.activity.fragment.BackupTabs.click;
import static com.nornevik.wp.activity.fragment.BackupTabs.dialogTexts;
import static com.nornevik.wp.activity.fragment.BackupTabs.signIn;
import static com.nornevik.wp.activity.fragment.BackupTabs.tapButton;
import static com.nornevik.wp.activity.fragment.BackupTabs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.widget.ListView;

import com.nornevik.wp.activity.MainActivity;
import com.samsung.multidevicecloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Phone;

/**
 * The call-records tab from the app's start: call-record backup started from the tab, new
 * calls going up as they end, the records from the server, a record's details and its delete, and
 * a delete that fails while the server cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordsTabTest extends BackupTabs {

	@Test
	public void callsGoUpAndTheTabShowsDetailsAndDeletesThem() throws Exception {
		Phone.prepare(sServer, true);
		long now = System.currentTimeMillis();
		call("+1 555 0101", "Ann Lee", CallLog.Calls.INCOMING_TYPE, now - 7200000L, 65);
		call("5550142", null, CallLog.Calls.MISSED_TYPE, now - 3600000L, 0);
		MainActivity main = signIn("AutoBackupContactSetting:tv_later");

		// call-record backup is off: the tab offers to start it, which backs the call log up and
		// lists it
		Phone.tap(main, "lin_nornevik_call_records");
		assertTrue(texts(main).contains(main.getString(R.string.btn_text_open_callrecord_backup)));
		Phone.tap(main, "btn_start_record_backup");
		Phone.settle();
		assertTrue(texts(main).containsAll(Arrays.asList("Ann Lee", "+1 555 0101", "5550142")));

		// a call that ends goes up; pulling the list down shows it
		call("5550177", null, CallLog.Calls.OUTGOING_TYPE, now - 600000L, 30);
		Phone.settle();
		CalledRecordsFragment tab = (CalledRecordsFragment) main.getSupportFragmentManager()
				.findFragmentByTag("kanboxcallrecords");
		tab.onRefreshStarted(null);
		Phone.settle();
		assertTrue(texts(main).contains("5550177"));

		// a record's details, then its delete from the cloud after confirming
		ListView records = (ListView) main.findViewById(R.id.callrecord_listview);
		click(records, "Ann Lee");
		assertTrue(dialogTexts().containsAll(Arrays.asList("Ann Lee", "+1 555 0101",
				main.getString(R.string.kb_record_call_spend, "00:01:05"))));
		tapButton(R.id.tv_callrecord_del_record);
		tapButton(R.id.dialog_button_positive);
		Phone.settle();
		assertEquals(main.getString(R.string.del_callrecord_success_msg), ShadowToast.getTextOfLatestToast());
		tab.onRefreshStarted(null);
		Phone.settle();
		assertFalse(texts(main).contains("Ann Lee"));
		assertTrue(texts(main).containsAll(Arrays.asList("5550142", "5550177")));

		// with the server out of reach, a delete fails and the record stays
		sServer.stop();
		click(records, "5550142");
		assertTrue(dialogTexts().contains(main.getString(R.string.kb_records_miss)));
		tapButton(R.id.tv_callrecord_del_record);
		tapButton(R.id.dialog_button_positive);
		Phone.settle();
		assertEquals(main.getString(R.string.del_callrecord_fail_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(texts(main).contains("5550142"));
	}
}
