/*
 * Forwards auto-upload lifecycle callbacks to the notification manager's autoUploadNotification.
 * Each call carries a state code, a progress and size pair, and the total and not-yet-uploaded
 * counts taken from the entity. lastUploadTime is set when an upload starts and is reused by
 * progress callbacks to throttle notifications to one per 500 ms. getInstance creates the instance
 * on its first call.
 */
package com.nornevik.wp.listener;

import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManagerListener;
import com.nornevik.wp.notification.NornevikNotificationManager;

/**
 * Single shared instance that turns auto-upload events into calls to NornevikNotificationManager;
 * lastUploadTime is the only state it keeps.
 */
public class AutoUploadListener implements AutoUploadManagerListener {

	private static AutoUploadListener mInstance;
	
	/**
	 * Millisecond timestamp of the upload start or the last progress notification sent.
	 * autoUploadProgress compares the current time against it.
	 */
	private long lastUploadTime;
	
	public static AutoUploadListener getInstance() {

		 if (mInstance == null) {
	            mInstance = new AutoUploadListener();
	        }
	        return mInstance;	}

	@Override
	public void mediaScanningStart() {
		// The counts come from the shared entity singleton because this callback receives no
		// entity argument.
		int uploadCount = AutoUploadEntity.getInstance().getTatolUploadNumber();
		int unUploadCount = AutoUploadEntity.getInstance().getUnUploadNumber();
		NornevikNotificationManager.getInstance().autoUploadNotification(1, 0, 0, uploadCount, unUploadCount);
	}

	@Override
	public void mediaScanningEnd(AutoUploadEntity entity) {
		NornevikNotificationManager.getInstance().autoUploadNotification(4,
				0, 0, entity.getTatolUploadNumber(), entity.getUnUploadNumber());
	}

	@Override
	public void autoUploadTaskStarted(AutoUploadEntity entity) {
		
		// Sends progress 0 out of 100, so the notification starts with an empty bar before any
		// progress is reported.
		NornevikNotificationManager.getInstance().autoUploadNotification(2,
				0, 100, entity.getTatolUploadNumber(), entity.getUnUploadNumber());
	}

	@Override
	public void autoUploadStarted(AutoUploadEntity entity) {

		lastUploadTime = System.currentTimeMillis();
		NornevikNotificationManager.getInstance().autoUploadNotification(2,
				0, 100, entity.getTatolUploadNumber(), entity.getUnUploadNumber());
	}

	@Override
	public void autoUploadProgress(AutoUploadEntity entity) {
		// Throttle: if the last notification was at 1000 ms, an event at 1200 ms is dropped
		// because 200 is not over 500. Only events more than 500 ms after the previous
		// notification or the upload start get through.
		if(System.currentTimeMillis() - lastUploadTime > 500) {
			lastUploadTime = System.currentTimeMillis();
			long progressSize;
			long fileSize;
			
			NornevikContent.AutoUploadTask sTask = entity.getCurrentUploadTask();
			// With no current task, 100 is used as the size that progress is measured against.
			if(sTask == null) {
				fileSize = 100;			
			}else {
				fileSize = sTask.mFileSize;
			}		
			progressSize = entity.getCurrentUploadTaskProgress();
			NornevikNotificationManager.getInstance().autoUploadNotification(2, 
					progressSize, 
					fileSize, entity.getTatolUploadNumber(), entity.getUnUploadNumber());
		}
	}

	@Override
	public void autoUploadEnd(AutoUploadEntity entity) {
		long progressSize;
		long fileSize;
		int unuploadCount = entity.getUnUploadNumber();
		// The remaining count passed on is never 0, because a zero from the entity is sent as 1.
		if(unuploadCount == 0) {
			unuploadCount = 1;
		}
		
		// Without an exception, progress and size are both 100, giving a full bar. With an
		// exception, the bytes reached are sent instead; if there is also no task, size equals
		// progress.
		if(entity.getUploadException() == null) {
			progressSize = fileSize = 100;
		}else {
			progressSize = entity.getCurrentUploadTaskProgress();
			NornevikContent.AutoUploadTask sTask = entity.getCurrentUploadTask();
			if(sTask == null) {
				fileSize = progressSize;
			} else fileSize = sTask.mFileSize;
		}
		
	NornevikNotificationManager.getInstance().autoUploadNotification(2, 
				progressSize, 
				fileSize, entity.getTatolUploadNumber(), unuploadCount);
	}

	@Override
	public void aotuUploadTaskDone(AutoUploadEntity entity) {
		// Unlike the other callbacks, the state code here is read from the manager's
		// getAutoUploadStatus rather than being a constant.
		NornevikNotificationManager.getInstance().autoUploadNotification(
				AutoUploadManager.getInstance().getAutoUploadStatus(),
				0, 0, entity.getTatolUploadNumber(),
				entity.getUnUploadNumber());
	}
}
