/*
 * Value object for one download status update: a STATE_ code, percent progress, source URL and
 * saved APK path, delivered to the @Subscribe handlers in UpgradeDialog and UpgradeNotification.
 */
package com.ralsarix.appupgrade.download;

public class AppDownloadEvent {
    public static final int STATE_ERROR = 0x01;
    public static final int STATE_RETRY = 0x02;
    public static final int STATE_PAUSE = 0x03;
    public static final int STATE_CANCEL = 0x04;
    public static final int STATE_FINISH = 0x05;
    public static final int STATE_ONGOING = 0x00;
    public String downloadUrl;
	public int progress;
	/**
	 * -1 matches no STATE_ constant, but the only constructor always overwrites it.
	 */
	public int downloadState = -1;
	public String downloadApkPath;
	public AppDownloadEvent(int pState, int pProgress, String pUrl, String pDownloadApkPath) {
		this.downloadState = pState;
        this.progress = pProgress;
        this.downloadUrl = pUrl;
        this.downloadApkPath = pDownloadApkPath;
	}

	@Override
	public String toString() {
        return "AppDownloadEvent{"+
                "downloadUrl=" + this.downloadUrl +", " +
                "progress=" +  this.progress+ ", " +
                "downloadState=" + this.downloadState +
                "]";
    }
}
