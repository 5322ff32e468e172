/*
 * Shuts down the app's background work, and kills the whole process when a needed permission is
 * missing. stopRunningTask halts auto-upload and cancels its notification, stops favorites
 * downloading and the single upload and download tasks, rewrites task rows in the content
 * provider, then destroys the controller.
 */
package com.nornevik.wp.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.wp.notification.NornevikNotificationManager;
import com.samsung.multidevicecloud.R;

public class ExitAppUtil {

	private static ExitAppUtil mInstance = null;

	private ExitAppUtil() {}

	public static ExitAppUtil getInstance() {
		if (mInstance == null) {
			mInstance = new ExitAppUtil();
		}
		return mInstance;
	}

	public void stopRunningTask() {
		//停止自动上传
		stopAutoUpload();

		//停止收藏夹
		stopFavorites();

		//停止上传下载任务
		stopTransferTask();

		NornevikController.getInstance().onDestroy();
	}

	private void stopAutoUpload() {
		AutoUploadManager.getInstance().stopUpload();
		AutoUploadManager.getInstance().onDestroy();
		NornevikNotificationManager.getInstance().cancel(11);
	}

	private void stopFavorites() {
		FavoritesManager.getInstance().stopDownload();
		FavoritesManager.getInstance().onDestroy();
	}

	private void stopTransferTask() {
		UploadTask.getInstance().onDestroy();
		SingleDownloadTask.getInstance().onDestroy();

		Context sContext = NorneVikApp.getInstance().getApplicationContext();
		ContentValues svalue = new ContentValues();
		// Every task row whose tstate is below 3 is set to 3; rows already at 3 or above are left
		// as they are.
		svalue.put("tstate", Integer.valueOf(3));
		sContext.getContentResolver().update(NornevikContent.Task.CONTENT_URI, svalue,
				"tstate<?", new String[]{String.valueOf(3)});
	}

	/**
	 * Shows the permission toast and finishes the activity, then kills the process 3000 ms later.
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, such as the main thread.
	 */
	public static void tipPermissonNotGrantedAndExit(Activity activity) {
		Toast.makeText(activity, R.string.kb_tip_permission,
				Toast.LENGTH_LONG).show();
		activity.finish();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}, 3000);
	}
}
