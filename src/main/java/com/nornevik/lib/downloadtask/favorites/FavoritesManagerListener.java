package com.nornevik.lib.downloadtask.favorites;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent.Favorites;

/**
 * Events of FavoritesManager, called on its thread.
 */
public interface FavoritesManagerListener {

	/**
	 * The favorites are being compared with the server's files.
	 */
	void startCheckFavoritesFileVersion();

	void endCheckFavoritesFileVersion();

	/**
	 * Downloads of favorites begin.
	 */
	void downloadTaskStarted();

	void downloadStarted(Favorites task, long totalSize);

	void downloadProgress(Favorites task, long size);

	/**
	 * speed is in KB/s.
	 */
	void downloadProgress(Favorites task, long size, int speed);

	/**
	 * result is null when the offline copy is complete.
	 */
	void downloadEnded(Favorites task, DownloadException result);

	/**
	 * No favorite is downloading any more.
	 */
	void downloadTaskDone();
}
