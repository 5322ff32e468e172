/*
 * Keeps contacts synced with the cloud by starting SyncContactsService on two triggers: a content
 * observer on the contacts provider and a repeating alarm. One shared instance comes from
 * getInstance, which also refreshes the stored application context. registerMonitor needs that
 * context already set. unregisterMonitor removes the observer, any pending delayed sync and the
 * alarm. The observer's handler merges a burst of contact changes into a single service start
 * after a fixed delay.
 */
package com.samsung.multidevicecloud.contactssync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.service.SyncContactsService;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

public class ContactSyncInitiator {
	// Time window for detecting rapid contact changes.
	private static final long DETECT_CALLS_TIME_THRESHOLD = 1000;
	//Delay 60s(60000) to sync again, after contacts changed.
	private static final long SCHEDULE_SYNC_TIME_DELY = 60 * 1000;
	//Alarm schedule sync interval in 12 hours(43200000).
	private static final long ALARM_SCHEDULE_SYNC_INTERVAL = 12 * 60 * 60 * 1000;
	//Contacts sync takt time.
	private static final long CONTACTS_SYNC_TAKT_TIME = 10 * 1000;
	//Monitor contact content observer
	private ContactContentObserver mContactContentObserver;

	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmScheduler;
	private long mLastChangeTime;
	private ContentResolver mContentResolver;
	/**
	 * Set to true at the end of registerMonitor and to false by unregisterMonitor, and read
	 * through hasInit.
	 */
	private boolean mHasInit = false;

	private static ContactSyncInitiator sInstance;
	private Context mContext;

	/**
	 * The observer gets a null handler, so onChange arrives on a binder thread. Its own Handler
	 * binds to the Looper of the thread that first calls getInstance, so that thread needs a
	 * Looper or construction throws.
	 */
	private ContactSyncInitiator() {
		mContactContentObserver = new ContactContentObserver(null);
	}

	public static synchronized ContactSyncInitiator getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ContactSyncInitiator();
		}
		// This runs on every call, so the stored context is replaced by the latest caller's
		// application context.
		sInstance.setContext(context);
		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		// Keeping the application context stops the long-lived singleton from holding an activity
		// or service context.
		mContext = context.getApplicationContext();
	}

	/**
	 * Unregistering first lets this be called again without adding the same observer twice or
	 * stacking alarms.
	 */
	public void registerMonitor() {
		//Unregister content provider changes listener
		this.unregisterMonitor();
		mContentResolver = mContext.getContentResolver();
		//Register contact provider changes listener
		mContentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				mContactContentObserver);
		//Set alarm schedule
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(mContext, SyncContactsService.class);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 9521 for this
		// service, so the newest one is the one unregisterMonitor cancels.
		mAlarmScheduler = PendingIntent.getService(mContext, 9521,
				alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// A trigger time of 0 on the elapsed-realtime clock has already passed, so the first alarm
		// fires soon after registering and then about every 12 hours, waking the device if needed.
		mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
				ALARM_SCHEDULE_SYNC_INTERVAL, mAlarmScheduler);

		// Looks up the default phone account off the calling thread. Any exception is only logged,
		// and registration does not wait for the lookup.
		new Thread() {

			@Override
			public void run() {
				try {
					ContactsSyncUtils.getDefaultPhoneAccount(mContext);
				} catch (Exception e) {
					Log.error(e.toString());
				}
			}

		}.start();

		mHasInit = true;
	}
	
	public void unregisterMonitor() {
		if (mContentResolver != null) {
			mContentResolver.unregisterContentObserver(mContactContentObserver);
		}
		// Drops a sync still waiting in the delay window, so no service start follows
		// unregistering.
		mContactContentObserver.mHandler.removeMessages(ContactContentObserver.HANDLER_SYNC);
		if (mAlarmManager != null) {
			// registerMonitor assigns mAlarmScheduler together with mAlarmManager, so the alarm
			// being cancelled is the one it set.
			mAlarmManager.cancel(mAlarmScheduler);
		}
		mHasInit = false;
	}

	private class ContactContentObserver extends ContentObserver implements Handler.Callback {
		private static final int HANDLER_SYNC = 1001;
		private Handler mHandler;

		public ContactContentObserver(Handler handler) {
			super(handler);
			mHandler = new Handler(this);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Self changes are ignored. Example: edits at 0s and 30s each reset the timer, so one
			// sync starts at 90s.
			if (!selfChange) {
				// Coalesce rapid changes into a single delayed sync
				mHandler.removeMessages(HANDLER_SYNC);
				mHandler.sendEmptyMessageDelayed(HANDLER_SYNC, SCHEDULE_SYNC_TIME_DELY);
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Starts the service whenever the delay expires; unregisterMonitor removes a pending
			// message.
			mContext.startService(new Intent(mContext, SyncContactsService.class));
			// Returning true marks the message as handled by this callback.
			return true;
		}

	}

	public boolean hasInit() {

		return mHasInit;
	}
}
