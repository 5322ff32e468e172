package com.ralsarix.appupgrade.download;

import android.os.Handler;
import android.os.Looper;

import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.util.BisonLog;
import com.ralsarix.appupgrade.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK into AppUpgrade.mAppLocalPath on a worker thread and posts its progress
 * as AppDownloadEvents on AppUpgrade.mBus, on the main thread.
 */
public class AppDownload {
	private final String mFileUrl;
	private final String mApkPath;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled;

	public AppDownload(String fileUrl) {
		mFileUrl = fileUrl;
		mApkPath = new File(AppUpgrade.mAppLocalPath, Uri.lastSegment(fileUrl)).getPath();
	}

	/**
	 * Starts the download; calling it again after an error starts it anew.
	 */
	public void downlaodApp() {
		mCancelled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "AppDownload").start();
	}

	public void cancel() {
		mCancelled = true;
	}

	public void installApp() {
		AppUpgrade.mContext.startActivity(Util.getInstallApkIntent(mApkPath));
	}

	private void download() {
		int progress = 0;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mFileUrl).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				long total = connection.getContentLength();
				if (total <= 0) {
					total = BisonVersionPreference.getInstance().getFileLength();
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(mApkPath);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (mCancelled) {
							post(AppDownloadEvent.STATE_CANCEL, progress);
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						int now = total > 0 ? (int) (done * 100 / total) : 0;
						if (now != progress) {
							progress = now;
							post(AppDownloadEvent.STATE_ONGOING, progress);
						}
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			post(AppDownloadEvent.STATE_FINISH, 100);
		} catch (IOException e) {
			BisonLog.e(e, "download %s failed", mFileUrl);
			post(AppDownloadEvent.STATE_ERROR, progress);
		}
	}

	private void post(int state, int progress) {
		final AppDownloadEvent event = new AppDownloadEvent(state, progress, mFileUrl, mApkPath);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AppUpgrade.mBus.post(event);
			}
		});
	}

	private static class Uri {
		static String lastSegment(String url) {
			String name = url.substring(url.lastIndexOf('/') + 1);
			int query = name.indexOf('?');
			return query < 0 ? name : name.substring(0, query);
		}
	}
}
