package com.nornevik.lib.uploadtask;

import com.nornevik.lib.exception.UploadException;

/**
 * Receives the events of one NornevikUpload, on the thread that runs it.
 */
public interface NornevikUploadListener {

	void nornevikUploadStarted(long totalSize);

	/**
	 * size is the number of bytes of the file sent so far.
	 */
	void nornevikUploadProgress(long size);

	/**
	 * The upload failed with result; state is the task state it leaves: 3 paused (cancelled, or a
	 * chunk to resume later), 4 failed. A finished upload is told by uploading() returning true.
	 */
	void nornevikUploadEnded(UploadException result, int state);
}
