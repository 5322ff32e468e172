package com.nornevik.lib.uploadtask.auto;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.uploadtask.NornevikUpload;
import com.nornevik.lib.uploadtask.NornevikUploadListener;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The automatic upload of the phone's camera photos. A run first asks the server which photos it
 * holds (getPhotoInfo fills the mapping table with their keys and sets the upload folder), then
 * looks through the camera photos in MediaStore (paths under /DCIM/): a photo that is neither
 * mapped nor queued gets an autouploadtask row, keyed by its content id (MCID), which is also the
 * key the server keeps for it. Then, while AutoBackupUtil allows it (Wi-Fi, battery), the queued
 * photos are uploaded one at a time into the upload folder by NornevikUpload (upload type auto,
 * the key as hash); an uploaded photo moves to the mapping table with uploaded 1.
 */
public class AutoUploadManager implements ConnectionListener {

	private static final String TAG = "AutoUploadManager";

	/** Asks the app to attach its notification listener (see NornevikReceiver). */
	private static final String ACTION_AUTOUPLOADTASK = "com.samsung.broadcast.autouploadtask";

	private static final int MIME_IMAGE = 1;

	/** The server's key of a photo this phone uploaded. */
	private static final int MAPPING_UPLOADED = 1;

	/** Values of getAutoUploadStatus(); 0 before the first run. */
	private static final int STATUS_SCANNING = 1;
	private static final int STATUS_UPLOADING = 2;
	private static final int STATUS_WAITING = 4;
	private static final int STATUS_STOPPED = 5;

	private static AutoUploadManager mInstance;

	private ConcurrentHashMap<AutoUploadManagerListener, Object> mListenersMap = new ConcurrentHashMap<AutoUploadManagerListener, Object>();
	private Set<AutoUploadManagerListener> mListeners = mListenersMap.keySet();
	private Context mContext;
	private AutoUploadEntity mEntity = AutoUploadEntity.getInstance();
	private AutoBackupUtil mAutoBackupUtil = AutoBackupUtil.getInstance();
	/**
	 * The running thread, or null. Set and cleared under this object's lock, together with
	 * mRestart, so a run asked for while one ends is not lost.
	 */
	private Thread mThread;
	/** Another run was asked for while one was going. */
	private boolean mRestart;
	/** The current run is to stop. */
	private volatile boolean mStop;
	private volatile int mStatus;
	private NornevikUpload mNornevikUpload;
	/** The failure NornevikUpload reported for the current photo. */
	private UploadException mEndResult;

	public static synchronized AutoUploadManager getInstance() {
		if (mInstance == null) {
			mInstance = new AutoUploadManager();
		}
		return mInstance;
	}

	private AutoUploadManager() {
		mContext = NorneVikApp.getInstance().getApplicationContext();
		ConnectionMonitor.registerConnectionMonitor(this);
		mContext.sendBroadcast(new Intent(ACTION_AUTOUPLOADTASK));
	}

	public void addListener(AutoUploadManagerListener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(AutoUploadManagerListener listener) {
		mListenersMap.remove(listener);
	}

	/**
	 * 1 scanning, 2 uploading, 4 waiting (nothing to upload, or the network or battery does not
	 * allow it), 5 stopped; 0 before the first run.
	 */
	public int getAutoUploadStatus() {
		return mStatus;
	}

	/**
	 * Starts a run when the automatic upload is on; during a run another one follows it.
	 */
	public synchronized void startAutoUpload() {
		if (!mAutoBackupUtil.isOpenAutoBackup()) {
			return;
		}
		if (mThread != null) {
			mRestart = true;
		} else {
			mStop = false;
			mThread = new AutoUploadThread();
			mThread.start();
		}
	}

	/**
	 * Stops the current run; the photo being uploaded waits again.
	 */
	public synchronized void stopUpload() {
		mStop = true;
		mRestart = false;
		if (mNornevikUpload != null) {
			mNornevikUpload.cancel();
		}
	}

	/**
	 * The battery level changed: an upload stops when it is too low.
	 */
	public void batteryChanged() {
		if (mStatus == STATUS_UPLOADING && !mAutoBackupUtil.electricIsEnough()) {
			stopUpload();
		}
	}

	/**
	 * The phone is charging: the photos may go up.
	 */
	public void batteryStart() {
		startAutoUpload();
	}

	/**
	 * The charger is gone: an upload stops when the battery level alone is too low. Called before
	 * NorneVikApp.mIsBattery is cleared.
	 */
	public void batteryEnd() {
		if (mStatus == STATUS_UPLOADING && !mAutoBackupUtil.batteryIsEnough()) {
			stopUpload();
		}
	}

	/**
	 * Stops the uploads for good. The next getInstance() builds a new manager.
	 */
	public void onDestroy() {
		synchronized (AutoUploadManager.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
		ConnectionMonitor.unregisterConnectionMonitor(this);
		stopUpload();
	}

	@Override
	public void connectionStateChanged(int state) {
		if (!mAutoBackupUtil.netIsEnough()) {
			if (mStatus == STATUS_UPLOADING) {
				stopUpload();
			}
		} else if (mEntity.getUnUploadNumber() > 0) {
			startAutoUpload();
		}
	}

	/**
	 * True when the thread may end; else another run was asked for.
	 */
	private synchronized boolean finish() {
		if (mRestart) {
			mRestart = false;
			mStop = false;
			return false;
		}
		mThread = null;
		return true;
	}

	private synchronized void setUpload(NornevikUpload upload) {
		mNornevikUpload = upload;
		if (upload != null && mStop) {
			upload.cancel();
		}
	}

	class AutoUploadThread extends Thread {
		@Override
		public void run() {
			AppInitializer.getInstance().acquireWakeLock();
			try {
				do {
					try {
						runOnce();
					} catch (RuntimeException e) {
						// A failed run (e.g. no permission to read the photos) must not keep
						// the manager busy for good.
						Log.error(TAG, "runOnce", e);
						mStatus = STATUS_WAITING;
					}
				} while (!finish());
			} finally {
				AppInitializer.getInstance().releaseWakeLock();
			}
		}
	}

	private void runOnce() {
		mStatus = STATUS_SCANNING;
		for (AutoUploadManagerListener listener : mListeners) {
			listener.mediaScanningStart();
		}
		scanMedia();
		mStatus = mStop ? STATUS_STOPPED : STATUS_WAITING;
		for (AutoUploadManagerListener listener : mListeners) {
			listener.mediaScanningEnd(mEntity);
		}
		String uploadDir = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo()
				.getAutoUploadDir();
		if (!mStop && uploadDir != null && mEntity.getUnUploadNumber() > 0 && mayUpload()) {
			mStatus = STATUS_UPLOADING;
			for (AutoUploadManagerListener listener : mListeners) {
				listener.autoUploadTaskStarted(mEntity);
			}
			uploadAll(uploadDir);
			mStatus = mStop ? STATUS_STOPPED : STATUS_WAITING;
			for (AutoUploadManagerListener listener : mListeners) {
				listener.aotuUploadTaskDone(mEntity);
			}
		}
	}

	private boolean mayUpload() {
		return !mStop && mAutoBackupUtil.isOpenAutoBackup() && mAutoBackupUtil.netIsEnough()
				&& mAutoBackupUtil.electricIsEnough();
	}

	/**
	 * Learns the server's keys, queues the camera photos that are neither on the server nor
	 * queued, and counts both kinds.
	 */
	private void scanMedia() {
		UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		try {
			NornevikClientHttpApi.getInstance().getPhotoInfo(user.getUid(), user.getSid(), false);
		} catch (Exception e) {
			Log.error(TAG, "getPhotoInfo", e);
		}
		ContentResolver resolver = mContext.getContentResolver();
		HashSet<String> mapped = loadColumn(NornevikContent.AutoUploadMapping.CONTENT_URI, "localid");
		HashSet<String> queued = loadColumn(NornevikContent.AutoUploadTask.CONTENT_URI, "mediaid");
		int uploaded = 0;
		String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED };
		Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + " like ?", new String[] { "%/DCIM/%" },
				MediaStore.Images.Media._ID + " asc");
		if (c != null) {
			try {
				while (!mStop && c.moveToNext()) {
					String mediaId = c.getString(0);
					if (mapped.contains(mediaId)) {
						uploaded++;
						continue;
					}
					File file = new File(c.getString(1));
					if (queued.contains(mediaId) || !file.isFile() || file.length() == 0) {
						continue;
					}
					String key = Common.getFileMCID(file);
					if (key == null) {
						continue;
					}
					if (NornevikContent.AutoUploadMapping.checkServerKey(key)) {
						// Known from the server: tie its key to this photo, so it is not read again.
						ContentValues values = new ContentValues();
						values.put("localid", mediaId);
						resolver.update(NornevikContent.AutoUploadMapping.CONTENT_URI, values, "serverid=?",
								new String[] { key });
						uploaded++;
						continue;
					}
					NornevikContent.AutoUploadTask task = new NornevikContent.AutoUploadTask();
					task.mMediaId = c.getLong(0);
					task.mMimiType = MIME_IMAGE;
					task.mFileSize = file.length();
					ContentValues values = task.toContentValues();
					String name = c.getString(2);
					values.put("filename", name != null ? name : file.getName());
					values.put("filepath", file.getParent());
					values.put("importtime", c.getLong(3));
					values.put("serverid", key);
					resolver.insert(NornevikContent.AutoUploadTask.CONTENT_URI, values);
				}
			} finally {
				c.close();
			}
		}
		mEntity.setCounts(uploaded, NornevikContent.count(mContext, NornevikContent.AutoUploadTask.CONTENT_URI,
				null, null));
	}

	private HashSet<String> loadColumn(Uri uri, String column) {
		HashSet<String> values = new HashSet<String>();
		Cursor c = mContext.getContentResolver().query(uri, new String[] { column }, column + " is not null",
				null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					values.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return values;
	}

	/**
	 * A queued photo: its row and the columns the row class does not hold.
	 */
	private static class QueuedPhoto {
		NornevikContent.AutoUploadTask task;
		String fileName;
		String filePath;
		String serverId;
	}

	/**
	 * Uploads the queued photos, oldest first, while allowed. A failure ends the run, except for
	 * a photo gone from the phone, which is dropped.
	 */
	private void uploadAll(String uploadDir) {
		ArrayList<QueuedPhoto> photos = new ArrayList<QueuedPhoto>();
		Cursor c = mContext.getContentResolver().query(NornevikContent.AutoUploadTask.CONTENT_URI, null, null,
				null, "_id asc");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					QueuedPhoto photo = new QueuedPhoto();
					photo.task = NornevikContent.getContent(c, NornevikContent.AutoUploadTask.class);
					photo.fileName = c.getString(c.getColumnIndexOrThrow("filename"));
					photo.filePath = c.getString(c.getColumnIndexOrThrow("filepath"));
					photo.serverId = c.getString(c.getColumnIndexOrThrow("serverid"));
					photos.add(photo);
				}
			} finally {
				c.close();
			}
		}
		for (QueuedPhoto photo : photos) {
			if (!mayUpload()) {
				break;
			}
			UploadException result = upload(uploadDir, photo);
			if (result != null && result.getCode() != 6) {
				break;
			}
		}
	}

	/**
	 * Uploads one queued photo and stores the outcome. Returns null when it was uploaded.
	 */
	private UploadException upload(String uploadDir, QueuedPhoto photo) {
		NornevikContent.AutoUploadTask task = photo.task;
		mEntity.startTask(task, photo.fileName);
		mEndResult = null;
		for (AutoUploadManagerListener listener : mListeners) {
			listener.autoUploadStarted(mEntity);
		}
		NornevikUpload.UploadTaskInfo info = new NornevikUpload.UploadTaskInfo();
		info.filePath = photo.filePath;
		info.fileName = photo.fileName;
		info.serverPath = Common.getFileFullPath(uploadDir, photo.fileName);
		info.uploadType = NornevikUpload.UPLOAD_TYPE_AUTO;
		info.autoUploadHash = photo.serverId;
		boolean done;
		try {
			NornevikUpload upload = new NornevikUpload(info, new MyNornevikUploadListener());
			upload.setUploadType(NornevikUpload.UPLOAD_TYPE_AUTO);
			setUpload(upload);
			done = upload.uploadPre() && upload.uploading();
		} catch (RuntimeException e) {
			// The storage client aborts a cancelled transfer by throwing.
			Log.error(TAG, "upload " + photo.fileName, e);
			done = false;
		}
		setUpload(null);
		UploadException result = null;
		String[] idArgs = new String[] { String.valueOf(task.mId) };
		if (done) {
			NornevikContent.AutoUploadMapping mapping = new NornevikContent.AutoUploadMapping();
			mapping.mServerId = photo.serverId;
			mapping.mUploaded = MAPPING_UPLOADED;
			ContentValues values = mapping.toContentValues();
			values.put("localid", String.valueOf(task.mMediaId));
			values.put("mimetype", task.mMimiType);
			values.put("filesize", task.mFileSize);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(NornevikContent.AutoUploadMapping.CONTENT_URI)
					.withValues(values).build());
			ops.add(ContentProviderOperation.newDelete(NornevikContent.AutoUploadTask.CONTENT_URI)
					.withSelection("_id=?", idArgs).build());
			try {
				mContext.getContentResolver().applyBatch(NornevikProvider.NORNEVIK_AUTHORITY, ops);
			} catch (Exception e) {
				Log.error(TAG, "applyBatch", e);
			}
			mEntity.uploaded(info.fileGcid, info.djangoId);
		} else {
			result = mStop ? new UploadException(1) : mEndResult != null ? mEndResult : new UploadException(8);
			if (result.getCode() == 6) {
				// The photo is gone from the phone or cannot be read.
				mContext.getContentResolver().delete(NornevikContent.AutoUploadTask.CONTENT_URI, "_id=?", idArgs);
				mEntity.dropped();
			}
		}
		mEntity.setUploadException(result);
		for (AutoUploadManagerListener listener : mListeners) {
			listener.autoUploadEnd(mEntity);
		}
		return result;
	}

	class MyNornevikUploadListener implements NornevikUploadListener {

		@Override
		public void nornevikUploadStarted(long totalSize) {
			// autoUploadStarted was told when the photo was taken up.
		}

		@Override
		public void nornevikUploadProgress(long size) {
			mEntity.setProgress(size);
			for (AutoUploadManagerListener listener : mListeners) {
				listener.autoUploadProgress(mEntity);
			}
		}

		@Override
		public void nornevikUploadEnded(UploadException result, int state) {
			mEndResult = result;
		}
	}
}
