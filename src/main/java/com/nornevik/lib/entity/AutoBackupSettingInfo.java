package com.nornevik.lib.entity;

/**
 * Settings of the automatic photo upload: the user's switches and limits, and what the server
 * decides (the upload folder, the version of its photo list, the reward space and whether it
 * has turned the feature off). One instance serves the whole process; UserInfoPreference stores
 * it.
 */
public class AutoBackupSettingInfo {

    /** Upload over Wi-Fi only. */
    public static final int NET_LIMIT_WIFI = 0;
    /** Default lowest battery level, in percent, for uploading. */
    public static final int DEFAULT_ELECTRIC_LIMIT = 30;

    private static AutoBackupSettingInfo mInstance;

    private boolean mOpenAutoBackup;
    private boolean mNotifyBackup = true;
    private int mNetLimit = NET_LIMIT_WIFI;
    private int mElectricLimit = DEFAULT_ELECTRIC_LIMIT;
    private String mAutoUploadDir;
    private int mVersion;
    private long mRewardSpace;
    private long mServerRewardSpace;
    private boolean mPromptRewardSpace;
    private boolean mServerCloseAutoBackup;
    private boolean mServerClosePrompt;
    private int mServerElectricLimit;

    public static synchronized AutoBackupSettingInfo getInstances() {
        if (mInstance == null) {
            mInstance = new AutoBackupSettingInfo();
        }
        return mInstance;
    }

    /**
     * Back to the defaults, as for a user who never set anything.
     */
    public void logout() {
        mOpenAutoBackup = false;
        mNotifyBackup = true;
        mNetLimit = NET_LIMIT_WIFI;
        mElectricLimit = DEFAULT_ELECTRIC_LIMIT;
        mAutoUploadDir = null;
        mVersion = 0;
        mRewardSpace = 0;
        mServerRewardSpace = 0;
        mPromptRewardSpace = false;
        mServerCloseAutoBackup = false;
        mServerClosePrompt = false;
        mServerElectricLimit = 0;
    }

    public boolean isOpenAutoBackup() {
        return mOpenAutoBackup;
    }

    public void setOpenAutoBackup(boolean openAutoBackup) {
        mOpenAutoBackup = openAutoBackup;
    }

    /**
     * Whether the user is reminded to turn the automatic upload on.
     */
    public boolean isNotifyBackup() {
        return mNotifyBackup;
    }

    public void setNotifyBackup(boolean notifyBackup) {
        mNotifyBackup = notifyBackup;
    }

    /**
     * 0 Wi-Fi only, 1 Wi-Fi and 3G, 2 Wi-Fi and GPRS, 3 any network.
     */
    public int getNetLimit() {
        return mNetLimit;
    }

    public void setNetLimit(int netLimit) {
        mNetLimit = netLimit;
    }

    /**
     * Lowest battery level, in percent, at which photos are uploaded; 110 means only while
     * charging.
     */
    public int getElectricLimit() {
        return mElectricLimit;
    }

    public void setElectricLimit(int electricLimit) {
        mElectricLimit = electricLimit;
    }

    /**
     * The server folder the photos go to.
     */
    public String getAutoUploadDir() {
        return mAutoUploadDir;
    }

    public void setAutoUploadDir(String autoUploadDir) {
        mAutoUploadDir = autoUploadDir;
    }

    /**
     * Version of the server's list of uploaded photos that the local mapping table holds.
     */
    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * Extra space, in MB, earned by uploading photos.
     */
    public long getRewardSpace() {
        return mRewardSpace;
    }

    public void setRewardSpace(long rewardSpace) {
        mRewardSpace = rewardSpace;
    }

    public long getServerRewardSpace() {
        return mServerRewardSpace;
    }

    public void setServerRewardSpace(long serverRewardSpace) {
        mServerRewardSpace = serverRewardSpace;
    }

    public boolean isPromptRewardSpace() {
        return mPromptRewardSpace;
    }

    public void setPromptRewardSpace(boolean promptRewardSpace) {
        mPromptRewardSpace = promptRewardSpace;
    }

    /**
     * The server has turned the automatic upload off.
     */
    public boolean getServerCloseAutoBackup() {
        return mServerCloseAutoBackup;
    }

    public void setServerCloseAutoBackup(boolean serverCloseAutoBackup) {
        mServerCloseAutoBackup = serverCloseAutoBackup;
    }

    /**
     * The server has turned the reminder off.
     */
    public boolean isServerClosePrompt() {
        return mServerClosePrompt;
    }

    public void setServerClosePrompt(boolean serverClosePrompt) {
        mServerClosePrompt = serverClosePrompt;
    }

    /**
     * The server's lowest battery level for uploading, in percent.
     */
    public int getServerElectricLimit() {
        return mServerElectricLimit;
    }

    public void setServerElectricLimit(int serverElectricLimit) {
        mServerElectricLimit = serverElectricLimit;
    }

}
