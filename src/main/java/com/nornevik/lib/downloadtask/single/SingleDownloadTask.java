/*
 * Runs a single file download on a background thread and passes its lifecycle to registered
 * listeners. Each downloadFile call stops any running task, records either a database id or ready
 * task info, clears the stop flag and starts a new DownloadThread. That thread loads task info
 * from the content provider when an id is set, then drives NornevikDownload through downloadPre
 * and downloading. Progress and error callbacks come back through MyNornevikDownloadListener and
 * fan out to listeners, and mDownloadStart records the latest stage. ConnectionMonitor reports
 * network changes here, and a drop cancels an active transfer.
 */
package com.nornevik.lib.downloadtask.single;

import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.NornevikDownloadListener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单线程下载
 */
public class SingleDownloadTask implements ConnectionListener {

	private static final String TAG = "SingleDownloadTask";

	/**
	 * Created lazily inside the class-locked getInstance, so concurrent first calls share one
	 * instance.
	 */
	private static SingleDownloadTask mInstance;
	/**
	 * Only the keys matter; the value is a placeholder, and the keySet view lets listeners be
	 * added or removed while a notification loop iterates without throwing
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap<SingleDownloadTasklistener, Object> mListenersMap = new ConcurrentHashMap<SingleDownloadTasklistener, Object>();
	private Set<SingleDownloadTasklistener> mListeners = mListenersMap
			.keySet();
	private Context mContext;
	/**
	 * Volatile so the identity checks in callbacks and DownloadThread see the thread most recently
	 * started or cleared by another thread.
	 */
	private volatile Thread mDownloadThread;
	/**
	 * 当前的下载文件
	 */
	private long mCurrDbId;
	/**
	 * 记录正在下载的文件信息
	 */
	private NornevikDownload.DownloadTaskInfo mcurrDownloadTask;
	/**
	 * 表示是否已经退出
	 */
	private boolean mApplicationExit;
	private UserInfoPreference mUserInfoPreference;
	private NornevikDownload mNornevikDownload;
	/**
	 * 是否已停止下载任务
	 */
	private volatile boolean mstopTask = true;
	/**
	 * 下载是否已开始
	 */
	private boolean mStartDownload;
	/**
	 * 网络状态
	 */
	private boolean mconnectionState;
	/**
	 * 下载是否继续
	 */
	private boolean mdownloadGoing = false;
	/**
	 * Holds the last TASK_* stage reached; it stays 0 until the first notification.
	 */
	private int mDownloadStart;

	/**
	 * Stage codes stored in mDownloadStart, numbered in the order a download moves through them.
	 */
	public static final int TASK_START_CONNECTION = 1;
	public static final int TASK_START_DOWNLOAD = 2;
	public static final int TASK_PROGRESS = 3;
	public static final int TASK_END_DOWNLOAD = 4;
	public static final int TASK_END_CONNECTION = 5;

	public static synchronized SingleDownloadTask getInstance() {
		if (mInstance == null) {
			mInstance = new SingleDownloadTask();
		}
		return mInstance;
	}
	class MyNornevikDownloadListener implements NornevikDownloadListener {

		@Override
		public void nornevikDownloadStart(long totalSize) {
			downloadStarted(totalSize);
		}

		@Override
		public void nornevikDownloadProgress(long progressSize) {

			downloadProgress(progressSize);
		}

		@Override
		public void nornevikDownloadEnd(DownloadException result) {
			// Only non-null results are forwarded here, and only from the current download thread
			// or when none is set, so a thread replaced by a newer downloadFile stays silent; a
			// successful end is reported by DownloadThread itself.
			if (result != null && (mDownloadThread == Thread.currentThread() || mDownloadThread == null)) {
				downloadEnded(result);
			}
		}

		@Override
		public void nornevikDownloadProgress(long progressSize, int rate) {

			downloadProgress(progressSize);
		}
	};

	/**
	 * Seeds mconnectionState from the current network status before registering, so iscancel is
	 * correct before the first change arrives; onDestroy undoes the registration.
	 */
	private SingleDownloadTask() {

		mContext = NorneVikApp.getInstance().getApplicationContext();
		mUserInfoPreference = AppInitializer.getInstance()
				.getUserInfoPreference();
		mconnectionState = AppInitializer.getInstance().getNetworkStatus()
				.isConnected();
		ConnectionMonitor.registerConnectionMonitor(this);


	}

	/**
	 * Adding the same listener twice keeps one entry, because it is a map key.
	 */
	public void addListener(SingleDownloadTasklistener listener) {
		mListenersMap.put(listener, this);
	}

	/**
	 * 删除侦听器
	 */
	public void removeListener(SingleDownloadTasklistener listener) {

		mListenersMap.remove(listener);
	}

	/**
	 * 是否存在侦听器
	 */
	public boolean isActiveListener(SingleDownloadTasklistener listener) {
		return mListenersMap.containsKey(listener);
	}

	/**
	 * 下载文件
	 * @param dbId
	 */
	public void downloadFile(long dbId) {
		// Stopping first interrupts the old thread and cancels its NornevikDownload before the new
		// id is recorded.
		stopDownloadTask();
		// A nonzero id makes DownloadThread reload mcurrDownloadTask from the content provider,
		// replacing any earlier task info.
		mCurrDbId = dbId;
		mstopTask = false;
		// 开始下载,记录当前下载状态
		
		
		mApplicationExit = false;
		startDownload();
	}

	/**
	 * 下载文件
	 * @param mDownloadTaskInfo
	 */
	public void downloadFile(NornevikDownload.DownloadTaskInfo mDownloadTaskInfo) {
		stopDownloadTask();
		// Zero tells DownloadThread to use the supplied info as is instead of loading it from the
		// database.
		mCurrDbId = 0;
		mcurrDownloadTask = mDownloadTaskInfo;

		// 开始下载,记录当前下载状态
		mstopTask = false;
		
		mApplicationExit = false;
		startDownload();
	}

	
	public void onDestroy() {
		// Besides stopping, the exit flag makes every notification method return without calling
		// listeners.
		applicationExit();
		ConnectionMonitor.unregisterConnectionMonitor(this);
	}

	
	public void applicationExit() {
		stopDownloadTask();
		mApplicationExit = true;
	}

	/**
	 * 停止下载任务
	 */
	public void stopDownloadTask() {
		// The flag is set before interrupting, so the thread's own mstopTask check sees the stop.
		mstopTask = true;
		if (mDownloadThread != null && mDownloadThread.isAlive()) {
			mDownloadThread.interrupt();
			mDownloadThread = null;
		}
		if (mNornevikDownload != null) {
			mNornevikDownload.cancel();
		}
	}
	/**
	 * 下载是否应该取消
	 * @return 是，否
	 */
	public boolean iscancel() {
		// True when there is no task, the application has exited or the network is down.
		return (mcurrDownloadTask == null || mApplicationExit || !mconnectionState);
	}
	/**
	 * 下载是否已经停止
	 * @return 是，否
	 */
	public boolean isStop() {
		return mstopTask;
	}

	private void startDownload() {
		// A new thread is created on each call; callers clear mstopTask first, or DownloadThread
		// would skip the download.
		mDownloadThread = new DownloadThread();
		mDownloadThread.start();
	}


	/**
	 *  加载下载任务信息
	 *  @param dbid 下载文件DBID
	 *  @return DownloadTaskInfo
	 **/
	private NornevikDownload.DownloadTaskInfo loadDownloadTaskInfo(long dbid) {
		NornevikDownload.DownloadTaskInfo fileDownloadTaskInfo = null;
		// Returns null when no row matches, and DownloadThread then reports an end with a null
		// result.
		NornevikContent.File sFile = NornevikContent.File.loadFile(mContext, dbid);
		if (sFile != null) {
			fileDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();
			fileDownloadTaskInfo.fileLength = sFile.fileLength;
			fileDownloadTaskInfo.fileName = sFile.fileName;
			fileDownloadTaskInfo.filePath = sFile.filePath;
			fileDownloadTaskInfo.gcid = sFile.gcid;
			fileDownloadTaskInfo.hostId = sFile.hostId;
			fileDownloadTaskInfo.lastModifyDate = sFile.lastModifyDate;
			fileDownloadTaskInfo.serverPath= sFile.filePath;
			fileDownloadTaskInfo.shareId = sFile.shareId;
			fileDownloadTaskInfo.djangoId = sFile.djangoId;
		}

		return fileDownloadTaskInfo;
	}

	public int getDownloadStart() {
		return mDownloadStart;
	}

	
	/**
	 * Each notification method below shares this guard and records its stage only after all
	 * listeners have run.
	 */
	private void startConnecting() {
		if (mcurrDownloadTask != null && !mApplicationExit) {
			mdownloadGoing = true;
			Log.info(TAG, "startConnecting");
			for (SingleDownloadTasklistener listener : mListeners) {

				listener.startConnecting(mcurrDownloadTask);
			}
			mDownloadStart = TASK_START_CONNECTION;
		}
	}


	private void downloadStarted(long totalSize) {
		if (mcurrDownloadTask != null && !mApplicationExit) {
			Log.info(TAG, "downloadStarted totalSize=" + totalSize);
			for (SingleDownloadTasklistener listener : mListeners) {

				listener.downloadStarted(mcurrDownloadTask);
			}
			mDownloadStart = TASK_START_DOWNLOAD;
		}
	}


	private void downloadProgress(long progressSize) {
		if (mcurrDownloadTask != null && !mApplicationExit) {
			for (SingleDownloadTasklistener listener : mListeners) {

				listener.downloadProgress(mcurrDownloadTask, progressSize);
			}
			mDownloadStart = TASK_PROGRESS;
		}
	}

	
	private void downloadEnded(DownloadException result) {
		if (mcurrDownloadTask != null && !mApplicationExit) {

			// Cleared so that a later network drop does not try to cancel a finished download.
			mdownloadGoing = false;
			Log.info(TAG, "downloadEnded");
			for (SingleDownloadTasklistener listener : mListeners) {
				listener.downloadEnded(mcurrDownloadTask, result);
			}
			mDownloadStart = TASK_END_DOWNLOAD;
			// 记录错误（错误码1除外）
			if (result != null
					&& result.getCode() != 1) {
				Log.error(TAG, "downloadEnded", result);
			}
		}
	}


	@Override
	public void connectionStateChanged(int state) {
		// A state of -1 means disconnected; any other value counts as connected.
		mconnectionState = state != -1;
		if (!mconnectionState) {
			if (mcurrDownloadTask != null
					&& mdownloadGoing
					&& mNornevikDownload != null) {
				mNornevikDownload.cancel();
			}
		}

	}

	class DownloadThread extends Thread {
		@Override
		public void run() {
			// With no network, only a toast is shown: no task is loaded and no listener is
			// notified.
			if (!Common.checkNetWorkState()) {
				NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.string.kb_net_error);
			}else{
				if (mCurrDbId != 0) {
					mcurrDownloadTask = loadDownloadTaskInfo(mCurrDbId);
				}
				// Also catches a stop requested between downloadFile and the start of this thread.
				if (mcurrDownloadTask != null && mconnectionState && !mstopTask) {
					if (!mStartDownload) {
						mStartDownload = true;
					}
					startConnecting();
					mNornevikDownload = new NornevikDownload(mcurrDownloadTask,
							new MyNornevikDownloadListener());
					Log.info(TAG, "downloadPre before");
					// When downloadPre fails, listeners get no end notification from this thread.
					if (mNornevikDownload.downloadPre()) {
						Log.info(TAG,
								"downloadPre after ="
										+ mNornevikDownload.downloadPre());
						// downloading() returning true ends with a null result; false ends with
						// error code 6, but only while this is still the current thread.
						if (mNornevikDownload.downloading()) {
							downloadEnded(null);
						} else if (mDownloadThread == this || mDownloadThread == null) {
							downloadEnded(new DownloadException(6));
						}
					} else {
						Log.info(TAG, "downloadPre after = "
								+ mNornevikDownload.downloadPre());
					}

				} else {
					// Reports an end with a null result, for instance when the file row was
					// missing or the network was down.
					mStartDownload = false;
					downloadEnded(null);
				}
			}
		}
	};

}
