/*
 * Builds a list of name and value entries from the device contacts provider for a phone, email or
 * combined picker. loadContacts first queries the IDs of raw contacts not marked deleted, then
 * loadContactsData walks those IDs and loadData reads each contact's name, phone and email rows,
 * turning each phone number or email into its own entry keyed by the formatted name. A volatile
 * cancel flag, which cancel() can set from another thread, is checked between steps so a long load
 * can stop early.
 */
package com.nornevik.wp.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.nornevik.lib.util.ContactsEntry;

import java.util.ArrayList;

public class ContactsUtil {

	/**
	 * Selectors for loadContacts; any value other than TYPE_PHONE or TYPE_EMAIL, TYPE_ALL
	 * included, yields phones followed by emails.
	 */
	public final static int TYPE_ALL = 0;
	public final static int TYPE_PHONE = 1;
	public final static int TYPE_EMAIL = 2;

	/**
	 * Nothing resets this flag, so after cancel() every later loadContacts call on this instance
	 * returns null.
	 */
	private volatile boolean mCancel = false;

	public void cancel() {
		mCancel = true;
	}

	/**
	 * Returns null when cancelled before the ID pass finishes, an empty list when no raw contacts
	 * match, and otherwise the entries for the collected IDs, which may be partial if cancelled
	 * during the data pass; each branch that opened a cursor closes it.
	 */
	public ArrayList<ContactsEntry> loadContacts(int type, Context context) {
		ArrayList<ContactsEntry> list = null;
		String[] projection = {RawContacts._ID};
		if (!mCancel) {
			Cursor sCursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI, projection,
					RawContacts.DELETED + " = ?", new String[] {String.valueOf(0)}, null);
			if (!mCancel) {
				if (sCursor != null && sCursor.getCount() > 0) {
					long[] ids = new long[sCursor.getCount()];
					int i = 0;
					while (sCursor.moveToNext()) {
						if (mCancel) {
							sCursor.close();
							return list;
						}
						ids[i++] = sCursor.getLong(0);
					}
					list = loadContactsData(ids, type, context);
					sCursor.close();
				} else {
					if (sCursor != null) {
						sCursor.close();
					}
					list = new ArrayList<ContactsEntry>();
				}
			} else if (sCursor != null) {
				sCursor.close();
			}
		}
		return list;
	}

	/**
	 * Stops at the first ID checked after cancellation and returns what was gathered so far.
	 */
	private ArrayList<ContactsEntry> loadContactsData(long[] ids, int type, Context context) {
		ArrayList<ContactsEntry> sList = new ArrayList<ContactsEntry>();
		for (long id : ids) {
			if (mCancel) {
				break;
			}
			loadData(id, type, sList, context);
		}
		return sList;
	}

	/**
	 * The IN clause admits only the three MIME types handled below, so the final else branch only
	 * sees email rows. If a raw contact has several name rows, the last one read wins, while
	 * phones and emails build up in row order.
	 */
	private void loadData(long id, int type, ArrayList<ContactsEntry> sList, Context context) {
		String selection = Data.RAW_CONTACT_ID + " = ? and "
				+ Data.MIMETYPE + " in ('"
				+ StructuredName.CONTENT_ITEM_TYPE + "', '"
				+ Email.CONTENT_ITEM_TYPE + "', '"
				+ Phone.CONTENT_ITEM_TYPE + "')";
		Cursor sCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
				selection, new String[] {String.valueOf(id)}, null);
		ArrayList<String> sPhones = new ArrayList<String>();
		ArrayList<String> sEmails = new ArrayList<String>();
		String sName = "";
		if (sCursor != null && sCursor.getCount() > 0) {
			if (mCancel) {
				sCursor.close();
				return;
			}
			while (sCursor.moveToNext()) {
				String mimeType = sCursor.getString(sCursor.getColumnIndex(Data.MIMETYPE));
				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					sName = loadContactName(sCursor);
				} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
					loadPhone(sCursor, sPhones);
				} else {
					loadEmail(sCursor, sEmails);
				}
			}
			switch (type) {
			case TYPE_PHONE:
				appendPhone(sName, sPhones, sList);
				break;
			case TYPE_EMAIL:
				appendEmail(sName, sEmails, sList);
				break;
			default:
				appendPhone(sName, sPhones, sList);
				appendEmail(sName, sEmails, sList);
				break;
			}
		}
		if (sCursor != null) {
			sCursor.close();
		}
		sPhones.clear();
		sEmails.clear();
	}

	/**
	 * Numbers that formatPhone rejects come back as null and are dropped.
	 */
	private void loadPhone(Cursor cursor, ArrayList<String> sPhones) {
		String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		phoneNumber = formatPhone(phoneNumber);
		if (phoneNumber != null) {
			sPhones.add(phoneNumber);
		}
	}

	/**
	 * Null or empty addresses are skipped.
	 */
	private void loadEmail(Cursor cursor, ArrayList<String> sEmails) {
		String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
		if (email != null && email.length() != 0) {
			sEmails.add(email);
		}
	}

	/**
	 * Joins the parts with no separator, in the order family, middle, given, prefix, suffix;
	 * missing parts become empty, so family "Li" and given "Wei" give "LiWei".
	 */
	private String loadContactName(Cursor cursor) {
		String givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
		givenName = formatString(givenName);

		String familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
		familyName = formatString(familyName);

		String middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
		middleName = formatString(middleName);

		String prefixName = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
		prefixName = formatString(prefixName);

		String suffixName = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));
		suffixName = formatString(suffixName);

		return familyName + middleName + givenName + prefixName + suffixName;
	}

	/**
	 * Null becomes ""; each semicolon gets a backslash in front, so "a;b" becomes "a\;b".
	 */
	private String formatString(String str) {
		if (str == null) {
			return "";
		}
		return str.replaceAll("\\;", "\\\\;");
	}

	/**
	 * Removes dashes and spaces, keeps at most the last 11 characters and returns the result only
	 * if it is exactly 11 long and Common.isPhoneNumber accepts it, else null. For "+99
	 * 123-4567-8901" the stripped "+9912345678901" (14 chars) is cut to "12345678901"; "123-4567"
	 * leaves 7 chars and is rejected.
	 */
	private String formatPhone(String phoneNum) {
		String s = null;
		if (phoneNum != null && phoneNum.length() != 0) {
			String s1 = phoneNum.replace("-", "").replace(" ", "");
			int length = s1.length();
			if (length > 11) {
				s1 = s1.substring(length - 11);
			}
			if ((length = s1.length()) >= 11 && Common.isPhoneNumber(s1)) {
				s = s1;
			}
		}
		return s;
	}

	/**
	 * Adds one entry per phone, all keyed by the same name; duplicate numbers are kept.
	 */
	private void appendPhone(String name, ArrayList<String> phones, ArrayList<ContactsEntry> sList) {
		ContactsEntry sContactsEntry;
		for (String phone : phones) {
			sContactsEntry = new ContactsEntry();
			sContactsEntry.key = name;
			sContactsEntry.value = phone;
			sList.add(sContactsEntry);
		}
	}

	/**
	 * Same shape as appendPhone, with the email as the value.
	 */
	private void appendEmail(String name, ArrayList<String> emails, ArrayList<ContactsEntry> sList) {
		ContactsEntry sContactsEntry;
		for (String email : emails) {
			sContactsEntry = new ContactsEntry();
			sContactsEntry.key = name;
			sContactsEntry.value = email;
			sList.add(sContactsEntry);
		}
	}
}
