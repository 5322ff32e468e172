/*
 * Spreads thumbnail downloads over ten DownloadThumbnailTask workers created once by the singleton
 * constructor. The worker for a gcid is chosen from its first character, so adds and cancels for
 * the same gcid reach the same worker. The instance listens to every worker and passes each
 * DownloadThmbnail result on to its own listeners.
 */
package com.nornevik.lib.downloadthumbnail;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadThumbnailMultithreading implements ThumbnailDownloadListener {
	private static DownloadThumbnailMultithreading mInstance;
	private ConcurrentHashMap<ThumbnailDownloadListener, Object> mListenersMap = new ConcurrentHashMap<ThumbnailDownloadListener, Object>();
	private Set<ThumbnailDownloadListener> mListeners = mListenersMap.keySet();
	private ConcurrentHashMap<Integer, DownloadThumbnailTask> mThumbnailMultithreading;

	private DownloadThumbnailMultithreading() {

		mThumbnailMultithreading = new ConcurrentHashMap<Integer, DownloadThumbnailTask>();
		// Workers are keyed 0 to 9, matching the range of the modulo in getThreadDownload.
		for (int i = 0; i < 10; i++) {
			DownloadThumbnailTask sTask = new DownloadThumbnailTask();
			sTask.addListener(this);
			mThumbnailMultithreading.put(i, sTask);
		}
	}

	public static synchronized DownloadThumbnailMultithreading getInstance() {

		if (mInstance == null) {
			mInstance = new DownloadThumbnailMultithreading();
		}
		return mInstance;

	}

	/**
	 * Returns null only when the map is empty; callers then do nothing.
	 */
	private DownloadThumbnailTask getThreadDownload(String gcid) {
		if (mThumbnailMultithreading.size() == 0) {
			return null;
		}
		DownloadThumbnailTask sTask;
		// Uses the first character's code modulo 10, e.g. 'a' (97) gives worker 7; an empty gcid
		// throws here.
		int sThreadNumber=gcid.charAt(0)%10;
		// Worker 0 is used when the index is beyond the map's size.
		if (mThumbnailMultithreading.size() > sThreadNumber) {
			sTask = mThumbnailMultithreading.get(sThreadNumber);
		} else {
			sTask = mThumbnailMultithreading.get(0);
		}

		return sTask;

	}

	public void addDownloadThumbnailTask(String gcid, int thumbnailType, String iconloaderkey, int hostId, String path,
		String djangoId) {
		DownloadThumbnailTask sTask = getThreadDownload(gcid);
		if (sTask != null) {
			sTask.addDownloadThumbnailTask(gcid, thumbnailType, iconloaderkey, hostId, path, djangoId);
		}

	}

	public void cancelDownloadThumbnailTask(String gcid, int thumbnailType) {
		DownloadThumbnailTask sTask = getThreadDownload(gcid);
		if (sTask != null) {
			sTask.cancelDownloadThumbnailTask(gcid, thumbnailType);
		}
	}

	public void stopDownloadTask() {
		int size = mThumbnailMultithreading.size();
		// Walks keys 0 to size-1, which match the keys the constructor put in.
		for (int i = 0; i < size; i++) {
			DownloadThumbnailTask sTask = mThumbnailMultithreading.get(i);
			if (sTask != null) {
				sTask.stopDownloadTask();
			}
		}
	}

	@Override
	public void DownloadThmbnail(boolean success, String key) {
		for (ThumbnailDownloadListener listener : mListeners) {
			listener.DownloadThmbnail(success, key);
		}

	}

	/**
	 * 添加侦听器
	 */
	public void addListener(ThumbnailDownloadListener listener) {

		// Skips a listener already present, so each is notified once per result.
		if (!isActiveListener(listener)) {
			mListenersMap.put(listener, this);
		}
	}

	/**
	 * 删除侦听器
	 */
	public void removeListener(ThumbnailDownloadListener listener) {

		mListenersMap.remove(listener);
	}

	/**
	 * 是否存在侦听器
	 */
	public boolean isActiveListener(ThumbnailDownloadListener listener) {

		return mListenersMap.containsKey(listener);
	}

}
