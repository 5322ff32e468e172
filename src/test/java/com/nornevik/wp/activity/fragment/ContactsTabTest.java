package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.BackupTabs.contact;
import static com.nornevik.wp.activity.fragment.BackupTabs.phoneContacts;
import static com.nornevik.wp.activity.fragment.BackupTabs.signIn;
import static com.nornevik.wp.activity.fragment.BackupTabs.text;
import static com.nornevik.wp.activity.fragment.BackupTabs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornevik.wp.activity.MainActivity;
import com.samsung.multidevicecloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Phone;

/**
 * The contacts tab from the app's start: the phone's and the cloud's contact counts, a sync
 * both ways as vCards started from the tab, and the count and sync errors while the server cannot
 * be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends BackupTabs {

	@Test
	public void contactsSyncBothWaysFromTheTab() throws Exception {
		Phone.prepare(sServer, true);
		contact("Ann", "Lee", "+1 555 0101");
		new BackupTabs.OtherPhone(sServer).addContact("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carl Diaz\r\n"
				+ "N:Diaz;Carl;;;\r\nTEL;TYPE=CELL:5550150\r\nEND:VCARD\r\n");
		MainActivity main = signIn("AutoBackupContactSetting:tv_later");

		// contacts sync is off: the guide counts the phone's and the cloud's contacts
		Phone.tap(main, "lin_nornevik_contact");
		assertEquals("1", text(main, R.id.contacts_sync_guide_tv_local_contacts_count));
		assertEquals("1", text(main, R.id.contacts_sync_guide_tv_cloud_contacts_count));

		// starting it syncs both ways: each side then has both contacts
		Phone.tap(main, "contacts_sync_guide_btn_start_sync");
		Phone.settle();
		assertTrue(texts(main).contains(main.getString(R.string.contacts_sync_finish)));
		assertEquals("2", text(main, R.id.contacts_sync_tv_local_contacts_count));
		assertEquals("2", text(main, R.id.contacts_sync_tv_cloud_contacts_count));
		assertEquals(Arrays.asList("Ann Lee", "Carl Diaz"), phoneContacts());

		// with the server out of reach, coming back to the tab cannot count the cloud's contacts,
		// and its sync fails
		sServer.stop();
		Phone.tap(main, "lin_kanboxsms");
		Phone.tap(main, "lin_nornevik_contact");
		Phone.settle();
		assertEquals(main.getString(R.string.sync_adapter_query_contact_count_err_host), ShadowToast.getTextOfLatestToast());
		assertTrue(texts(main).contains(main.getString(R.string.contacts_sync_error)));
	}
}
