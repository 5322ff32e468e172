/*
 * Bound service that, for a logged-in user, arms a repeating wakeup alarm whose intents come back
 * into onStartCommand and drive timed auto login, auto upload and push-message loading; while
 * armed it also keeps content observers registered. Background work goes through executeTask,
 * inherited from the base service. NornevikBindService binds it and calls startupTask, and
 * unbinding cancels the alarm and observers and stops the service. Plain logout, session-invalid
 * logout and upgrade share one private routine that clears user state, unbinds and reroutes the
 * UI.
 */
package com.nornevik.wp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.contentobserver.FavoritesObserver;
import com.nornevik.lib.contentobserver.MediaObserver;
import com.nornevik.lib.contentobserver.MessageBoxObserver;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Favorites;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.pushmessage.PushMessage;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.Main;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter.FileInfo;
import com.nornevik.wp.backup.RecordBackupManager;
import com.nornevik.wp.backup.RecordObserver;
import com.nornevik.wp.backup.SmsBackupController;
import com.nornevik.wp.backup.SmsObserver;
import com.nornevik.wp.listener.LogoutListener;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.BackgroundNotificationAlarm;
import com.nornevik.wp.util.ExitAppUtil;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.ContactSyncInitiator;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import java.io.File;
import java.util.ArrayList;

public class NornevikService extends
		com.nornevik.lib.service.NornevikService {
	private static final String TAG = "NornevikService";

	// extra value
	private static final String EXTRA_KEY_NORNEVIK = "extra_nornevik";
	/**
	 * Stored under EXTRA_KEY_NORNEVIK by getAlarmIntent; it is the only value onStartCommand
	 * reacts to.
	 */
	private static final int EXTRA_VALUE_ALARM = 1001;
	
	// binder
	private final IBinder mBinder = new LocalBinder();
	
	// alarm
	private final NornevikAlarm mNornevikAlarm = new NornevikAlarm();
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.info(TAG, "NornevikService");
		

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.info(TAG, "onStartCommand");
		// A null intent, a missing extra or any other value (the default -1 included) goes
		// straight to the base class with nothing queued.
		if (intent != null && intent.hasExtra(EXTRA_KEY_NORNEVIK)) {
			int saction = intent.getIntExtra(EXTRA_KEY_NORNEVIK, -1);
			switch (saction) {
			case EXTRA_VALUE_ALARM:
				// Queued off the calling thread; startCommand then decides which timed jobs are
				// due.
				executeTask(new Runnable() {

					@Override
					public void run() {
						mNornevikAlarm.startCommand();
					}
				});
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called by NornevikBindService once the connection is made. Only a logged-in user whose
	 * upgrade type is not 2 gets an auto-backup notice (if auto backup is on), the repeating alarm
	 * with its observers, and a cancel of BackgroundNotificationAlarm, which logout arms again.
	 */
	public void startupTask() {
		if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo()
				.isLogin()
				&& AppInitializer.getInstance().getUserInfoPreference()
						.getUserInfo().getUpgradeType() != 2)
 {
			if (AutoBackupUtil.getInstance().isOpenAutoBackup()) {
				AutoUploadUtil.notifyAutoBackup();
			}
			mNornevikAlarm.setAlarm();
			BackgroundNotificationAlarm.cancelAlarm(NorneVikApp.getInstance()
					.getBaseContext());
		}
	}

	/**
	 * Rows are built on a worker thread, so the caller must not change the list afterwards. Only
	 * entries with fileType 0 become Favorites, each with its parent path cut from filePath and
	 * status 2. An empty or fully filtered list still reaches insertFavoritesFile as an empty
	 * list.
	 */
	public void insertFavorites(final ArrayList<FileInfo> files) {
		executeTask(new Runnable() {

			@Override
			public void run() {
				ArrayList<Favorites> sfavorites = new ArrayList<NornevikContent.Favorites>();
				Favorites favorite;
				String parentPath;
				for (FileInfo fileInfo : files) {
					if (fileInfo.fileType == 0) {
						favorite = new Favorites();
						favorite.gcid = fileInfo.gcid;
						favorite.fileName = fileInfo.fileName;
						parentPath = Common
								.getParentPathFromPath(fileInfo.filePath);
						favorite.parentPath = parentPath;
						favorite.hostId = fileInfo.hostId;
						favorite.nodeId = fileInfo.nodeId;
						favorite.dateTime = fileInfo.modifiedDate;
						favorite.fileSize = fileInfo.fileSize;
						favorite.status = 2;
						sfavorites.add(favorite);
					}
				}
				FavoritesManager.getInstance().insertFavoritesFile(sfavorites);
			}
		});

	}

	public void onDestroy() {
		Log.info(TAG, "kanboxservice ondestroy");
		super.onDestroy();
	}

	public void logout(LogoutListener listener) {
		logout(listener, false, false, false);
	}

	public void logout(boolean sessionInvalid, boolean clearLocalData) {
		logout(null, sessionInvalid, clearLocalData, false);
	}

	/**
	 * Because action feeds both the upgrade and the restart flag, upgrade(false) behaves exactly
	 * like logout(null, false, false); only upgrade(true) skips the credential clearing and
	 * relaunches MainActivity.
	 */
	public void upgrade(boolean action) {
		logout(null, false, false, action);
	}

	/**
	 * logoutStart runs synchronously on the caller's thread before the work is queued. Everything
	 * else runs inside one queued task, and logoutDone is posted back only at its end.
	 */
	@SuppressWarnings("deprecation")
	private void logout(final LogoutListener listener,
			final boolean sessionInvalid, final boolean clearLocalData, final boolean action) {
		if (listener != null) {
			listener.logoutStart();
		}
		executeTask(new Runnable() {

			@Override
			public void run() {
				final LogoutListener sListener = listener;
				final Context mContext = Nornevik.getInstance()
						.getApplicationContext();
				final boolean mSessionInvalid = sessionInvalid;
				final boolean mClearLocalData = clearLocalData;
				final boolean mUpgrade =  action;
				final boolean mAction = action;

				UserInfoPreference sUserInfoPre = AppInitializer.getInstance()
						.getUserInfoPreference();
				// Read before the user info is cleared, since saveDB and the local-data deletion
				// further down need the directory of the user being logged out.
				String sUserDir = sUserInfoPre.getUserInfo().getUserDir();

				ExitAppUtil.getInstance().stopRunningTask();


				// Full logout only: clears the stored user, settings, backup and token records,
				// turns off contact auto sync, blanks the saved server URL and access token, and
				// disables the lock screen.
				if (!mUpgrade) {
					Log.info("KanboxServicelogout+++++++++++++++++++++++++++++",
							"logout");
					sUserInfoPre.getUserInfo().logout();
					sUserInfoPre.getUserSettingInfo().logout();
					sUserInfoPre.getAutoBackupSettingInfo().logout();
					sUserInfoPre.getHawanaReturnedTokenInfo().logout();
					sUserInfoPre.getAutoBackupContactSettingInfo().logout();
					sUserInfoPre.save();
					ContactsSyncUtils.setAutoSyncContacts(NorneVikApp
							.getInstance().getBaseContext(), false, null);

					NornevikPreference nornevikPre = AppInitializer.getInstance()
							.getNornevikPreference();
					nornevikPre.saveStringKey(
							"samsungApiServerUrl", "");
					nornevikPre.saveStringKey(
							"samsungAccessToken", "");
					nornevikPre.commit();

					Log.info("KanboxServicelogout+++++++++++++++++++++++++++++",
							"logoutUid = "
									+ sUserInfoPre.getUserInfo().getUid()
									+ "ssi="
									+ sUserInfoPre.getUserInfo().getSid());

					LockScreen.getInstance().enabledLockScreen(false);

				}

				ContactsSyncUtils.initContactSync(NornevikService.this
						.getApplicationContext());
				SmsBackupController.getInstance().onDestroy();
				// Unbinding leads to onUnbind once no client stays bound, which cancels the alarm
				// and observers and calls stopSelf; the rest of this task keeps running.
				NornevikBindService.getInstance().unBindService();

				// Re-arms the alarm that startupTask cancels on the next successful bind.
				BackgroundNotificationAlarm.setAlarm(
						4, NorneVikApp
								.getInstance().getBaseContext());

				NornevikNotificationManager.getInstance().logout();
				if (!mUpgrade) {
					NornevikProvider
							.saveDB(Nornevik.getInstance()
									.getApplicationContext(), sUserDir);
					NornevikConfiguration.getInstance(
							Nornevik.getInstance().getApplicationContext())
							.savePref();
				}
				// Session-invalid logout while the app is in front: toast, restart Main with
				// CLEAR_TOP and NEW_TASK (NEW_TASK is required because mContext is the application
				// context), then finish the tracked activities. The background case is handled
				// separately further down, with its own foreground check.
				if (!mUpgrade && mSessionInvalid  
						&& Common.isAppRunningOnForeground(Nornevik.getInstance()
								.getApplicationContext())) {
					Nornevik.getInstance().getNornevikHandler()
							.sendToastMsg(R.string.session_invalid);

					Intent sIntent = new Intent(mContext, Main.class);
					sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(sIntent);
					ActivityMonitor.getInstance().finishActivity();
				}
				// Camera backup is switched off on every path, upgrade included.
				AppInitializer.getInstance().getNornevikPreference()
						.setCameraBackup(false);

			
				// Both flags equal action, so this runs only for upgrade(true).
				if ( mAction && mUpgrade) {
					Log.error(TAG, "logout========2222222==");
					Nornevik.FristRun = true;
					ActivityMonitor.getInstance().finishActivity();
					MainActivity.actionMainActivity(mContext);
				}
			
				if (!mUpgrade &&  mSessionInvalid
						&& !Common.isAppRunningOnForeground(Nornevik.getInstance()
										.getApplicationContext())) {
					ActivityMonitor.getInstance().finishActivity();
				}

				// With clearLocalData the user's tree is removed, e.g. sUserDir "abc" deletes
				// PATH_DIR_ROOT + "/abc", and the DB tables are cleared. The user-info file is
				// deleted whenever this branch runs.
				if (!mUpgrade &&  Common.isSDCardAvailable()) {
					if (mClearLocalData) {
						String localDataPath = Const.PATH_DIR_ROOT
								+ "/" + sUserDir;
						Common.deleteDirectory(new File(localDataPath));
						NornevikProvider.clearDBTable(mContext);
					}
					File file = new File(Const.PATH_FILE_USERINFO);
					if (file.exists()) {
						file.delete();
					}
				}
				// The listener is null for both logout(boolean, boolean) and upgrade, so only
				// logout(LogoutListener) gets logoutDone.
				if (sListener != null) {
					// On the main thread, where the caller shows and ends its screens.
					Nornevik.getInstance().getNornevikHandler().post(new Runnable() {
						@Override
						public void run() {
							sListener.logoutDone();
						}
					});
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Cancelling the alarm is queued while stopSelf runs at once, so the service does not outlive
	 * its last binding.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		
		executeTask(new Runnable() {
			
			@Override
			public void run() {
				mNornevikAlarm.cancelAlarm();
			}
		});
		stopSelf();
		
		return super.onUnbind(intent);
	}
	
	/**
	 * NornevikBindService checks for this type to reach the service without IPC.
	 */
	class LocalBinder extends Binder {
		public NornevikService getService() {
			return NornevikService.this;
		}
	}

	/**
	 * backup phone record
	 */
	public void backupCallRecord() {
		// Connectivity is checked when the task runs; if offline, nothing is queued and nothing
		// retries.
		executeTask(new Runnable() {

			@Override
			public void run() {
				if (NetworkStatus.getInstance(getApplicationContext())
						.isConnected())
					RecordBackupManager.getInstance().addBackupTask();
			}
		});
	}
	
	/**
	 * 
	 * Periodic alarm driving auto login and auto upload
	 *
	 */
	class NornevikAlarm {
		
		/**
		 * 43,200,000 ms is 12 hours between auto-login broadcasts.
		 */
		private static final long AUTOLOGIN_TIME = 43200000L;

		/**
		 * 1,800,000 ms is 30 minutes; also the alarm repeat interval, so upload can be due on most
		 * firings.
		 */
		private static final long AUTOUPLOAD_TIME = 1800000L;

		/**
		 * 12 hours between push-message loads.
		 */
		private static final long PUSHMESSAGE_TIME = 43200000L;
		
		
		/**
		 * Starting at 0 means the first alarm after creation or resetParameter runs all three
		 * jobs, because the current time minus 0 exceeds every interval.
		 */
		private long mLastAutoLoginTime = 0;

		private long mLastAutoUploadTime = 0;

		private long mLastPushMessageTime = 0;
		
		
		/**
		 * The same component and extra on every call, with request code 0, make setAlarm and
		 * cancelAlarm resolve the same PendingIntent, so the cancel matches the armed alarm.
		 */
		Intent getAlarmIntent() {
			Intent intent = new Intent(
					Nornevik.getInstance().getApplicationContext(),
					NornevikService.class);
			intent.putExtra(NornevikService.EXTRA_KEY_NORNEVIK,
					NornevikService.EXTRA_VALUE_ALARM);
			return intent;
		}
		
		
		
		/**
		 * Does nothing unless logged in. The first fire is 60,000 ms (one minute) from now, then
		 * one every AUTOUPLOAD_TIME, and RTC_WAKEUP wakes the device. Each observer registered
		 * here is unregistered in cancelAlarm.
		 */
		public void setAlarm() {

			if (AppInitializer.getInstance().getUserInfoPreference()
					.getUserInfo().isLogin()) {
				Context sContext = Nornevik.getInstance()
						.getApplicationContext();
				AlarmManager am = (AlarmManager) sContext
						.getSystemService(Context.ALARM_SERVICE);
				PendingIntent spendingIntent = PendingIntent.getService(
						sContext, 0, getAlarmIntent(),
						PendingIntent.FLAG_UPDATE_CURRENT);
				am.setRepeating(AlarmManager.RTC_WAKEUP, System
						.currentTimeMillis()
						+ 60000L,
						AUTOUPLOAD_TIME, spendingIntent);
				MediaObserver.register(sContext);
				MessageBoxObserver.register(sContext);
				FavoritesObserver.register(sContext);
				SmsObserver.getInstance().startObserving();
				RecordObserver.getInstance().startObserving();
				ContactSyncInitiator.getInstance(sContext).registerMonitor();
			}
		}

		/**
		 * Runs without a login check and resets the timestamps, so the next setAlarm starts with
		 * all jobs due.
		 */
		public void cancelAlarm() {
			Context sContext = Nornevik.getInstance()
					.getApplicationContext();
			AlarmManager am = (AlarmManager) sContext
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent sautouploadRefresh = PendingIntent.getService(sContext,
					0, getAlarmIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sautouploadRefresh);
			MediaObserver.unregister(sContext);
			MessageBoxObserver.unregister(sContext);
			FavoritesObserver.unRegister(sContext);
			RecordObserver.getInstance().stopObserving();
			SmsObserver.getInstance().stopObserving();
			ContactSyncInitiator.getInstance(sContext).unregisterMonitor();
			
			resetParameter();
			
		}

		private void resetParameter() {
			mLastAutoLoginTime = 0;
			mLastAutoUploadTime = 0;
			mLastPushMessageTime = 0;
		}
		
		/**
		 * Runs on a worker for each alarm intent. A job runs only when strictly more than its
		 * interval has passed since it was last queued. Example: login queued at T is skipped by
		 * an alarm at T+6h and runs again on the first alarm after T+12h. Timestamps are set when
		 * a job is queued, not when it completes, and live only in memory.
		 */
		public void startCommand() {
			long sCurrentTime = System.currentTimeMillis();

			if (sCurrentTime - mLastAutoLoginTime > AUTOLOGIN_TIME) {
				autoLogin();
				mLastAutoLoginTime = sCurrentTime;
			}
			if (sCurrentTime - mLastAutoUploadTime > AUTOUPLOAD_TIME) {
				autoUpload();
				mLastAutoUploadTime = sCurrentTime;
			}
			if (sCurrentTime - mLastPushMessageTime > PUSHMESSAGE_TIME) {
				loadPushMessage();
				mLastPushMessageTime = sCurrentTime;
			}
		}
		
		/**
		 * Connectivity is checked inside the task; if offline the load is skipped, but
		 * startCommand has already stamped the time, so the next try waits another 12 hours.
		 */
		private void loadPushMessage() {
			executeTask(new Runnable() {

				@Override
				public void run() {
					if (AppInitializer.getInstance().getNetworkStatus()
							.isConnected()) {
						PushMessage sPushMessage = new PushMessage();
						sPushMessage.loadMessage();

					}
				}
			});
		}
		
		/**
		 * Unlike the other two jobs, this calls autoUploadCommand(false) directly on the alarm's
		 * worker thread.
		 */
		private void autoUpload() {
			if (AutoBackupUtil.getInstance().isOpenAutoBackup()) {
				autoUploadCommand(false);
			}
		}
		
		/**
		 * When the network is up, broadcasts a background access-token request to a fixed package,
		 * with the client credentials, this package name and the extra fields wanted. The reply is
		 * not handled in this method.
		 */
		private void autoLogin() {
			executeTask(new Runnable() {
				
				@Override
				public void run() {
					if (Common.checkNetWorkState()) {
						String packageName = getPackageName();
						String[] additional = { "user_id",
								"birthday",
								"email_id",
								"mcc",
								
								"server_url",
								"api_server_url",
								"auth_server_url",
								
								"cc" };

						String expiredAccessToken  = AppInitializer
								.getInstance().getNornevikPreference()
								.loadStringKey(
										"samsungAccessToken",
										null);
						
						Intent intent = new Intent("com.msc.action.ACCESSTOKEN_V02_REQUEST");
						intent.setPackage("com.osp.app.signin");
						intent.putExtra("client_id",
								com.nornevik.wp.util.Common.getSamsungClientId());
						intent.putExtra(
								"client_secret",
								com.nornevik.wp.util.Common.getSamsungClientSecret());
						intent.putExtra("mypackage",
								packageName);
						intent.putExtra("OSP_VER",
								"OSP_02");
						intent.putExtra("MODE",
								"BACKGROUND");
						
						intent.putExtra("additional", additional);
						// isEmpty covers both the null default and the blank value that logout
						// writes, so no expired token is sent after a logout.
						if (!TextUtils.isEmpty(expiredAccessToken )) {
							intent.putExtra("expired_access_token", expiredAccessToken );
						}
						
						sendBroadcast(intent);

						Log.info("loginaccesstoken", "sendbroadcast");
					} 
				}
			});
			
		}
		
		private void checkVipExpire() {
			UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference()
					.getUserInfo();
			if (sUserInfo.mIsVip) {
				final int[] sExpireNotifyTime = new int[] { 
						30, 20, 15, 10, 5, 4, 3, 2, 1 
						};
				int expireDay = sUserInfo.getVipExpireDay();
				int expireDayHint = sUserInfo.mexprieDayHint;
				for (int i : sExpireNotifyTime) {
					if (expireDay == i) {
						if (expireDayHint == i) {
							break;
						} else {
							sUserInfo.mexprieDayHint = i;
							NornevikNotificationManager.getInstance().notifyVipExpire();
							AppInitializer.getInstance().getUserInfoPreference().save();
						}
					
					}
				}
				
			}
		}
	
	}

}
