package com.nornevik.lib.entity;

/**
 * The newest app version the update file offers: its version name, how strongly it is offered,
 * where the package is and what changed.
 */
public class UpgradeInfo implements NornevikType {

    private int mErrno;
    private String mToVer;
    private int mType;
    private String mDownloadUrl;
    private long mFileSize;
    private String mMd5;
    private String mNote;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    public void setToVer(String toVer) {
        mToVer = toVer;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public void setNote(String note) {
        mNote = note;
    }

}
