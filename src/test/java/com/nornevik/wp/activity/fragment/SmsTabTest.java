package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.BackupTabs.click;
import static com.nornevik.wp.activity.fragment.BackupTabs.contact;
import static com.nornevik.wp.activity.fragment.BackupTabs.longClick;
import static com.nornevik.wp.activity.fragment.BackupTabs.signIn;
import static com.nornevik.wp.activity.fragment.BackupTabs.sms;
import static com.nornevik.wp.activity.fragment.BackupTabs.tapButton;
import static com.nornevik.wp.activity.fragment.BackupTabs.tapRow;
import static com.nornevik.wp.activity.fragment.BackupTabs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SmsChatterActivity;
import com.samsung.multidevicecloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Phone;

/**
 * The SMS tab from the app's start: SMS backup started from the tab, new SMS going up as
 * they arrive, the conversations from the server by contacts and unknown numbers, a conversation
 * deleted, search, a conversation opened and paged, a message copied and deleted, and a delete
 * that fails while the server cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTabTest extends BackupTabs {

	@Test
	public void smsGoUpAndTheTabListsSearchesCopiesAndDeletesThem() throws Exception {
		Phone.prepare(sServer, true);
		long now = System.currentTimeMillis();
		contact("Ann", "Lee", "+1 555 0101");
		sms("+1 555 0101", "Lunch at noon?", now - 3600000L, 1);
		sms("+1 555 0101", "Yes, see you there", now - 3000000L, 2);
		sms("5550199", "Your parcel is on its way", now - 2000000L, 1);
		MainActivity main = signIn("AutoBackupContactSetting:tv_later");

		// SMS backup is off: the tab offers to start it, which backs the phone's SMS up and lists
		// them, Ann's under contacts and the other number under unknown numbers
		Phone.tap(main, "lin_kanboxsms");
		assertTrue(texts(main).contains(main.getString(R.string.kb_smsstart_content_btn)));
		Phone.tap(main, "kb_sms_start_btn");
		ListView contacts = (ListView) main.findViewById(R.id.kb_sms_contacts_listView);
		ListView unknown = (ListView) main.findViewById(R.id.kb_sms_unknown_listView);
		assertTrue(Phone.texts(contacts).containsAll(Arrays.asList("Ann Lee", "Yes, see you there")));
		assertTrue(Phone.texts(unknown).containsAll(Arrays.asList("5550199", "Your parcel is on its way")));

		// a new SMS goes up as it arrives; pulling the list down shows it
		sms("+1 555 0101", "Running late", now - 1000000L, 1);
		Phone.settle();
		((SmsListFragment) main.getSupportFragmentManager().findFragmentByTag("kanboxsmslist")).onRefreshStarted(null);
		Phone.settle();
		assertTrue(Phone.texts(contacts).contains("Running late"));

		// a conversation is deleted from the cloud after confirming
		longClick(unknown, "5550199");
		tapRow(0);
		tapButton(R.id.dialog_button_positive);
		Phone.settle();
		assertEquals(main.getString(R.string.kb_sms_delete_success), ShadowToast.getTextOfLatestToast());
		assertFalse(texts(main).contains("5550199"));

		// search finds the message; opening it shows the conversation from there on, and pulling
		// the conversation down loads the earlier messages
		Phone.tap(main, "kb_sms_list_actionbar_search_btn");
		Activity search = Phone.launch(Phone.nextScreen());
		EditText words = (EditText) search.findViewById(R.id.kb_sms_search_keycontent_et);
		// the user taps the field (Robolectric keeps the focused view apart)
		words.requestFocus();
		shadowOf(search).setCurrentFocus(words);
		words.setText("late");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Phone.settle();
		assertTrue(texts(search).contains(search.getResources().getString(R.string.kb_sms_search_result, 1)));
		click((ListView) search.findViewById(R.id.kb_sms_search_list), "Running late");
		SmsChatterActivity chatter = (SmsChatterActivity) Phone.launch(Phone.nextScreen());
		assertTrue(texts(chatter).contains("Running late"));
		assertFalse(texts(chatter).contains("Lunch at noon?"));
		chatter.onRefresh();
		Phone.settle();
		assertTrue(texts(chatter).containsAll(Arrays.asList("Lunch at noon?", "Yes, see you there", "Running late")));

		// a message's text is copied, and a message is deleted from the cloud
		ListView messages = (ListView) chatter.findViewById(R.id.kb_sms_chatter_content_list);
		longClick(messages, "Yes, see you there");
		tapRow(1);
		ClipboardManager clipboard = (ClipboardManager) chatter.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Yes, see you there", clipboard.getText().toString());
		longClick(messages, "Lunch at noon?");
		tapRow(0);
		tapButton(R.id.dialog_button_positive);
		Phone.settle();
		assertFalse(texts(chatter).contains("Lunch at noon?"));
		chatter.onRefresh();
		Phone.settle();
		assertFalse(texts(chatter).contains("Lunch at noon?"));

		// with the server out of reach, a delete fails and the message stays
		sServer.stop();
		longClick(messages, "Yes, see you there");
		tapRow(0);
		tapButton(R.id.dialog_button_positive);
		Phone.settle();
		assertEquals(chatter.getString(R.string.kb_sms_delete_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(texts(chatter).contains("Yes, see you there"));
	}
}
