package com.nornevik.lib.downloadtask.single;

import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.exception.DownloadException;

/**
 * Events of SingleDownloadTask, called on its download thread.
 */
public interface SingleDownloadTasklistener {

	void startConnecting(DownloadTaskInfo task);

	void downloadStarted(DownloadTaskInfo task);

	/**
	 * size is the number of bytes of the file held so far.
	 */
	void downloadProgress(DownloadTaskInfo task, long size);

	/**
	 * result is null when the file was downloaded.
	 */
	void downloadEnded(DownloadTaskInfo task, DownloadException result);
}
