package com.nornevik.wp.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.commons.utils.MD5Utils;
import com.nornevik.wp.activity.MainActivity;
import com.samsung.multidevicecloud.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.OnPhone;
import standin.server.StandInServer;

/**
 * What the backup tab tests share: the phone's data (SMS, calls, contacts), the user's taps on
 * lists, dialogs and settings rows, and another phone of the same account that reads and writes
 * the sync server. Each test runs in a class of its own: the app keeps process-wide singletons
 * (backup controllers, preferences) that a second start in the same process would find filled.
 */
abstract class BackupTabs extends OnPhone {

	private static final Uri SMS = Uri.parse("content://sms/");

	/** Signs in from the launcher, tapping the given choice on the backup setting screen. */
	static MainActivity signIn(String backupChoice) throws Exception {
		// the user has seen the first-use guide of the files tab on an earlier start
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
				.putBoolean("sidebarGuide", false).commit();
		standin.Phone.follow(standin.Phone.launcher(), "SamsungLogin:btn_login", backupChoice);
		return standin.Phone.shown(MainActivity.class);
	}

	static List<String> texts(Activity activity) {
		return standin.Phone.texts(activity.getWindow().getDecorView());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Long-presses the row of the list that shows the text. */
	static void longClick(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the list that shows the text. */
	static void click(ListView list, String text) throws Exception {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		standin.Phone.settle();
	}

	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (standin.Phone.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text + " in " + standin.Phone.texts(list));
	}

	/** The texts of the dialog shown last. */
	static List<String> dialogTexts() {
		return standin.Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Taps a row of the dialog shown last. */
	static void tapRow(int position) {
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		shadowOf(rows).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a view (a button) of the dialog shown last. */
	static void tapButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the preference with the given key. */
	static void clickPreference(PreferenceActivity activity, String key) throws Exception {
		ListView rows = activity.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object item = rows.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
				standin.Phone.settle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** The widget (the switch or check box) of the row of the preference with the given key. */
	static CompoundButton widget(PreferenceActivity activity, String key) {
		ListView rows = activity.getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			Object item = rows.getItemAtPosition(rows.getFirstVisiblePosition() + i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return (CompoundButton) rows.getChildAt(i).findViewById(android.R.id.checkbox);
			}
		}
		throw new AssertionError("no row of " + key);
	}

	static boolean switchOn(PreferenceActivity activity, String key) {
		return ((TwoStatePreference) activity.findPreference(key)).isChecked();
	}

	/** The intent of the next service the app started, which must be of the given class. */
	static Intent nextStarted(Class<?> service) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && (intent.getComponent() == null
				|| !service.getName().equals(intent.getComponent().getClassName())));
		assertTrue(service + " not started", intent != null);
		return intent;
	}

	/** A message the phone's messaging app stores (type 1 received, 2 sent). */
	static void sms(String number, String body, long date, int type) {
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", body);
		values.put("date", date);
		values.put("type", type);
		resolver().insert(SMS, values);
	}

	/** A call the phone app logs when it ends. */
	static void call(String number, String name, int type, long date, int seconds) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, seconds);
		resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** A contact of the phone with a name and a number, as the contacts app stores them. */
	static void contact(String given, String family, String number) {
		long id = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, given);
		values.put(StructuredName.FAMILY_NAME, family);
		resolver().insert(Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		resolver().insert(Data.CONTENT_URI, values);
	}

	/** The names of the phone's contacts, sorted. */
	static List<String> phoneContacts() {
		List<String> names = new ArrayList<String>();
		Cursor c = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.DISPLAY_NAME_PRIMARY },
				RawContacts.DELETED + " = 0", null, RawContacts.DISPLAY_NAME_PRIMARY);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Another phone of the same account, talking to the sync server as the app does (signed
	 * requests with its own access token); it signs in on its first call.
	 */
	static class OtherPhone {

		private final StandInServer mServer;
		private String mToken;

		OtherPhone(StandInServer server) {
			mServer = server;
		}

		/** Uploads a contact (a vCard), as its contacts sync does. */
		void addContact(String vcard) throws Exception {
			send("POST", "/sync/contacts", new JSONObject().put("items",
					new JSONArray().put(new JSONObject().put("vcard", vcard))).toString());
		}

		/** The number of SMS with the text that the server holds for the account. */
		int sms(String text) throws Exception {
			return send("GET", "/sync/sms/search?limit=200&keywords=" + URLEncoder.encode(text, "UTF-8"), null)
					.getJSONArray("items").length();
		}

		/** The number of call records the server holds for the account. */
		int calls() throws Exception {
			return send("GET", "/sync/record?operate=gt&record_type=0&call_time=0&limit=50", null)
					.getJSONArray("items").length();
		}

		private JSONObject send(String method, String path, String body) throws Exception {
			if (mToken == null) {
				JSONObject login = request("POST", "/kb/data", new JSONObject().put("ACTION", "loginBySamsungToken")
						.put("PARA", new JSONObject().put("accessToken", mServer.accounts.issueToken(standin.Phone.ACCOUNT)))
						.toString()).getJSONObject("DATA");
				mToken = request("POST", "/sync/auth", "grant_type=auth_data&uid=" + login.getString("uid")
						+ "&session_id=" + login.getString("sid")).getString("access_token");
			}
			JSONObject reply = request(method, path, body);
			assertEquals(reply.toString(), 0, reply.getInt("code"));
			return reply;
		}

		private JSONObject request(String method, String path, String body) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
			connection.setRequestMethod(method);
			String time = String.valueOf(System.currentTimeMillis());
			connection.setRequestProperty("X-DEVICE-ID", "phone2");
			connection.setRequestProperty("X-REQUEST-SIGN",
					MD5Utils.getMD5String("YOUR_SIGN_SECRET" + "phone2" + time + "YOUR_SIGN_SECRET") + "," + time);
			if (mToken != null) {
				connection.setRequestProperty("X-ACCESS-TOKEN", mToken);
			}
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONObject reply = new JSONObject(in.next());
			in.close();
			return reply;
		}
	}
}
