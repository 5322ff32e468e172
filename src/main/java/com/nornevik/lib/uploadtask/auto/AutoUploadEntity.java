package com.nornevik.lib.uploadtask.auto;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent;

/**
 * What the automatic upload has to show: how many camera photos are on the server and how many
 * wait, and the photo being uploaded with its progress and outcome. AutoUploadManager fills the
 * one instance.
 */
public class AutoUploadEntity {

	private static AutoUploadEntity mInstance;

	private volatile int mUploadNumber;
	private volatile int mUnUploadNumber;
	private volatile NornevikContent.AutoUploadTask mCurrentTask;
	private volatile String mFileName;
	private volatile long mProgress;
	private volatile UploadException mUploadException;
	private volatile String mGcid;
	private volatile String mDjangoId;

	public static synchronized AutoUploadEntity getInstance() {
		if (mInstance == null) {
			mInstance = new AutoUploadEntity();
		}
		return mInstance;
	}

	private AutoUploadEntity() {
	}

	/**
	 * The number of the phone's camera photos that are on the server.
	 */
	public int getTatolUploadNumber() {
		return mUploadNumber;
	}

	/**
	 * The number of the phone's camera photos waiting for upload.
	 */
	public int getUnUploadNumber() {
		return mUnUploadNumber;
	}

	/**
	 * The photo being (or last) uploaded, or null before the first one.
	 */
	public NornevikContent.AutoUploadTask getCurrentUploadTask() {
		return mCurrentTask;
	}

	/**
	 * Bytes of the current photo sent so far.
	 */
	public long getCurrentUploadTaskProgress() {
		return mProgress;
	}

	/**
	 * Why the current photo's upload failed; null while it goes on or when it was uploaded.
	 */
	public UploadException getUploadException() {
		return mUploadException;
	}

	/**
	 * The media type of the current photo: 1 image.
	 */
	public int getMimiType() {
		NornevikContent.AutoUploadTask task = mCurrentTask;
		return task == null ? 0 : task.mMimiType;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFileSize() {
		NornevikContent.AutoUploadTask task = mCurrentTask;
		return task == null ? 0 : task.mFileSize;
	}

	/**
	 * The gcid the server gave the current photo once uploaded.
	 */
	public String getGcid() {
		return mGcid;
	}

	/**
	 * The storage id the server gave the current photo once uploaded.
	 */
	public String getDjangoId() {
		return mDjangoId;
	}

	void setCounts(int uploadNumber, int unUploadNumber) {
		mUploadNumber = uploadNumber;
		mUnUploadNumber = unUploadNumber;
	}

	/**
	 * Makes task the current photo, with nothing sent yet.
	 */
	void startTask(NornevikContent.AutoUploadTask task, String fileName) {
		mCurrentTask = task;
		mFileName = fileName;
		mProgress = 0;
		mUploadException = null;
		mGcid = null;
		mDjangoId = null;
	}

	void setProgress(long progress) {
		mProgress = progress;
	}

	/**
	 * The current photo is on the server.
	 */
	void uploaded(String gcid, String djangoId) {
		mGcid = gcid;
		mDjangoId = djangoId;
		mUploadNumber++;
		mUnUploadNumber--;
	}

	void setUploadException(UploadException exception) {
		mUploadException = exception;
	}

	/**
	 * The current photo is gone from the phone and waits no more.
	 */
	void dropped() {
		mUnUploadNumber--;
	}
}
