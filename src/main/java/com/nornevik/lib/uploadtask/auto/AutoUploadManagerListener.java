package com.nornevik.lib.uploadtask.auto;

/**
 * Events of AutoUploadManager, called on its thread. The entity is the shared AutoUploadEntity.
 */
public interface AutoUploadManagerListener {

	/**
	 * The phone's photos are being looked through.
	 */
	void mediaScanningStart();

	/**
	 * The counts of the entity are up to date.
	 */
	void mediaScanningEnd(AutoUploadEntity entity);

	/**
	 * Uploads of the waiting photos begin.
	 */
	void autoUploadTaskStarted(AutoUploadEntity entity);

	/**
	 * The entity's current photo starts to upload.
	 */
	void autoUploadStarted(AutoUploadEntity entity);

	void autoUploadProgress(AutoUploadEntity entity);

	/**
	 * The current photo's upload is over; its exception is null when it was uploaded.
	 */
	void autoUploadEnd(AutoUploadEntity entity);

	/**
	 * The uploads have stopped.
	 */
	void aotuUploadTaskDone(AutoUploadEntity entity);
}
