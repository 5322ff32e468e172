/*
 * Callback contract for reporting the start, percent progress, end and error code of a backup.
 */
package com.nornevik.wp.backup;

public interface BackupListener {
	public void onBackupStart();
	
	public void onBackupProgress(int percent);
	
	public void onBackupFinish();
	
	public void onBackupFiled(int errorNo);
}
