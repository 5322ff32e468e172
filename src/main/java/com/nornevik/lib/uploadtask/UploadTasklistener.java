package com.nornevik.lib.uploadtask;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent;

/**
 * Events of the UploadTask queue, called on its upload thread. totalTask is the number of tasks
 * of the current run (done and waiting) and progressTask the 1-based number of the task at hand.
 */
public interface UploadTasklistener {

	/**
	 * A task is taken from the queue, before its checks.
	 */
	void startConnecting(NornevikContent.Task task, int totalTask, int progressTask);

	/**
	 * The bytes of the task start to go; totalSize is the file length.
	 */
	void uploadStarted(NornevikContent.Task task, int totalTask, int progressTask, long totalSize);

	void uploadProgress(NornevikContent.Task task, int totalTask, int progressTask, long size);

	/**
	 * The file is on the server.
	 */
	void uploadEnded(NornevikContent.Task task, int totalTask, int progressTask);

	/**
	 * The finished task is stored as done.
	 */
	void uploadCommit(NornevikContent.Task task, int totalTask, int progressTask);

	/**
	 * The task is over; result is null when it was uploaded.
	 */
	void endConnecting(NornevikContent.Task task, int totalTask, int progressTask, UploadException result);

	/**
	 * The queue has stopped: successCount tasks uploaded, failCount failed, stopped when it
	 * stopped with tasks still waiting.
	 */
	void uploadTaskDone(int successCount, int failCount, boolean stopped);

	/**
	 * The stored tasks changed (added, paused, resumed, removed or finished); lists of them should
	 * be read again.
	 */
	void refreshUI();
}
