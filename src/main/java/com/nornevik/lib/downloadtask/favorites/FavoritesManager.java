package com.nornevik.lib.downloadtask.favorites;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.NornevikDownloadListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Favorites;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.util.Base64;
import com.nornevik.lib.util.Common;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps offline copies of the favorite files. The favorites are the rows of the favorites table,
 * by status: 2 waiting, 1 downloading, 3 changed on the server, 4 failed, 5 copied. The rows below
 * 4 are downloaded one at a time, oldest first, by NornevikDownload on the manager's thread, to
 * the same place as any other download of the file. Over mobile data they are downloaded only
 * after the user asked for it.
 * <p>
 * The version check sends the favorites' full paths to the server ("getVerEx"); each element of
 * the reply's infoList describes one of them that still exists as [Base64 full path, size, time,
 * gcid, hostId, djangoId]. A favorite whose gcid differs becomes changed (3) and is downloaded
 * again.
 */
public class FavoritesManager implements ConnectionListener {

	private static final String TAG = "FavoritesManager";

	/** Most favorites a user may keep. */
	private static final int MAX_FAVORITES = 1000;

	private static final int STATE_ONGOING = 1;
	private static final int STATE_WAIT = 2;
	private static final int STATE_CHANGE = 3;
	private static final int STATE_FAIL = 4;
	private static final int STATE_DONE = 5;

	/** Values of getDownloadStatus(). */
	private static final int STATUS_IDLE = 0;
	private static final int STATUS_CHECK = 1;
	private static final int STATUS_DOWNLOAD = 2;

	private static FavoritesManager mInstance;

	private ConcurrentHashMap<FavoritesManagerListener, Object> mListenersMap = new ConcurrentHashMap<FavoritesManagerListener, Object>();
	private Set<FavoritesManagerListener> mListeners = mListenersMap.keySet();
	private Context mContext;
	/**
	 * The running thread, or null. Set and cleared under this object's lock, together with the
	 * checks for more work, so work asked for while the thread ends is not left behind.
	 */
	private Thread mThread;
	/** A version check is asked for. */
	private boolean mCheckVersion;
	/** Work was asked for while the thread was running; it looks again before it ends. */
	private boolean mAgain;
	/** The user allowed downloads over mobile data; kept until no favorite waits any more. */
	private boolean mAllowMobile;
	/** Downloads are held back, e.g. while a single file downloads. */
	private boolean mPause;
	private boolean mconnectionState;
	private volatile int mDownloadStatus = STATUS_IDLE;
	private Favorites mCurrent;
	private NornevikDownload mNornevikDownload;
	private volatile boolean mCancelCurrent;
	/** The failure NornevikDownload reported for the current favorite. */
	private DownloadException mEndResult;

	public static synchronized FavoritesManager getInstance() {
		if (mInstance == null) {
			mInstance = new FavoritesManager();
		}
		return mInstance;
	}

	private FavoritesManager() {
		mContext = NorneVikApp.getInstance().getApplicationContext();
		mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
		ConnectionMonitor.registerConnectionMonitor(this);
	}

	public void addListener(FavoritesManagerListener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(FavoritesManagerListener listener) {
		mListenersMap.remove(listener);
	}

	/**
	 * 0 idle, 1 checking the versions, 2 downloading.
	 */
	public int getDownloadStatus() {
		return mDownloadStatus;
	}

	/**
	 * Whether one more favorite is allowed.
	 */
	public boolean checkFavoritesCount() {
		return Favorites.getFavoritesCount() < MAX_FAVORITES;
	}

	/**
	 * Adds a favorite file, waiting for its download, and starts the downloads. True when it is a
	 * favorite now.
	 */
	public boolean insertFavoritesFile(String djangoId, String gcid, String fileName, String parentPath,
			long dateTime, long fileSize, String nodeId, int hostId) {
		boolean result = Favorites.checkFavoritesFile(nodeId) != null;
		if (!result) {
			Favorites favorite = new Favorites();
			favorite.djangoid = djangoId;
			favorite.gcid = gcid;
			favorite.fileName = fileName;
			favorite.parentPath = parentPath;
			favorite.dateTime = dateTime;
			favorite.fileSize = fileSize;
			favorite.nodeId = nodeId;
			favorite.hostId = hostId;
			favorite.status = STATE_WAIT;
			result = mContext.getContentResolver().insert(Favorites.CONTENT_URI,
					favorite.toContentValues()) != null;
		}
		startDownload();
		return result;
	}

	/**
	 * Adds the favorites that are not favorites yet, with the status they carry, and starts the
	 * downloads.
	 */
	public void insertFavoritesFile(ArrayList<Favorites> favorites) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Favorites favorite : favorites) {
			if (Favorites.checkFavoritesFile(favorite.nodeId) == null) {
				ops.add(ContentProviderOperation.newInsert(Favorites.CONTENT_URI)
						.withValues(favorite.toContentValues()).build());
			}
		}
		applyBatch(ops);
		startDownload();
	}

	/**
	 * Removes the favorite of the file; its download stops. The local copy stays.
	 */
	public void deleteFavoritesFile(String nodeId) {
		mContext.getContentResolver().delete(Favorites.CONTENT_URI, "nodeid=?", new String[] { nodeId });
		cancelFavorite(nodeId);
	}

	/**
	 * Removes the favorites with these node ids.
	 */
	public void deleteFavoritesFile(ArrayList<Favorites> favorites) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Favorites favorite : favorites) {
			ops.add(ContentProviderOperation.newDelete(Favorites.CONTENT_URI)
					.withSelection("nodeid=?", new String[] { favorite.nodeId }).build());
		}
		applyBatch(ops);
		for (Favorites favorite : favorites) {
			cancelFavorite(favorite.nodeId);
		}
	}

	/**
	 * Removes the favorites in the folder at path and in its subfolders.
	 */
	public void deleteFavoritesDir(String path) {
		String prefix = path.endsWith("/") ? path : path + "/";
		mContext.getContentResolver().delete(Favorites.CONTENT_URI,
				"ppath=? or substr(ppath,1,length(?))=?", new String[] { path, prefix, prefix });
		synchronized (this) {
			if (mCurrent != null && (mCurrent.parentPath.equals(path)
					|| mCurrent.parentPath.startsWith(prefix))) {
				cancelCurrent();
			}
		}
	}

	/**
	 * Compares the favorites with the server's files, then downloads what waits. manual is true
	 * when the user asked for it: the downloads may then use mobile data.
	 */
	public void startFavoritesDownload(boolean manual) {
		synchronized (this) {
			mCheckVersion = true;
			mAllowMobile |= manual;
		}
		startDownload();
	}

	/**
	 * Lets the downloads go on after stopFavoritesDownload() or stopDownload().
	 */
	public void startFavoritesTask() {
		synchronized (this) {
			mPause = false;
		}
		startDownload();
	}

	/**
	 * Holds the downloads back while a single file downloads; startFavoritesTask() lets them go
	 * on.
	 */
	public void stopFavoritesDownload() {
		stopDownload();
	}

	/**
	 * Stops the download at hand and holds the others back; the stopped favorite waits again.
	 */
	public synchronized void stopDownload() {
		mPause = true;
		cancelCurrent();
	}

	/**
	 * Stops the downloads for good. The next getInstance() builds a new manager.
	 */
	public void onDestroy() {
		synchronized (FavoritesManager.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
		ConnectionMonitor.unregisterConnectionMonitor(this);
		stopDownload();
	}

	@Override
	public synchronized void connectionStateChanged(int state) {
		mconnectionState = state != -1;
		if (!mayDownload()) {
			// The favorite waits again and is downloaded when the network allows it.
			cancelCurrent();
		}
		startDownload();
	}

	/**
	 * Downloads need Wi-Fi, or any network after the user allowed mobile data.
	 */
	private boolean mayDownload() {
		return mconnectionState
				&& (mAllowMobile || AppInitializer.getInstance().getNetworkStatus().isWiFiConnected());
	}

	private synchronized void startDownload() {
		if (mThread != null) {
			mAgain = true;
		} else if (!mPause && mconnectionState && (mCheckVersion || mayDownload())) {
			mThread = new FavoritesThread();
			mThread.start();
		}
	}

	private synchronized boolean takeCheckVersion() {
		boolean check = mCheckVersion;
		mCheckVersion = false;
		return check;
	}

	/**
	 * The next favorite to download, or null to stop downloading (nothing waits, the downloads
	 * are held back, the network does not allow them, or a version check comes first).
	 */
	private synchronized Favorites nextFavorite() {
		Favorites favorite = null;
		if (!mPause && !mCheckVersion && mayDownload()) {
			Cursor c = mContext.getContentResolver().query(Favorites.CONTENT_URI,
					Favorites.CONTENT_PROJECTION, "status<?", new String[] { String.valueOf(STATE_FAIL) },
					"_id asc");
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						favorite = NornevikContent.getContent(c, Favorites.class);
					} else {
						mAllowMobile = false;
					}
				} finally {
					c.close();
				}
			}
		}
		mCurrent = favorite;
		mNornevikDownload = null;
		mCancelCurrent = false;
		return favorite;
	}

	/**
	 * True when the thread may end; else work was asked for meanwhile.
	 */
	private synchronized boolean finish() {
		boolean again = (mCheckVersion || mAgain) && !mPause && mconnectionState;
		mAgain = false;
		if (again) {
			return false;
		}
		mThread = null;
		return true;
	}

	/**
	 * Like finish(); when the thread may end, it also reports the end before another thread can
	 * start.
	 */
	private synchronized boolean finishTask(boolean started) {
		if (!finish()) {
			return false;
		}
		mDownloadStatus = STATUS_IDLE;
		if (started) {
			for (FavoritesManagerListener listener : mListeners) {
				listener.downloadTaskDone();
			}
		}
		return true;
	}

	private synchronized void cancelFavorite(String nodeId) {
		if (mCurrent != null && mCurrent.nodeId.equals(nodeId)) {
			cancelCurrent();
		}
	}

	private synchronized void cancelCurrent() {
		if (mCurrent != null) {
			mCancelCurrent = true;
			if (mNornevikDownload != null) {
				mNornevikDownload.cancel();
			}
		}
	}

	private synchronized void setDownload(NornevikDownload download) {
		mNornevikDownload = download;
		if (mCancelCurrent) {
			download.cancel();
		}
	}

	private void applyBatch(ArrayList<ContentProviderOperation> ops) {
		try {
			mContext.getContentResolver().applyBatch(NornevikProvider.NORNEVIK_AUTHORITY, ops);
		} catch (Exception e) {
			Log.error(TAG, "applyBatch", e);
		}
	}

	private void setStatus(Favorites favorite, int status) {
		favorite.status = status;
		ContentValues values = new ContentValues();
		values.put("status", status);
		mContext.getContentResolver().update(Favorites.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(favorite.mId) });
	}

	/**
	 * Marks the favorites whose file changed on the server, with the file's new data, and lets
	 * the failed ones wait again.
	 */
	private void checkFileVersion() {
		HashMap<String, Favorites> favorites = new HashMap<String, Favorites>();
		Cursor c = mContext.getContentResolver().query(Favorites.CONTENT_URI, Favorites.CONTENT_PROJECTION,
				null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					Favorites favorite = NornevikContent.getContent(c, Favorites.class);
					favorites.put(Common.getFileFullPath(favorite.parentPath, favorite.fileName), favorite);
				}
			} finally {
				c.close();
			}
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (!favorites.isEmpty()) {
			UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
			try {
				JSONArray infoList = NornevikClientHttpApi.getInstance().checkFileVersion(user.getUid(),
						user.getSid(), new ArrayList<String>(favorites.keySet()));
				for (int i = 0; infoList != null && i < infoList.length(); i++) {
					JSONArray info = infoList.getJSONArray(i);
					Favorites favorite = favorites.get(new String(Base64.decode(info.getString(0), 0), "UTF-8"));
					String gcid = info.getString(3);
					if (favorite != null && !gcid.equalsIgnoreCase(favorite.gcid)) {
						favorite.fileSize = info.getLong(1);
						favorite.dateTime = info.getLong(2);
						favorite.gcid = gcid;
						favorite.hostId = info.getInt(4);
						favorite.djangoid = info.getString(5);
						favorite.status = STATE_CHANGE;
						ops.add(ContentProviderOperation.newUpdate(Favorites.CONTENT_URI)
								.withValues(favorite.toContentValues())
								.withSelection("_id=?", new String[] { String.valueOf(favorite.mId) }).build());
					}
				}
			} catch (Exception e) {
				Log.error(TAG, "checkFileVersion", e);
			}
		}
		ContentValues values = new ContentValues();
		values.put("status", STATE_WAIT);
		ops.add(ContentProviderOperation.newUpdate(Favorites.CONTENT_URI).withValues(values)
				.withSelection("status=?", new String[] { String.valueOf(STATE_FAIL) }).build());
		applyBatch(ops);
	}

	/**
	 * Downloads the favorite's file and stores the outcome: copied (5), waiting again after a
	 * cancel (2) or failed (4).
	 */
	private void download(Favorites favorite) {
		mEndResult = null;
		setStatus(favorite, STATE_ONGOING);
		NornevikDownload.DownloadTaskInfo info = new NornevikDownload.DownloadTaskInfo();
		info.serverPath = Common.getFileFullPath(favorite.parentPath, favorite.fileName);
		info.filePath = favorite.parentPath;
		info.fileName = favorite.fileName;
		info.djangoId = favorite.djangoid;
		info.gcid = favorite.gcid;
		info.lastModifyDate = favorite.dateTime;
		info.fileLength = favorite.fileSize;
		info.hostId = favorite.hostId;
		boolean done;
		try {
			NornevikDownload download = new NornevikDownload(info, new MyNornevikDownloadListener(favorite));
			setDownload(download);
			done = download.downloadPre() && download.downloading();
		} catch (RuntimeException e) {
			Log.error(TAG, "download " + favorite.fileName, e);
			done = false;
		}
		DownloadException result = null;
		if (done) {
			setStatus(favorite, STATE_DONE);
		} else if (mCancelCurrent) {
			// A deleted favorite has no row left to update.
			result = new DownloadException(DownloadException.CODE_CANCELLED);
			setStatus(favorite, STATE_WAIT);
		} else {
			result = mEndResult != null ? mEndResult : new DownloadException(6);
			setStatus(favorite, STATE_FAIL);
		}
		for (FavoritesManagerListener listener : mListeners) {
			listener.downloadEnded(favorite, result);
		}
	}

	class FavoritesThread extends Thread {
		@Override
		public void run() {
			AppInitializer.getInstance().acquireWakeLock();
			try {
				boolean started = false;
				do {
					if (takeCheckVersion()) {
						mDownloadStatus = STATUS_CHECK;
						for (FavoritesManagerListener listener : mListeners) {
							listener.startCheckFavoritesFileVersion();
						}
						checkFileVersion();
						for (FavoritesManagerListener listener : mListeners) {
							listener.endCheckFavoritesFileVersion();
						}
					}
					Favorites favorite;
					while ((favorite = nextFavorite()) != null) {
						mDownloadStatus = STATUS_DOWNLOAD;
						if (!started) {
							started = true;
							for (FavoritesManagerListener listener : mListeners) {
								listener.downloadTaskStarted();
							}
						}
						download(favorite);
					}
				} while (!finishTask(started));
			} finally {
				AppInitializer.getInstance().releaseWakeLock();
			}
		}
	}

	class MyNornevikDownloadListener implements NornevikDownloadListener {

		private final Favorites mFavorite;

		MyNornevikDownloadListener(Favorites favorite) {
			mFavorite = favorite;
		}

		@Override
		public void nornevikDownloadStart(long totalSize) {
			for (FavoritesManagerListener listener : mListeners) {
				listener.downloadStarted(mFavorite, totalSize);
			}
		}

		@Override
		public void nornevikDownloadProgress(long progressSize) {
			for (FavoritesManagerListener listener : mListeners) {
				listener.downloadProgress(mFavorite, progressSize);
			}
		}

		@Override
		public void nornevikDownloadProgress(long progressSize, int rate) {
			for (FavoritesManagerListener listener : mListeners) {
				listener.downloadProgress(mFavorite, progressSize, rate);
			}
		}

		@Override
		public void nornevikDownloadEnd(DownloadException result) {
			mEndResult = result;
		}
	}
}
