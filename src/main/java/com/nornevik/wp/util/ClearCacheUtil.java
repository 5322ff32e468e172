/*
 * Measures and clears two cache trees, the thumbnail folder under the local cache dir and the
 * user's data folder under the root path. Any file that has a matching row in the favorites
 * provider is skipped when measuring or deleting. Sizes are summed into fields that the public
 * compute methods zero before recursing. Clearing runs on a worker thread that calls the
 * listener's start and end callbacks on that thread. cancel sets a volatile flag that deleteFiles
 * checks between entries.
 */
package com.nornevik.wp.util;

import android.content.Context;
import android.database.Cursor;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.samsung.multidevicecloud.R;

import java.io.File;

public class ClearCacheUtil
{
	private static final String TAG = "ClearCacheUtil";
	private Thread mClearCacheThread;
	private String mThumbnailCacheDir;
	private String mLocalDataDir;
	private long mThumbnailCacheSize;
	private long mLocalDataCacheSize;
	private UserInfoPreference mUserInfoPref;
	/**
	 * Read by the worker thread and written by cancel, hence volatile; it is the only thing that
	 * stops deletion, since interrupt does not halt file calls.
	 */
	private volatile boolean mCancel;
	private ClearCackeListener mCallback;

	public ClearCacheUtil(ClearCackeListener callback)
	{
		this.mCallback = callback;
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
		mThumbnailCacheDir = AppInitializer.getInstance().getLocalCacheDir() + "/.thumbnail";
		// Both paths are fixed at construction, so a later change of the logged-in user's folder
		// is not picked up by this instance.
		mLocalDataDir = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();

	}

	public void clearLocalCache()
	{
		// Each call resets the flag and starts a fresh thread; without an SD card only a toast is
		// posted and no callbacks fire.
		if (Common.isSDCardAvailable()){
			mCancel = false;
			mClearCacheThread = new ClearCacleThread();
			mClearCacheThread.start();
		}else{
			Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.sdcard_err);
		}
	}

	public void cancel()
	{
		// The flag is set before the liveness check, so a cancel that races with thread start
		// still stops deleteFiles at its next check.
		mCancel = true;
		if (mClearCacheThread != null && mClearCacheThread.isAlive())
		{
			mClearCacheThread.interrupt();
			mClearCacheThread = null;
		}
	}

	void clearThumbnailCache()
	{
		deleteFiles(mThumbnailCacheDir);
	}

	void clearLocalDataCache()
	{
		deleteFiles(mLocalDataDir);
	}

	public long computerThumbnailCacheSize()
	{
		File thumbnailFile = new File(mThumbnailCacheDir);
		mThumbnailCacheSize = 0;
		// The returned total is the field after recursion, so an empty or missing folder yields 0.
		return computerThumbnailCacheFilesSize(thumbnailFile);
	}

	public long computerLocalDataCacheSize()
	{
		File localDataFile = new File(mLocalDataDir);
		mLocalDataCacheSize = 0;
		return computerLocalDataCacheFilesSize(localDataFile);
	}

	/**
	 * Sizes accumulate in the field, which recursive calls add to; computerThumbnailCacheSize and
	 * computerLocalDataCacheSize reset it first.
	 */
	long computerThumbnailCacheFilesSize(final File dirFile)
	{
		if (dirFile == null || !dirFile.exists())
		{
			return 0;
		}
		final File[] sFiles = dirFile.listFiles();
		if (sFiles == null)
		{
			return 0;
		}
		for (final File file : sFiles)
		{
			if (file.isDirectory())
			{
				computerThumbnailCacheFilesSize(file);
			}
			else
			{
				mThumbnailCacheSize += file.length();
			}
		}
		return mThumbnailCacheSize;
	}

	long computerLocalDataCacheFilesSize(final File dirFile)
	{
		// Same walk as the thumbnail size, but null entries are skipped and favorite files are
		// left out of the total.
		if (dirFile == null || !dirFile.exists())
		{
			return 0;
		}
		final File[] sFiles = dirFile.listFiles();
		if (sFiles == null)
		{
			return 0;
		}
		for (final File file : sFiles)
		{
			if (file == null)
			{
				continue;
			}
			if (file.isDirectory())
			{
				computerLocalDataCacheFilesSize(file);
			}
			else
			{
				// 收藏的文件不计入缓存
				if (!isFavoriteFile(file.getAbsolutePath()))
				{
					mLocalDataCacheSize += file.length();
				}
			}
		}

		return mLocalDataCacheSize;
	}

	void deleteFiles(final String path)
	{
		// Checked both on entry and per entry, so cancelling stops descent into further subfolders
		// as well as the current listing.
		if (mCancel)
		{
			return;
		}
		final File dirFile = new File(path);
		if (dirFile == null || !dirFile.exists())
		{
			return;
		}
		final File[] sFiles = dirFile.listFiles();
		if (sFiles == null)
		{
			return;
		}
		for (final File file : sFiles)
		{
			if (file == null)
			{
				continue;
			}
			
			if (mCancel)
			{
				break;
			}
			if (file.isDirectory())
			{
				// Children are removed first because File.delete fails on a non-empty directory; a
				// folder still holding a favorite therefore survives.
				deleteFiles(file.getAbsolutePath());
				deleteFile(file);
			}
			else
			{
				deleteFile(file);
			}
		}
	}

	void deleteFile(final File sFile)
	{
		final String filePath = sFile.getAbsolutePath();
		// Directories pass through this check too, using their own path as the favorite lookup.
		if (!isFavoriteFile(filePath))
		{
			sFile.delete();
		}
	}

	boolean isFavoriteFile(String path)
	{
		boolean bFavorite = false;
		try
		{
			// A null parent, a null cursor or any query error all end as false, which lets the
			// file be counted and deleted.
			String parentPath = getFileParentPath(path);
			if (parentPath == null){
				return false;
			}
			final Context sContext = Nornevik.getInstance().getApplicationContext();
			Cursor sCursor = sContext.getContentResolver().query(
					NornevikContent.Favorites.CONTENT_URI,
					null,
					"ppath = ? AND filename = ?",
					new String[] { 
							parentPath,
							Common.getFileName(path) }, null);
			int count = sCursor.getCount();
			sCursor.close();
			bFavorite = count > 0;

		}
		catch (Exception e)
		{
			Log.error(TAG, "isFavoriteFile", e);
		}

		return bFavorite;
	}

	private String getFileParentPath(String path)
	{
		String parentPath = null;
		if (path.contains("cache")){
			// Drops the first mLocalDataDir.length() characters, which assumes path begins with
			// mLocalDataDir; paths without "cache" get null.
			parentPath = Common.getParentPathFromPath(path.substring(mLocalDataDir.length()));
			Log.error(parentPath);
		}
		return parentPath;
	
	}

	void startClear()
	{
		if (mCallback != null)
		{
			mCallback.clearCacheStart();
		}
	}

	void endClear()
	{
		if (mCallback != null)
		{
			mCallback.clearCacheEnd();
		}
	}

	public interface ClearCackeListener
	{
		public void clearCacheStart();

		public void clearCacheEnd();
	}

	class ClearCacleThread extends Thread
	{
		@Override
		public void run()
		{
			// Thumbnails are cleared before user data, and endClear runs even when cancelled, so
			// the listener always gets both callbacks once started.
			startClear();
			clearThumbnailCache();
			clearLocalDataCache();
			endClear();
		}
	}
}
