package com.nornevik.lib.downloadtask;

import com.nornevik.lib.exception.DownloadException;

/**
 * Receives the events of one NornevikDownload, on the thread that runs it.
 */
public interface NornevikDownloadListener {

	/**
	 * The transfer begins; totalSize is the file's full length.
	 */
	void nornevikDownloadStart(long totalSize);

	void nornevikDownloadProgress(long progressSize);

	/**
	 * progressSize counts from the start of the file (a resumed part included); rate is in KB/s.
	 */
	void nornevikDownloadProgress(long progressSize, int rate);

	/**
	 * The download failed with result. A finished download is told by downloading() returning
	 * true, not through this method.
	 */
	void nornevikDownloadEnd(DownloadException result);
}
