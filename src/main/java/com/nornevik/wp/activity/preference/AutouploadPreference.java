/*
 * Auto-upload settings screen: a switch in the custom action bar turns auto upload on or off, and
 * that state enables the battery, network and upload-folder rows. Battery and network are chosen
 * in single-choice dialogs. Each choice maps a row index to a stored value, saves it and refreshes
 * the summary, stops a running upload if the new limit is no longer met, and asks the service to
 * re-run auto upload. The folder comes back from SelectNornevikDir and is sent through
 * NornevikController.setPhotoPath. A listener registered for the activity's lifetime then posts
 * MSG_UPDATE_AUTO_DIR to the handler, which refreshes the folder summary.
 */
package com.nornevik.wp.activity.preference;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

/**
 * 自动上传设置界面
 * 
 * 
 */
public class AutouploadPreference extends PreferenceBase implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    /**
     * Posted by MyNornevikListener when setPhotoPath reaches 100, and handled in handleMessage.
     */
    private static final int MSG_UPDATE_AUTO_DIR = 30001;
    private MyNornevikListener mMyNornevikListener;

    /**
     * Only builds the intent; the caller starts it.
     */
    public static Intent actionAutouploadPreference(Context cxt) {
        Intent sIntent = new Intent(cxt, AutouploadPreference.class);

        return sIntent;
    }

    /**
     * Messages are passed to this activity's handleMessage on the thread the activity was
     * constructed on.
     */
    private Handler mMainHandler = new Handler(this);

    private Button mBtnSwitch;

    /**
     * Stored network-limit codes; the dialog writes only these two, though refershNetSetting also
     * shows codes 2 and 3.
     */
    private final static int NET_LIMIT_WIFI = 0;

    private final static int NET_LIMIT_3G_WIFI = 1;

    /**
     * Battery dialog row indexes 0 to 4 map to thresholds 15, 30, 50, 80 and 110; 110 gets its own
     * summary text instead of a percentage.
     */
    private final static int ELECTRIC_LIMIT_ITEM_0 = 0;

    private final static int ELECTRIC_LIMIT_ITEM_1 = 1;

    private final static int ELECTRIC_LIMIT_ITEM_2 = 2;

    private final static int ELECTRIC_LIMIT_ITEM_3 = 3;

    private final static int ELECTRIC_LIMIT_ITEM_4 = 4;

    private static final int ELECTRIC_LIMIT_15 = 15;

    private static final int ELECTRIC_LIMIT_30 = 30;

    private static final int ELECTRIC_LIMIT_50 = 50;

    private static final int ELECTRIC_LIMIT_80 = 80;

    private static final int ELECTRIC_LIMIT_110 = 110;

    /**
     * Ids for showDialog and removeDialog.
     */
    private static final int DIALOG_NET_SETTING = 1;

    private static final int DIALOG_SELECT_ELECTRIC = 2;

    /**
     * Kept so onClick can tell which dialog the callback came from.
     */
    private Dialog dialogNetSetting;

    private Dialog dialogSelectElectric;

    private boolean[] netLimitCheckedItems;

    /**
     * Checked row of the network dialog; a stored code other than 0 or 1 leaves it at its previous
     * value, which starts at 0.
     */
    private int netItem;

    /**
     * Set to -1 when the stored threshold is not one of the five values, so no row is checked.
     */
    private int electricItem;

    private int netLimitMode;

    private int electricLimit;

    private Preference prefUploadDir;

    private Preference prefFooterTips;

    private Preference prefElectric;

    private Preference prefNetwork;

    /**
     * Cached on/off state; set in onResume and after each switch tap, and it decides which way the
     * switch toggles.
     */
    private boolean isOpenAutoUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getListView().setBackgroundResource(R.drawable.kb_bg_preference);

        mMyNornevikListener = new MyNornevikListener();
        // Must be removed in onDestroy so setPhotoPath callbacks stop reaching this activity.
        NornevikController.getInstance().addListener(mMyNornevikListener);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setCustomView(R.layout.kb_custom_actionbar_autoupload);

        // The button comes from the custom action bar layout set just above, so the lookup must
        // follow setCustomView.
        mBtnSwitch = (Button) UiUtilities.getView(this, R.id.btn_switch);
        mBtnSwitch.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        NornevikController.getInstance().removeListener(mMyNornevikListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Rebuilds summaries and enabled states from the stored settings; the three setting rows
        // are enabled only while auto upload is on, and the footer is always disabled.
        super.onResume();

        refreshElectricSetting();

        refershNetSetting();

        prefUploadDir.setSummary(mUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir());

        isOpenAutoUpload = mUserInfoPref.getAutoBackupSettingInfo().isOpenAutoBackup();
        prefElectric.setEnabled(isOpenAutoUpload);
        prefNetwork.setEnabled(isOpenAutoUpload);
        prefUploadDir.setEnabled(isOpenAutoUpload);
        prefFooterTips.setEnabled(false);

        if (!isOpenAutoUpload) {
            mBtnSwitch.setBackgroundResource(R.drawable.kb_switch_close);
        } else {
            mBtnSwitch.setBackgroundResource(R.drawable.kb_switch_open);
        }
    }

    @Override
    protected void createPreference() {
        addPreferencesFromResource(R.xml.kb_pref_autoupload);

        prefElectric = findPreference(getString(R.string.key_pref_autoupload_electric));
        prefElectric.setOnPreferenceClickListener(this);

        prefNetwork = findPreference(getString(R.string.key_pref_autoupload_network));
        prefNetwork.setOnPreferenceClickListener(this);

        prefUploadDir = findPreference(getString(R.string.key_pref_autoupload_uploaddir));
        prefUploadDir.setOnPreferenceClickListener(this);
        
        prefFooterTips = findPreference("key_pref_kanboxsupport");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_pref_autoupload_electric))) {
            Statistices.getInstance().nornevikUIActions("E2055", "P202", "V2010"); //电量设置点击事件
            showDialog(DIALOG_SELECT_ELECTRIC);

        } else if (key.equals(getString(R.string.key_pref_autoupload_network))) {
            Statistices.getInstance().nornevikUIActions("E2056", "P202", "V2010"); //网络设置点击事件
            showDialog(DIALOG_NET_SETTING);
        } else if (key.equals(getString(R.string.key_pref_autoupload_uploaddir))) {
            Statistices.getInstance().nornevikUIActions("E2057", "P202", "V2010"); //自动上传目录点击事件
            String autouploadPath = mUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir();

            startActivityForResult(SelectNornevikDir.actionSelectUpDir(this, null, autouploadPath, 3), 0);
        }
        return super.onPreferenceClick(preference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            setAutoUploadDir(path);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAutoUploadDir(String path) {
        // The progress dialog stays up until MyNornevikListener reports progress 100 or an error.
        showProgressDialog(R.string.kb_message_setautodir_hint);
        // Uses the stored user's uid and sid; the outcome arrives later through
        // MyNornevikListener.setPhotoPathCallBack.
        NornevikController.getInstance().setPhotoPath(mUserInfoPref.getUserInfo().getUid(),
                mUserInfoPref.getUserInfo().getSid(), path);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_NET_SETTING:
                netLimitMode = mUserInfoPref.getAutoBackupSettingInfo().getNetLimit();
                switch (netLimitMode) {
                    case NET_LIMIT_WIFI:
                        netItem = 0;
                        break;

                    case NET_LIMIT_3G_WIFI:
                        netItem = 1;
                        break;

                    default:
                        break;
                }

                // This activity handles both the row click and the Cancel button. Cancel reaches
                // onClick with a negative which, falls to the default branch, and re-saves the
                // value loaded here.
                dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.dialog_setting_net_limit)
                        .setSingleChoiceItems(R.array.kb_net_limit_type, netItem, this)
                        .setNegativeButton(R.string.btn_cancel, this).setOnCancelListener(this).create();
                dialogNetSetting = dialog;
                break;
            case DIALOG_SELECT_ELECTRIC:
                // Screen rotation is locked only while the battery dialog is open; removeAllDialog
                // releases it.
                setScreenOrientationEnable(false);
                
                electricLimit = mUserInfoPref.getAutoBackupSettingInfo()
                        .getElectricLimit();
                // Example: a stored limit of 50 checks row 2.
                switch (electricLimit) {
                    case ELECTRIC_LIMIT_15:
                        electricItem = ELECTRIC_LIMIT_ITEM_0;
                        break;

                    case ELECTRIC_LIMIT_30:
                        electricItem = ELECTRIC_LIMIT_ITEM_1;
                        break;
                        
                    case ELECTRIC_LIMIT_50:
                          electricItem = ELECTRIC_LIMIT_ITEM_2;
                          break;

                    case ELECTRIC_LIMIT_80:
                        electricItem = ELECTRIC_LIMIT_ITEM_3;
                        break;
                    
                    case ELECTRIC_LIMIT_110:
                        electricItem = ELECTRIC_LIMIT_ITEM_4;
                        break;

                    default:
                        electricItem = -1;
                        break;
                }
                
                dialog = new NornevikAlertDialogBuilder(this).setTitle(R.string.dialog_setting_electric_limit)
                        .setSingleChoiceItems(R.array.kb_electric_limit_type, electricItem, this)
                        .setNegativeButton(R.string.btn_cancel, this).setOnCancelListener(this).create();
                dialogSelectElectric = dialog;
                break;
        }

        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.actionbar_checkbox:
                refreshActionBarCheckbox(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the stored code to a summary string; an unknown code leaves the previous summary in
     * place.
     */
    private void refershNetSetting() {
        int netLimitMode = mUserInfoPref.getAutoBackupSettingInfo().getNetLimit();
        switch (netLimitMode) {
            case NET_LIMIT_WIFI:
                prefNetwork.setSummary(R.string.net_wifi);
                break;

            case NET_LIMIT_3G_WIFI:
                prefNetwork.setSummary(R.string.net_wifi_and_3g);
                break;

            case 2:
                prefNetwork.setSummary(R.string.net_wifi_and_gprs);
                break;

            case 3:
                prefNetwork.setSummary(R.string.net_all);
                break;

            default:
                break;
        }
    }

    /**
     * Example: 30 gives the general summary formatted with "30%", while 110 uses the separate
     * summary string without a number.
     */
    private void refreshElectricSetting() {
        int sElectricLimit = mUserInfoPref.getAutoBackupSettingInfo()
                .getElectricLimit();
        if (sElectricLimit == ELECTRIC_LIMIT_110) {
            String formatInfo = getString(R.string.setting_autobackup_electric_setting_only_electric_summary);
            prefElectric.setSummary(formatInfo);
		} else {
			String formatInfo = getString(R.string.setting_autobackup_electric_setting_summary);
			prefElectric.setSummary(String.format(formatInfo, sElectricLimit + "%"));
		}
    }

    private void refreshActionBarCheckbox(boolean check) {
        if (check) {
            AutoUploadUtil.openAutoBackup(false);
        } else {
            AutoUploadUtil.closeAutoBackup();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        removeAllDialog();

        if (dialog == dialogNetSetting) {
            Statistices.getInstance().nornevikUIActions("E2056", "P202", "V2045"); //网络设置点击事件
            switch (which) {
                case 0:
                    netLimitMode = NET_LIMIT_WIFI;
                    break;
                case 1:
                    netLimitMode = NET_LIMIT_3G_WIFI;
                    break;
                default:
                    break;
            }
            mUserInfoPref.getAutoBackupSettingInfo().setNetLimit(netLimitMode);
            mUserInfoPref.save();
            refershNetSetting();
          
            // If the new network limit is no longer met, the running upload is stopped.
            if (!AutoUploadUtil.getInstance().netIsEnough()) {
                AutoUploadManager.getInstance().stopUpload();
            }
            
            //刷新自动上传
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
            }
        } else if (dialog == dialogSelectElectric) {
            Statistices.getInstance().nornevikUIActions("E2055", "P202", "V2045"); //电量设置点击事件
            // Example: row 3 stores 80; a which outside 0 to 4 keeps the value read when the
            // dialog was built.
            switch (which) {
                case ELECTRIC_LIMIT_ITEM_0:
                    electricLimit = ELECTRIC_LIMIT_15;
                    break;
                case ELECTRIC_LIMIT_ITEM_1:
                    electricLimit = ELECTRIC_LIMIT_30;
                    break;
                case ELECTRIC_LIMIT_ITEM_2:
                    electricLimit = ELECTRIC_LIMIT_50;
                    break;
                case ELECTRIC_LIMIT_ITEM_3:
                    electricLimit = ELECTRIC_LIMIT_80;
                    break;
                case ELECTRIC_LIMIT_ITEM_4:
                    electricLimit = ELECTRIC_LIMIT_110;
                    break;  
                default:
                    break;
            }

            mUserInfoPref.getAutoBackupSettingInfo().setElectricLimit(electricLimit);
            mUserInfoPref.save();
            refreshElectricSetting();
            
            // Same pattern as the network branch, checked against the new battery threshold.
            if (!AutoUploadUtil.getInstance().electricIsEnough()) {
                AutoUploadManager.getInstance().stopUpload();
            }
            
            //刷新自动上传
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                NornevikServiceManager.getInstance().getNornevikService().autoUploadCommand(false);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        removeAllDialog();
    }

    private void removeAllDialog() {
        setScreenOrientationEnable(true);
        removeDialog(DIALOG_NET_SETTING);
        removeDialog(DIALOG_SELECT_ELECTRIC);
    }

    /**
     * Called with false when the battery dialog is built and with true whenever the dialogs are
     * removed.
     */
    private void setScreenOrientationEnable(boolean enable) {
        if (enable) {
            UiUtilities.lockScreenRotation(0, this);
        } else {
            UiUtilities.lockScreenRotation(1, this);
        }
    }

    /**
     * Progress 100 posts the summary refresh through mMainHandler and closes the progress dialog.
     * A non-null error at any other progress only closes the dialog. Any other call leaves the
     * dialog showing.
     */
    class MyNornevikListener extends NornevikListener {

        @Override
        public void setPhotoPathCallBack(MessagingException result, int progress) {
            if (progress == 100) {
                mMainHandler.sendEmptyMessage(MSG_UPDATE_AUTO_DIR);
                dismissProgressDialog();
            } else if (result != null) {
                dismissProgressDialog();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return false;
        }

        switch (msg.what) {
            case MSG_UPDATE_AUTO_DIR:
                Statistices.getInstance().nornevikUIActions("E2057", "P202", "V2045"); //自动上传目录设置事件
                prefUploadDir.setSummary(mUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir());
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_switch) {
            if (!isOpenAutoUpload) {
            	AutoUploadUtil.openAutoBackup(false);
                mBtnSwitch.setBackgroundResource(R.drawable.kb_switch_open);
            } else {
                AutoUploadUtil.closeAutoBackup();
                mBtnSwitch.setBackgroundResource(R.drawable.kb_switch_close);
            }
            
            isOpenAutoUpload = mUserInfoPref.getAutoBackupSettingInfo().isOpenAutoBackup();
            prefElectric.setEnabled(isOpenAutoUpload);
            prefNetwork.setEnabled(isOpenAutoUpload);
            prefUploadDir.setEnabled(isOpenAutoUpload);
        }
    }
}
