package com.nornevik.lib.entity;

import android.text.TextUtils;

/**
 * The signed-in account: the session (uid, sid) from the login reply, the servers to use, the
 * upgrade offer, the profile, and the VIP and medal state. UserInfoPreference keeps one instance
 * and stores it; the login parsers fill that same instance.
 */
public class UserInfo implements NornevikType {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private int mErrno;
    private String mUid;
    private String mSid;
    private String mLoginName;
    private String mUserPassword;
    private String mUserDir;
    private String mUsername;
    private String mPhone;
    private int mPhoneStatus;
    private int mEmailStatus;
    private String mOptCode;
    private String mUpUrl;
    private String mUpUrlIp;
    private String[] mDownLoadUrl;
    private String[] mUploadUrlList;
    private String mUpgradeUrl;
    private String mUpgradeDownloadUrl;
    private long mUpgradeFileSize;
    private String mUpgradeMd5;
    private String mUpgradeNote;
    private String mUpgradeToVer;
    private int mUpgradeType;
    private long mPicCount;
    private long mPicSpace;

    /**
     * True while the server is still building the photo stream's thumbnails.
     */
    public boolean albumReadying;

    public boolean mIsVip;
    public int mVipType;
    public int mVipLevel;
    /**
     * End of the VIP period, in seconds.
     */
    public long mVipEndTime;
    public boolean mOpenXpVip;
    public boolean mLinked;
    public int mGroth;
    public boolean mIsPreVip;
    public int mDaygrow;
    public int mHistoryDay;
    public int mDelDay;
    public int mMonthSpace;
    public int mMonthVip;
    public boolean mMedal_Year;
    public boolean mMedal_File;
    public boolean mMedal_Found;
    /**
     * The space medal earned, in GB (50, 100, 200, 500), or 0 for none.
     */
    public int mMedal_SapceType;
    /**
     * The found medal can still be earned.
     */
    public boolean mbOpenFound;
    /**
     * The last number of days before VIP expiry that was notified, so each is notified once.
     */
    public int mexprieDayHint;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    /**
     * Signed in means the server handed out a session: both uid and sid are set.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mSid);
    }

    /**
     * Ends the session: the session and the servers it named are cleared. The login name and the
     * user directory stay, since the sign-out still files the user's data under them.
     */
    public void logout() {
        mErrno = 0;
        mUid = null;
        mSid = null;
        mUserPassword = null;
        mOptCode = null;
        mUpUrl = null;
        mUpUrlIp = null;
        mDownLoadUrl = null;
        mUploadUrlList = null;
    }

    /**
     * Whole days left until the VIP period ends, counting a started day as one; 0 once it has
     * ended.
     */
    public int getVipExpireDay() {
        long remain = mVipEndTime * 1000 - System.currentTimeMillis();
        if (remain <= 0) {
            return 0;
        }
        return (int) ((remain + DAY_MILLIS - 1) / DAY_MILLIS);
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getSid() {
        return mSid;
    }

    public void setSid(String sid) {
        mSid = sid;
    }

    public String getloginName() {
        return mLoginName;
    }

    public void setloginName(String loginName) {
        mLoginName = loginName;
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public void setUserPassword(String userPassword) {
        mUserPassword = userPassword;
    }

    public String getUserDir() {
        return mUserDir;
    }

    public void setUserDir(String userDir) {
        mUserDir = userDir;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getphone() {
        return mPhone;
    }

    public void setphone(String phone) {
        mPhone = phone;
    }

    public int getphoneStatus() {
        return mPhoneStatus;
    }

    public void setphoneStatus(int phoneStatus) {
        mPhoneStatus = phoneStatus;
    }

    public int getEmailStatus() {
        return mEmailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        mEmailStatus = emailStatus;
    }

    /**
     * "0" when the account was already active, so its server settings can be fetched.
     */
    public String getOptCode() {
        return mOptCode;
    }

    public void setOptCode(String optCode) {
        mOptCode = optCode;
    }

    public String getUpUrl() {
        return mUpUrl;
    }

    public void setUpUrl(String upUrl) {
        mUpUrl = upUrl;
    }

    public String getUpUrlIp() {
        return mUpUrlIp;
    }

    public void setUpUrlIp(String upUrlIp) {
        mUpUrlIp = upUrlIp;
    }

    /**
     * The download servers, indexed by a file's host id.
     */
    public String[] getDownLoadUrl() {
        return mDownLoadUrl;
    }

    /**
     * The download server of the given host id, or null when the id names none.
     */
    public String getDownLoadUrl(int hostId) {
        if (mDownLoadUrl == null || hostId < 0 || hostId >= mDownLoadUrl.length) {
            return null;
        }
        return mDownLoadUrl[hostId];
    }

    public void setDownLoadUrl(String[] downLoadUrl) {
        mDownLoadUrl = downLoadUrl;
    }

    public String[] getUploadUrlList() {
        return mUploadUrlList;
    }

    public void setUploadUrlList(String[] uploadUrlList) {
        mUploadUrlList = uploadUrlList;
    }

    public String getUpgradeUrl() {
        return mUpgradeUrl;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        mUpgradeUrl = upgradeUrl;
    }

    public String getUpgradeDownloadUrl() {
        return mUpgradeDownloadUrl;
    }

    public void setUpgradeDownloadUrl(String upgradeDownloadUrl) {
        mUpgradeDownloadUrl = upgradeDownloadUrl;
    }

    public long getUpgradeFileSize() {
        return mUpgradeFileSize;
    }

    public void setUpgradeFileSize(long upgradeFileSize) {
        mUpgradeFileSize = upgradeFileSize;
    }

    public String getUpgradeMd5() {
        return mUpgradeMd5;
    }

    public void setUpgradeMd5(String upgradeMd5) {
        mUpgradeMd5 = upgradeMd5;
    }

    public String getUpgradeNote() {
        return mUpgradeNote;
    }

    public void setUpgradeNote(String upgradeNote) {
        mUpgradeNote = upgradeNote;
    }

    public String getUpgradeToVer() {
        return mUpgradeToVer;
    }

    public void setUpgradeToVer(String upgradeToVer) {
        mUpgradeToVer = upgradeToVer;
    }

    /**
     * 0 no upgrade, 1 an optional one, 2 a required one (the app stays on the main screen).
     */
    public int getUpgradeType() {
        return mUpgradeType;
    }

    public void setUpgradeType(int upgradeType) {
        mUpgradeType = upgradeType;
    }

    public long getPicCount() {
        return mPicCount;
    }

    public void setPicCount(long picCount) {
        mPicCount = picCount;
    }

    /**
     * Bytes taken by the user's photos.
     */
    public long getPicSpace() {
        return mPicSpace;
    }

    public void setPicSpace(long picSpace) {
        mPicSpace = picSpace;
    }

    public void setAlbumReadying(boolean readying) {
        albumReadying = readying;
    }

}
