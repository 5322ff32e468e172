/*
 * Builds and runs the settings screen. createPreference loads the preference rows from XML and
 * points their click and change listeners at this activity, while onCreate registers two
 * controller listeners, sets up a custom action bar and fills the click-file summary. Results from
 * the controller, the cache cleaner and the logout service reach PrefHandler as messages, which
 * then update summaries or open a forum page. Cache size is measured in a background AsyncTask and
 * written back in onPostExecute. Dialogs are built on demand by onCreateDialog from integer ids.
 * Their buttons return to the onClick methods here, which tell the dialogs apart by comparing
 * instances to the stored fields.
 */
package com.nornevik.wp.activity.preference;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.ui.UpgradeDialog;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.LockScreenActivity;
import com.nornevik.wp.activity.fragment.FavoritesMain;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.listener.LogoutListener;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.ClearCacheUtil;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.KbCheckBoxPreference;
import com.nornevik.wp.view.KbPreference;
import com.nornevik.wp.view.KbSwitchPreference;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

/**
 * Settings screen. It registers two NornevikController listeners in onCreate and removes them in
 * onDestroy. It also acts as the click listener for its own dialogs and for the rows inside the
 * click-file dialog.
 */
public class SettingPreference extends PreferenceBase implements
		DialogInterface.OnClickListener, View.OnClickListener {
	/**
	 * Kept in a field so that onDestroy removes the same instance that onCreate registered.
	 */
	private AccountInfoNornevikListener mAccountInfoNornevikListener;
	/**
	 * Forwards non-empty auth codes to mHandler and is removed in onDestroy like the account
	 * listener.
	 */
	private PrefListener mListener;
	/**
	 * Created in onCreate on the activity's thread, so the view updates posted by listener
	 * callbacks run in handleMessage on that thread.
	 */
	private PrefHandler mHandler;
	/**
	 * Compared by reference in onClick(DialogInterface, int) to decide which action a button press
	 * confirms.
	 */
	private Dialog dialogLogout;
	private Dialog dialogClearLocalData;
	private KbSwitchPreference mAutouploadPref;
	private KbSwitchPreference mCloseServicePref;
	/**
	 * Created on first use by either clearCache or ComputerCacheTask, whichever runs first, and in
	 * both cases wired to KbClearCacheListener.
	 */
	private ClearCacheUtil mClearCacheUtil;
	private KbCheckBoxPreference mFavorPasswordProtectsPref;
	private UpgradeDialog mUpgradeDialog;
	/**
	 * Read once in onCreate; refreshClickFileOperate writes the new choice into this object and
	 * then calls mUserInfoPref.save().
	 */
	private UserSettingInfo mUserSettingInfo;
	/**
	 * Reassigned every time createClickFileOperate builds the dialog.
	 */
	private Dialog dialogClickFileOperate;

	/**
	 * Starts this screen from the caller's context with an explicit intent.
	 */
	public static void actionSettingPreference(Context context) {
		Intent sIntent = new Intent(context, SettingPreference.class);
		context.startActivity(sIntent);
	}

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog, which returns null for any id it
	 * has no case for.
	 */
	private final static int DIALOG_CLEAR_LOCAL_DATA = 2;
	/**
	 * Value 3, which onClick(View) passes to removeDialog as a literal.
	 */
	private final static int DIALOG_CLICKFILE_OPERATE = 3;
	private final static int DIALOG_UPDATE_VERSION = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setBackgroundResource(R.drawable.kb_bg_preference);

		mListener = new PrefListener();
		mHandler = new PrefHandler();
		NornevikController.getInstance().addListener(mListener);
		mAccountInfoNornevikListener = new AccountInfoNornevikListener();
		// Must be set before refreshClickFilePref runs at the end of onCreate, which reads it.
		mUserSettingInfo = AppInitializer.getInstance().getUserInfoPreference()
				.getUserSettingInfo();

		NornevikController.getInstance().addListener(mAccountInfoNornevikListener);

		// 添加定制actionbar
		ActionBar mActionBar = getActionBar();
		// Shows the home icon with up navigation next to an inflated custom view whose title is
		// set from the settings tab string.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		View view = LayoutInflater.from(this).inflate(
				R.layout.kb_setting_actionbar, null);
		UiUtilities.setText(view, R.id.tv_title, view.getResources().getString(
				R.string.tab_setting));
		mActionBar.setCustomView(view);
		// Needs both mUserSettingInfo and the click-file row, because it casts the looked-up
		// preference and sets its summary without a null check.
		refreshClickFilePref();
	}

	/**
	 * Loads the rows and routes clicks on the contact-backup, click-file, clear-cache, version and
	 * password rows to onPreferenceClick.
	 */
	protected void createPreference() {
		addPreferencesFromResource(R.xml.kb_pref_setting);
		findPreference(getString(R.string.key_pref_userinfo_username));
		findPreference(getString(R.string.key_pref_autobackup_contact))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_pref_favor_click_file))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_pref_userinfo_clearcache))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_pref_about_current_version))
				.setOnPreferenceClickListener(this);
		// The password row gets both listeners: a click opens the lock-screen flow and a change
		// updates the checkbox state.
		mFavorPasswordProtectsPref = (KbCheckBoxPreference) findPreference(getString(R.string.key_pref_favor_password_protect));
		mFavorPasswordProtectsPref.setOnPreferenceClickListener(this);
		mFavorPasswordProtectsPref.setOnPreferenceChangeListener(this);

		// Tapping the row opens the auto-upload screen through its intent, and toggling the switch
		// goes through onPreferenceChange to open or close auto backup.
		mAutouploadPref = (KbSwitchPreference) findPreference(getString(R.string.key_pref_autoupload));
		mAutouploadPref.setSummary(R.string.setting_autobackupautoupload_summary);
		mAutouploadPref
				.setIntent(AutouploadPreference.actionAutouploadPreference(this));
		mAutouploadPref.setOnPreferenceChangeListener(this);

		Preference contactUsPref = findPreference(getString(R.string.key_pref_about_contact_us));
		// A mail-typed send intent wrapped in a chooser, so the user picks an email client; the
		// body is empty and the subject comes from resources.
		Intent contactUsIntent = new Intent(android.content.Intent.ACTION_SEND);
		contactUsIntent.setType("message/rfc822");
		contactUsIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "feedback@support.example" });
		contactUsIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.setting_feedback_email_title));
		contactUsIntent.putExtra(Intent.EXTRA_TEXT, "");
		contactUsPref.setIntent(Intent.createChooser(contactUsIntent,
				getString(R.string.kb_choose_email_client)));

		// Shows the stored account name first, then asks the controller for fresh account info,
		// which AccountInfoNornevikListener later uses to redraw the name. The cache size is
		// filled in asynchronously.
		setAccountInfo();
		getAccountInfo();
		computerCacheSize();
		setCurrentVersionInfo();

		setAlibabaApport();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reads the stored switch states on every resume, so the rows match changes made while
		// another screen was in front.
		boolean isOpenAutoUpload = mUserInfoPref.getAutoBackupSettingInfo()
				.isOpenAutoBackup();
		mAutouploadPref.setChecked(isOpenAutoUpload);
		mFavorPasswordProtectsPref.setChecked((mUserInfoPref
				.getUserSettingInfo().isPin_open()));
		// refreshClickFileOperate sets this flag to true whenever a choice is saved, so after the
		// first choice the summary is redrawn on each resume.
		if (mUserInfoPref.getUserSettingInfo().isPromptFirstDownload()) {
			refreshClickFilePref();
		}

		setAutobackupContactSummary();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		boolean check = (Boolean) newValue;
		if (key.equals(getString(R.string.key_pref_autoupload))) {
			boolean isCheck = (Boolean) newValue;
			refreshActionBarCheckbox(isCheck);
		} else if (key.equals(getString(R.string.key_pref_favor_password_protect))) {
			openLock(check);
		}
		// Returns the base result, which decides whether the preference keeps the new value.
		return super.onPreferenceChange(preference, newValue);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		String key = preference.getKey();
		if (key.equals(getString(R.string.key_pref_userinfo_clearcache))) {
			Statistices.getInstance().nornevikUIActions("E2020");
			showDialog(DIALOG_CLEAR_LOCAL_DATA);
		} else if (key.equals(getString(R.string.key_pref_favor_password_protect))) {
			Statistices.getInstance().nornevikUIActions("E2023");
			// A checked box means the lock is already on, so a click leads to cancelling it;
			// otherwise it leads to configuring a new lock.
			if (mFavorPasswordProtectsPref.isChecked()) {
				LockScreenActivity.actionCancelLockScreen(this);
			} else {
				LockScreenActivity.actionConfigLockScreen(this);
			}
		} else if (key.equals(getString(R.string.key_pref_favor_click_file))) {
			Statistices.getInstance().nornevikUIActions("E2058", "P202", "V2010");
			showDialog(DIALOG_CLICKFILE_OPERATE);
		} else if (key.equals(getString(R.string.key_pref_autobackup_contact))) {
			AutoBackupContactPreference
					.actionAutoBackupContactPreference(this);
		} else if (key.equals(getString(R.string.key_pref_about_current_version))) {
			// Only opens the upgrade dialog when an update is reported; otherwise the click does
			// nothing beyond the base call.
			if (BisonVersionPreference.getInstance().isNeedUpdate()) {
				mUpgradeDialog = new UpgradeDialog(this);
				mUpgradeDialog.show();
			}
		}
		return super.onPreferenceClick(preference);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CLEAR_LOCAL_DATA:
			dialog = new NornevikAlertDialogBuilder(this)
					.setTitle(com.nornevik.lib.R.string.app_name)
					.setMessage(R.string.setting_claer_local_data_msg)
					.setPositiveButton(R.string.btn_ok, this)
					.setNegativeButton(R.string.btn_cancel, this).create();
			// Stored so onClick can recognise a press from this dialog by reference.
			dialogClearLocalData = dialog;
			break;
		case DIALOG_CLICKFILE_OPERATE:
			// Rebuilt after each removeDialog, so the checkboxes reflect the setting saved at that
			// moment.
			dialog = createClickFileOperate();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * true opens auto backup (passing false to openAutoBackup) and false closes it; each path logs
	 * its own statistics event.
	 */
	private void refreshActionBarCheckbox(boolean check) {
		if (check) {
			Statistices.getInstance().nornevikUIActions("E2022", "P203", "V2016");
			AutoUploadUtil.openAutoBackup(false);
		} else {
			Statistices.getInstance().nornevikUIActions("E2022", "P203", "V2017");
			AutoUploadUtil.closeAutoBackup();
		}
	}

	/**
	 * Both row layouts send clicks to onClick(View). Exactly one checkbox is checked: favorites
	 * when batch download is on, download otherwise. The only button is cancel.
	 */
	private Dialog createClickFileOperate() {
		View sView = LayoutInflater.from(this).inflate(
				R.layout.kb_dialog_clickfile_operate, null);
		UiUtilities.getView(sView, R.id.rl_download).setOnClickListener(this);
		UiUtilities.getView(sView, R.id.rl_favorites).setOnClickListener(this);
		CheckBox cbDownload = (CheckBox) UiUtilities.getView(sView,
				R.id.cb_download);
		CheckBox cbFavorites = (CheckBox) UiUtilities.getView(sView,
				R.id.cb_favorites);

		boolean isBatchDownlaod = mUserInfoPref.getUserSettingInfo()
				.isBatchDownload();
		cbFavorites.setChecked(isBatchDownlaod);
		cbDownload.setChecked(!isBatchDownlaod);

		return dialogClickFileOperate = new NornevikAlertDialogBuilder(this)
				.setTitle(R.string.setting_favor_click_file)
				.setView(sView)
				.setNegativeButton(R.string.btn_cancel, this).create();
	}

	/**
	 * Runs off the main thread; the summary is set when the task finishes.
	 */
	private void computerCacheSize() {
		ComputerCacheTask computerCacheTask = new ComputerCacheTask();
		computerCacheTask.execute();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The click-file dialog is discarded before any button is handled, so it is rebuilt the
		// next time it is shown.
		removeAllDialog();
		if (dialog == dialogLogout) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				((NornevikService) NornevikServiceManager.getInstance()
						.getNornevikService())
						.logout(new NornevikLogoutListener());
			}
		} else if (dialog == dialogClearLocalData) {
			// Both list screens are told to refresh before clearing starts; the
			// KbClearCacheListener callbacks report progress and the result.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				sendBroadcast(new Intent(NornevikList.ACTION_REFRESH));
				sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
				clearCache();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		removeAllDialog();
	}

	/**
	 * Removes only the click-file dialog; the clear-data dialog stays cached, so
	 * dialogClearLocalData keeps pointing to the instance that will be shown again.
	 */
	private void removeAllDialog() {
		removeDialog(DIALOG_CLICKFILE_OPERATE);
	}

	@Override
	public void onClick(View v) {
		Statistices.getInstance().nornevikUIActions("E2058", "P202", "V2045");
		switch (v.getId()) {
		case R.id.rl_favorites:
			removeDialog(3);
			refreshClickFileOperate(true);
			break;
		case R.id.rl_download:
			removeDialog(3);
			refreshClickFileOperate(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both listeners so the controller no longer calls into this destroyed
		// activity.
		NornevikController.getInstance().removeListener(mListener);
		NornevikController.getInstance().removeListener(mAccountInfoNornevikListener);
	}

	private void setAccountInfo() {
		String accountName = Common.getAccountName();
		findPreference(getString(R.string.key_pref_userinfo_username)).setSummary(
				accountName);
	}

	/**
	 * Inserts the version name into one of two format strings, chosen by whether an update is
	 * pending.
	 */
	private void setCurrentVersionInfo() {
		String versionName = Common.getSoftwareVersionName(this);
		if (BisonVersionPreference.getInstance().isNeedUpdate()) {
			versionName = String.format(
					getString(R.string.about_current_version_update),
					versionName);
		} else {
			versionName = String.format(
					getString(R.string.about_current_version), versionName);
		}
		findPreference(getString(R.string.key_pref_about_current_version))
				.setSummary(versionName);
	}

	private void setAlibabaApport() {
		String alibaba_text = getString(R.string.kanboxsupport_footer_hint);

		findPreference(getString(R.string.key_pref_alibaba_apport)).setSummary(
				alibaba_text);
	}

	private void setCacheSize(long size) {
		// Converts the byte count into a display string; after clearing it is called with 0.
		String cacheSizeSummary = AndroidUtils.convertStorage(size);
		findPreference(getString(R.string.key_pref_userinfo_clearcache)).setSummary(
				cacheSizeSummary);
	}

	/**
	 * Runs from the logout listener once logout completes: it finishes the activity via
	 * ActivityMonitor and shows a toast.
	 */
	private void finishLogout() {
		ActivityMonitor.getInstance().finishActivity();
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.logout_ok);
	}

	/**
	 * Shares the lazily created ClearCacheUtil with ComputerCacheTask; progress and completion
	 * come back through KbClearCacheListener.
	 */
	private void clearCache() {
		if (mClearCacheUtil == null) {
			mClearCacheUtil = new ClearCacheUtil(new KbClearCacheListener());
		}
		mClearCacheUtil.clearLocalCache();
	}

	/**
	 * Only issues the request with the stored uid and sid; the result arrives later in
	 * AccountInfoNornevikListener.
	 */
	private void getAccountInfo() {
		String uid = mUserInfoPref.getUserInfo().getUid();
		String sid = mUserInfoPref.getUserInfo().getSid();
		NornevikController.getInstance().getAccountInfo(uid, sid);
	}

	class AccountInfoNornevikListener extends NornevikListener {
		@Override
		public void accountInfoCallback(MessagingException result, int progress) {
			super.accountInfoCallback(result, progress);
			// Acts only on the report with progress 100 and ignores earlier progress values.
			if (progress == 100) {
				mHandler.refreshAccountInfo();
			}
		}
	}

	class PrefListener extends NornevikListener {
		@Override
		public void authCodeCallback(MessagingException result, String authCode,
				int progress) {
			super.authCodeCallback(result, authCode, progress);
			// Null or empty codes are dropped, so the handler only receives codes with at least
			// one character.
			if (authCode != null && authCode.length() > 0) {
				mHandler.actionBBS(authCode);
			}
		}
	}

	/**
	 * Three message kinds. Each public sender first removes pending messages of its kind, so a
	 * burst of requests collapses into a single update.
	 */
	class PrefHandler extends Handler {
		private final static int HANDLER_GET_ACCOUNT_INFO = 1;
		private final static int HANDLER_CLEAR_CACHE = 2;
		private final static int HANDLER_GET_AUTH_CODE = 3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_GET_ACCOUNT_INFO:
				setAccountInfo();
				break;
			case HANDLER_CLEAR_CACHE:
				setCacheSize(0);
				break;
			case HANDLER_GET_AUTH_CODE:
				actionBBS(msg);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		public void refreshAccountInfo() {
			removeMessages(HANDLER_GET_ACCOUNT_INFO);
			sendEmptyMessage(HANDLER_GET_ACCOUNT_INFO);
		}

		public void refreshCacheSize() {
			removeMessages(HANDLER_CLEAR_CACHE);
			sendEmptyMessage(HANDLER_CLEAR_CACHE);
		}

		/**
		 * The code travels in the message bundle under "code", and actionBBS(Message) reads it
		 * back with that key.
		 */
		public void actionBBS(String authCode) {
			removeMessages(HANDLER_GET_AUTH_CODE);
			Message sMessage = obtainMessage(HANDLER_GET_AUTH_CODE);
			sMessage.getData().putString("code", authCode);
			sendMessage(sMessage);
		}

		void actionBBS(Message msg) {
			String code = msg.getData().getString("code");
			String url;
			// A null code opens the plain forum page; otherwise a login URL is built from uid,
			// sid, the code and the login name, in that order, and opened.
			if (code == null) {
				url = "http://forum.example/categories/android";
			} else {
				String uid = mUserInfoPref.getUserInfo().getUid();
				String sid = mUserInfoPref.getUserInfo().getSid();
				String loginName = mUserInfoPref.getUserInfo().getloginName();
				url = String
						.format("https://www.portal.example/loginbyclient.php?uid=%s&sessionid=%s&rid=%s&email=%s&jump=bbs_android",
								uid, sid, code, loginName);
			}
			Common.openUrl(SettingPreference.this, url);
		}
	}

	/**
	 * Adds the local data cache size and the thumbnail cache size in the background; for example,
	 * 3 MB and 1 MB give 4 MB, which onPostExecute formats on the main thread.
	 */
	class ComputerCacheTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected Long doInBackground(Void... params) {
			if (mClearCacheUtil == null) {
				mClearCacheUtil = new ClearCacheUtil(new KbClearCacheListener());
			}
			long mLocalDataCacheSize = mClearCacheUtil
					.computerLocalDataCacheSize();
			long mThumbnailCacheSize = mClearCacheUtil
					.computerThumbnailCacheSize();

			return mLocalDataCacheSize + mThumbnailCacheSize;

		}

		@Override
		protected void onPostExecute(Long result) {
			setCacheSize(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Start shows a progress dialog. End dismisses it, posts a handler message that sets the cache
	 * summary to 0, and shows a toast.
	 */
	class KbClearCacheListener implements ClearCacheUtil.ClearCackeListener {
		@Override
		public void clearCacheStart() {
			showProgressDialog(R.string.progressdialog_clear_sdcard);
		}

		@Override
		public void clearCacheEnd() {
			dismissProgressDialog();
			mHandler.refreshCacheSize();
			Nornevik.getInstance().getNornevikHandler()
					.sendToastMsg(R.string.setting_clear_local_data_ok);
		}
	}

	/**
	 * Shows an exit progress dialog when logout starts and calls finishLogout when it is done.
	 */
	class NornevikLogoutListener extends LogoutListener {
		@Override
		public void logoutStart() {
			showProgressDialog(R.string.progressdialog_exit);
		}

		@Override
		public void logoutDone() {
			finishLogout();
		}
	}

	/**
	 * Sets the password checkbox directly to the value passed in.
	 */
	private void openLock(boolean check) {
		((KbCheckBoxPreference) findPreference(getString(R.string.key_pref_favor_password_protect)))
				.setChecked(check);
	}

	/**
	 * Saves the chosen click-file action (favorites or download) and
	 * refreshes the preference summary.
	 * 
	 * @param batchDownload
	 */
	private void refreshClickFileOperate(boolean batchDownload) {
		mUserSettingInfo.setBatchDownload(batchDownload);
		// Marks that a choice has been made, so onResume's check passes from now on.
		mUserSettingInfo.setPromptFirstDownload(true);
		// Persists both flags before the summary is redrawn.
		mUserInfoPref.save();
		refreshClickFilePref();
	}

	private void refreshClickFilePref() {
		// true selects the favorites summary and false the download summary, matching the checkbox
		// that createClickFileOperate marks.
		boolean batchDownload = mUserSettingInfo.isBatchDownload();
		KbPreference sPreference = (KbPreference) findPreference(getString(R.string.key_pref_favor_click_file));
		if (batchDownload) {
			sPreference
					.setSummary(R.string.setting_message_clickfile_favorites_summary);
		} else {
			sPreference
					.setSummary(R.string.setting_message_clickfile_download_summary);
		}
	}

	/**
	 * Collects the enabled backup kinds (SMS, call records, contacts) joined by "、", but uses the
	 * text only to test for emptiness. For example, SMS and contacts on gives a non-empty buffer
	 * and the summary string, while all three off gives the tips string.
	 */
	private void setAutobackupContactSummary() {
		boolean isOpenAutobackupSms = mUserInfoPref
				.getAutoBackupContactSettingInfo().isOpenAutoBackupSms();
		boolean isOpenAutobackupcall_record = mUserInfoPref
				.getAutoBackupContactSettingInfo().isOpenAutoBackupCallRecord();
		boolean isOpenAutobackup_contact = mUserInfoPref
				.getAutoBackupContactSettingInfo().isOpenAutoBackupContact();
		StringBuffer buffer = new StringBuffer();

		if (isOpenAutobackupSms) {
			buffer.append(getString(R.string.setting_autobackup_sms));
		}

		if (isOpenAutobackupcall_record) {
			if (!"".equals(buffer.toString().trim())) {
				buffer.append("、");
			}
			buffer.append(getString(R.string.setting_autobackup_call_records));
		}
		if (isOpenAutobackup_contact) {
			if (!"".equals(buffer.toString().trim())) {
				buffer.append("、");
			}
			buffer.append(getString(R.string.setting_autobackup_contacts));
		}
		if (!"".equals(buffer.toString().trim())) {
			findPreference(getString(R.string.key_pref_autobackup_contact))
					.setSummary(
							getString(R.string.setting_autobackupcontact_summary));
		} else {
			findPreference(getString(R.string.key_pref_autobackup_contact))
					.setSummary(
							getString(R.string.setting_autobackupcontact_tips));
		}
	}
}
