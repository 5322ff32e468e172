/*
 * Setup screen shown to a logged-in user to choose which data types are backed up automatically.
 * Four checkboxes are mirrored into boolean flags by the change listener, and onResume re-reads
 * them. "Go" applies each flag to AutoUploadUtil, turning every type either on or off, may send a
 * broadcast, then calls loginOk. "Later" calls loginOk without touching backup settings. loginOk
 * starts service tasks, navigates onward only for one source value, then finishes. onCreate also
 * turns camera backup on in preferences.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.samsung.multidevicecloud.R;

public class AutoBackupContactSetting extends ActivityFragmentLoginBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TextView mTvLater;
	private TextView mTvGo;
	private CheckBox mCkPhotos;
	private CheckBox mCkSms;
	private CheckBox mCkCallRecord;
	private CheckBox mCkContact;
	private boolean openAutoBackupPhotos = false;
	private boolean openAutoBackupSms = false;
	private boolean openAutoBackupCallRecord = false;
	private boolean openAutoBackupContact = false;
	protected String mActionSource;

	/**
	 * NEW_TASK allows a non-activity context to start it; CLEAR_TOP removes any activities above
	 * an existing instance. The source string is read back in onCreate.
	 */
	public static void actionAutoBackupContactSetting(Context context, String source) {
		Intent intent = new Intent(context, AutoBackupContactSetting.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("source", source);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_auto_backup_contact_setting);
		initView();

		mActionSource = getIntent().getStringExtra("source");
		// Camera backup is enabled on every creation, whatever boxes are chosen later.
		AppInitializer.getInstance().getNornevikPreference().setCameraBackup(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the four flags equal to the visible box states each time the screen returns to the
		// front.
		refreshStatus();
	}

	@Override
	protected boolean checkWrappingSliding() {
		// No sliding wrap, so finish and back close this screen directly.
		return false;
	}

	private void initView() {
		mCkPhotos = (CheckBox) UiUtilities.getView(this, R.id.ck_photos);
		mCkSms = (CheckBox) UiUtilities.getView(this, R.id.ck_sms);
		mCkCallRecord = (CheckBox) UiUtilities.getView(this, R.id.ck_call_record);
		mCkContact = (CheckBox) UiUtilities.getView(this, R.id.ck_contacts);
		mCkPhotos.setOnCheckedChangeListener(this);
		mCkSms.setOnCheckedChangeListener(this);
		mCkCallRecord.setOnCheckedChangeListener(this);
		mCkContact.setOnCheckedChangeListener(this);

		mTvGo = (TextView) UiUtilities.getView(this, R.id.tv_go);
		mTvLater = (TextView) UiUtilities.getView(this, R.id.tv_later);
		mTvGo.setOnClickListener(this);
		mTvLater.setOnClickListener(this);
	}

	private void refreshStatus() {
		openAutoBackupPhotos = mCkPhotos.isChecked();
		openAutoBackupSms = mCkSms.isChecked();
		openAutoBackupCallRecord = mCkCallRecord.isChecked();
		openAutoBackupContact = mCkContact.isChecked();
	}

	/**
	 * startupTask runs only when the service object exists; the cast requires it to be a
	 * NornevikService.
	 */
	private void loginOk() {
		if (NornevikServiceManager.getInstance().getNornevikService() != null) {
			((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
		}

		// Only this one source value leads on to another screen; any other source, or null, just
		// finishes.
		if ("samsungLogin".equals(mActionSource)) {
			// Upgrade type 2 forces the main screen even when Nornevik.mIntent is pending. The
			// pending intent is cleared on both branches, so it is used at most once.
			boolean upgrade = (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUpgradeType() == 2) ? true : false;
			if (Nornevik.mIntent != null && !upgrade) {
				startActivity(Nornevik.mIntent);
				Nornevik.mIntent = null;
			} else {
				Nornevik.mIntent = null;
				MainActivity.actionMainActivity(this);
			}
		}
		// Goes through ActivityFragmentLoginBase.finish, which closes directly here because
		// checkWrappingSliding returns false.
		finish();
	}

	/**
	 * Each type is applied both ways, so an unchecked box actively turns backup off rather than
	 * leaving it unchanged.
	 */
	private void openAutoBackup() {
		if (openAutoBackupPhotos) {
			AutoUploadUtil.openAutoBackup(false);
		} else {
			AutoUploadUtil.closeAutoBackup();
		}

		if (openAutoBackupSms) {
			AutoUploadUtil.openAutoBackupSms();
		} else {
			AutoUploadUtil.closeAutoBackupSms();
		}

		if (openAutoBackupCallRecord) {
			AutoUploadUtil.openAutoBackupCallRecord();
		} else {
			AutoUploadUtil.closeAutoBackupCallRecord();
		}

		if (openAutoBackupContact) {
			AutoUploadUtil.openAutoBackupContact(getApplicationContext());
		} else {
			AutoUploadUtil.closeAutoBackupContact(getApplicationContext());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_later:
			// "Later" leaves all auto-backup settings exactly as they were.
			Statistices.getInstance().nornevikUIActions("E2041");
			loginOk();
			break;
		case R.id.tv_go:
			Statistices.getInstance().nornevikUIActions("E2042");

			openAutoBackup();
			// The broadcast is sent after the settings are applied and before loginOk, and only
			// when a source was given that is not the login source; a null source sends nothing.
			if (mActionSource != null && !mActionSource.equals("samsungLogin")) {
				Intent sIntent = new Intent("com.samsung.multidevicecloud.backupopen");
				sendBroadcast(sIntent);
			}
			loginOk();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking a box records a statistics event carrying that box's own code; unchecking
		// records nothing and only clears the flag.
		switch (buttonView.getId()) {
		case R.id.ck_photos:
			if (isChecked) {
				Statistices.getInstance().nornevikUIActions("E2040", "P202", "V2002");
				openAutoBackupPhotos = true;
			} else {
				openAutoBackupPhotos = false;
			}
			break;
		case R.id.ck_contacts:
			if (isChecked) {
				Statistices.getInstance().nornevikUIActions("E2040", "P202", "V2004");
				openAutoBackupContact = true;
			} else {
				openAutoBackupContact = false;
			}
			break;
		case R.id.ck_sms:
			if (isChecked) {
				Statistices.getInstance().nornevikUIActions("E2040", "P202", "V2021");
				openAutoBackupSms = true;
			} else {
				openAutoBackupSms = false;
			}
			break;
		case R.id.ck_call_record:
			if (isChecked) {
				Statistices.getInstance().nornevikUIActions("E2040", "P202", "V2022");
				openAutoBackupCallRecord = true;
			} else {
				openAutoBackupCallRecord = false;
			}
			break;
		default:
			break;
		}
	}
}
