package com.nornevik.lib.uploadtask.auto;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.AutoBackupSettingInfo;

/**
 * The rules of the automatic photo upload, from the user's settings (AutoBackupSettingInfo) and
 * the phone's network and battery. wp's AutoUploadUtil adds the switches on top.
 */
public class AutoBackupUtil {

	private static AutoBackupUtil mInstance;

	protected AutoBackupUtil() {
	}

	public static synchronized AutoBackupUtil getInstance() {
		if (mInstance == null) {
			mInstance = new AutoBackupUtil();
		}
		return mInstance;
	}

	/**
	 * The user turned the automatic upload on and the server has not turned it off.
	 */
	public boolean isOpenAutoBackup() {
		AutoBackupSettingInfo settings = settings();
		return settings.isOpenAutoBackup() && !settings.getServerCloseAutoBackup();
	}

	/**
	 * The automatic upload is on and its state is shown in the notification bar.
	 */
	public boolean isOpenNotifyAutoBackup() {
		return isOpenAutoBackup() && settings().isNotifyBackup();
	}

	/**
	 * The network allows uploading: Wi-Fi, or any network unless the user chose Wi-Fi only.
	 */
	public boolean netIsEnough() {
		NetworkStatus status = AppInitializer.getInstance().getNetworkStatus();
		if (settings().getNetLimit() == AutoBackupSettingInfo.NET_LIMIT_WIFI) {
			return status.isWiFiConnected();
		}
		return status.isConnected();
	}

	/**
	 * The phone is charging, or its battery is at the user's limit and the server's.
	 */
	public boolean electricIsEnough() {
		return NorneVikApp.mIsBattery || batteryIsEnough();
	}

	/**
	 * The battery level alone is enough. A limit of 110 is never reached: only charging allows
	 * the upload then.
	 */
	boolean batteryIsEnough() {
		AutoBackupSettingInfo settings = settings();
		return NorneVikApp.mCurrentBattery >= Math.max(settings.getElectricLimit(),
				settings.getServerElectricLimit());
	}

	/**
	 * The user's settings, loaded if they were not yet.
	 */
	private AutoBackupSettingInfo settings() {
		return AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo();
	}
}
