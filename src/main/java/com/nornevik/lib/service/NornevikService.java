package com.nornevik.lib.service;

import android.app.Service;

import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's part of the app's background service: the screens hand the upload list, the
 * favorites download and the automatic upload to the task managers through it, and the app's
 * service runs its background work on it.
 */
public abstract class NornevikService extends Service {

	/** The service's background work runs here, one task after another. */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	protected void executeTask(Runnable task) {
		mExecutor.execute(task);
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		super.onDestroy();
	}

	public void addUploadTask(ArrayList<NornevikContent.Task> tasks) {
		UploadTask.getInstance().addUploadTask(tasks);
	}

	public void pauseUploadTask(ArrayList<NornevikContent.Task> tasks) {
		UploadTask.getInstance().pauseUploadTask(tasks);
	}

	public void resumeUploadTask(ArrayList<NornevikContent.Task> tasks) {
		UploadTask.getInstance().resumeUploadTask(tasks);
	}

	public void removeUploadTask(ArrayList<NornevikContent.Task> tasks) {
		UploadTask.getInstance().removeUploadTask(tasks);
	}

	/**
	 * @param manual true when the user asked for it, so that the download may use mobile data
	 */
	public void startFavoritesDownload(boolean manual) {
		FavoritesManager.getInstance().startFavoritesDownload(manual);
	}

	public void autoUploadCommand(boolean command) {
		AutoUploadManager.getInstance().startAutoUpload();
	}
}
