package com.nornevik.lib.uploadtask;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.receiver.ConnectionMonitor;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queue of the user's uploads. Its tasks are the rows of the task table with ttype 1: the
 * waiting ones (state 1) are uploaded one at a time, oldest first, by NornevikUpload on the
 * queue's own thread, and the outcome is stored in the row (5 done, 3 paused, 4 failed). The
 * queue stops while the network is down and goes on when it is back.
 */
public class UploadTask implements ConnectionListener {

	private static final String TAG = "UploadTask";

	private static final int TYPE_UPLOAD = 1;

	private static final int STATE_WAIT = 1;
	private static final int STATE_PAUSE = 3;
	private static final int STATE_FAIL = 4;
	private static final int STATE_DONE = 5;

	/** Phases reported by getUploadStart(). */
	private static final int TASK_START_CONNECTION = 1;
	private static final int TASK_START_UPLOAD = 2;
	private static final int TASK_PROGRESS = 3;
	private static final int TASK_END_UPLOAD = 4;

	private static UploadTask mInstance;

	/**
	 * Used as a concurrent set, as in SingleDownloadTask: listeners may come and go while the
	 * upload thread calls them.
	 */
	private ConcurrentHashMap<UploadTasklistener, Object> mListenersMap = new ConcurrentHashMap<UploadTasklistener, Object>();
	private Set<UploadTasklistener> mListeners = mListenersMap.keySet();
	private Context mContext;
	/**
	 * The running upload thread, or null. Set and cleared under this object's lock, together with
	 * the check for waiting rows, so a task added while the thread ends is not left behind.
	 */
	private Thread mUploadThread;
	private volatile boolean mconnectionState;
	/** Set by onDestroy(): no task is started any more. */
	private volatile boolean mStop;
	private NornevikUpload mNornevikUpload;
	/** Whether the current task was cancelled from outside (pause, remove, network loss). */
	private volatile boolean mCancelCurrent;
	private volatile NornevikContent.Task mCurrentTask;
	private volatile long mProgress;
	private volatile int mProgressTask;
	private volatile int mTotalTask;
	private volatile int mUploadStart;
	/** The failure NornevikUpload reported for the current task, and the state it gave. */
	private UploadException mEndResult;
	private int mEndState;

	public static synchronized UploadTask getInstance() {
		if (mInstance == null) {
			mInstance = new UploadTask();
		}
		return mInstance;
	}

	private UploadTask() {
		mContext = NorneVikApp.getInstance().getApplicationContext();
		mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
		ConnectionMonitor.registerConnectionMonitor(this);
	}

	public void addListener(UploadTasklistener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(UploadTasklistener listener) {
		mListenersMap.remove(listener);
	}

	/**
	 * Stores the tasks (as their callers filled them: ttype 1, state 1) and starts the queue.
	 */
	public void addUploadTask(ArrayList<NornevikContent.Task> tasks) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (NornevikContent.Task task : tasks) {
			ops.add(ContentProviderOperation.newInsert(NornevikContent.Task.CONTENT_URI)
					.withValues(task.toContentValues()).build());
		}
		applyBatch(ops);
		refreshUI();
		startUpload();
	}

	/**
	 * Pauses the tasks that are not done; the one being uploaded stops.
	 */
	public void pauseUploadTask(ArrayList<NornevikContent.Task> tasks) {
		setStates(tasks, STATE_PAUSE);
		refreshUI();
	}

	/**
	 * Puts paused or failed tasks back in the queue and starts it.
	 */
	public void resumeUploadTask(ArrayList<NornevikContent.Task> tasks) {
		setStates(tasks, STATE_WAIT);
		refreshUI();
		startUpload();
	}

	/**
	 * Deletes the tasks; the one being uploaded stops.
	 */
	public void removeUploadTask(ArrayList<NornevikContent.Task> tasks) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (NornevikContent.Task task : tasks) {
			ops.add(ContentProviderOperation.newDelete(NornevikContent.Task.CONTENT_URI)
					.withSelection("_id=?", new String[] { String.valueOf(task.mId) }).build());
		}
		applyBatch(ops);
		for (NornevikContent.Task task : tasks) {
			cancelTask(task.mId);
		}
		refreshUI();
	}

	/**
	 * Gives the tasks the state, except those already done, and stops the one being uploaded.
	 */
	private void setStates(ArrayList<NornevikContent.Task> tasks, int state) {
		ContentValues values = new ContentValues();
		values.put("tstate", state);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (NornevikContent.Task task : tasks) {
			ops.add(ContentProviderOperation.newUpdate(NornevikContent.Task.CONTENT_URI)
					.withValues(values)
					.withSelection("_id=? and tstate<>?", new String[] { String.valueOf(task.mId),
							String.valueOf(STATE_DONE) }).build());
		}
		applyBatch(ops);
		if (state != STATE_WAIT) {
			for (NornevikContent.Task task : tasks) {
				cancelTask(task.mId);
			}
		}
	}

	private void applyBatch(ArrayList<ContentProviderOperation> ops) {
		try {
			mContext.getContentResolver().applyBatch(NornevikProvider.NORNEVIK_AUTHORITY, ops);
		} catch (Exception e) {
			Log.error(TAG, "applyBatch", e);
		}
	}

	/**
	 * Stops the queue for good and cancels the task being uploaded; the rows keep their states.
	 * The next getInstance() builds a new queue.
	 */
	public void onDestroy() {
		synchronized (UploadTask.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
		ConnectionMonitor.unregisterConnectionMonitor(this);
		mStop = true;
		cancelCurrent();
	}

	/**
	 * The task being uploaded, or null when the queue is idle.
	 */
	public NornevikContent.Task getCurrentTask() {
		return mCurrentTask;
	}

	/**
	 * Bytes of the current task sent so far.
	 */
	public long getProgress() {
		return mProgress;
	}

	/**
	 * The 1-based number of the current task in this run.
	 */
	public int getProgressTask() {
		return mProgressTask;
	}

	/**
	 * The number of tasks of this run, done and waiting.
	 */
	public int getTotalSize() {
		return mTotalTask;
	}

	/**
	 * The phase of the current task: 1 connecting, 2 started, 3 in progress, 4 ended.
	 */
	public int getUploadStart() {
		return mUploadStart;
	}

	@Override
	public synchronized void connectionStateChanged(int state) {
		mconnectionState = state != -1;
		if (mconnectionState) {
			startUpload();
		} else {
			// The task stays waiting and is uploaded again once the network is back.
			cancelCurrent();
		}
	}

	private synchronized void startUpload() {
		if (mUploadThread == null && !mStop && mconnectionState) {
			mUploadThread = new UploadThread();
			mUploadThread.start();
		}
	}

	/**
	 * The oldest waiting task, or null, in which case the thread is done. The counts of the run
	 * are updated for the task returned.
	 */
	private synchronized NornevikContent.Task nextTask(int finished) {
		NornevikContent.Task task = null;
		if (!mStop && mconnectionState) {
			String[] args = new String[] { String.valueOf(TYPE_UPLOAD), String.valueOf(STATE_WAIT) };
			Cursor c = mContext.getContentResolver().query(NornevikContent.Task.CONTENT_URI,
					NornevikContent.Task.CONTENT_PROJECTION, "ttype=? and tstate=?", args, "_id asc");
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						task = NornevikContent.getContent(c, NornevikContent.Task.class);
						mTotalTask = finished + c.getCount();
						mProgressTask = finished + 1;
					}
				} finally {
					c.close();
				}
			}
		}
		if (task == null) {
			mUploadThread = null;
		}
		mCurrentTask = task;
		mNornevikUpload = null;
		mCancelCurrent = false;
		return task;
	}

	private synchronized void cancelTask(long id) {
		if (mCurrentTask != null && mCurrentTask.mId == id) {
			cancelCurrent();
		}
	}

	private synchronized void cancelCurrent() {
		if (mCurrentTask != null) {
			mCancelCurrent = true;
			if (mNornevikUpload != null) {
				mNornevikUpload.cancel();
			}
		}
	}

	private synchronized void setUpload(NornevikUpload upload) {
		mNornevikUpload = upload;
		if (mCancelCurrent) {
			upload.cancel();
		}
	}

	private void setState(NornevikContent.Task task, int state) {
		ContentValues values = new ContentValues();
		values.put("tstate", state);
		mContext.getContentResolver().update(NornevikContent.Task.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(task.mId) });
	}

	/**
	 * Uploads one task and stores its outcome. Returns null when it was uploaded, else why not;
	 * after a cancel (code 1) the row keeps the state its canceller gave it.
	 */
	private UploadException upload(NornevikContent.Task task) {
		mProgress = 0;
		mEndResult = null;
		mEndState = STATE_FAIL;
		startConnecting(task);
		NornevikUpload.UploadTaskInfo info = new NornevikUpload.UploadTaskInfo();
		info.filePath = task.filePath;
		info.fileName = task.fileName;
		info.serverPath = task.serverPath;
		info.uploadType = NornevikUpload.UPLOAD_TYPE_NONE;
		info.taskId = task.mId;
		boolean done;
		try {
			NornevikUpload upload = new NornevikUpload(info, new MyNornevikUploadListener());
			setUpload(upload);
			done = upload.uploadPre() && upload.uploading();
		} catch (RuntimeException e) {
			// The storage client aborts a cancelled transfer by throwing.
			Log.error(TAG, "upload " + task.fileName, e);
			done = false;
		}
		UploadException result = null;
		if (done) {
			uploadEnded(task);
			setState(task, STATE_DONE);
			uploadCommit(task);
		} else if (mCancelCurrent) {
			result = new UploadException(1);
		} else {
			// A failed commit is not reported by NornevikUpload.
			result = mEndResult != null ? mEndResult : new UploadException(8);
			setState(task, mEndState);
		}
		// refreshUI first: the files tab's refreshUI drops the reload from the server that its
		// endConnecting posts.
		refreshUI();
		endConnecting(task, result);
		return result;
	}

	class UploadThread extends Thread {
		@Override
		public void run() {
			AppInitializer.getInstance().acquireWakeLock();
			int success = 0;
			int fail = 0;
			int finished = 0;
			try {
				NornevikContent.Task task;
				while ((task = nextTask(finished)) != null) {
					UploadException result = upload(task);
					if (result == null) {
						success++;
					} else if (result.getCode() != 1) {
						fail++;
					}
					finished++;
				}
			} finally {
				AppInitializer.getInstance().releaseWakeLock();
			}
			uploadTaskDone(success, fail, mStop || !mconnectionState);
		}
	}

	class MyNornevikUploadListener implements NornevikUploadListener {

		@Override
		public void nornevikUploadStarted(long totalSize) {
			uploadStarted(totalSize);
		}

		@Override
		public void nornevikUploadProgress(long size) {
			uploadProgress(size);
		}

		@Override
		public void nornevikUploadEnded(UploadException result, int state) {
			mEndResult = result;
			mEndState = state;
		}
	}

	private void startConnecting(NornevikContent.Task task) {
		Log.info(TAG, "startConnecting " + task.fileName);
		for (UploadTasklistener listener : mListeners) {
			listener.startConnecting(task, mTotalTask, mProgressTask);
		}
		mUploadStart = TASK_START_CONNECTION;
	}

	private void uploadStarted(long totalSize) {
		NornevikContent.Task task = mCurrentTask;
		for (UploadTasklistener listener : mListeners) {
			listener.uploadStarted(task, mTotalTask, mProgressTask, totalSize);
		}
		mUploadStart = TASK_START_UPLOAD;
	}

	private void uploadProgress(long size) {
		mProgress = size;
		NornevikContent.Task task = mCurrentTask;
		for (UploadTasklistener listener : mListeners) {
			listener.uploadProgress(task, mTotalTask, mProgressTask, size);
		}
		mUploadStart = TASK_PROGRESS;
	}

	private void uploadEnded(NornevikContent.Task task) {
		for (UploadTasklistener listener : mListeners) {
			listener.uploadEnded(task, mTotalTask, mProgressTask);
		}
		mUploadStart = TASK_END_UPLOAD;
	}

	private void uploadCommit(NornevikContent.Task task) {
		for (UploadTasklistener listener : mListeners) {
			listener.uploadCommit(task, mTotalTask, mProgressTask);
		}
	}

	private void endConnecting(NornevikContent.Task task, UploadException result) {
		Log.info(TAG, "endConnecting " + task.fileName + " result=" + result);
		for (UploadTasklistener listener : mListeners) {
			listener.endConnecting(task, mTotalTask, mProgressTask, result);
		}
		mUploadStart = TASK_END_UPLOAD;
	}

	private void uploadTaskDone(int success, int fail, boolean stopped) {
		for (UploadTasklistener listener : mListeners) {
			listener.uploadTaskDone(success, fail, stopped);
		}
	}

	private void refreshUI() {
		for (UploadTasklistener listener : mListeners) {
			listener.refreshUI();
		}
	}
}
