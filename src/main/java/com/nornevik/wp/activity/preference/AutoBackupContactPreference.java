/*
 * Settings screen with three switches that turn automatic backup of SMS, call records and contacts
 * on or off. createPreference loads the preference XML, binds the switch and footer fields by key,
 * and registers this activity as both change and click listener on each switch. onResume reads the
 * stored flags into the switches, so it relies on those fields already being bound. Both listener
 * callbacks pick the switch by comparing its key with the same string resources, then call the
 * matching open or close method on AutoUploadUtil.
 */
package com.nornevik.wp.activity.preference;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.KbSwitchPreference;
import com.samsung.multidevicecloud.R;

/**
 * 自动备份通讯录
 * 
 */
public class AutoBackupContactPreference extends PreferenceBase {

    /**
     * Static launcher; FLAG_ACTIVITY_NEW_TASK lets this be called with a non-activity context, and
     * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and finishes any activities
     * above it.
     */
    public static void actionAutoBackupContactPreference(Context cxt) {
        Intent sIntent = new Intent(cxt, AutoBackupContactPreference.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cxt.startActivity(sIntent);
    }

    public AutoBackupContactPreference() {
        super();
    }

    /**
     * Switch fields are null until createPreference binds them from the XML.
     */
    private KbSwitchPreference mAutoBackupSmsPref;

    private KbSwitchPreference mAutoBackupCallRecordsPref;

    private KbSwitchPreference mAutoBackupContactsPref;

    /**
     * Footer row found by a literal key rather than a string resource; onResume disables it.
     */
    private Preference prefFooterTips;

    /**
     * Replaces the default action bar title with a custom view whose title text comes from the
     * string resource.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 创建自定义ActionBar
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        View view = LayoutInflater.from(this).inflate(R.layout.kb_setting_actionbar, null);
        UiUtilities.setText(view, R.id.tv_title, view.getResources().getString(R.string.setting_autobackupcontact));
        getActionBar().setCustomView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-reads all three flags on every resume, so changes saved while the screen was in the
     * background are shown.
     */
    protected void onResume() {
        super.onResume();

        boolean isOpenAutoBackupSms = mUserInfoPref.getAutoBackupContactSettingInfo().isOpenAutoBackupSms();
        mAutoBackupSmsPref.setChecked(isOpenAutoBackupSms);

        boolean isOpenAutoBackupCallRecord = mUserInfoPref.getAutoBackupContactSettingInfo().isOpenAutoBackupCallRecord();
        mAutoBackupCallRecordsPref.setChecked(isOpenAutoBackupCallRecord);

        boolean isOpenAutoBackupContact = mUserInfoPref.getAutoBackupContactSettingInfo()
                .isOpenAutoBackupContact();
        mAutoBackupContactsPref.setChecked(isOpenAutoBackupContact);
        
        prefFooterTips.setEnabled(false);
    }

    @Override
    protected void createPreference() {
        // The XML must be added before findPreference, or every lookup below returns null.
        addPreferencesFromResource(R.xml.kb_pref_autobackup);

        // Each cast requires the XML to declare this key as a KbSwitchPreference; a missing key
        // leaves a null that fails when the listener is set.
        mAutoBackupSmsPref = (KbSwitchPreference) findPreference(getString(R.string.key_pref_autobackup_sms));

        mAutoBackupCallRecordsPref = (KbSwitchPreference) findPreference(getString(R.string.key_pref_autobackup_call_record));

        mAutoBackupContactsPref = (KbSwitchPreference) findPreference(getString(R.string.key_pref_autobackup_contacts));
        
        prefFooterTips = findPreference("key_pref_kanboxsupport");

        // 设置监听
        mAutoBackupSmsPref.setOnPreferenceChangeListener(this);
        mAutoBackupCallRecordsPref.setOnPreferenceChangeListener(this);
        mAutoBackupContactsPref.setOnPreferenceChangeListener(this);

        // 设置监听click事件
        mAutoBackupSmsPref.setOnPreferenceClickListener(this);
        mAutoBackupCallRecordsPref.setOnPreferenceClickListener(this);
        mAutoBackupContactsPref.setOnPreferenceClickListener(this);
    }

    /**
     * For the matched key, reads the switch's current state, sets the opposite state, and calls
     * the matching AutoUploadUtil method. For example, a checked SMS switch becomes unchecked and
     * closeAutoBackupSms runs.
     */
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_autobackup_sms))) {
            if (mAutoBackupSmsPref.isChecked()) {
                mAutoBackupSmsPref.setChecked(false);
                // 开关关闭事件
                // 关闭自动备份短信服务
                AutoUploadUtil.closeAutoBackupSms();
            } else {
                mAutoBackupSmsPref.setChecked(true);
                // 开关开启事件
                // 开启自动备份短信服务
                AutoUploadUtil.openAutoBackupSms();
            }

        } else if (key.equals(getString(R.string.key_pref_autobackup_call_record))) {
            if (mAutoBackupCallRecordsPref.isChecked()) {
                mAutoBackupCallRecordsPref.setChecked(false);
                // 开关关闭事件
                // 关闭自动备份通话记录服务
                AutoUploadUtil.closeAutoBackupCallRecord();
            } else {
                mAutoBackupCallRecordsPref.setChecked(true);
                // 开关开启事件
                // 开启自动备份通话记录服务
                AutoUploadUtil.openAutoBackupCallRecord();
            }
        } else if (key.equals(getString(R.string.key_pref_autobackup_contacts))) {
            if (mAutoBackupContactsPref.isChecked()) {
                mAutoBackupContactsPref.setChecked(false);
                // 开关关闭事件
                // 关闭自动备份联系人服务
                AutoUploadUtil.closeAutoBackupContact(NorneVikApp.getInstance().getApplicationContext());
            } else {
                mAutoBackupContactsPref.setChecked(true);
                // 开关开启事件
                // 开启自动备份联系人服务
                AutoUploadUtil.openAutoBackupContact(NorneVikApp.getInstance().getApplicationContext());
            }
        }
        // Keys that match none of the branches still reach the base class, whose result is
        // returned.
        return super.onPreferenceClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_autobackup_sms))) {
            boolean isCheck = (Boolean) newValue;
            if (isCheck) {
                // 开启自动备份短信服务
                AutoUploadUtil.openAutoBackupSms();
            } else {
                // 关闭自动备份短信服务
                AutoUploadUtil.closeAutoBackupSms();
            }
        } else if (key.equals(getString(R.string.key_pref_autobackup_call_record))) {
            boolean isCheck = (Boolean) newValue;
            if (isCheck) {
                // 开启自动备份通话记录服务
                AutoUploadUtil.openAutoBackupCallRecord();
            } else {
                // 关闭自动备份通话记录服务
                AutoUploadUtil.closeAutoBackupCallRecord();
            }
        } else if (key.equals(getString(R.string.key_pref_autobackup_contacts))) {
            boolean isCheck = (Boolean) newValue;
            if (isCheck) {
                // 开启自动备份联系人服务
                AutoUploadUtil.openAutoBackupContact(getApplicationContext());
            } else {
                // 关闭自动备份联系人服务
                AutoUploadUtil.closeAutoBackupContact(getApplicationContext());
            }
        }
        // The base class decides whether the new value is accepted.
        return super.onPreferenceChange(preference, newValue);
    }
}
