/*
 * Posts and cancels the app's status-bar notifications: backup tips, VIP expiry, unread messages
 * and an ongoing auto-upload entry. A lazily created singleton holds the application context and
 * the system NotificationManager. Each kind of notification uses its own fixed ID, so posting
 * again replaces the earlier one and cancel can target it. The auto-upload path keeps one
 * Notification object and swaps in a freshly filled RemoteViews on every status update. The
 * backup-tips path also stores a counter and a timestamp in preferences and schedules the next
 * alarm.
 */
package com.nornevik.wp.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.Main;
import com.nornevik.wp.activity.AutoUploadActivity;
import com.nornevik.wp.activity.MessageBox;
import com.nornevik.wp.activity.UserInfoDetail;
import com.nornevik.wp.util.BackgroundNotificationAlarm;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

public class NornevikNotificationManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NornevikNotificationManager mNornevikNotificationManager;

    private Context mContext;
    private NotificationManager mNotificationManager;

    private static final String TAG = NornevikNotificationManager.class.getName();


    /**
     * These are the IDs 11 to 14 in sequence. Each kind of notification reuses its own ID, so a
     * new notify replaces the visible entry of the same kind.
     */
    public static final int NOTIFICATION_ID_AUTOUPLOAD = 11;
    public static final int NOTIFICATION_ID_MESSAGEBOX = NOTIFICATION_ID_AUTOUPLOAD + 1;
    public static final int NOTIFICATION_ID_VIP_EXPIRE = NOTIFICATION_ID_MESSAGEBOX + 1;
    public static final int NOTIFICATION_ID_BACK_UP_TIPS = NOTIFICATION_ID_VIP_EXPIRE + 1;


	/**
	 * Built once by createAutoBackup and reused; only its contentView changes between updates.
	 */
	private Notification notificationAutoBackup;

    public static NornevikNotificationManager getInstance(){
        if(mNornevikNotificationManager == null){
            mNornevikNotificationManager = new NornevikNotificationManager();
        }
        return mNornevikNotificationManager;

    }

    /**
     * Uses the application context, so the singleton holds no reference to an Activity.
     */
    private NornevikNotificationManager() {
        mContext = Nornevik.getInstance().getApplicationContext();
        if(mNotificationManager == null){
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

    }

    /**
     * Clears the auto-upload, message-box and VIP-expiry notifications. It does nothing if the
     * system service could not be obtained.
     */
    public void logout() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID_AUTOUPLOAD);
            mNotificationManager.cancel(NOTIFICATION_ID_MESSAGEBOX);
            mNotificationManager.cancel(NOTIFICATION_ID_VIP_EXPIRE);
        }
    }

	public void cancel(int id) {
		if (mNotificationManager != null) {
            mNotificationManager.cancel(id);
        }
	}


    /**
     * Alternates between a backup-reminder and a free-space notification, driven by a counter. The
     * reminder is shown when isBackup%4 is 1 and isBackup/4 is even; the first test is a special
     * case of the second. The counter is then stored as isBackup + 4, so successive calls starting
     * at 1 go 1 (reminder), 5 (free space), 9 (reminder), 13 (free space). A value whose remainder
     * by 4 is not 1 always gets the free-space text.
     */
    public void notifyNornevikBackupTips(int isBackup) {
         boolean isShowBackup = false;
	     int image_count = 0;
         if(isBackup/4 == 0 && (isBackup%4 == 1)){
            isShowBackup = true;
         }else if( (isBackup%4 == 1) && (isBackup/4)%2 ==0){
            isShowBackup = true;
         }else{
               isShowBackup = false;
         }

        if(isShowBackup){
			// Fills the current image count into the reminder text.
			image_count = Common.getImageMediaCount();
			String mNornevikInfoTitle = mContext.getString(R.string.notification_title_back_up_image_contact);
			String mNornevikInfoString = mContext.getString(R.string.notification_prompt_back_up_image_contact,image_count);
			// Tapping either variant opens Main. Both variants post under the same ID, so the
			// newer tip replaces the older one.
			Intent resultIntent = new Intent(mContext, Main.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.kb_ic_notification_message)
				.setContentTitle(mNornevikInfoTitle).setContentText(mNornevikInfoString).setAutoCancel(true).setContentIntent(resultPendingIntent);
			mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID_BACK_UP_TIPS, mBuilder.build());
        }else{
			String mNornevikInfoTitle = mContext.getString(R.string.notification_title_free_space);
			String mNornevikInfoString = mContext.getString(R.string.notification_prompt_2T_free_space);
			BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kb_ic_notification_message);
			Intent resultIntent = new Intent(mContext, Main.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.kb_ic_notification_message)
				.setContentTitle(mNornevikInfoTitle).setContentText(mNornevikInfoString).setAutoCancel(true).setContentIntent(resultPendingIntent);
			mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID_BACK_UP_TIPS, mBuilder.build());
        }
		// Advances the counter, records the time of this notification, saves the preferences and
		// schedules the next background alarm.
		AppInitializer.getInstance().getNornevikPreference().setNornevikBackup(isBackup + 4);
		AppInitializer.getInstance().getNornevikPreference().setLastNotifyCation(System.currentTimeMillis());
		NornevikPreference.getInstance(mContext).save();
		BackgroundNotificationAlarm.setAlarm(4,NorneVikApp.getInstance().getBaseContext());
   }


   /**
    * Tapping opens UserInfoDetail, and auto-cancel removes the entry once it is tapped.
    */
   public void notifyVipExpire() {
        String title = mContext.getString(R.string.notification_title_vip_expire);
        String info = mContext.getString(R.string.notification_prompt_vip_expire);
        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kb_ic_notification_message);
        Intent resultIntent = new Intent(mContext, UserInfoDetail.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.kb_ic_notification_message)
            .setContentTitle(title).setContentText(info).setAutoCancel(true).setContentIntent(resultPendingIntent);

        mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFICATION_ID_VIP_EXPIRE, mBuilder.build());
    }

    
    
    /**
     * A null list leaves the notification untouched, and an empty list removes it. A single
     * message shows its own title and twotitle. Several messages show a count-formatted title with
     * a generic second line; for example, 3 messages fills 3 into kb_notification_message_title.
     * Tapping opens MessageBox.
     */
    public void notifyMessage(ArrayList<NornevikContent.Message> message) {
        if (message != null) {
            if (message.size() == 0) {
                cancel(NOTIFICATION_ID_MESSAGEBOX);
            } else {
                String tile = message.size() == 1 ? message.get(0).title : String.format(mContext.getString(R.string.kb_notification_message_title), message.size());
                String info = message.size() == 1 ? message.get(0).twotitle : mContext.getString(R.string.kb_notification_message_towtitle);
                String tickerText = mContext.getString(R.string.push_message_title);
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kb_ic_notification_message);
                Intent resultIntent = new Intent(mContext, MessageBox.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.kb_ic_notification_message)
                        .setTicker(tickerText).setContentTitle(tile).setContentText(info).setAutoCancel(true).setContentIntent(resultPendingIntent);
                mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(NOTIFICATION_ID_MESSAGEBOX, mBuilder.build());
            }
        }
    }

    /**
     * Does nothing unless the auto-backup notification setting is on. Status 1 means scanning, 2
     * uploading, 3 space full, and any other value shows the idle summary. The matching helper
     * fills a new RemoteViews, which replaces contentView. The shared notification is then posted
     * again under NOTIFICATION_ID_AUTOUPLOAD, so it updates in place.
     */
    public void autoUploadNotification(int status, long progressSize,
                                    long totalSize, int uploadCount, int unUploadCount) {
    	Log.info(TAG, "autoUploadNotification status=" + status + ", " + "progressSize=" + progressSize + ", " +
    			"totalSize=" + totalSize + ", " +
    			"uploadCount=" + uploadCount + ", " +
    			"unUploadCount=" + unUploadCount);
       
    	if (AutoBackupUtil.getInstance().isOpenNotifyAutoBackup()) {
        	if (notificationAutoBackup == null) {
        		notificationAutoBackup = createAutoBackup();
        	}
        	// A fresh layout is inflated on every call, so no text from the previous status
        	// carries over. Each helper therefore sets the visibility of both the message and the
        	// progress view itself.
        	RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.kb_autoupload_notification);
        	switch (status) {
        		case 1: // scanning
        			autoUploadScanning(remoteView);
        			break;
        		case 2: // uploading
        			// unUploadCount is passed as the helper's countTotal and shown as the
        			// remaining count.
        			refreshAutoUploadProgress(remoteView, totalSize, progressSize, unUploadCount);
        			break;
        		case 3: // space full
        			userSpaceFull(remoteView, uploadCount, unUploadCount);
        			break;
        		default:
        			autoUploadWait(remoteView, uploadCount, unUploadCount);
        			break;
        	}
        	notificationAutoBackup.contentView = remoteView;
        	mNotificationManager.notify(NOTIFICATION_ID_AUTOUPLOAD, notificationAutoBackup);
        }
    }

	/**
	 * FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the entry from being swiped away or cleared along
	 * with other notifications; it stays until it is cancelled by ID. Tapping opens
	 * AutoUploadActivity.
	 */
	private Notification createAutoBackup() {
        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kb_ic_notification_message);
        Intent resultIntent = new Intent(mContext, AutoUploadActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.kb_ic_notification_message)
                .setTicker(mContext.getString(R.string.setting_autobackup_photo)).setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

	private void autoUploadScanning(RemoteViews remoteView) {
		remoteView.setTextViewText(R.id.autoupload_notification_title, mContext.getString(R.string.autobackup_status_local_status_scan));
		remoteView.setTextViewText(R.id.autoupload_notification_message, mContext.getString(R.string.autobackup_status_local_status_uploading_3));

		remoteView.setViewVisibility(R.id.autoupload_notification_message, View.VISIBLE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.GONE);
	}

	private void refreshAutoUploadProgress(RemoteViews remoteView, long totalSize, long uploadSize, int countTotal) {
		// Computes the percentage of bytes sent and yields 0 when totalSize is 0. For example,
		// 30,000,000 of 120,000,000 gives 3,000,000,000 / 120,000,000 = 25. The multiplication is
		// done in long before the cast.
		int progress = (int) (totalSize != 0 ? (uploadSize * 100) / totalSize : 0);
		String title = mContext.getString(R.string.autobackup_notification_title_uploading);
		String title_unupload = mContext.getString(R.string.autobackup_notification_title_unupload);


		remoteView.setTextViewText(R.id.autoupload_notification_title, title);
		remoteView.setTextViewText(R.id.autoupload_notification_progress_message, String.format(title_unupload, countTotal));
		remoteView.setProgressBar(R.id.autoupload_notification_progress, 100, progress, false);

		// Hides the plain message and shows the progress view; the other states do the reverse.
		remoteView.setViewVisibility(R.id.autoupload_notification_message, View.GONE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.VISIBLE);
	}

	/**
	 * Receives uploadCount as advance_countNew and unUploadCount as advance_countTotal. With no
	 * new items the title shows only the total; otherwise it is formatted with both counts.
	 */
	private void userSpaceFull(RemoteViews remoteView, int advance_countNew, int advance_countTotal) {
		if (advance_countNew == 0) {
			String title_unupload = mContext.getString(R.string.autobackup_notification_title_unupload);
			remoteView.setTextViewText(R.id.autoupload_notification_title, String.format(title_unupload, advance_countTotal));
		} else {
			String title = mContext.getString(R.string.autobackup_notification_title_needupload);
			remoteView.setTextViewText(R.id.autoupload_notification_title, String.format(title, advance_countNew, advance_countTotal));
		}

		String message = mContext.getString(R.string.autobackup_status_space_full);
		remoteView.setTextViewText(R.id.autoupload_notification_message, message);
		remoteView.setViewVisibility(R.id.autoupload_notification_message, View.VISIBLE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.GONE);
	}

	/**
	 * Takes the same arguments as userSpaceFull. If both counts are zero, it shows the no-media
	 * text. A zero total with new items shows the uploaded text. A non-zero total shows the
	 * need-upload title, formatted with both counts, plus a prompt.
	 */
	private void autoUploadWait(RemoteViews remoteView, int advance_countNew, int advance_countTotal) {
		if (advance_countTotal == 0) {
			if (advance_countNew == 0) {
				remoteView.setTextViewText(R.id.autoupload_notification_title, mContext.getString(R.string.autobackup_notification_title_nomedia));
				remoteView.setTextViewText(R.id.autoupload_notification_message, mContext.getString(R.string.autobackup_notification_message_noneedupload));
			} else {
				remoteView.setTextViewText(R.id.autoupload_notification_title, mContext.getString(R.string.autobackup_notification_title_uploaded));
				remoteView.setTextViewText(R.id.autoupload_notification_message, mContext.getString(R.string.autobackup_notification_message));
			}
		} else {
			String title = mContext.getString(R.string.autobackup_notification_title_needupload);
			remoteView.setTextViewText(R.id.autoupload_notification_title, String.format(title, advance_countNew, advance_countTotal));
			remoteView.setTextViewText(R.id.autoupload_notification_message, mContext.getString(R.string.autobackup_notification_message_prompt));
		}
		remoteView.setViewVisibility(R.id.autoupload_notification_message, View.VISIBLE);
        remoteView.setViewVisibility(R.id.autoupload_progress_view, View.GONE);
	}
}
