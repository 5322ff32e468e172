/*
 * Opens or saves a cloud file, downloading it first when no matching local copy exists, and shows
 * download progress in a dialog. setDownloadParameter must run first: it stores the activity,
 * creates a handler on its main looper and registers the download listener. The listener's
 * callbacks post messages through that handler, so the dialog is only touched on the UI thread.
 * openFile and saveAs check local storage on a new thread and either open or copy the local file
 * or hand the task to SingleDownloadTask, after which downloadEnded opens the result unless the
 * request was a save-as.
 */
package com.nornevik.wp.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityFragmentBase;
import com.nornevik.wp.activity.fragment.dialog.DialogFragmentBase;
import com.nornevik.wp.activity.fragment.dialog.DownloadProgressDialog;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

import java.io.File;

public class OpenFileUtil {

	private static OpenFileUtil mInstance = null;

	private ActivityFragmentBase mActivity;
	private MyHandler mHandler;
	private DownloadProgressDialog mDownloadProgress;
	private Thread mThread;
	private UserInfoPreference mUserInfoPref = null;
	/**
	 * A single listener instance, so the add in setDownloadParameter and the remove in onDestory
	 * refer to the same object.
	 */
	private MyDownloadListener mDownloadListener = new MyDownloadListener();
	private Callback mCallback;
	/**
	 * Shared by saveAs and downloadEnded: when true, downloadEnded does not open the finished file
	 * and resets the flag to false.
	 */
	private boolean mIsSaveAs;
	private String mAppDownloadUrl;

	private OpenFileUtil() {
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
	}

	public static OpenFileUtil getInstance() {
		if (mInstance == null) {
			mInstance = new OpenFileUtil();
		}
		return mInstance;
	}

	/**
	 * mHandler is assigned before the listener is added, so listener callbacks always find a
	 * handler.
	 */
	public synchronized void setDownloadParameter(ActivityFragmentBase activity) {
		mActivity = activity;
		mHandler = new MyHandler(mActivity.getMainLooper());
		SingleDownloadTask.getInstance().addListener(mDownloadListener);
	}

	public void onDestory() {
		SingleDownloadTask.getInstance().removeListener(mDownloadListener);
	}

	/**
	 * Does nothing before setDownloadParameter has created the handler.
	 */
	public synchronized void cancelDownload(boolean dismiss, boolean stopDownload) {
		if (mHandler != null) {
			mHandler.cancelCurrentDownload(dismiss, stopDownload);
		}
	}

	/**
	 * On the worker thread, a file already present under the user's directory goes to the
	 * activity's Callback.copyFile, so mActivity must implement Callback, and mIsSaveAs is cleared
	 * because no download follows. Otherwise the task is downloaded and mIsSaveAs decides what
	 * downloadEnded does.
	 */
	public void saveAs(final DownloadTaskInfo task, boolean isSaveAs, String destFilePath) {
		if (task != null) {
			mIsSaveAs = isSaveAs;
			mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (fileIsExist(com.nornevik.lib.util.Common.getFileFullPath(task.filePath, task.fileName))) {
						mIsSaveAs = false;
						mCallback = (Callback)mActivity;
						mCallback.copyFile(task);
					} else {
						downloadFile(task);
					}
				}
			});
			mThread.start();
		}
	}

	/**
	 * The file is downloaded only when openLocalFile returns false, meaning there is no verified
	 * local copy or no activity is set.
	 */
	public void openFile(final DownloadTaskInfo task) {
		if (task != null) {
			mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					boolean open = openLocalFile(task.serverPath, task.fileLength, task.gcid);
					if (!open) {
						downloadFile(task);
					}
				}
			});
			mThread.start();
		}
	}

	/**
	 * Checks only that the path exists under Const.PATH_DIR_ROOT plus the user's directory; unlike
	 * the three-argument overload, it ignores length and checksum.
	 */
	public boolean fileIsExist(String fullFilePath) {
		String localStorePath = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();
		String sFileLocalPath = Common.getFileFullPath(localStorePath, fullFilePath);
		File localFile = new File(sFileLocalPath);
		return localFile.exists();
	}

	/**
	 * Returns true whenever it handled the file, even if no app can open it and only an error
	 * toast is shown, so the caller starts no download in that case.
	 */
	private boolean openLocalFile(String serverPath, long fileLength, String gcid) {
		boolean open = false;
		if (fileIsExist(serverPath, fileLength, gcid)) {
			String localStorePath = AppInitializer.getInstance().getLocalCacheDir()
					+ "/" + mUserInfoPref.getUserInfo().getUserDir();
			String sFileLocalPath = Common.getFileFullPath(localStorePath, serverPath);
			if (mActivity != null) {
			    if (Common.canOpenFile(sFileLocalPath, mActivity)) {
			        Common.openFile(sFileLocalPath, mActivity);
			    } else {
			        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.open_file_err);
			    }
			    open = true;
			}
		}
		return open;
	}

	/**
	 * Does nothing when the file is missing or empty, or when no activity is set.
	 */
	public void openFileImmediate(String filePath) {
		File sFile = new File(filePath);

		if (sFile.exists() && sFile.length() > 0 && mActivity != null) {
		    if (Common.canOpenFile(filePath, mActivity)) {
		        Common.openFile(filePath, mActivity);
		    } else {
		        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.open_file_err);
		    }
		}
	}

	public void downloadFile(DownloadTaskInfo taskInfo) {
		SingleDownloadTask.getInstance().downloadFile(taskInfo);
	}

	/**
	 * A local copy counts only if its size equals fileLength and its Common.getFileMCID value
	 * equals gcid ignoring case; a null gcid, a null computed value or any exception gives false.
	 */
	private boolean fileIsExist(String serverPath, long fileLength, String gcid) {
		boolean exist = false;
		String localStorePath = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();
		String sFileLocalPath = Common.getFileFullPath(localStorePath, serverPath);
		File sFile = new File(sFileLocalPath);
		try {
			if (sFile.exists() && sFile.length() == fileLength) {
				String currGcid = Common.getFileMCID(sFile);
				if (gcid != null && currGcid != null && gcid.toLowerCase().equals(currGcid.toLowerCase())) {
					exist = true;
				}
			}
		} catch (Exception e) {
			exist = false;
		}
		return exist;
	}

	private void showToast(int stringId) {
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(stringId);
	}

	/**
	 * Runs on the activity's main looper. Each post method first removes pending messages of its
	 * own kind, so at most one start, one progress and one cancel request wait at a time.
	 */
	class MyHandler extends Handler {

		private static final int HANDLER_START_DOWNLOAD = 1;
		private static final int HANDLER_UPDATE_DOWNLOAD = 2;
		private static final int HANDLER_CANCEL_DOWNLOAD = 3;

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLER_START_DOWNLOAD:
				// The dialog is shown only while the activity is resumed, with rotation locked so
				// the activity is not recreated mid-download; if it is skipped, later progress
				// updates find mDownloadProgress null and are ignored.
				if (mActivity != null && mActivity.checkResumed()) {
					mActivity.setEnabledScreenRotation(false);
					mDownloadProgress = DownloadProgressDialog.newInstance(null,
							msg.getData().getString("fileName"), null);
					mDownloadProgress.show(mActivity.getSupportFragmentManager(), "downloadProgress");
				}
				break;

			case HANDLER_UPDATE_DOWNLOAD:
				if (mDownloadProgress != null) {
					long totalSize = msg.getData().getLong("totalSize");
					long progressSize = msg.getData().getLong("progressSize");
					int state = msg.getData().getInt("state");
					mDownloadProgress.refreshProgress(totalSize, progressSize, state);
				}
				break;

			case HANDLER_CANCEL_DOWNLOAD:
				if (msg.getData().getBoolean("dismiss") && mDownloadProgress != null) {
					mDownloadProgress.dismiss();
				}
				// Clearing the reference turns later progress messages into no-ops until a new
				// start message shows a fresh dialog; rotation is re-enabled even when the dialog
				// was not dismissed.
				mDownloadProgress = null;
				if (mActivity != null) {
					mActivity.setEnabledScreenRotation(true);
				}
				if (msg.getData().getBoolean("stopDownload")) {
					SingleDownloadTask.getInstance().stopDownloadTask();
				}
				break;
			}
		}

		public void showDownloadProgress(String fileName) {
			removeMessages(HANDLER_START_DOWNLOAD);
			Message sMessage = obtainMessage(HANDLER_START_DOWNLOAD);
			sMessage.getData().putString("fileName", fileName);
			sendMessage(sMessage);
		}

		public void updateDownloadProgress(long totalSize, long progressSize, int state) {
			removeMessages(HANDLER_UPDATE_DOWNLOAD);
			Message sMessage = obtainMessage(HANDLER_UPDATE_DOWNLOAD);
			sMessage.getData().putLong("totalSize", totalSize);
			sMessage.getData().putLong("progressSize", progressSize);
			sMessage.getData().putInt("state", state);
			sendMessage(sMessage);
		}

		public synchronized void cancelCurrentDownload(boolean dismiss, boolean stopDownload) {
			removeMessages(HANDLER_CANCEL_DOWNLOAD);
			Message sMessage = obtainMessage(HANDLER_CANCEL_DOWNLOAD);
			sMessage.getData().putBoolean("dismiss", dismiss);
			sMessage.getData().putBoolean("stopDownload", stopDownload);
			sendMessage(sMessage);
		}
	}

	/**
	 * Receives SingleDownloadTask callbacks and forwards them through mHandler instead of touching
	 * the dialog directly.
	 */
	class MyDownloadListener implements SingleDownloadTasklistener {

		@Override
		public void startConnecting(DownloadTaskInfo task) {
			mHandler.showDownloadProgress(task.fileName);
			// Favorites downloading is paused while this download runs and is restarted in
			// downloadEnded.
			FavoritesManager.getInstance().stopFavoritesDownload();
		}

		@Override
		public void downloadStarted(DownloadTaskInfo task) {

		}

		@Override
		public void downloadProgress(DownloadTaskInfo task, long size) {
			// Passes the task's fileLength as the total and the state value 2 unchanged to
			// refreshProgress.
			mHandler.updateDownloadProgress(task.fileLength, size, 2);
		}

		@Override
		public void downloadEnded(DownloadTaskInfo task, DownloadException result) {
			// Dismisses the dialog but passes false for stopDownload, since the task has already
			// ended.
			mHandler.cancelCurrentDownload(true, false);
			FavoritesManager.getInstance().startFavoritesTask();
			if (result == null) {
				if (!mIsSaveAs) {
					openLocalFile(task.serverPath, task.fileLength, task.gcid);
				} else {
					mIsSaveAs = false;
				}
			} else {
				int shint = R.string.progress_download_fail;
				// Error codes 3 and 4 select the no-space message, code 1 the cancelled message,
				// and any other code the generic failure message.
				if (result.getCode() == 4
						|| result.getCode() == 3) {
					shint = R.string.downloadfile_sdcard_no_more_space;
				} else if (result.getCode() == 1) {
					shint = R.string.progress_download_cancle;
				}
				showToast(shint);
			}
		}
	}

	/**
	 * Implemented by the activity given to setDownloadParameter when saveAs is used; it receives a
	 * task whose file already exists locally, so the file is copied instead of downloaded.
	 */
	public interface Callback {
		void copyFile(DownloadTaskInfo info);
	}

	/**
	 * Asks whether to download a recommended app; the positive button opens the download URL.
	 */
	public static class RecommandAppInfoDialog extends DialogFragmentBase
		implements DialogInterface.OnClickListener {

		private Bundle args;

		public static RecommandAppInfoDialog newInstance(String appName, String appInfo, String downloadUrl) {
			RecommandAppInfoDialog dialog = new RecommandAppInfoDialog();
			Bundle sBundle = new Bundle();
			sBundle.putString("appName", appName);
			sBundle.putString("appInfo", appInfo);
			sBundle.putString("downloadUrl", downloadUrl);
			dialog.setArguments(sBundle);
			return dialog;
		}

		/**
		 * Arguments come from setArguments on first creation and from the saved state after
		 * recreation, and onSaveInstanceState writes them back so the next recreation finds them
		 * again.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			if (savedInstanceState == null) {
				args = getArguments();
			} else {
				args = savedInstanceState;
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putAll(args);
			super.onSaveInstanceState(outState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
			sBuilder.setTitle(R.string.title_dialog_download);
			sBuilder.setMessage(args.getString("appName"));
			sBuilder.setPositiveButton(R.string.btn_download, this);
			sBuilder.setNegativeButton(R.string.btn_cancel, this);
			return sBuilder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts; the negative button just lets the dialog close.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Common.openUrl(getActivity(), args.getString("downloadUrl"));
			}
		}
	}
}
