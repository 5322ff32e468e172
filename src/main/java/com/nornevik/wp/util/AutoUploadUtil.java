/*
 * Static helpers that each flip one backup switch in the user preference, save it, and then push
 * the change to the component that acts on it: the upload service and manager, system contact
 * sync, the SMS backup controller, a call-record broadcast with the bound service, or the
 * status-bar notification. notifyAutoBackup is the shared step that rebuilds the upload
 * notification from AutoUploadManager's status and AutoUploadEntity's counters. It is a no-op
 * unless the inherited notify-backup flag is on. In every setter the preference is saved before
 * the side effect runs.
 */
package com.nornevik.wp.util;

import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.backup.SmsBackupController;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.service.NornevikBindService;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

/**
 * getInstance() in notifyAutoBackup is not declared in this class, so it resolves through
 * AutoBackupUtil.
 */
public class AutoUploadUtil extends AutoBackupUtil {

	/**
	 * 打开自动上传开关
	 */
	public static void openAutoBackup(boolean openNotification) {
		// This only ever turns the notify flag on; passing false leaves whatever notify setting
		// was already saved.
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupSettingInfo().setOpenAutoBackup(true);
		if (openNotification) {
			mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(true);
		}
		mUserInfoPref.save();
		// 通知备份
		if (NornevikServiceManager.getInstance().getNornevikService() != null) {
			NornevikServiceManager.getInstance().getNornevikService()
					.autoUploadCommand(false);
		}
		// Runs even when no service was found, and only draws something if the notify flag is on,
		// so openAutoBackup(false) with notifications already off changes nothing visible.
		notifyAutoBackup();
	}

	/**
	 * 关闭自动上传开关
	 */
	public static void closeAutoBackup() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupSettingInfo().setOpenAutoBackup(false);
		mUserInfoPref.save();
		// Turning the switch off also halts any running upload and removes notification 11, the
		// same id closeAutoBackupNotification cancels.
		AutoUploadManager.getInstance().stopUpload();
		NornevikNotificationManager.getInstance().cancel(11);
	}

	/**
	 * 打开联系人自动同步开关
	 */
	public static void openAutoBackupContact(Context context) {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupContactSettingInfo()
				.setOpenAutoBackupContact(true);
		mUserInfoPref.save();
		// The system contact-sync setting is pushed from the saved flag here;
		// updateAutoSyncContact copies in the opposite direction.
		ContactsSyncUtils.setAutoSyncContacts(context, true, null);
	}

	/**
	 * 关闭联系人自动同步开关
	 */
	public static void closeAutoBackupContact(Context context) {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupContactSettingInfo()
				.setOpenAutoBackupContact(false);
		mUserInfoPref.save();
		ContactsSyncUtils.setAutoSyncContacts(context, false, null);
	}

	/**
	 * 打开短信自动同步开关
	 */
	public static void openAutoBackupSms() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupContactSettingInfo()
				.setOpenAutoBackupSms(true);
		mUserInfoPref.save();
		// Enabling queues a backup task on the controller at once rather than waiting for the next
		// trigger.
		SmsBackupController.getInstance().addBackupTask("openAutoBackupSms", -1);
	}
	

	/**
	 * 关闭短信自动同步开关
	 */
	public static void closeAutoBackupSms() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupContactSettingInfo().setOpenAutoBackupSms(
				false);
		mUserInfoPref.save();
		// Disabling tears the controller down through onDestroy instead of only clearing a flag.
		SmsBackupController.getInstance().onDestroy();
	}

	/**
	 * 打开通话记录自动备份开关
	 */
	public static void openAutoBackupCallRecord() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupContactSettingInfo()
				.setOpenAutoBackupCallRecord(true);
		mUserInfoPref.save();
		// The broadcast carries no extras, so the new on/off state reaches listeners only through
		// the preference saved just before; closeAutoBackupCallRecord sends the identical intent.
		Nornevik.getInstance()
				.getBaseContext()
				.sendBroadcast(
						new Intent("com.samsung.intent.action.callrecords_backup_state"));
		// Binds only when no service is held, then asks the service, if held, to back up call records.
		if (NornevikBindService.getInstance().getNornevikService() == null) {
			NornevikBindService.getInstance().bindService();
		}
		if (NornevikBindService.getInstance().getNornevikService() != null) {
			NornevikBindService.getInstance().getNornevikService()
					.backupCallRecord();
		}
	}

	/**
	 * 关闭通话记录自动备份开关
	 */
	public static void closeAutoBackupCallRecord() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupContactSettingInfo()
				.setOpenAutoBackupCallRecord(false);
		mUserInfoPref.save();
		Nornevik.getInstance()
				.getBaseContext()
				.sendBroadcast(
						new Intent("com.samsung.intent.action.callrecords_backup_state"));
	}

	/**
	 * 打开自动备份通知开关
	 */
	public static void openAutoBackupNotification() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(true);
		mUserInfoPref.save();
		// Refreshes the notification right away so it reflects the current upload state without
		// waiting for the next status change.
		notifyAutoBackup();
	}

	/**
	 * 关闭自动备份通知开关
	 */
	public static void closeAutoBackupNotification() {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		mUserInfoPref.getAutoBackupSettingInfo().setNotifyBackup(false);
		mUserInfoPref.save();
		NornevikNotificationManager.getInstance().cancel(11);
	}

	/**
	 * 自动上传状态变化时，刷新通知栏
	 */
	public static void notifyAutoBackup() {
		// Nothing is shown or updated while notifications are off; turning them off is handled by
		// cancelling id 11 elsewhere.
		if (getInstance().isOpenNotifyAutoBackup()) {
			int autoUploadStatus = AutoUploadManager.getInstance()
					.getAutoUploadStatus();
			int totalFileNum = AutoUploadEntity.getInstance()
					.getTatolUploadNumber();
			int unuploadFileNum = AutoUploadEntity.getInstance()
					.getUnUploadNumber();
			long progress = AutoUploadEntity.getInstance()
					.getCurrentUploadTaskProgress();
			// fileSize stays 0 for every status except 2; for status 2 with no current task it
			// becomes 100, otherwise the task's mFileSize, e.g. a task of 2048 bytes passes 2048
			// alongside progress.
			long fileSize = 0;
			// 状态2：正在上传
			if (autoUploadStatus == 2) {
				NornevikContent.AutoUploadTask task = AutoUploadEntity
						.getInstance().getCurrentUploadTask();
				if (task == null) {
					fileSize = 100;
				} else {
					fileSize = task.mFileSize;
				}
			}
			NornevikNotificationManager.getInstance().autoUploadNotification(
					autoUploadStatus, progress, fileSize, totalFileNum,
					unuploadFileNum);
		}
	}

	// 更新自动备份联系人状态
	public static void updateAutoSyncContact(Context context) {
		UserInfoPreference mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		// Reads the system's contact auto-sync state and stores it, keeping the preference in step
		// with changes made outside the app.
		mUserInfoPref.getAutoBackupContactSettingInfo()
				.setOpenAutoBackupContact(
						ContactsSyncUtils.isAutoSyncContacts(context));
		mUserInfoPref.save();
	}

}
